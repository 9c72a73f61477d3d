package com.telrinia.android.eztoken.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stores serialized EzAccount strings in the "tokenData" SharedPreferences file. The keys are
 * built by saveEzAccount and searched by substring.
 */
public class TokenStore {

    private TreeSet<EzAccount> accounts = null;
    private Context context;
    private static Object lock;

    private TokenStore(){
        //no instantiation
    }

    private static TokenStore instance = null;

    /**
     * Only the Context from the first call is kept. Contexts passed on later calls are ignored.
     */
    public synchronized static TokenStore getInstance(Context context) {
        if (TokenStore.instance == null){
            TokenStore.instance = new TokenStore();
            TokenStore.instance.context = context;
            TokenStore.instance.accounts = new TreeSet<EzAccount>();
            lock = new Object();
        }
        return TokenStore.instance;
    }

    /**
     * Accepts an EzAccount object in its string serialized form
     * and persists it in the app.
     *
     * This uses a simple android sharedprefs for persistence of the EzAccount objects.
     *
     * @param tokenType The token type, stored as the first part of the pref key.
     * @param userId The user id of the logged in user.
     * @param serviceGid The service gid.
     * @param accountSerial The account serial number.
     * @param serialNumber The serial number stored in the key and in front of the account string.
     * @param ezAccountString This string holds the EzAccount object in string form.
     * @param accountID The account ID to which the token pertains.
     *
     * @return Returns a reference to the pref key {@link String}.
     */
    public String saveEzAccount(int tokenType, String userId, String serviceGid, String accountSerial,
                                String serialNumber, String ezAccountString, int accountID){
        EzTokenApplication.logDebug(">> persistEzAccount enters...");
        EzTokenApplication.logDebug(">> persistEzAccount prefKey [" + userId + "]");
        EzTokenApplication.logDebug(">> persistEzAccount prefKey [" + serviceGid + "]");
        EzTokenApplication.logDebug(">> persistEzAccount prefKey [" + accountSerial + "]");
        EzTokenApplication.logDebug(">> persistEzAccount prefKey [" + serialNumber + "]");
        // [token type, serial_num, userid(lowercase), service_gid, account_serial, userid(as provided), account id]
        final String prefKey = tokenType + "::" + serialNumber + "::" + userId.toLowerCase() +
                "::" + serviceGid + "::" + accountSerial + "::" + userId + "::" + accountID;
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);
        // The value is prefixed with the serial number, as "serial::accountString". Readers strip
        // this prefix before loading. Saving again with the same arguments overwrites the earlier
        // value. apply() updates the in-memory prefs at once and writes to disk in the background.
        sharedPreferences.edit().putString(prefKey, serialNumber + "::" + ezAccountString).apply();
        return prefKey;
    }

    /**
     * Accepts an EzAccount object in its string serialized form
     * and persists it in the app, replacing what is already persisted for this particular account.
     *
     * This uses a simple android sharedprefs for persistence of the EzAccount objects.
     *
     * @param prefKey String containing the reference to the location in the app where the account
     *                data is stored.
     * @param cardSerial The serial number of the Token or equivalent being used to secure the
     *                   account.
     * @param ezAccountString This string holds the EzAccount object in string form.
     */
    public void updateEzAccount(String prefKey, String cardSerial, String ezAccountString){
        EzTokenApplication.logDebug(">> updateEzAccount enters...");
        EzTokenApplication.logDebug(">> updateEzAccount prefKey [" + prefKey + "]");
        EzTokenApplication.logDebug(">> updateEzAccount serialNumber [" + cardSerial + "]");
        EzTokenApplication.logDebug(">> updateEzAccount ezAccountString [" + ezAccountString + "]");
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);
        // Writes whether or not the key already exists, so an unknown key creates a new entry.
        sharedPreferences.edit().putString(prefKey, cardSerial + "::" + ezAccountString).apply();
    }


    /**
     * Gets the count of tokens persisted in the app.
     *
     * @return int
     */
    public int getTokenCount(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);
        // Counts every entry in "tokenData", one per stored key.
        return sharedPreferences.getAll().size();
    }

    /**
     * Fetches all persisted token keys in sorted order.
     *
     * @return An arraylist of EzAccount token keys, or null if nothing is stored.
     */
    public ArrayList<String> listTokenDataKeys(){

        EzTokenApplication.logDebug(">> fetchTokenDataAsList enters...");

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        // An empty store returns null, not an empty list, and callers must handle that.
        if(sharedPreferences.getAll().size() == 0){
            return null;
        }
        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();
        EzTokenApplication.logDebug(">> fetchTokenDataAsList tokenDataList null ? " + (tokenDataMap == null ));
        EzTokenApplication.logDebug(">> fetchTokenDataAsList tokenDataList, " + tokenDataMap);

        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);

        ArrayList<String> list = new ArrayList<String>();
        list.addAll(sorted.keySet());
        EzTokenApplication.logDebug(">> fetchTokenDataAsList list, " + list);
        return list;
    }

    public String getEzAccountString(String prefKey){
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }

        // The returned value still carries the "serial::" prefix.
        return sharedPreferences.getString(prefKey, null);
    }

    /**
     * Accepts a user id and service gid and maps it to an {@link com.telrinia.sdk.eztoken.EzAccount}
     * object stored in the app.
     *
     * @param uid The user id of the account owner.
     * @param serviceGID The service gid.
     *
     * @return Returns the serialized string form of the
     *  {@link com.telrinia.sdk.eztoken.EzAccount} object.
     */
    public String findEzAccount(String uid, String serviceGID){

        EzTokenApplication.logDebug(">> fetchEzAccount " + uid + ", " + serviceGID);

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }
        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();
        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        Iterator<String> iterator = attributeSet.iterator();
        while(iterator.hasNext()) {

            String key = iterator.next();

            // Only the lowercased userId slot is followed by serviceGid, so uid must already be
            // lowercase to match. With the key above, "::bob::G::" matches but "::Bob::G::" does
            // not. Keys are walked in ascending string order, so when several keys match, the
            // smallest key wins.
            if(key.contains("::" + uid + "::" + serviceGID + "::")){
                return sharedPreferences.getString(key, null);
            }
        }
        return null;
    }

    public String findTxSigningEzAccount(String uid, String serviceGID){
        EzTokenApplication.logDebug(">> fetchTxSigningEzAccount " + uid + ", " + serviceGID);

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }
        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();
        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        Iterator<String> iterator = attributeSet.iterator();
        while(iterator.hasNext()) {

            String key = iterator.next();

            // skip keys ending in "1"
            if(key.contains("::" + uid + "::" + serviceGID + "::") && !key.endsWith("1")){
                EzTokenApplication.logDebug(">> fetchTxSigningEzAccount returning val for key " + key);
                return sharedPreferences.getString(key, null);
            }
        }
        return null;
    }

    /**
     * Accepts a user id and service gid and maps it to an {@link com.telrinia.sdk.eztoken.EzAccount}
     * object stored in the app.
     *
     * @param uid The user id pertaining to the {@link com.telrinia.sdk.eztoken.EzAccount} object.
     * @param serviceGID The service gid.
     * @param serialNumbers Serial numbers, one of which the pref key must contain.
     *
     * @return Returns the serialized string form of the {@link com.telrinia.sdk.eztoken.EzAccount}
     * object.
     */
    public String findEzAccountAmong(String uid, String serviceGID, String[] serialNumbers){

        EzTokenApplication.logDebug(">> fetchEzAccount (String,String,String[])");

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }

        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();

        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        // Serial numbers are tried in array order. The first one that matches any key decides the
        // result, even if a later one would match a smaller key. An empty array returns null.
        for(int i = 0; i < serialNumbers.length; i++){
            EzTokenApplication.logDebug(">> checking for token " + uid + ", " + serviceGID + ", " + serialNumbers[i]);
            for(String key : attributeSet){
                // Here each value only has to appear anywhere in the key, not at a fixed field.
                // Keys whose accountID ends in "1" are skipped.
                if(key.contains(uid) && key.contains(serviceGID) && key.contains(serialNumbers[i]) &&
                        !key.endsWith("1")){
                    EzTokenApplication.logDebug(">> fetchEzAccount returning " +
                            sharedPreferences.getString(key, null));
                    return sharedPreferences.getString(key, null);
                }
            }
        }
        return null;
    }

    /**
     * Accepts a user id, service gid and a third value and maps them to an
     * {@link com.telrinia.sdk.eztoken.EzAccount} object stored in the app.
     *
     * @param uid The user id pertaining to the {@link com.telrinia.sdk.eztoken.EzAccount} object.
     * @param serviceGID The service gid.
     * @param serialNumber The serial number the pref key must contain.
     *
     * @return Returns the serialized string form of the {@link com.telrinia.sdk.eztoken.EzAccount}
     * object.
     */
    public String findEzAccountMatching(String uid, String serviceGID, String serialNumber){
        EzTokenApplication.logDebug(">> fetchEzAccount (String,String,String)");

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }

        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();

        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        EzTokenApplication.logDebug(">> checking for token " + uid + ", " + serviceGID + ", " + serialNumber);
        for(String key : attributeSet){
            EzTokenApplication.logDebug(">> fetchEzAccount looking up " + key);
            // Same substring matching and "1" skip as findEzAccountAmong, with serialNumber as the
            // third required part.
            if(key.contains(uid) && key.contains(serviceGID) && key.contains(serialNumber) &&
                    !key.endsWith("1")){
                EzTokenApplication.logDebug(">> fetchEzAccount returning " +
                        sharedPreferences.getString(key, null));
                return sharedPreferences.getString(key, null);
            }
        }
        return null;
    }

    /**
     * Returns the key to the persisted token in the app
     *
     * @param acc An {@link EzAccount} object for which the key is to be fetched.
     *
     * @return {@link String}
     */
    public String getAccountKey(EzAccount acc){
        EzTokenApplication.logDebug(">> getAccountPrefKey enters...");
        // The null check is only logged. acc must be non-null, because the next line dereferences
        // it.
        EzTokenApplication.logDebug(">> getAccountPrefKey account null? " + (acc == null));
        String serialNum = acc.getAccountSerialNumber();
        EzTokenApplication.logDebug(">> getAccountPrefKey account sn? " + serialNum);
        String uid = acc.getUID();
        EzTokenApplication.logDebug(">> getAccountPrefKey account uid? " + uid);
        String serviceGID = acc.getServiceGID();
        EzTokenApplication.logDebug(">> getAccountPrefKey account gid? " + serviceGID);

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }
        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();

        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        for(String key : attributeSet){
            EzTokenApplication.logDebug(">> getAccountPrefKey checking key [" + key + "]");
            EzTokenApplication.logDebug(">> getAccountPrefKey checking key [" + serialNum +
                    "::" + uid + "::" + serviceGID + "::]");
            // The match needs serialNumber, lowercased userId and serviceGid as consecutive
            // fields, so acc.getUID() must equal the stored lowercase form.
            if(key.contains(serialNum + "::" + uid + "::" + serviceGID + "::")){
                EzTokenApplication.logDebug(">> getAccountPrefKey returning key [" + key + "]");
                return key;
            }
        }
        EzTokenApplication.logDebug(">> getAccountPrefKey returning null");
        return null;
    }

    /**
     * Gets the serial numbers of all accounts held in token store, one per stored key
     *
     * @return {@link ArrayList} of Strings
     */
    public ArrayList<String> listAccountSerialNumbers(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }

        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();
        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        ArrayList<String> serialNumsList = new ArrayList<String>();
        for(String key : attributeSet){
            // Field 1 of the key is the serial number. One entry is added per key, so the same
            // serial can appear more than once. An empty store returns null.
            serialNumsList.add(key.split("::")[1]);
        }
        return serialNumsList;
    }

    /**
     * List out all serial numbers of all non-offline accounts held in the token manager which have
     * GateWayURL equal to the input gatewayURL. Falls back to all serial numbers when no
     * gatewayURL is given.
     *
     * @param gatewayURL The gateway URL to match.
     * @param keystoreAlias The keystore alias that unlocks each account.
     * @return {@link ArrayList} of Strings
     */
    public ArrayList<String> listSerialNumbersByGateway(String gatewayURL, String keystoreAlias){
        // Without a gateway, every key's serial is returned, offline tokens included.
        if(gatewayURL == null || gatewayURL.length() == 0){
            return this.listAccountSerialNumbers();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return null;
        }

        HashMap<String, String> tokenDataMap = (HashMap<String, String>)sharedPreferences.getAll();
        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
        Set<String> attributeSet = sorted.keySet();
        ArrayList<String> serialNumsList = new ArrayList<String>();
        for(String key : attributeSet){
            String val = tokenDataMap.get(key);
            // An entry that cannot be loaded is silently skipped. So are null and offline
            // accounts.
            try {
                EzAccount acc = TokenUtil.getInstance(this.context).loadEzAccount(
                        val.substring(val.indexOf("::") + 2), keystoreAlias);
                if(acc == null){
                    continue;
                }
                if(acc.isOfflineToken()){
                    continue;
                }

                if(acc.getGatewayURL().equals(gatewayURL)) {
                    // The serial is taken from the loaded account, not from the key.
                    serialNumsList.add(acc.getAccountSerialNumber());
                }
            } catch (Exception e) {
            }
        }
        return serialNumsList;
    }

    /**
     * Updates the biometric hash value for all EzAccount objects whose gateway URL matches
     * the one passed in.
     *
     * @param gatewayURL The gateway URL; anything from "/ezwsrest" on is ignored.
     * @param newFingerPrintHashValue The hash to set when updateType is 2.
     * @param updateType 2 sets the hash, 3 clears it.
     * @param keystoreAlias The keystore alias that unlocks each account.
     */
    public boolean updateBioHash(String gatewayURL, String newFingerPrintHashValue, int updateType, String keystoreAlias){
        // This is the only method that holds lock. lock is created in getInstance, which must have
        // run first.
        synchronized (lock)
        {
            EzTokenApplication.logDebug(">> updateBioHashValueforEzAccounts " + gatewayURL + ", " + newFingerPrintHashValue + ", " + updateType);
            if(gatewayURL == null || gatewayURL.length() == 0){
                return false;
            }
            if(gatewayURL.indexOf("/ezwsrest") > 0){
                gatewayURL = gatewayURL.substring(0, gatewayURL.indexOf("/ezwsrest"));
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

            // An empty store counts as success.
            if(sharedPreferences.getAll().size() == 0){
                return true;
            }

            HashMap<String, String> tokenDataMap = (HashMap<String, String>) sharedPreferences.getAll();
            TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataMap);
            Set<String> attributeSet = sorted.keySet();
            for (String key : attributeSet) {
                String val = tokenDataMap.get(key);
                try {
                    EzAccount acc = TokenUtil.getInstance(this.context).loadEzAccount(
                            val.substring(val.indexOf("::") + 2), keystoreAlias);

                    if (acc.getGatewayURL().equals(gatewayURL)) {
                        String serialNumber = acc.getAccountSerialNumber();
                        EzTokenApplication.logDebug(">> setting biohash for " + serialNumber + " to " + newFingerPrintHashValue);
                        // Any updateType other than 2 or 3 leaves the hash unchanged, but matching
                        // accounts are still rewritten.
                        if(updateType == 2){
                            acc.setTokenBioHash(newFingerPrintHashValue);
                        } else if(updateType == 3){
                            acc.setTokenBioHash(null);
                        }

                        // The account is given to the SDK and its string is read back by serial
                        // number. That read-back string is what gets stored under the same key.
                        EzTokenSDK.setEzAccount(acc);
                        String updatedToken = EzTokenSDK.getEzTokenAccount(serialNumber, keystoreAlias);

                        EzTokenApplication.logDebug(">> updatedToken is null ? " + (updatedToken == null));
                        this.updateEzAccount(key, serialNumber, updatedToken);
                    }
                } catch (Exception e) {
                    EzTokenApplication.logDebug(">> exception in updateBioHashValueforEzAccounts " + e.getMessage());
                }
            }
        }
        return true;
    }

    public boolean removeEzAccount(String tokenKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return true;
        }
        // Returns true whether or not anything was removed.
        if(!sharedPreferences.contains(tokenKey)) {
            return true;
        }
        sharedPreferences.edit().remove(tokenKey).apply();
        return true;
    }

    /**
     * Secures an account with PIN
     *
     * @param oldPin When not null, the PIN is changed from this value to pin; when null,
     *               pin is set. {@link String}
     * @param pin The PIN to set. {@link String}
     * @param tokenKey The tokenKey referencing the eza stored in the app. {@link String}
     * @param keystoreAlias The keystore alias that unlocks the account.{@link String}
     * @return boolean true or false depending on if the setting worked or not.
     */
    public boolean secureAccount(String oldPin, String pin, String tokenKey, String keystoreAlias){
        EzTokenApplication.logDebug(">> using PIN to secure account...");
        EzTokenApplication.logDebug(">> tokenKey " + tokenKey);
        String ezAcc = this.getEzAccountString(tokenKey);
        // An unknown key gives false and leaves the store unchanged.
        if(ezAcc == null){
            EzTokenApplication.logDebug(">> ezAccountString null, returning false");
            return false;
        }
        EzTokenApplication.logDebug(">> ezAccountString valid " + ezAcc);
        String ezaString = ezAcc.substring(ezAcc.indexOf("::") + 2);
        try {
            EzAccount accountToSecure = TokenUtil.getInstance(this.context).loadEzAccount(ezaString, keystoreAlias);
            String cardSerial = accountToSecure.getAccountSerialNumber();
            String newEzAString = null;
            // A non-null oldPin means changing the PIN from oldPin to pin. Otherwise pin is set on
            // the account.
            if(oldPin != null){
                newEzAString = EzTokenSDK.changeEzAccountPIN(accountToSecure, oldPin, pin, keystoreAlias);
            } else {
                newEzAString = EzTokenSDK.setEzAccountPIN(accountToSecure, pin, keystoreAlias);
            }
            // The key is kept and only its value is replaced. The serial prefix comes from the
            // loaded account.
            this.updateEzAccount(tokenKey, cardSerial, newEzAString);
        } catch (Exception e) {
            EzTokenApplication.logDebug(">> exception setting pin " + e.getMessage());
            // Any failure while loading or re-securing gives false, and nothing is written.
            return false;
        }
        return true;
    }

    /**
     * Secures all accounts persisted with PIN
     *
     * @param oldPin When not null, the PIN is changed from this value to pin; when null,
     *               pin is set. {@link String}
     * @param pin The PIN to set. {@link String}
     * @param keystoreAlias The keystore alias that unlocks the accounts.{@link String}
     * @return boolean true or false depending on if the setting worked or not.
     */
    public boolean secureAllAccounts(String oldPin, String pin, String keystoreAlias){
        EzTokenApplication.logDebug(">> using PIN to secure account(s)...");

        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);

        if(sharedPreferences.getAll().size() == 0){
            return false;
        }
        // Work happens in two passes. All new account strings are built first, and the store is
        // written only if every account was re-secured. If one account fails, false is returned
        // with nothing written.
        HashMap<String, String> tokenDataList = (HashMap<String, String>)sharedPreferences.getAll();
        TreeMap<String, String> sorted = new TreeMap<String, String>(tokenDataList);
        Set<String> attributeSet = sorted.keySet();
        LinkedHashMap<String, String> ezAList = new LinkedHashMap<String, String>();
        for(String key : attributeSet){
            String val = tokenDataList.get(key);
            String ezaString = val.substring(val.indexOf("::") + 2);
            try {
                EzAccount accountToSecure = TokenUtil.getInstance(this.context).loadEzAccount(ezaString, keystoreAlias);
                String cardSerial = accountToSecure.getAccountSerialNumber();
                String newEzAString = null;
                if(oldPin != null){
                    newEzAString = EzTokenSDK.changeEzAccountPIN(accountToSecure, oldPin, pin, keystoreAlias);
                } else {
                    newEzAString = EzTokenSDK.setEzAccountPIN(accountToSecure, pin, keystoreAlias);
                }
                ezAList.put(key, cardSerial + "::" + newEzAString);
            } catch (Exception e) {
                return false;
            }
        }

        // Each staged value is "serial::accountString" and is split back into those two parts
        // before writing.
        for(String tokenKey : ezAList.keySet()){
            String[] splits = ezAList.get(tokenKey).split("::");
            this.updateEzAccount(tokenKey, splits[0], splits[1]);
        }

        // The PIN is handed to BiometricHelper only after all accounts were rewritten. pin must be
        // non-null here, and getBytes() uses the platform default charset. A PIN that cannot be
        // stored gives false.
        BiometricHelper instance = BiometricHelper.getInstance(this.context);
        return instance.saveSecuredPIN(this.context, pin.getBytes());
    }

    /**
     * Removes all persisted token data.
     */
    public void clearAll(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("tokenData", context.MODE_PRIVATE);
        // Clears every entry in "tokenData", whichever method wrote it.
        sharedPreferences.edit().clear().apply();
    }
}
