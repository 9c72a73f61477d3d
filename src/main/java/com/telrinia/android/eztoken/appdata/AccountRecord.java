package com.telrinia.android.eztoken.appdata;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Ordering uses only timeAdded; identifiers play no part in it.
 */
public class AccountRecord implements Serializable, Comparable {

    //fields
    private String serviceName;
    private String serviceGID;
    private String accountSN;
    private String uID;
    private byte[] accountDevice;
    private HashSet<Object> locations;
    private boolean locationEnabled;
    private long timeAdded;
    private String tokenBioHash = null;
    private String suiteString;
    private String gatewayURL = null;

    public String getServiceName() { return serviceName; }

    public boolean isLocationEnabled() { return locationEnabled; }

    public String getServiceGID() { return serviceGID; }

    public String getAccountSN() { return accountSN; }

    public String getUID() { return uID; }

    public HashSet<Object> getLocations() { return locations; }

    public byte[] getAccountDevice() { return accountDevice; }

    public String getSuiteString() { return suiteString; }

    /**
     * Compare time added to determine order in list
     * @param account object to compare to
     * @return int to indicate > < =
     */
    public int compareTimeAdded(@NonNull AccountRecord account){
        // Explicit comparisons avoid subtracting longs and casting to int, which can flip the
        // sign, e.g. 0 minus Long.MIN_VALUE overflows. Equal times give 0 even for different
        // accounts.
        return (timeAdded == account.timeAdded ? 0 : (timeAdded > account.timeAdded ? 1 : -1));
    }

    /**
     * Orders accounts by time added
     * @param o object to compare to
     * @return int to indicate equal less than greater than
     */
    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException when o is not an AccountRecord.
        return this.compareTimeAdded((AccountRecord)o);
    }

    public void setGatewayURL(String gatewayURL){
        this.gatewayURL = gatewayURL;
    }
}
