/*
 * Receives push broadcasts, clears the app's notifications, and forwards the push extras to
 * EzPushService in one bundle under "com.telrinia.eztoken.pushdata". The service reads the
 * "message" entry as the payload to parse.
 */
package com.telrinia.android.eztoken.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class EzTokenGCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("EzToken", "----------- push received at " + new Date() + " -----------");
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            // Clearing first removes any approve or result notification from an earlier push.
            notifyMgr.cancelAll();
        }
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The "data" extra is forwarded as "pushMessage"; the service logs it but parses
                // "message".
                String pushMessage = extras.getString("data");
                Intent pushIntent = new Intent(context, EzPushService.class);
                Bundle pushBundle = new Bundle();
                pushBundle.putString("pushMessage", pushMessage);
                // The registration id comes as a string extra.
                pushBundle.putString("registration_id",
                        extras.getString("registration_id"));
                // A fixed action string added to every forwarded bundle.
                pushBundle.putString("intentAction", "com.google.android.c2dm.intent.REGISTRATION");
                String msg = extras.getString("message");
                // "message" falls back to "ezdata" when absent; the result may still be null,
                // which the service treats as an empty push.
                if(msg == null){
                    msg = extras.getString("ezdata");
                }
                pushBundle.putString("message", msg);
                pushBundle.putString("error",
                        extras.getString("error"));
                pushIntent.putExtra("com.telrinia.eztoken.pushdata", pushBundle);

                // Each push starts the service anew, so onStartCommand runs once per received
                // push.
                context.startService(pushIntent);
            }
        }
    }


}
