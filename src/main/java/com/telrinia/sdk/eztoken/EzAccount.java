/*
 * Holds one token account's settings and secret material and converts them to and from the JSON
 * that EzTokenSDK encrypts for storage. Identity and display data go through public setters and
 * getters. The secret, the PIN-locked secret and the OATH code parameters are package-private, so
 * only the SDK reads and replaces them. toJson and fromJson must stay symmetric: every key one
 * writes the other reads, with the same defaults.
 */
package com.telrinia.sdk.eztoken;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One token account: its identity, its gateway and the secret its codes are computed from. The
 * secret is kept either plain or, once a PIN is set, encrypted under that PIN
 * (see {@link EzTokenSDK#setEzAccountPIN}).
 */
public class EzAccount {

    /**
     * The only field fixed at construction; the SDK registry keys accounts by it.
     */
    private final String serialNumber;
    private String uid;
    private String serviceGID;
    private String serviceName;
    private String gatewayURL;
    private boolean offlineToken;
    private boolean oathToken;
    private String tokenBioHash;
    /**
     * -1 marks a value that was never set, and fromJson uses the same -1 default for absent keys.
     */
    private int accessControlType = -1;
    private long timeCreated = -1;
    private String suiteString;

    /** The token secret, null while it is locked under a PIN. */
    byte[] secret;
    /** The secret encrypted under the PIN: salt, IV and ciphertext. */
    byte[] pinLockedSecret;
    /** Code parameters of OATH tokens (RFC 6238): digits, time step and HMAC algorithm. */
    int digits = 6;
    int period = 30;
    String algorithm = "HmacSHA1";

    public EzAccount(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAccountSerialNumber() {
        return serialNumber;
    }

    /** The user id in lower case, as the token store keys it. */
    public String getUID() {
        // Lower-casing happens on read, so the stored uid keeps its original case and is
        // serialized that way.
        return uid == null ? null : uid.toLowerCase();
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getServiceGID() {
        return serviceGID;
    }

    public void setServiceGID(String serviceGID) {
        this.serviceGID = serviceGID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    public void setGatewayURL(String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    public boolean isOfflineToken() {
        return offlineToken;
    }

    public void setIsOfflineToken(boolean offlineToken) {
        this.offlineToken = offlineToken;
    }

    public void setIsOATHToken(boolean oathToken) {
        this.oathToken = oathToken;
    }

    public String getTokenBioHash() {
        return tokenBioHash;
    }

    public void setTokenBioHash(String tokenBioHash) {
        this.tokenBioHash = tokenBioHash;
    }

    public int getAccessControlType() {
        return accessControlType;
    }

    public void setAccessControlType(int accessControlType) {
        this.accessControlType = accessControlType;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public void setSuiteString(String suiteString) {
        this.suiteString = suiteString;
    }

    /** The device data of a migrated legacy token is its secret. */
    public void setAccountTokenDevice(byte[] tokenDevice) {
        // The array is stored as given, replacing any plain secret and leaving pinLockedSecret as
        // it was.
        this.secret = tokenDevice;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the key out, and fromJson's defaults restore it
        // as null.
        json.put("sn", serialNumber);
        json.put("uid", uid);
        json.put("gid", serviceGID);
        json.put("gnm", serviceName);
        json.put("gatewayUrl", gatewayURL);
        json.put("offline", offlineToken);
        json.put("oath", oathToken);
        json.put("bioHash", tokenBioHash);
        json.put("accessControlType", accessControlType);
        json.put("created", timeCreated);
        json.put("suite", suiteString);
        json.put("digits", digits);
        json.put("period", period);
        json.put("algorithm", algorithm);
        // Each secret form is written only when present. An account locked under a PIN has only
        // pinSecret, because lockSecret clears secret.
        if (secret != null) {
            json.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
        }
        if (pinLockedSecret != null) {
            json.put("pinSecret", Base64.encodeToString(pinLockedSecret, Base64.NO_WRAP));
        }
        return json;
    }

    static EzAccount fromJson(JSONObject json) throws JSONException {
        // The serial is the one required key; JSON without "sn" throws JSONException.
        EzAccount account = new EzAccount(json.getString("sn"));
        account.uid = json.optString("uid", null);
        account.serviceGID = json.optString("gid", null);
        account.serviceName = json.optString("gnm", null);
        account.gatewayURL = json.optString("gatewayUrl", null);
        account.offlineToken = json.optBoolean("offline");
        // optBoolean gives false for an absent key, which matches the field defaults of a new
        // account.
        account.oathToken = json.optBoolean("oath");
        account.tokenBioHash = json.optString("bioHash", null);
        account.accessControlType = json.optInt("accessControlType", -1);
        account.timeCreated = json.optLong("created", -1);
        account.suiteString = json.optString("suite", null);
        account.digits = json.optInt("digits", 6);
        account.period = json.optInt("period", 30);
        account.algorithm = json.optString("algorithm", "HmacSHA1");
        if (json.has("secret")) {
            account.secret = Base64.decode(json.getString("secret"), Base64.NO_WRAP);
        }
        if (json.has("pinSecret")) {
            account.pinLockedSecret = Base64.decode(json.getString("pinSecret"), Base64.NO_WRAP);
        }
        return account;
    }
}
