/*
 * Serializable account entry holding service, account and device identifiers plus gateway, site,
 * biometric, PIN, offline and push flags, set through setters. Its natural ordering goes through
 * compareAccount, which treats two entries as equal when UID, serial, service name and GID match
 * ignoring case. Otherwise it sorts by time added and then by those identifiers. The fixed
 * serialVersionUID lets Java deserialize stored instances as long as the class stays compatible.
 */
package com.telrinia.android.eztoken.appdata;

import java.io.Serializable;
import java.util.HashSet;

public class EzAccount2 implements Serializable, Comparable {

    private static final long serialVersionUID = -8405245709574419985L;
    private String suiteString;
    private String serviceName;
    private String serviceGID;
    private String accountSN;
    private String uID;
    private byte[] accountDevice;
    private HashSet<Object> locations;
    private boolean locationEnabled;
    private long timeAdded;
    private String tokenBioHash = null;
    private String gatewayURL;
    private String siteName;
    /**
     * Boxed, so these two can be null, unlike the primitive flags that default to false.
     */
    private Boolean isBioLicenseEnabled;
    private Boolean isBioEnrollmentEnforced;
    private boolean isOfflineActivated;
    private boolean isPushNotSupported;
    private byte[] originalDeviceRoot;
    private boolean pinRequired;

    @Override
    public int compareTo(Object o) {
        // An argument that is not an EzAccount2 throws ClassCastException.
        return this.compareAccount((EzAccount2) o);
    }

    /**
     * Package-private, so only code in this package can set the time used for ordering.
     */
    void setTimeAdded(long timeAdded) {
        this.timeAdded=timeAdded;
    }

    public long getTimeAdded() {        return timeAdded; }

    public void setServiceName(String serviceName) {
        this.serviceName=serviceName;    }

    public void setServiceGID(String gid) {
        serviceGID=gid;    }

    public void setAccountSN(String sn) {
        accountSN=sn;    }

    public void setLocations(HashSet<Object> locs) {
        locations=locs;    }

    public void setAccountDevice(byte[] accountDevice) { this.accountDevice=accountDevice;    }

    public void setSuiteString(String s) {        suiteString=s;    }

    public String getSuiteString() {        return suiteString;    }

    public void setLocationEnabled(boolean b) { locationEnabled=b;    }

    public String getServiceName() {  return serviceName;    }

    public String getServiceGID() {        return serviceGID;    }

    public String getAccountSN() {        return accountSN;    }

    public byte[] getAccountDevice() {        return accountDevice;    }

    public String getUID() {        return uID;    }

    public void setUID(String u) {      uID=u;    }

    // same account when all identifiers match, otherwise ordered by time added
    public int compareAccount(EzAccount2 acc) {
        // A null identifier on this object throws NullPointerException, while a null on acc only
        // makes the match false.
        boolean sameAccount = (getUID().equalsIgnoreCase(acc.getUID()) &&
                getAccountSN().equalsIgnoreCase(acc.getAccountSN()) &&
                getServiceName().equalsIgnoreCase(acc.getServiceName()) &&
                getServiceGID().equalsIgnoreCase(acc.getServiceGID()));
        if(sameAccount) {
            return 0;
        }
        else if(this.timeAdded != acc.timeAdded) {
            // An earlier timeAdded sorts first.
            return this.timeAdded < acc.timeAdded ? -1 : 1;  }
        else {  // same time added: ordered by the identifiers, so the order is the same both ways
            // The newline separators keep fields from running together: UID "ab" with serial "c"
            // joins to "ab\nc", and UID "a" with serial "bc" joins to "a\nbc". Without separators
            // both would read "abc" and compare equal.
            return (getUID() + "\n" + getAccountSN() + "\n" + getServiceName() + "\n" + getServiceGID()).compareToIgnoreCase(
                    acc.getUID() + "\n" + acc.getAccountSN() + "\n" + acc.getServiceName() + "\n" + acc.getServiceGID());
        }

    }

    public void setGatewayURL(String gatewayURL) {
        this.gatewayURL=gatewayURL;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    public void setSiteName(String siteName) { this.siteName=siteName; }

    public void setBioLicenseEnabled(Boolean isBioLicenseEnabled) {
        this.isBioLicenseEnabled=isBioLicenseEnabled;
    }

    public void setBioEnrollmentEnforced(Boolean isBioEnrollmentEnforced) {
        this.isBioEnrollmentEnforced=isBioEnrollmentEnforced;
    }

    public void setOriginalDeviceRoot(byte[] deviceRoot) { originalDeviceRoot=deviceRoot; }

    public void setPinRequired(boolean required) { pinRequired=required; }

    public boolean isOfflineActivated() {
        return isOfflineActivated;
    }
    public String getTokenBioHash() {
        return tokenBioHash;
    }
}
