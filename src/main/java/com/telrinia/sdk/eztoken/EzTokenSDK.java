/*
 * Keeps a process-wide registry of EzAccount objects keyed by serial and offers static operations
 * on it. Accounts are created from gateway replies, offline activation or otpauth URIs. An account
 * is sealed for storage with a fresh AES-GCM key, which is itself RSA-OAEP-encrypted under the
 * keystore key that init creates. Secrets can be moved under and between PIN-derived keys, and the
 * class builds gateway request bodies and codes. init must run before any sealing or loading,
 * because both fetch the RSA entry by alias. Every message getter goes through parseMessage, which
 * accepts raw or Base64 JSON, so push payloads and scanned codes are read alike.
 */
package com.telrinia.sdk.eztoken;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import com.telrinia.sdk.eztoken.exception.EzException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token SDK. It keeps the accounts it has created or loaded in a registry by serial number,
 * serializes each one encrypted under an RSA key of the AndroidKeyStore (created by {@link #init}),
 * computes the codes (RFC 6238 one-time passwords, RFC 6287 OCRA transaction signatures), and
 * reads and writes the messages exchanged with the gateway. Every message is JSON; a scanned QR
 * code carries it Base64-encoded.
 */
public class EzTokenSDK {

    /**
     * One generator supplies keys, nonces, salts, serials and registration codes.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Writes go through the synchronized setEzAccount. Registering a serial twice keeps the later
     * account.
     */
    private static final Map<String, EzAccount> accounts = new HashMap<>();
    /**
     * Set by init and setLoggingEnabled; log writes nothing until one of them has run.
     */
    private static Context appContext;
    private static boolean loggingEnabled;
    private static int logLevel;

    private EzTokenSDK() {
    }

    /** Creates the RSA key pair that protects the serialized accounts, unless it exists. */
    public static void init(Context context, String alias, int keySize) throws EzException {
        // The application context is kept instead of the caller's, so an activity passed here is
        // not retained.
        appContext = context.getApplicationContext();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with null before any lookup.
            keyStore.load(null);
            // An existing key pair is reused whatever its size, so keySize matters only on the
            // first run.
            if (!keyStore.containsAlias(alias)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // The key permits only OAEP padding with SHA-256, which is the cipher rsaCipher
                // requests.
                generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setKeySize(keySize)
                        .build());
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            throw new EzException("keystore unavailable: " + e.getMessage(), e);
        }
    }

    // ---- accounts ----------------------------------------------------------------------------

    /** Registers the account by serial; null registers nothing. */
    public static synchronized void setEzAccount(EzAccount account) {
        if (account != null) {
            accounts.put(account.getAccountSerialNumber(), account);
        }
    }

    /**
     * The registered account with this serial, encrypted: Base64 of the RSA-OAEP-wrapped AES key,
     * the GCM nonce and the ciphertext of its JSON.
     */
    public static synchronized String getEzTokenAccount(String serialNumber, String alias) throws EzException {
        EzAccount account = accounts.get(serialNumber);
        if (account == null) {
            throw new EzException("no account with serial " + serialNumber);
        }
        try {
            byte[] plain = account.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // A fresh 256-bit AES key and 96-bit nonce on every call mean that sealing the same
            // account twice gives different output.
            byte[] aesKey = randomBytes(32);
            Cipher rsa = rsaCipher(Cipher.ENCRYPT_MODE, alias);
            byte[] wrapped = rsa.doFinal(aesKey);
            byte[] nonce = randomBytes(12);
            byte[] sealed = aesGcm(Cipher.ENCRYPT_MODE, aesKey, nonce, plain);
            // The layout is a two-byte length of the wrapped key, the wrapped key, the 12-byte
            // nonce, then the ciphertext with its 16-byte GCM tag. With a 2048-bit RSA key the
            // wrapped key is 256 bytes, so 500 bytes of account JSON become 2 + 256 + 12 + 516 =
            // 786 bytes before Base64.
            ByteBuffer out = ByteBuffer.allocate(2 + wrapped.length + nonce.length + sealed.length);
            out.putShort((short) wrapped.length).put(wrapped).put(nonce).put(sealed);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (JSONException | GeneralSecurityException e) {
            throw new EzException("cannot serialize account " + serialNumber, e);
        }
    }

    /** Decrypts an account written by getEzTokenAccount and registers it. */
    public static EzAccount loadEncryptedEzTokenAccount(String encrypted, String alias) throws EzException {
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(encrypted, Base64.NO_WRAP));
            // The reads mirror getEzTokenAccount's layout. A truncated buffer throws
            // BufferUnderflowException, a RuntimeException, which the catch turns into an
            // EzException.
            byte[] wrapped = new byte[in.getShort()];
            in.get(wrapped);
            byte[] nonce = new byte[12];
            in.get(nonce);
            byte[] sealed = new byte[in.remaining()];
            in.get(sealed);
            byte[] aesKey = rsaCipher(Cipher.DECRYPT_MODE, alias).doFinal(wrapped);
            // GCM checks the tag, so altered data or the wrong key fails here instead of producing
            // unreadable JSON.
            byte[] plain = aesGcm(Cipher.DECRYPT_MODE, aesKey, nonce, sealed);
            EzAccount account = EzAccount.fromJson(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
            // Loading registers the account, replacing any registered account with the same
            // serial.
            setEzAccount(account);
            return account;
        } catch (RuntimeException | JSONException | GeneralSecurityException e) {
            throw new EzException("cannot load account", e);
        }
    }

    private static Cipher rsaCipher(int mode, String alias) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // An IOException from load is rethrown as a security exception so callers deal with a
            // single exception type.
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        // An alias that init never created yields null and becomes a security exception.
        if (entry == null) {
            throw new GeneralSecurityException("no key " + alias);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        if (mode == Cipher.ENCRYPT_MODE) {
            // Encryption uses the certificate's public key; decryption needs the private key held
            // in the keystore.
            cipher.init(mode, entry.getCertificate().getPublicKey(), oaep);
        } else {
            cipher.init(mode, entry.getPrivateKey(), oaep);
        }
        return cipher;
    }

    private static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended on encryption and checked on decryption. Every caller draws a
        // fresh key or nonce, so no key and nonce pair repeats.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    // ---- PIN ---------------------------------------------------------------------------------

    /** Locks the account's secret under the PIN hash and returns the account serialized. */
    public static String setEzAccountPIN(EzAccount account, String pin, String alias) throws EzException {
        // unlockSecret with a null PIN succeeds only while no PIN is set, so calling this on an
        // account that is already locked throws "the PIN is required".
        lockSecret(account, unlockSecret(account, null), pin);
        setEzAccount(account);
        // Returns the account sealed again with its new lock; the registered object has already
        // changed in place.
        return getEzTokenAccount(account.getAccountSerialNumber(), alias);
    }

    /** Moves the account's secret from the old PIN hash to the new one. */
    public static String changeEzAccountPIN(EzAccount account, String oldPin, String newPin, String alias) throws EzException {
        // A wrong old PIN fails inside unlockSecret before anything changes, so the old lock stays
        // in place.
        lockSecret(account, unlockSecret(account, oldPin), newPin);
        setEzAccount(account);
        return getEzTokenAccount(account.getAccountSerialNumber(), alias);
    }

    private static void lockSecret(EzAccount account, byte[] secret, String pin) throws EzException {
        try {
            // A new salt and nonce each time mean the same PIN yields a different key and
            // ciphertext on every lock.
            byte[] salt = randomBytes(16);
            byte[] nonce = randomBytes(12);
            byte[] sealed = aesGcm(Cipher.ENCRYPT_MODE, pinKey(pin, salt), nonce, secret);
            // 28 is the 16-byte salt plus the 12-byte nonce. A 20-byte secret gives 28 + 20 + 16
            // (the tag) = 64 bytes.
            account.pinLockedSecret = ByteBuffer.allocate(28 + sealed.length).put(salt).put(nonce).put(sealed).array();
            // The plain secret is dropped, so from now on only the PIN-locked form is serialized.
            account.secret = null;
        } catch (GeneralSecurityException e) {
            throw new EzException("cannot set the PIN", e);
        }
    }

    /** The account's secret; a PIN-locked secret needs the right PIN hash. */
    private static byte[] unlockSecret(EzAccount account, String pin) throws EzException {
        // Without a lock the plain secret is returned and any PIN given is ignored.
        if (account.pinLockedSecret == null) {
            if (account.secret == null) {
                throw new EzException("account " + account.getAccountSerialNumber() + " has no secret");
            }
            return account.secret;
        }
        if (pin == null) {
            throw new EzException("the PIN is required");
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(account.pinLockedSecret);
            byte[] salt = new byte[16];
            byte[] nonce = new byte[12];
            in.get(salt).get(nonce);
            byte[] sealed = new byte[in.remaining()];
            in.get(sealed);
            // A wrong PIN derives a different key, so the GCM tag check fails and is reported as
            // "wrong PIN".
            return aesGcm(Cipher.DECRYPT_MODE, pinKey(pin, salt), nonce, sealed);
        } catch (GeneralSecurityException e) {
            throw new EzException("wrong PIN", e);
        }
    }

    private static byte[] pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // PBKDF2 with 10000 iterations yields a 256-bit AES key. Changing the iteration count or
        // the length would make secrets locked earlier impossible to decrypt.
        return factory.generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
    }

    // ---- one-time passwords ------------------------------------------------------------------

    public static String getOTP(EzAccount account) throws EzException {
        // Works only for accounts without a PIN; locked accounts need the two-argument form.
        return getOTP(account, null);
    }

    /** The account's current RFC 6238 code. */
    public static String getOTP(EzAccount account, String pin) throws EzException {
        try {
            // The time is read at call time, so two calls on either side of a period boundary
            // return different codes.
            return OneTimePassword.totp(unlockSecret(account, pin), System.currentTimeMillis(),
                    account.digits, account.period, account.algorithm);
        } catch (GeneralSecurityException e) {
            throw new EzException("cannot compute the code", e);
        }
    }

    public static String generatePushID() {
        // A random UUID in its 36-character form with hyphens.
        return UUID.randomUUID().toString();
    }

    /** Sixteen random digits. */
    public static String generateSerialNumber() {
        StringBuilder serial = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // nextInt(10) can produce a leading 0, so the serial has to be handled as text, not as
            // a number.
            serial.append(random.nextInt(10));
        }
        return serial.toString();
    }

    // ---- messages ----------------------------------------------------------------------------

    /** A message is JSON, or Base64 of JSON when it was scanned from a QR code. */
    private static JSONObject parseMessage(String message) throws EzException {
        if (message == null) {
            // A null message is refused here, so every getter reports EzException for it.
            throw new EzException("no message");
        }
        try {
            // Text that does not start with a brace after trimming is treated as Base64. Bad
            // Base64 throws IllegalArgumentException and non-JSON text throws JSONException; both
            // are reported as malformed.
            String text = message.trim();
            if (!text.startsWith("{")) {
                text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            return new JSONObject(text);
        } catch (IllegalArgumentException | JSONException e) {
            throw new EzException("malformed message", e);
        }
    }

    private static String requireField(JSONObject json, String name) throws EzException {
        // An absent key and an empty value are rejected alike.
        String value = json.optString(name, "");
        if (value.length() == 0) {
            throw new EzException("message lacks " + name);
        }
        return value;
    }

    // ---- activation --------------------------------------------------------------------------

    /** The fields of an activation QR code: tac, uid, gid, gnm and the optional ones. */
    public static HashMap<String, String> getActivationDetails(String qr) throws EzException {
        JSONObject json = parseMessage(qr);
        HashMap<String, String> details = new HashMap<>();
        // The required fields are checked first, so a missing one fails before anything is copied.
        // The loop below then copies every field, the required ones again included.
        for (String required : new String[]{"uid", "gid", "gnm"}) {
            details.put(required, requireField(json, required));
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are converted to their text; a number 5 becomes "5".
            details.put(key, json.optString(key));
        }
        return details;
    }

    /** The actmp request: "enc{", Base64 of the activation fields and the push id, "}". */
    public static String processActivationScan(String pushId, String qr, InputStream certificate) throws EzException {
        try {
            JSONObject request = new JSONObject();
            // Every QR field, not only the required ones, goes into the request. pushId is added
            // last and overwrites a QR field of that name.
            for (Map.Entry<String, String> field : getActivationDetails(qr).entrySet()) {
                request.put(field.getKey(), field.getValue());
            }
            request.put("pushId", pushId);
            // NO_WRAP keeps the Base64 on one line between the markers.
            return "enc{" + Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "}";
        } catch (JSONException e) {
            throw new EzException("cannot build the activation request", e);
        }
    }

    public static String getActivationTSN(String response) throws EzException {
        // Returns only the first serial, although every token in the reply is still registered.
        return getActivationTSN(response, 1)[0];
    }

    /**
     * Creates and registers the accounts of an actmp reply ({"rc":0, uid, gid, gnm, gatewayUrl,
     * accessControlType, "tokens":[{"sn", "seed"}]}) and returns their serials.
     */
    public static String[] getActivationTSN(String response, int count) throws EzException {
        JSONObject reply = parseMessage(response);
        // A missing rc counts as -1 and therefore as a refusal.
        if (reply.optInt("rc", -1) != 0) {
            throw new EzException("activation refused: " + reply.optString("msg", response));
        }
        JSONArray tokens = reply.optJSONArray("tokens");
        // count is only a minimum: extra tokens are created too and all serials are returned. With
        // count 1 and three tokens, three accounts are registered and three serials returned.
        if (tokens == null || tokens.length() < count) {
            throw new EzException("the reply holds fewer than " + count + " tokens");
        }
        String[] serials = new String[tokens.length()];
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject token = tokens.optJSONObject(i);
            // A non-object entry fails the call, but accounts made from earlier entries stay
            // registered.
            if (token == null) {
                throw new EzException("malformed token " + i);
            }
            // Every token shares the reply's uid, gid, gnm and access control type, and a missing
            // one fails the call at this entry.
            EzAccount account = newAccount(requireField(token, "sn"), requireField(reply, "uid"),
                    requireField(reply, "gid"), requireField(reply, "gnm"), reply.optInt("accessControlType", -1));
            // The seed is stored as the plain secret, so a freshly activated account has no PIN.
            account.secret = Base64.decode(requireField(token, "seed"), Base64.NO_WRAP);
            account.setGatewayURL(reply.optString("gatewayUrl", null));
            setEzAccount(account);
            serials[i] = account.getAccountSerialNumber();
        }
        return serials;
    }

    private static EzAccount newAccount(String serial, String uid, String gid, String serviceName, int accessControlType) {
        EzAccount account = new EzAccount(serial);
        account.setUID(uid);
        account.setServiceGID(gid);
        account.setServiceName(serviceName);
        account.setAccessControlType(accessControlType);
        // The creation time is the device clock at activation, in milliseconds.
        account.setTimeCreated(System.currentTimeMillis());
        return account;
    }

    /**
     * Creates an offline token, whose secret is HMAC-SHA256 under the activation code of the
     * serial and a random registration code. The user registers both with the service, which
     * derives the same secret. Returns the registration code.
     */
    public static String activateOfflineToken(String serial, String tac, String uid, String gid,
                                              String serviceName, int accessControlType) throws EzException {
        try {
            EzAccount account = newAccount(serial, uid, gid, serviceName, accessControlType);
            account.setIsOfflineToken(true);
            // The first eight of sixteen random digits, so the registration code is always eight
            // digits and may start with 0.
            String registrationCode = generateSerialNumber().substring(0, 8);
            account.secret = offlineSecret(tac, serial, registrationCode);
            setEzAccount(account);
            return registrationCode;
        } catch (GeneralSecurityException e) {
            throw new EzException("cannot activate the offline token", e);
        }
    }

    private static byte[] offlineSecret(String tac, String serial, String registrationCode) throws GeneralSecurityException {
        // The activation code is the HMAC key, and the message is the serial followed directly by
        // the registration code: serial "1234" and code "00998877" give "123400998877". The
        // service must derive the secret in exactly this way for the codes to match.
        return OneTimePassword.hmac("HmacSHA256", tac.getBytes(StandardCharsets.UTF_8),
                (serial + registrationCode).getBytes(StandardCharsets.UTF_8));
    }

    /** An account from a Base64 otpauth://totp URI (RFC 6238 parameters), or null if it is none. */
    public static EzAccount activateOATHToken(String qr) throws EzException {
        // The QR carries the URI Base64-encoded; Base64.decode throws IllegalArgumentException on
        // bad input, and this method lets it propagate.
        Uri uri = Uri.parse(new String(Base64.decode(qr, Base64.DEFAULT), StandardCharsets.UTF_8).trim());
        String secret = uri.getQueryParameter("secret");
        // Another scheme, a hotp URI or a missing secret gives null rather than an exception.
        if (!"otpauth".equals(uri.getScheme()) || !"totp".equals(uri.getHost()) || secret == null) {
            return null;
        }
        // The label is the path without its leading slash: "/Bank:alice" becomes "Bank:alice".
        String label = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        String issuer = uri.getQueryParameter("issuer");
        String user = label;
        int colon = label.indexOf(':');
        // In "Issuer:user" the part before the colon becomes the issuer only when no issuer
        // parameter is given. The user is always the part after the colon, trimmed.
        if (colon >= 0) {
            if (issuer == null) {
                issuer = label.substring(0, colon);
            }
            user = label.substring(colon + 1).trim();
        }
        if (user.length() == 0) {
            return null;
        }
        EzAccount account = new EzAccount(generateSerialNumber());
        account.setUID(user);
        // Without an issuer, the user also names the service and the group id is "-1".
        account.setServiceName(issuer != null ? issuer : user);
        account.setServiceGID(issuer != null ? issuer : "-1");
        account.setIsOATHToken(true);
        account.setTimeCreated(System.currentTimeMillis());
        // The otpauth secret is Base32 text, and its decoded bytes are the HMAC key.
        account.secret = base32(secret);
        String digits = uri.getQueryParameter("digits");
        String period = uri.getQueryParameter("period");
        String algorithm = uri.getQueryParameter("algorithm");
        try {
            // A non-numeric digits or period value fails the whole call.
            account.digits = digits == null ? 6 : Integer.parseInt(digits);
            account.period = period == null ? 30 : Integer.parseInt(period);
        } catch (NumberFormatException e) {
            throw new EzException("malformed otpauth parameters", e);
        }
        // algorithm=sha256 becomes HmacSHA256, and an absent algorithm means HmacSHA1.
        account.algorithm = "Hmac" + (algorithm == null ? "SHA1" : algorithm.toUpperCase(Locale.ROOT));
        return account;
    }

    private static byte[] base32(String text) throws EzException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Padding and spaces are removed and case is ignored, so "jbsw y3dp" and "JBSWY3DP" decode
        // to the same bytes.
        for (char c : text.toUpperCase(Locale.ROOT).replace("=", "").replace(" ", "").toCharArray()) {
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0) {
                throw new EzException("the secret is not Base32");
            }
            // Each character adds five bits, and whenever eight or more are buffered the top eight
            // are written. write keeps only the low byte, so older bits left in buffer do not
            // matter. A (0) then B (1) give 10 bits, so one byte 0 is written and 2 bits stay.
            // Leftover bits fewer than eight are discarded at the end.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    // ---- transactions ------------------------------------------------------------------------

    /**
     * A push message, pull reply or offline transaction QR: {"uid", "gid", "ref", "snos":[…],
     * "authType", "reqType", "details":[{label: value, …}, …]}.
     */
    public static String getTransactionPullUid(String message, boolean lowerCase) throws EzException {
        // Each getter parses the message itself, so they can be called independently and in any
        // order.
        String uid = requireField(parseMessage(message), "uid");
        return lowerCase ? uid.toLowerCase(Locale.ROOT) : uid;
    }

    public static String getTransactionPullGid(String message) throws EzException {
        return requireField(parseMessage(message), "gid");
    }

    public static String getTransactionPullRef(String message) throws EzException {
        return requireField(parseMessage(message), "ref");
    }

    /** The serials the message is meant for, or null when it names none. */
    public static String[] getTransactionPullSnos(String message) throws EzException {
        // A missing snos array and an empty one both give null.
        JSONArray serials = parseMessage(message).optJSONArray("snos");
        if (serials == null || serials.length() == 0) {
            return null;
        }
        String[] result = new String[serials.length()];
        for (int i = 0; i < result.length; i++) {
            // Entries are read as text; a non-string entry becomes its textual form.
            result[i] = serials.optString(i);
        }
        return result;
    }

    public static String getOfflineTransactionUid(String qr) throws EzException {
        // The offline variants read the same format and delegate, so a scanned code and a push
        // message are handled alike.
        return getTransactionPullUid(qr, false);
    }

    public static String getOfflineTransactionUid(String qr, boolean lowerCase) throws EzException {
        return getTransactionPullUid(qr, lowerCase);
    }

    public static String getOfflineTransactionGid(String qr) throws EzException {
        return getTransactionPullGid(qr);
    }

    public static String getOfflineTransactionRef(String qr) throws EzException {
        return getTransactionPullRef(qr);
    }

    /** -1 or 0: the app's own verification; 1 to 4 face or voice; 5 fingerprint; 6 PIN. */
    public static int getTxAuthSecurityType(String message) throws EzException {
        // Gives -1 when authType is absent or not a number.
        return parseMessage(message).optInt("authType", -1);
    }

    public static int getOfflineTxAuthSecurityType(String qr) throws EzException {
        return getTxAuthSecurityType(qr);
    }

    /** 1 login, 2 transaction. */
    public static int getTransactionType(String message) throws EzException {
        // Gives -1 when reqType is absent.
        return parseMessage(message).optInt("reqType", -1);
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getTransactionDetails(
            String message, boolean scanned) throws EzException {
        JSONArray transactions = parseMessage(message).optJSONArray("details");
        ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details = new ArrayList<>();
        // A message without a details array yields an empty list, not null.
        if (transactions == null) {
            return details;
        }
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject fields = transactions.optJSONObject(i);
            if (fields == null) {
                // One non-object entry rejects the whole message.
                throw new EzException("malformed transaction " + i);
            }
            LinkedHashMap<String, String> rows = new LinkedHashMap<>();
            // Rows keep the order in which keys() returns the labels. transactionChallenge hashes
            // them in that order, so signer and verifier must see the same order.
            Iterator<String> labels = fields.keys();
            while (labels.hasNext()) {
                String label = labels.next();
                rows.put(label, fields.optString(label));
            }
            // Each transaction becomes a one-entry map whose key holds its 1-based number, for
            // example {{transaction=1}: {Amount=10, Payee=X}}.
            LinkedHashMap<String, String> key = new LinkedHashMap<>();
            key.put("transaction", String.valueOf(i + 1));
            LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> entry = new LinkedHashMap<>();
            entry.put(key, rows);
            details.add(entry);
        }
        return details;
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getOfflineTransactionDetails(
            String qr, boolean scanned) throws EzException {
        return getTransactionDetails(qr, scanned);
    }

    public static String pullTransactionDetails(EzAccount account, String txRef, InputStream certificate) throws EzException {
        return pullTransactionDetails(account, null, txRef, certificate);
    }

    /** The secpulldetail request: the token proves itself with its current one-time password. */
    public static String pullTransactionDetails(EzAccount account, String pin, String txRef, InputStream certificate) throws EzException {
        try {
            // The otp field is the current RFC 6238 code, so a locked account needs its PIN here.
            return tokenRequest(account, txRef).put("otp", getOTP(account, pin)).toString();
        } catch (JSONException e) {
            throw new EzException("cannot build the pull request", e);
        }
    }

    public static String signTransaction(EzAccount account, String txRef,
                                         ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details,
                                         int action, InputStream certificate) throws EzException {
        // The shorter overloads pass null for the missing arguments: no PIN, which works only for
        // unlocked accounts, and no biometric hash.
        return signTransactionWithData(account, null, txRef, details, action, null, certificate);
    }

    public static String signTransaction(EzAccount account, String pin, String txRef,
                                         ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details,
                                         int action, InputStream certificate) throws EzException {
        return signTransactionWithData(account, pin, txRef, details, action, null, certificate);
    }

    public static String signTransactionWithData(EzAccount account, String txRef,
                                                 ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details,
                                                 int action, String bioHash, InputStream certificate) throws EzException {
        return signTransactionWithData(account, null, txRef, details, action, bioHash, certificate);
    }

    /**
     * The secapproval request: the OCRA signature ({@link OneTimePassword#TRANSACTION_SUITE}) of
     * the reference, the action (1 approve, 2 reject) and the details, with the biometric hash
     * when one is given.
     */
    public static String signTransactionWithData(EzAccount account, String pin, String txRef,
                                                 ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details,
                                                 int action, String bioHash, InputStream certificate) throws EzException {
        try {
            // The action is part of the hashed prefix, so an approval signature does not verify as
            // a rejection. Reference "R1" with action 1 gives the prefix "R1|1".
            String challenge = transactionChallenge(txRef + "|" + action, details, bioHash);
            JSONObject request = tokenRequest(account, txRef).put("action", action)
                    .put("signature", OneTimePassword.ocra(OneTimePassword.TRANSACTION_SUITE, unlockSecret(account, pin), challenge));
            // The hash is sent only when non-empty, the same condition under which
            // transactionChallenge includes it.
            if (bioHash != null && bioHash.length() > 0) {
                request.put("bioHash", bioHash);
            }
            return request.toString();
        } catch (JSONException | GeneralSecurityException e) {
            throw new EzException("cannot sign the transaction", e);
        }
    }

    public static String signOfflineTransaction(EzAccount account,
                                                ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details) throws EzException {
        // As with the online overloads, missing PIN and biometric hash are passed as null.
        return signOfflineTransactionWithData(account, null, null, details);
    }

    public static String signOfflineTransaction(EzAccount account, String pin,
                                                ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details) throws EzException {
        return signOfflineTransactionWithData(account, pin, null, details);
    }

    public static String signOfflineTransactionWithData(EzAccount account, String bioHash,
                                                        ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details) throws EzException {
        return signOfflineTransactionWithData(account, null, bioHash, details);
    }

    /** The code for an offline transaction: the OCRA signature of its details. */
    public static String signOfflineTransactionWithData(EzAccount account, String pin, String bioHash,
                                                        ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details) throws EzException {
        try {
            // The prefix is the literal "offline" instead of a reference and action, so an offline
            // signature differs from an online one over the same details.
            return OneTimePassword.ocra(OneTimePassword.TRANSACTION_SUITE, unlockSecret(account, pin),
                    transactionChallenge("offline", details, bioHash));
        } catch (GeneralSecurityException e) {
            throw new EzException("cannot sign the transaction", e);
        }
    }

    /**
     * The OCRA question of a transaction: the SHA-256, in hex, of the prefix, each
     * "|label=value" of the details in order and, when given, "|" and the biometric hash.
     */
    public static String transactionChallenge(String prefix,
                                              ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details,
                                              String bioHash) throws GeneralSecurityException {
        // For prefix "R1|1", one transaction {Amount=10} and no bioHash, the hashed text is
        // "R1|1|Amount=10"; the transaction numbering keys are not included.
        StringBuilder text = new StringBuilder(prefix);
        if (details != null) {
            for (LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> transaction : details) {
                for (LinkedHashMap<String, String> rows : transaction.values()) {
                    for (Map.Entry<String, String> row : rows.entrySet()) {
                        text.append('|').append(row.getKey()).append('=').append(row.getValue());
                    }
                }
            }
        }
        if (bioHash != null && bioHash.length() > 0) {
            text.append('|').append(bioHash);
        }
        // The UTF-8 bytes are hashed, and the result is 64 lower-case hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x also prints negative bytes as two digits; -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject tokenRequest(EzAccount account, String txRef) throws JSONException {
        // The base fields shared by pull and approval requests; callers add otp, action or
        // signature to them.
        return new JSONObject().put("sn", account.getAccountSerialNumber()).put("uid", account.getUID())
                .put("gid", account.getServiceGID()).put("ref", txRef);
    }

    // ---- logging -----------------------------------------------------------------------------

    public static void setLoggingEnabled(Context context, boolean enabled, int level) {
        appContext = context.getApplicationContext();
        loggingEnabled = enabled;
        logLevel = level;
    }

    /** Appends to the record log while logging is on, for messages at or below its level. */
    public static void log(String message, int level) {
        // A message is kept when its level is at most the configured one: with level 3 set, levels
        // 0 to 3 are written and 4 is dropped.
        if (!loggingEnabled || level > logLevel || appContext == null) {
            return;
        }
        // The file is opened for each message, so no handle is held between calls, and appending
        // keeps earlier records.
        File file = new File(appContext.getFilesDir(), "eztoken_sdk/EzTokenSDK_records.txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            // The timestamp uses the device's default time zone.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + message + "\n");
        } catch (IOException e) {
            // the record log is best effort
        }
    }

    public static File getLogFile(Context context) {
        File file = new File(context.getFilesDir(), "eztoken_sdk/EzTokenSDK_records.txt");
        // Returns null when nothing has been logged yet.
        return file.exists() ? file : null;
    }

    public static void clearLogFile(Context context) throws IOException {
        File file = getLogFile(context);
        if (file != null) {
            // Opening without append truncates the file to empty while leaving it in place.
            new FileWriter(file).close();
        }
    }

    // ---- fingerprint -------------------------------------------------------------------------

    public static boolean isFingerprintSupported(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        // A missing fingerprint service counts as unsupported.
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean isFingerprintRegistered(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Shows the dialog, makes its cancel button report code 1 and listens to the sensor: a match
     * reports 0, an unknown finger -1 (the scan goes on), a lockout 3.
     */
    public static void doFingerprintAuth(Dialog dialog, int layoutId, int cancelButtonId, final AbsFingerprint callback) {
        // The dialog is shown first, so its content exists when the cancel button is looked up.
        dialog.show();
        View cancel = dialog.findViewById(cancelButtonId);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button reports code 1 without stopping the sensor; the caller
                    // stops it with stopFingerprintAuth.
                    callback.fingerprintAuthenticated(1, null);
                }
            });
        }
        // A new signal per call is stored on the callback so that stopFingerprintAuth cancels
        // exactly this scan.
        callback.cancellation = new CancellationSignal();
        FingerprintManager manager = callback.context.getSystemService(FingerprintManager.class);
        // No crypto object is passed, so a match confirms the finger but unlocks no key.
        manager.authenticate(null, callback.cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.fingerprintAuthenticated(0, null);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.fingerprintAuthenticated(-1, null);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                // Other errors, such as the cancellation caused by stopFingerprintAuth, produce no
                // callback.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    callback.fingerprintAuthenticated(3, String.valueOf(message));
                }
            }
        }, null);
    }

    public static void stopFingerprintAuth(AbsFingerprint callback) {
        // Does nothing before doFingerprintAuth has run or once the signal is already cancelled,
        // so repeated calls have no further effect.
        if (callback.cancellation != null && !callback.cancellation.isCanceled()) {
            callback.cancellation.cancel();
        }
    }

    /**
     * Receives fingerprint results: 0 match, -1 finger not recognised, 1 cancelled, 3 locked out.
     */
    public static abstract class AbsFingerprint {
        /**
         * Used to reach the fingerprint service when a scan starts.
         */
        final Context context;
        CancellationSignal cancellation;

        public AbsFingerprint(Context context) {
            this.context = context;
        }

        public abstract void fingerprintAuthenticated(int code, String data);
    }
}
