/*
 * Keeps the process-wide set of EzAccount2 records and persists it as a Java-serialized TreeSet
 * that is RSA-encrypted with a key from the Android keystore and written to the private file
 * "accts". getInstance builds the single instance and reads the "isEzAccount2" flag from the
 * "accounts" preferences, and that flag tells loadAccounts which format to expect. loadAccounts
 * reads the file, or else a Base64 string in those preferences. For the older format it
 * deserializes AccountRecord objects, and migrateLegacyAccounts converts them, saves them and
 * reloads them. When a class version does not match, LegacyObjectInputStream retries the read
 * using local class descriptors.
 */
package com.telrinia.android.eztoken.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.widget.Toast;

import com.telrinia.android.eztoken.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import javax.crypto.Cipher;

public class AccountStore {
    /**
     * Set once, on the first getInstance call, and kept for the life of the process.
     */
    private static AccountStore instance;
    private Context context;
    /**
     * Null until loadAccounts deserializes a non-empty set, and rebuilt on each such load.
     */
    private LinkedHashMap<String,String> accountSummaries;

    /**
     * Static, and true once the stored data is in the EzAccount2 format. getInstance reads it from
     * preferences, and saveAccounts and migrateLegacyAccounts set it.
     */
    private static boolean ezAccount2Enabled = false;

    /**
     * Stays null when the flag is already true at startup, and is filled only by a load of the
     * older format.
     */
    private TreeSet<AccountRecord> legacyAccounts=null;
    private TreeSet<EzAccount2> accounts=null;

    /** Runnable that simply does nothing. */
    private Runnable noopTask = new Runnable() {
        @Override public void run() {}
    };

    private AccountStore() {
    }


