/*
 * Stateless static pass-through to EzTokenSDK that reads fields from pull-message text and from
 * offline QR content. Each method returns the SDK's result unchanged and lets EzException
 * propagate to the caller. Four wrappers fix the SDK's boolean argument: true for the pull uid,
 * the offline uid and the offline details, and false for the pull details.
 */
package com.telrinia.android.eztoken.transaction;

import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PushParser {

    /**
     * Passes true as the SDK's second argument.
     */
    public static String getTransactionPullUid(String mMessage) throws EzException {
       return EzTokenSDK.getTransactionPullUid(mMessage, true);
    }

    public static String getTransactionPullGid(String mMessage) throws EzException {
        return EzTokenSDK.getTransactionPullGid(mMessage);
    }

    public static String getTransactionPullRef(String mMessage) throws EzException {
        return EzTokenSDK.getTransactionPullRef(mMessage);
    }

    public static String getOfflineTransactionUid(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionUid(qrContent, true);
    }

    public static String getOfflineTransactionGid(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionGid(qrContent);
    }

    public static String getOfflineTransactionRef(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionRef(qrContent);
    }

    public static String[] getTransactionPullSnos(String mMessage) throws EzException {
        return EzTokenSDK.getTransactionPullSnos(mMessage);
    }

    /**
     * Passes false, while the offline details variant below passes true. The nested map structure
     * is returned exactly as the SDK builds it.
     */
    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getTransactionDetails(String mMessage) throws EzException {
        return EzTokenSDK.getTransactionDetails(mMessage, false);
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getOfflineTransactionDetails(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionDetails(qrContent, true);
    }

    public static int getTxAuthSecurityType(String mMessage) throws EzException {
        return EzTokenSDK.getTxAuthSecurityType(mMessage);
    }

    public static int getOfflineTxAuthSecurityType(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTxAuthSecurityType(qrContent);
    }

    public static int getTransactionType(String mMessage) throws EzException {
        return EzTokenSDK.getTransactionType(mMessage);
    }

}
