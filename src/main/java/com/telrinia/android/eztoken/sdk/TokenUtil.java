/*
 * Wraps the EzToken SDK's static calls for activation, OTP generation and transaction signing, and
 * keeps the locally stored encrypted accounts in step with the SDK. Stored account strings have
 * the form serial, then "::", then the encrypted account. The OTP and signing methods read one
 * from TokenStore and decrypt it with the keystore alias through loadEzAccount. They then check
 * that the serial inside the decrypted account equals the stored prefix, and return null without
 * calling the SDK if it does not. After a non-null SDK result, the account is read back from the
 * SDK with getEzTokenAccount and written to TokenStore, so state the SDK changes during an
 * operation is kept.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Has no fields; all data comes from the arguments, TokenStore, AppPreferences and the SDK.
 */
public class TokenUtil {
	
	/**
	 * Private so the only instance is the one the enum holder creates.
	 */
	private TokenUtil() {}
	
	/**
	 * pContext is not read; every call returns the same instance, created the first time the
	 * holder is touched.
	 */
	public static TokenUtil getInstance(final Context pContext) {
		return InstanceHolder.SingletonHolder.INSTANCE.instance;
	}
	
	public HashMap<String, String> getActivationDetails(final String ezActivationCode) throws EzException {
		return EzTokenSDK.getActivationDetails(ezActivationCode);
	}
	
	public String processActivationScan(final Context pContext, 
			final String ezActivationCode) throws EzException {
		final AppPreferences appPrefs = AppPreferences.getInstance(pContext);
		// The push id from preferences and the bundled certificate stream go to the SDK with the
		// scanned code; if the asset cannot be opened, null is passed as the certificate.
		return EzTokenSDK.processActivationScan(appPrefs.fetchPushId(), ezActivationCode, openCertificate(pContext));
	}
	
	public String activateOfflineToken(final String serialNumber, 
			final String tac, final String gid,
			final String uid, final String serviceName,
			final int accessControlType) throws EzException {
		// The SDK takes the user id before the gid, so the argument order differs from this
		// method's parameters.
		return EzTokenSDK.activateOfflineToken(serialNumber, tac, uid, 
				gid, serviceName, accessControlType);
	}
	
	/**
	 * Opens the certificate bundled in the assets; returns null if it cannot be read.
	 */
	private InputStream openCertificate(final Context pContext) {
		InputStream pCertificate = null;
		try {
			pCertificate = pContext.getAssets().open("ezm.cer");
		} catch (IOException e) {
			pCertificate = null;
		}
		return pCertificate;
	}
	
	public String getActivationTSN(final String ezActivationCode) throws EzException {
		return EzTokenSDK.getActivationTSN(ezActivationCode);
	}
	
	/**
	 * Uses the SDK overload of getActivationTSN that takes a count and returns an array instead of
	 * a single string.
	 */
	public String[] getActivationTSNs(final String ezActivationCode, final int numberOfTSNs) throws EzException {
		return EzTokenSDK.getActivationTSN(ezActivationCode, numberOfTSNs);
	}
	
	public String getEzTokenAccount(final String ezAccountSerialNumber, final String keystoreAlias) throws EzException {
		return EzTokenSDK.getEzTokenAccount(ezAccountSerialNumber, keystoreAlias);
	}
	
	/**
	 * Accepts either a full stored string or the encrypted part alone. With a separator, only
	 * element 1 of the split is decrypted: "S1::XYZ" decrypts "XYZ", while "XYZ" is decrypted
	 * whole. For "S1::X::Y" only "X" is used.
	 */
	public EzAccount loadEzAccount(final String encryptedEzAccount, final String keystoreAlias) throws EzException {
		EzTokenApplication.logDebug(">> loadEzAccount enters.. " + encryptedEzAccount.substring(0, 30));
				
		final String[] encryptedEzAccountParts = encryptedEzAccount.split("::");
		EzTokenApplication.logDebug(">> loadEzAccount parts " + encryptedEzAccountParts.length);
		
		if (encryptedEzAccountParts.length > 1) {
			EzTokenApplication.logDebug(">> loadEzAccount, " + encryptedEzAccountParts[1].length() + ", " + 
					encryptedEzAccountParts[1].substring(0, 30));
			return EzTokenSDK.loadEncryptedEzTokenAccount(encryptedEzAccountParts[1], keystoreAlias);
		} else {
			return EzTokenSDK.loadEncryptedEzTokenAccount(encryptedEzAccount, keystoreAlias);
		}
	}
	
