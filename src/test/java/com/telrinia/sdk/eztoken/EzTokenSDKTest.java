/*
 * Tests the SDK directly, without screens: codes against known vectors, the challenge a
 * transaction signs, the round trip of a serialized account, PIN locking of its secret, rejected
 * activation input, and the boot-time device check. Account tests boot the app first to read the
 * keystore alias from resources, then activate one token built from SEED through a hand-made
 * gateway reply.
 */
package com.telrinia.sdk.eztoken;

import android.app.Application;
import android.os.Build;
import android.util.Base64;

import com.telrinia.android.eztoken.Device;
import com.telrinia.android.eztoken.R;
import com.telrinia.sdk.eztoken.exception.EzException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The token SDK's rules: codes, account serialization and PIN protection; and the device check. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EzTokenSDKTest {

    /**
     * The ASCII digits 1 to 0 twice, 20 bytes; every time and OCRA vector below is computed under
     * this key.
     */
    static final byte[] SEED = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    /**
     * The arguments are seed, time in milliseconds, digits, step in seconds and HMAC algorithm. At
     * 59000 ms the counter is 59 / 30 = 1, giving 94287082; at 1111111109000 ms it is 1111111109 /
     * 30 = 37037036, giving 07081804.
     */
    @Test
    public void timeBasedCodesMatchTheRfc6238Vectors() throws Exception {
        assertEquals("94287082", OneTimePassword.totp(SEED, 59000L, 8, 30, "HmacSHA1"));
        assertEquals("07081804", OneTimePassword.totp(SEED, 1111111109000L, 8, 30, "HmacSHA1"));
        assertEquals("89005924", OneTimePassword.totp(SEED, 1234567890000L, 8, 30, "HmacSHA1"));
        assertEquals("65353130", OneTimePassword.totp(SEED, 20000000000000L, 8, 30, "HmacSHA1"));
    }

    /**
     * The suite asks for 6 digits over an 8-digit numeric question, and question i is digit i
     * repeated eight times, from 00000000 to 99999999. The challenge must then differ when the
     * amount, the payee or the first argument of transactionChallenge changes.
     */
    @Test
    public void ocraMatchesTheRfc6287VectorsAndSignsEveryDetailOfATransaction() throws Exception {
        String[] expected = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
        for (int i = 0; i < 10; i++) {
            String question = String.valueOf(i).repeat(8);
            assertEquals(expected[i], OneTimePassword.ocra("OCRA-1:HOTP-SHA1-6:QN08", SEED, question));
        }
        String message = "{\"uid\":\"a\",\"gid\":\"g\",\"ref\":\"r\",\"details\":[{\"Payee\":\"ACME\",\"Amount\":\"120.00\"}]}";
        String challenge = EzTokenSDK.transactionChallenge("r|1", EzTokenSDK.getTransactionDetails(message, false), null);
        for (String changed : new String[]{message.replace("120.00", "920.00"), message.replace("ACME", "EVIL")}) {
            assertFalse(challenge.equals(EzTokenSDK.transactionChallenge("r|1", EzTokenSDK.getTransactionDetails(changed, false), null)));
        }
        assertFalse(challenge.equals(EzTokenSDK.transactionChallenge("r|2", EzTokenSDK.getTransactionDetails(message, false), null)));
    }

    private static EzAccount activate(String serial, String alias) throws Exception {
        // A minimal successful reply, rc 0 with one token, goes to getActivationTSN before
        // getEzTokenAccount is asked for the same serial; the serialized account is then loaded
        // back under the same alias.
        String reply = new JSONObject().put("rc", 0).put("uid", "Alice").put("gid", "BANK").put("gnm", "Bank")
                .put("tokens", new JSONArray().put(new JSONObject().put("sn", serial)
                        .put("seed", Base64.encodeToString(SEED, Base64.NO_WRAP)))).toString();
        EzTokenSDK.getActivationTSN(reply);
        return EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.getEzTokenAccount(serial, alias), alias);
    }

    /**
     * Alice comes back as alice, the gateway URL set before setEzAccount survives the round trip,
     * and the loaded account still gives a code for SEED. Overwriting the last eight characters of
     * the stored string must make loading throw EzException.
     */
    @Test
    public void aSerializedAccountIsStorableAndLoadsBackWithLowerCaseUid() throws Exception {
        Application app = Device.boot();
        String alias = app.getString(R.string.sdkKeystoreAlias);
        EzAccount account = activate("1111222233334444", alias);
        account.setGatewayURL("https://gw.example");
        EzTokenSDK.setEzAccount(account);
        String stored = EzTokenSDK.getEzTokenAccount("1111222233334444", alias);
        assertFalse(stored.contains("::"));
        assertTrue(stored.length() >= 30);

        EzAccount loaded = EzTokenSDK.loadEncryptedEzTokenAccount(stored, alias);
        assertEquals("alice", loaded.getUID());
        assertEquals("https://gw.example", loaded.getGatewayURL());
        Device.shownCode(java.util.Collections.singletonList(EzTokenSDK.getOTP(loaded)), SEED);
        try {
            EzTokenSDK.loadEncryptedEzTokenAccount(stored.substring(0, stored.length() - 8) + "AAAAAAAA", alias);
            fail("a damaged account loaded");
        } catch (EzException expected) {
        }
    }

    /**
     * getOTP opens the locked account only with the matching hash: null and another hash throw.
     * After changeEzAccountPIN the new hash works and the old one throws.
     */
    @Test
    public void aPinLockedSecretOpensOnlyWithItsPin() throws Exception {
        Application app = Device.boot();
        String alias = app.getString(R.string.sdkKeystoreAlias);
        EzAccount account = activate("1111222233334444", alias);
        EzAccount locked = EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.setEzAccountPIN(account, "old-hash", alias), alias);
        Device.shownCode(java.util.Collections.singletonList(EzTokenSDK.getOTP(locked, "old-hash")), SEED);
        for (String wrong : new String[]{null, "other-hash"}) {
            try {
                EzTokenSDK.getOTP(locked, wrong);
                fail("opened with " + wrong);
            } catch (EzException expected) {
            }
        }
        EzAccount changed = EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.changeEzAccountPIN(locked, "old-hash", "new-hash", alias), alias);
        Device.shownCode(java.util.Collections.singletonList(EzTokenSDK.getOTP(changed, "new-hash")), SEED);
        try {
            EzTokenSDK.getOTP(changed, "old-hash");
            fail("opened with the old PIN");
        } catch (EzException expected) {
        }
    }

    /**
     * Each call must throw EzException: a code whose JSON holds only tac, uid and gid; a one-token
     * reply passed with a second argument of 2; a reply with rc -3; and plain text. An otpauth
     * HOTP URI gives null instead of throwing.
     */
    @Test
    public void incompleteActivationCodesAndRepliesAreRefused() throws Exception {
        String noServiceName = Base64.encodeToString("{\"tac\":\"t\",\"uid\":\"a\",\"gid\":\"g\"}".getBytes(), Base64.NO_WRAP);
        String oneToken = new JSONObject().put("rc", 0).put("uid", "a").put("gid", "g").put("gnm", "n")
                .put("tokens", new JSONArray().put(new JSONObject().put("sn", "1").put("seed", "AAAA"))).toString();
        for (SdkCall call : new SdkCall[]{
                () -> EzTokenSDK.getActivationDetails(noServiceName),
                () -> EzTokenSDK.getActivationTSN(oneToken, 2),
                () -> EzTokenSDK.getActivationTSN("{\"rc\":-3,\"msg\":\"unknown activation code\"}"),
                () -> EzTokenSDK.getActivationDetails("not a code")}) {
            try {
                call.call();
                fail("accepted");
            } catch (EzException expected) {
            }
        }
        assertEquals(null, EzTokenSDK.activateOATHToken(Base64.encodeToString("otpauth://hotp/x?secret=GEZDGNBV".getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Lets lambdas that throw the checked EzException sit in one array.
     */
    interface SdkCall {
        Object call() throws EzException;
    }

    /**
     * With Build.TAGS set to test-keys, boot must fail with a RuntimeException whose message names
     * an unsecured device.
     */
    @Test
    public void anAndroidBuildSignedWithTestKeysStopsTheApp() {
        ShadowBuild.setTags("test-keys");
        try {
            Device.boot();
            fail("the app started on a rooted device");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getMessage()).contains("unsecured device"));
        }
    }
}
