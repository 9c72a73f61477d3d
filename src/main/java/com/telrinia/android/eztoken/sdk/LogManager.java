/*
 * Appends timestamped lines to one file at eztoken_logs/EzToken_logs.txt in the app's files
 * directory. The first line of that file holds the epoch-millisecond time it was started. On each
 * write, that header is checked against a seven-day retention period, and the file restarts once
 * the period has passed. clearLogs restarts the file on demand. sendLogs hands the file, plus the
 * EzTokenSDK log file when there is one, to a share chooser.
 */
package com.telrinia.android.eztoken.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.telrinia.android.eztoken.R;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogManager {

    private static LogManager instance;

    /**
     * When true, each written line is also printed to standard output.
     */
    public static boolean enabled = false;

    private Context context;
    /**
     * 604800000 ms equals 7 days (7 x 24 x 60 x 60 x 1000).
     */
    private long retentionMillis = 604800000L;

    /**
     * The context passed on the first call is kept for the life of the process, and later calls
     * ignore their argument.
     */
    public static LogManager getInstance(Context ctx) {

        if(instance == null) {
            instance = new LogManager();
            instance.context = ctx;
        }

        return instance;

    }

    /* Write to logcat/logfile i.e debug logs */
    public void write(String tag, String buffer) {

        // Any message containing the text "null" anywhere, such as "token=null", is dropped along
        // with null or empty buffers.
        if (buffer == null || buffer.length() <= 0 || buffer.indexOf("null") >= 0)
            return;

        Date dt = new Date();
        File fileDir = context.getFilesDir();
        try {
            File currentLogDir = new File(fileDir, "eztoken_logs");
            if (!currentLogDir.exists())
                currentLogDir.mkdir();

            File logFile = new File(currentLogDir, "EzToken_logs.txt");
            FileWriter writer = null;
            // A new file starts with the current epoch time on its own first line, which
            // isLogExpired later reads.
            if (!logFile.exists()) {
                writer = new FileWriter(logFile, true);
                writer.write(Long.toString(dt.getTime()) + "\n");
            } else {
                // Once retention has passed, FileWriter without append truncates the file and a
                // fresh header is written. EzTokenSDK's own log file is cleared as well.
                if(isLogExpired(logFile)) {
                    writer = new FileWriter(logFile);
                    writer.write(Long.toString(dt.getTime()) + "\n");
                    EzTokenSDK.clearLogFile(context);
                } else {
                    writer = new FileWriter(logFile, true);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MMM/yyyy-HH:mm:ss");
            StringBuffer sb = new StringBuffer();
            // Each line is the tag in brackets, a tab, the formatted date, a colon, then the
            // message.
            sb.append("[").append(tag).append("]:\t");
            sb.append(sdf.format(dt)).append(": ").append(buffer);
            writer.write(sb.toString() + "\n");
            writer.flush();
            writer.close();
            if(enabled)
                System.out.println(sb.toString());

        } catch (IOException ex) {
            ///ignore log
        }


    }

    /**
     * Reads the leading epoch timestamp. A negative value or a missing file counts as not expired;
     * an empty file or a first line that is not a number counts as expired, so the file restarts
     * with a fresh timestamp.
     */
    private boolean isLogExpired(File file) {

        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            String time = reader.readLine();
            reader.close();
            Long writtenTime = Long.parseLong(time);
            if(writtenTime < 0) {
                return false;
            } else {
                Date curDate = new Date();
                Long diff = curDate.getTime() - writtenTime;
                // Example: a header of 1000 with a current time of 604801001 gives a diff of
                // 604800001, just over the limit, so the file is expired. A diff exactly equal to
                // retentionMillis is not expired.
                if(diff > retentionMillis)
                    return true;
                else
                    return false;
            }
        } catch(FileNotFoundException ex) {
            return false;
        } catch(NumberFormatException ex) {
            return true;
        } catch(IOException io) {
            io.printStackTrace();
            return false;
        }

    }

    public void sendLogs(Activity activity) {
        launchMailChooser(activity);
    }


    private void launchMailChooser(Activity activity) {
        System.out.println(">> sendLogs....");
        File fileDir = context.getFilesDir();
        File currentLogDir = new File(fileDir, "eztoken_logs");
        File logFile = new File(currentLogDir, "EzToken_logs.txt");
        // getUriForFile throws unless the provider registered under this authority is configured
        // to cover the eztoken_logs directory.
        Uri uri = FileProvider.getUriForFile(
                context,
                "com.telrinia.android.eztoken",
                logFile);
        List<Uri> uris = new ArrayList<Uri>();

        activity.grantUriPermission(
                activity.getPackageName(),
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("vnd.android.cursor.dir/email");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.log_email)});
        // This replaces the earlier "vnd.android.cursor.dir/email" type, so the intent goes out as
        // text/plain.
        sendIntent.setType("text/plain");
        uris.add(uri);
        //Also add record logs if available...
        File recordLogFile = EzTokenSDK.getLogFile(activity);
        // The record log is attached only when EzTokenSDK returns a file.
        if(recordLogFile != null) {
            Uri recordUri = FileProvider.getUriForFile(
                    context,
                    "com.telrinia.android.eztoken",
                    recordLogFile);
            activity.grantUriPermission(
                    activity.getPackageName(),
                    recordUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uris.add(recordUri);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList)uris);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setFlags replaces every flag added on the previous line, leaving exactly these two.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mail_subject));
        activity.startActivity(Intent.createChooser(sendIntent, "Send EzToken Token Logs to..."));


    }



    /**
     * Truncates the file to a fresh timestamp header, which also restarts the retention clock.
     * Unlike the expiry path in write, it leaves EzTokenSDK's log file alone.
     */
    public void clearLogs() {

        Date dt = new Date();
        File fileDir = context.getFilesDir();
        try {
            File currentLogDir = new File(fileDir, "eztoken_logs");
            if (!currentLogDir.exists())
                currentLogDir.mkdir();
            File logFile = new File(currentLogDir, "EzToken_logs.txt");
            FileWriter writer = new FileWriter(logFile);
            writer.write(Long.toString(dt.getTime()) + "\n");
            writer.flush();
            writer.close();
        } catch(Exception ex) {
            System.out.println(">> unable to clear logs");
        }


    }

}