	public String generateOTP(final Context pContext, final String tokenKey, final String ezPin,
			final String keystoreAlias) throws EzException {
		
		EzTokenApplication.logDebug(">>TokenUtil generateOTP enters...");
		
		final TokenStore tokenStore = TokenStore.getInstance(pContext);
		final String _encryptedEzAccount = tokenStore.getEzAccountString(tokenKey);
		EzTokenApplication.logDebug(">>TokenUtil generateOTP ezAccountString... " + _encryptedEzAccount.length() + "," + _encryptedEzAccount.substring(0, 30));
		// Split separately so that element 0, the stored serial, can be checked against the
		// decrypted account below; loadEzAccount does its own split of the same full string.
		final String[] _ezAccountParts = _encryptedEzAccount.split("::");
		
		// The keystore alias, not the user PIN, unlocks the stored account.
		final EzAccount ezAccount = loadEzAccount(_encryptedEzAccount, keystoreAlias);
		EzTokenApplication.logDebug(">> generateOTP:: loadEzAccount success ? " + (ezAccount != null));
		final String _ezAccountSerialNumber = ezAccount.getAccountSerialNumber();
		
		// A stored prefix that differs from the serial in the decrypted account stops here, and
		// nothing is generated or stored. A string with no "::" leaves element 0 equal to the
		// whole string, which passes only if it equals the serial.
		if (!_ezAccountSerialNumber.equals(_ezAccountParts[0])) {
			return null;
		}
		
		String localResult = null;
		// Only null selects the overload without a PIN; an empty PIN string is still sent as a
		// PIN.
		if (ezPin != null) { 
			EzTokenApplication.logDebug(">> calling getOTP with pin...");
			localResult = EzTokenSDK.getOTP(ezAccount, ezPin);
		} else {
			EzTokenApplication.logDebug(">> calling getOTP without pin...");
			localResult = EzTokenSDK.getOTP(ezAccount);
			EzTokenApplication.logDebug(">> getOTP without pin returned null ? " + (localResult == null));
		}
		
		// The account is re-serialized from the SDK and written back only after a non-null result.
		// A null result leaves the stored copy as it was. Here the entry is keyed by the token key
		// it was read under, not by getAccountKey.
		if (localResult != null) {
			final String _serializedEzAccount = EzTokenSDK.getEzTokenAccount(_ezAccountSerialNumber, keystoreAlias);
			tokenStore.updateEzAccount(tokenKey, _ezAccountSerialNumber, _serializedEzAccount);
		}
		
		return localResult;
	}
	
	/**
	 * serialNumbers, when non-null, limits the lookup to those accounts for uid and gid; null
	 * searches all of that user's accounts for the service.
	 */
	public String pullTransactionDetails(final Context pContext, final String uid, 
			final String gid, final String[] serialNumbers, 
			final String txRef, final String pin, final String keystoreAlias) throws EzException {

		TokenStore tokenStore = TokenStore.getInstance(pContext);
		final String _encryptedEzAccount = (serialNumbers == null) ? tokenStore.findEzAccount(uid, gid) : 
			tokenStore.findEzAccountAmong(uid, gid, serialNumbers);
		
		final String[] ezAccountParts = _encryptedEzAccount.split("::");
		// Only the encrypted part is passed, so loadEzAccount finds no further separator and
		// decrypts it whole. The found string must contain "::", otherwise element 1 does not
		// exist and an ArrayIndexOutOfBoundsException is thrown.
		final EzAccount ezAccount = loadEzAccount(ezAccountParts[1], keystoreAlias);
		
		// The key used for the write-back is derived from the decrypted account by TokenStore,
		// unlike generateOTP, which reuses the caller's token key.
		final String _accountKey = tokenStore.getAccountKey(ezAccount);
		
		final String _ezAccountSerialNumber = ezAccount.getAccountSerialNumber();
		
		// if validation fails, stop here..
		if (!_ezAccountSerialNumber.equals(ezAccountParts[0])) {
			return null;
		}
		
		String ezTxDetailsResult = null;
		// A non-null PIN selects the SDK overload that takes it.
		if (pin != null) {
			ezTxDetailsResult = EzTokenSDK.pullTransactionDetails(ezAccount, 
					pin, txRef, openCertificate(pContext));
		} else {
			ezTxDetailsResult = EzTokenSDK.pullTransactionDetails(ezAccount, txRef, openCertificate(pContext));
		}
		
		// Write-back after a successful pull, as in generateOTP, but under the derived account
		// key.
		if (ezTxDetailsResult != null) {
			final String _serializedEzAccount = EzTokenSDK.getEzTokenAccount(_ezAccountSerialNumber, keystoreAlias);
			tokenStore.updateEzAccount(_accountKey, _ezAccountSerialNumber, _serializedEzAccount);
		}
		
		return ezTxDetailsResult;
	}
	