     /** Singleton pattern for making sure there's just one account storage on our process */
    public static synchronized AccountStore getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls still create one
        // instance. The context passed on the first call is the one stored, and later arguments
        // are ignored.
        if (instance == null) {

            instance = new AccountStore();
            instance.context=context;

            // The default of false means a device with no flag stored is treated as the older
            // format until a save writes the flag.
            ezAccount2Enabled = context.getSharedPreferences("accounts", Context.MODE_PRIVATE).getBoolean("isEzAccount2", false);
            if (!ezAccount2Enabled) {
                // In the older format both sets are needed: legacyAccounts receives what is read,
                // and accounts receives the converted records.
                instance.legacyAccounts= new TreeSet<AccountRecord>();
                instance.accounts= new TreeSet<EzAccount2>();
            }
            else {
                instance.accounts= new TreeSet<EzAccount2>();
            }
        }
        return instance;
    }

    /**
     * Copies each AccountRecord field by field into a new EzAccount2. It fills the fields the
     * record does not supply: the gateway URL from AppSettings, the original device root set to
     * the account device, and PIN and biometric enforcement turned off. It then saves in the new
     * format and reloads, so accounts ends up as what was read back.
     */
    private void migrateLegacyAccounts() {
        for (AccountRecord record: legacyAccounts) {
            EzAccount2 acct= new EzAccount2();
            acct.setAccountDevice(record.getAccountDevice());
            acct.setSuiteString(record.getSuiteString());
            acct.setServiceName(record.getServiceName());
            acct.setAccountSN(record.getAccountSN());
            acct.setServiceGID(record.getServiceGID());
            acct.setLocations(record.getLocations());
            acct.setUID(record.getUID());
            acct.setLocationEnabled(record.isLocationEnabled());
            try {
                // timeAdded is read by reflection from the record's runtime class. If the field is
                // absent or not a Long, or if it holds null and the unboxing throws, the current
                // time is used instead.
                Field f= record.getClass().getDeclaredField("timeAdded");
                f.setAccessible(true);
                acct.setTimeAdded(((Long)f.get(record)).longValue());
            } catch(Exception e) {
                acct.setTimeAdded(System.currentTimeMillis());
            }
            acct.setGatewayURL(com.telrinia.android.eztoken.appdata.AppSettings.getInstance(context).getGatewayURL());
            acct.setOriginalDeviceRoot(record.getAccountDevice());
            acct.setPinRequired(false);
            acct.setBioEnrollmentEnforced(false);
            // accounts is a TreeSet, so a converted record that compares equal to one already
            // added is not added a second time.
            accounts.add(acct);
        }
        // The flag is set before the save and reload, so the reload takes the EzAccount2 branch of
        // loadAccounts rather than migrating again.
        ezAccount2Enabled = true;
        saveAccounts();
        loadAccounts();
    }


    /** Persists our current list of accounts. **/
    private boolean saveAccounts() {
            // The flag is set before anything is written, so it is true even when this save then
            // returns false.
            ezAccount2Enabled = true;

            try {

                    //rsa encrypt account information before writing out persistence
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(accounts);
                    oos.flush();
                    byte[] bytes = baos.toByteArray();
                    // rsaEncrypt returns null when the key alias is absent or when any step of the
                    // encryption throws.
                    bytes = rsaEncrypt(bytes);
                    // Without the key nothing is encrypted, so the stored file is left as it was.
                    if (bytes == null) {
                        return false;
                    }

                    // With MODE_PRIVATE, openFileOutput replaces the file's contents. The
                    // try-with-resources block closes the stream even if the write throws.
                    try (FileOutputStream fos = context.openFileOutput("accts", Context.MODE_PRIVATE)) {
                        fos.write(bytes);
                        fos.flush();
                    }

                //mark data storage as the new ezaccount version
                context.getSharedPreferences("accounts", Context.MODE_PRIVATE).edit().putBoolean("isEzAccount2", true).apply();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "exception in save.. " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

        return false;
    }

    /** Loads our account collection from persistence. **/
    public boolean loadAccounts() {
        WorkerThread workerThread=new WorkerThread("AccountStore");
        // start() must come before postTask, because getLooper() gives no looper for a thread that
        // has not been started. The thread ends once the posted task has run.
        workerThread.start();

        workerThread.postTask(noopTask);
        workerThread.quitSafely();

        byte[] bytes = null;
        InputStream stream = null;
        String accountsData = null;
            try {
                // When the file opens, accountsData stays null, and that is what later selects the
                // decrypt path over the preference path.
                stream = context.openFileInput("accts");
                bytes = null;

            } catch (IOException e) {
                e.printStackTrace();

                SharedPreferences accountPreferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
                accountsData= accountPreferences.getString("accounts", "");
                // An empty string is the getString default, so it means nothing was ever stored
                // under that key.
                if (accountsData.equals("")||accountsData.length()==0) {
                  return false;
                }
            }

        // The flag was chosen in getInstance or by an earlier save in this process.
        if (ezAccount2Enabled) {
            try {
                ByteArrayInputStream bais=null;
                // The preference copy is plain Base64 of serialized bytes with no RSA layer. Only
                // the file is encrypted.
                if (accountsData!=null&&accountsData.length()>0) {
                    bais = new ByteArrayInputStream(Base64.decode(accountsData, Base64.DEFAULT));
                }
                else {

                //rsa decrypt account record before deserializing from storage

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole file is collected in memory in 512-byte reads before it is
                    // decrypted, because rsaDecrypt works on fixed-size chunks of the full input.
                    byte[] buffer = new byte[512];
                    int len;

                    if (stream != null) {
                        while ((len = stream.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        stream.close();
                    }
                    bytes = baos.toByteArray();

                    bytes = rsaDecrypt(bytes);
                    // An empty result comes from a file shorter than one cipher chunk, since
                    // rsaDecrypt drops any partial chunk.
                    if (bytes == null || bytes.length == 0) {
                        return false;
                    }
                    bais = new ByteArrayInputStream(bytes);
                }
                ObjectInputStream ois = new ObjectInputStream(bais);
                // The deserialized set replaces accounts outright, so records held in memory
                // before this call are discarded. A stream holding something other than a TreeSet
                // throws ClassCastException, which the last catch turns into false.
                accounts = (TreeSet<EzAccount2>) ois.readObject();

                if (accounts == null ) {
                    return  false;
                }
                else {
                    //an empty collection means the decrypted storage may hold records in the previous format
                    if (accounts.size()==0) {
                        // bytes is null when the data came from preferences, and in that case an
                        // empty set gives false.
                        if (bytes==null)
                            return false;

                        legacyAccounts=new TreeSet<AccountRecord>();

                        // The decrypted bytes are decoded as Base64 text a second time before
                        // AccountRecord objects are read. The legacy set is filled here while
                        // accounts stays empty, and the method returns true.
                        ByteArrayInputStream legacyBais = new ByteArrayInputStream(Base64.decode(bytes, Base64.DEFAULT));
                        ObjectInputStream legacyOis = new ObjectInputStream(legacyBais);
                        legacyAccounts = (TreeSet<AccountRecord>) legacyOis.readObject();
                    }
                    else {
                        //load the account summaries into a map keyed by alias
                        accountSummaries=new LinkedHashMap<String, String>();
                        buildSummaryMap();
                    }
                }

            }
            catch (InvalidClassException e) {
                e.printStackTrace();

                ObjectInputStream ois = null;

                try {
                    // InvalidClassException usually means the stream was written by another
                    // serialVersionUID. The retry reads the same data as the first attempt (the
                    // Base64 preference or the decrypted file bytes) and maps each class to its
                    // local descriptor.
                    ByteArrayInputStream bais = new ByteArrayInputStream(accountsData != null && accountsData.length() > 0
                            ? Base64.decode(accountsData, Base64.DEFAULT) : bytes);
                    // This retry replaces accounts but does not rebuild accountSummaries.
                    ois = new LegacyObjectInputStream(bais);
                    accounts = (TreeSet<EzAccount2>) ois.readObject();
                    if (accounts == null) {
                        return false;
                    }
                } catch (IOException | ClassNotFoundException ex) {
                    ex.printStackTrace();
                    return false;
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        else {

            try {
                // In the older format, data is read only from the Base64 preference string. The
                // file is not consulted here.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(accountsData, Base64.DEFAULT));
                ObjectInputStream ois = new ObjectInputStream(bais);
                legacyAccounts = (TreeSet<AccountRecord>) ois.readObject();
                if (legacyAccounts == null) {
                    return false;
                } else {
                    // The migration saves and then calls loadAccounts again with the flag set, so
                    // this method re-enters itself once. The result of that inner reload is not
                    // passed up.
                    migrateLegacyAccounts();
                }
            } catch (InvalidClassException e) {
                e.printStackTrace();

                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(accountsData, Base64.DEFAULT));
                ObjectInputStream ois = null;

                try {
                    ois = new LegacyObjectInputStream(bais);
                    legacyAccounts = (TreeSet<AccountRecord>) ois.readObject();
                    if (legacyAccounts == null) {
                        return false;
                    } else {
                        migrateLegacyAccounts();
                    }
                } catch (IOException | ClassNotFoundException ex) {
                    ex.printStackTrace();
                    return false;
                }

            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Returns the live set rather than a copy. Changes made by a caller are what the next save
     * writes, and the set is replaced on each load.
     */
    public TreeSet<EzAccount2> getAccounts() {
        return  accounts;
    }

    /**
     * Encrypts with RSA/ECB/PKCS1Padding under the public key of the alias named in the string
     * resource. The input is split into chunks of getBlockSize bytes. For example, 700 bytes with
     * a block size of 245 gives 700/245 = 2 full chunks plus one of 210 bytes. Returns null if the
     * alias is missing.
     */
    private byte[] rsaEncrypt(byte[] secret) {

        String keyAlias = context.getResources().getString(R.string.alias);

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            if (ks.containsAlias(keyAlias)) {

                // Get the key pair entry holding the certificate.
                KeyStore.Entry entry = ks.getEntry(keyAlias, null);

                // Get the cipher used to encrypt the data.
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

                PublicKey key = null;
                // On API level 23 the public key is rebuilt through KeyFactory from its X.509
                // encoding. Every other level uses the certificate's key directly.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                    key = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                } else {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)entry;
                    PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

                    KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
                    key = kf.generatePublic(keySpec);

                }

                // Initialize the cipher with the user's public key.
                inputCipher.init(Cipher.ENCRYPT_MODE, key);


                // If the block size is zero, the division below throws ArithmeticException, and
                // the method returns null.
                int bufferSize = inputCipher.getBlockSize();
                byte[] data = secret;
                //output buffer for each encrypted chunk
                byte[] cipherText = new byte[inputCipher.getOutputSize(data.length)];

                ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();

                int chunks = data.length / bufferSize + (data.length % bufferSize > 0 ? 1 : 0);
                int srcPos = 0;

                for (int i = 0; i < chunks; i++) {

                    //if last chunk, chunk size might be less than buffer to avoid buffer overflow exception on update()
                    int chunkSize = (data.length - srcPos) < bufferSize ? (data.length - srcPos) : bufferSize;
                    // doFinal finishes the chunk at the offset that update returned and then
                    // resets the cipher, so each chunk is encrypted independently.
                    inputCipher.doFinal(cipherText, inputCipher.update(data, srcPos, chunkSize, cipherText, 0));
                    // The offset always advances by a full block. The loop still stops at the last
                    // chunk because it is bounded by the chunk count.
                    srcPos += bufferSize;

                    finalBuffer.write(cipherText);
                }

                return finalBuffer.toByteArray();
            } else {
                return null;
            }

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts fixed-size chunks with the alias's private key. It tries the AndroidOpenSSL
     * provider first and falls back to the default provider if that lookup or init throws. Returns
     * null on any exception, including a missing alias, where the entry is null and the cast or
     * getPrivateKey throws.
     */
    private byte[] rsaDecrypt(byte[] secret) {


        try {

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(context.getResources().getString(R.string.alias), null);

            Cipher outputCipher=null;
            try {
                outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                // Initialize the cipher for decryption using the user's private key.
                outputCipher.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)privateKeyEntry.getPrivateKey());
            }
            catch(Exception e) {
                e.printStackTrace();
                outputCipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            }

            int bufferSize;

            // The chunk size is the block size when that is positive. Otherwise it is derived from
            // getOutputSize(1): an output size of 256 is used as is, while 245 is not a multiple
            // of 8 and becomes 245 + 11 = 256.
            if (outputCipher.getBlockSize()>0) {
                bufferSize= outputCipher.getBlockSize();
            }
            else {
                if (outputCipher.getOutputSize(1)%8==0) {
                    bufferSize=outputCipher.getOutputSize(1);
                }
                else {
                    bufferSize=outputCipher.getOutputSize(1)+11;

                }

            }

            // Integer division drops any trailing partial chunk. For example, 600 bytes with
            // 256-byte chunks gives 2 chunks, and the last 88 bytes are ignored.
            int chunks=secret.length/bufferSize;

            int srcPos=0;

            ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();

            for (int i=0; i<chunks; i++) {
                byte[] cipherChunk = new byte[bufferSize];
                System.arraycopy(secret, srcPos, cipherChunk, 0, bufferSize);
                //get next chunk for decryption
                byte[] plainText = outputCipher.doFinal(cipherChunk);
                if (plainText!=null)
                    finalBuffer.write(plainText);
                srcPos+=bufferSize;
            }

            return finalBuffer.toByteArray();


        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }




    /**
     * Background thread that tasks are posted to.
     *
     */
    private static class WorkerThread extends HandlerThread {
        private  Handler handler=null;

        WorkerThread(String name) {
            super(name);
        }

        void  postTask(Runnable task) {
            // getLooper waits for a started thread's looper and returns null for a thread that was
            // never started. Each call replaces the previous handler.
            handler=new Handler(getLooper());
            handler.post(task);
        }
    }


    /**
     * Each summary is four newline-separated lines: service name, service GID, account SN and UID,
     * keyed by getAccountSN. An account whose SN is already in the map overwrites the earlier
     * value in place, and iteration follows the TreeSet order.
     */
    private void buildSummaryMap() {

        //summaries are keyed by account alias
        for (EzAccount2 acct : accounts) {
            accountSummaries.put(acct.getAccountSN(), acct.getServiceName() + "\n" + acct.getServiceGID() + "\n" + acct.getAccountSN() + "\n" + acct.getUID());
        }

    }


    /**
     * An inner class, so it can only be created from an AccountStore instance. It reads the class
     * descriptor from the stream and, when a local class of that name has a different
     * serialVersionUID, returns the local descriptor instead so the version check passes. A class
     * that cannot be found locally keeps the stream's descriptor, and resolving it later throws
     * ClassNotFoundException.
     */
    class LegacyObjectInputStream
            extends ObjectInputStream
    {
        public LegacyObjectInputStream(InputStream in)
                throws IOException
        {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor()
                throws IOException, ClassNotFoundException
        {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            Class localClass;
            try {
                // Class.forName here uses the class loader of LegacyObjectInputStream.
                localClass = Class.forName(resultClassDescriptor.getName());
            } catch (ClassNotFoundException e) {
                return resultClassDescriptor;
            }

            ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
            if (localClassDescriptor != null) {
                final long localSUID = localClassDescriptor.getSerialVersionUID();
                final long streamSUID = resultClassDescriptor.getSerialVersionUID();
                if (streamSUID != localSUID) {
                    StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
                    s.append("local serialVersionUID = ").append(localSUID);
                    s.append(" stream serialVersionUID = ").append(streamSUID);

                    // Once this substitution is made, fields are matched against the local class's
                    // layout rather than the layout recorded in the stream.
                    resultClassDescriptor = localClassDescriptor; //Use local class descriptor for deserialization
                }
            }
            return resultClassDescriptor;
        }
    }


}