	/**
	 * txDetails and action are forwarded unchanged to whichever SDK signing call the PIN and
	 * biometric hash select below.
	 */
	public String signTxPayload(final Context pContext, final String uid, 
			final String gid, final String serialNumber, 
			final String txRef, final String pin, final String keystoreAlias, 
			final ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txDetails,
			final String bioHash, final int action) throws EzException {

		TokenStore tokenStore = TokenStore.getInstance(pContext);
		// A null or empty serial number searches all accounts. Otherwise only the matching
		// accounts are searched.
		final String _encryptedEzAccount = (serialNumber == null || serialNumber.length() == 0 ? 
				tokenStore.findEzAccount(uid, gid) : 
			tokenStore.findEzAccountMatching(uid, gid, serialNumber));
		
		final String[] ezAccountParts = _encryptedEzAccount.split("::");
		// Same layout as in pullTransactionDetails: the found string must contain "::", and only
		// its encrypted part is decrypted.
		final EzAccount ezAccount = loadEzAccount(ezAccountParts[1], keystoreAlias);
		
		final String _accountKey = tokenStore.getAccountKey(ezAccount);
		
		final String _ezAccountSerialNumber = ezAccount.getAccountSerialNumber();
		
		// if validation fails, stop here..
		if (!_ezAccountSerialNumber.equals(ezAccountParts[0])) {
			return null;
		}
		
		String ezTxResult = null;
		// A non-null PIN selects the PIN variants. A non-empty biometric hash selects the
		// "WithData" variants, which also send it.
		if (pin != null) {
			EzTokenApplication.logDebug(">> using pin");
			if (bioHash != null && bioHash.length() != 0) {
				EzTokenApplication.logDebug(">> using txSigData " + bioHash);
				ezTxResult = EzTokenSDK.signTransactionWithData(ezAccount, pin, txRef, txDetails, action, bioHash, openCertificate(pContext));
			} else {
				ezTxResult = EzTokenSDK.signTransaction(ezAccount, pin, txRef, txDetails, action, openCertificate(pContext));
			}
		} else {
			EzTokenApplication.logDebug(">> not using pin");
			if (bioHash != null && bioHash.length() != 0) {
				EzTokenApplication.logDebug(">> using txSigData " + bioHash);
				ezTxResult = EzTokenSDK.signTransactionWithData(ezAccount, txRef, txDetails, action, bioHash, openCertificate(pContext));
			} else {
				ezTxResult = EzTokenSDK.signTransaction(ezAccount, txRef, txDetails, action, openCertificate(pContext));
			}
		}
		
		EzTokenApplication.logDebug(">> signTxPayload null ? " + (ezTxResult == null));
		EzTokenApplication.logDebug(">> sn " + _ezAccountSerialNumber);
		if (ezTxResult != null) {
			final String _serializedEzAccount = EzTokenSDK.getEzTokenAccount(_ezAccountSerialNumber, keystoreAlias);
			// Unlike the other write-backs, a null serialized account leaves the stored entry
			// unchanged instead of being passed to updateEzAccount.
			if (_serializedEzAccount != null) {
				tokenStore.updateEzAccount(_accountKey, _ezAccountSerialNumber, _serializedEzAccount);
			}
		}
		
		return ezTxResult;
	}
	
	/**
	 * Signs offline without a certificate stream. The account is picked by TokenStore's
	 * transaction-signing lookup for uid and gid, and is then validated and written back like the
	 * online signing path.
	 */
	public String getOfflineTxOTP(final Context pContext, final String uid, 
			final String gid, final String ezPin, 
			final String keystoreAlias,
			final ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txDetails,
			final String bioHash) throws EzException {
		
		EzTokenApplication.logDebug(">> getOfflineTxOTP enters...");
		final TokenStore tokenStore = TokenStore.getInstance(pContext);
		// The signing account is looked up by user and service, not by serial.
		final String _encryptedEzAccount = tokenStore.findTxSigningEzAccount(uid, gid);
		
		EzTokenApplication.logDebug(">> getOfflineTxOTP ezAccountString null ? " + (_encryptedEzAccount == null));
		
		// This split needs a "::" separator.
		if (_encryptedEzAccount == null) {
			throw new EzException("no transaction-signing account for the service and user");
		}
		final String[] ezAccountParts = _encryptedEzAccount.split("::");
		// Only the encrypted part after the first "::" is decrypted; element 0 is kept for the
		// serial check below.
		final EzAccount localAccount = loadEzAccount(ezAccountParts[1], keystoreAlias);
		EzTokenApplication.logDebug(">> getOfflineTxOTP account null ? " + (localAccount == null));
		
		final String accountPrefKey = tokenStore.getAccountKey(localAccount);
		EzTokenApplication.logDebug(">> getOfflineTxOTP accountPrefKey [" + accountPrefKey + "]");
		
		final String _ezAccountSerialNumber = localAccount.getAccountSerialNumber();
		
		// if validation fails, stop here..
		if (!_ezAccountSerialNumber.equals(ezAccountParts[0])) {
			return null;
		}
		
		String localResult = null;
		if (ezPin != null) {
			EzTokenApplication.logDebug(">> pin is not null...");
			// PIN presence and a non-empty biometric hash pick one of the four offline signing
			// calls.
			if (bioHash != null && bioHash.length() != 0) {
				localResult = EzTokenSDK.signOfflineTransactionWithData(localAccount, ezPin, bioHash, txDetails);
			} else {
				localResult = EzTokenSDK.signOfflineTransaction(localAccount, ezPin, txDetails);
				
			}
		} else {
			EzTokenApplication.logDebug(">> pin is null...");
			if (bioHash != null && bioHash.length() != 0) {
				localResult = EzTokenSDK.signOfflineTransactionWithData(localAccount, bioHash, txDetails);
			} else {
				localResult = EzTokenSDK.signOfflineTransaction(localAccount, txDetails);
			}
		}
		
		if (localResult != null) { 
			EzTokenApplication.logDebug(">> getOfflineTxOTP generated an offline tx otp successfully...");
			final String _serializedEzAccount = EzTokenSDK.getEzTokenAccount(_ezAccountSerialNumber, keystoreAlias);
			// Stored under the key derived from the account, as in the online signing methods.
			tokenStore.updateEzAccount(accountPrefKey, _ezAccountSerialNumber, _serializedEzAccount);
		}
		
		return localResult;
	}
	
	/**
	 * Unlike the OTP and signing methods, this makes no serial check; the account stored under
	 * tokenKey is decrypted and returned as is.
	 */
	public EzAccount getEzAccount(final Context pContext, final String tokenKey, final String keystoreAlias) throws EzException {
		
		EzTokenApplication.logDebug(">> TokenUtil getEzAccount...");
		
		final TokenStore tokenStore = TokenStore.getInstance(pContext);
		final String _encryptedEzAccount = tokenStore.getEzAccountString(tokenKey);
		
		EzTokenApplication.logDebug(">> TokenUtil getEzAccount result null ? " + (_encryptedEzAccount == null));
		if (_encryptedEzAccount != null) {
			EzTokenApplication.logDebug(">> TokenUtil getEzAccount returned [" + _encryptedEzAccount.substring(0, 30) + "...]");
		} 
		
		// No stored account is a failure of its own.
		if (_encryptedEzAccount == null) {
			throw new EzException("no stored account");
		}
		// The full stored string is passed, so loadEzAccount strips the serial prefix itself.
		return loadEzAccount(_encryptedEzAccount, keystoreAlias);
	}
	
	/**
	 * Keeping the instance in an enum constant inside a nested class delays its creation until
	 * getInstance first touches SingletonHolder. JVM class initialization runs that creation once,
	 * even when several threads call getInstance at the same time.
	 */
	private static class InstanceHolder {
		private enum SingletonHolder {
		    INSTANCE;
		 
		    private final TokenUtil instance = new TokenUtil();
		}
	}

}
