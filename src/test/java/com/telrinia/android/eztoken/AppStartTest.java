/*
 * Tests what the app does when its process starts, using Robolectric with the application created
 * lazily through Device.boot. restartWith and restartWithOldSettingsInThePreferenceCopy write the
 * stored data a previous run would have left, then clear the singletons so the next start reads
 * only that data. upgradedHome writes a legacy account store, opens Home and checks that the
 * account moved into TokenStore. dexConfiguration builds a Configuration subclass at run time, so
 * every screen can be shown in desktop mode. Each helper commits its preferences before the
 * restart, because the restarted code reads them at once.
 */
package com.telrinia.android.eztoken;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Base64;

import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteEncoder;
import com.telrinia.android.eztoken.activity.EzAuthenticationActivity;
import com.telrinia.android.eztoken.activity.EzEnrollActivity;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.PinActivity;
import com.telrinia.android.eztoken.activity.SetPinActivity;
import com.telrinia.android.eztoken.activity.SettingsActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.android.eztoken.appdata.EzAccount2;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: resuming an unfinished setup, upgrading legacy accounts, refusing DeX. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    /**
     * Set before each test from Device.boot, which also creates the lazily loaded application
     * after the key store is installed.
     */
    private Application app;

    @Before
    public void boot() {
        // Installs the key store before the application exists, so anything the app's start does
        // with keys finds a provider.
        app = Device.boot();
    }

    /** A new process of the installed app: its singletons are gone, its data stays. */
    private Intent restartWith(int accessCtrlForced) {
        // commit() rather than apply() writes synchronously, so onCreate below is guaranteed to
        // read these values.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putInt("accessCtrlForced", accessCtrlForced)
                .putString("serviceName", "Bank").putString("gatewayURL", "http://127.0.0.1:1").putString("uid", "alice")
                .putString("gid", "BANK").commit();
        // Empties the queue of started intents, so the one read afterwards can only have come from
        // this start.
        shadowOf(app).clearNextStartedActivities();
        // Clears the process-wide singletons left by the previous start, while preferences and
        // files stay as written.
        Device.boot();
        // The Application object survives in Robolectric, so onCreate is called again by hand to
        // rerun the start logic.
        app.onCreate();
        // Returns only the first intent the start queued; an intent queued later would not be
        // seen.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aRestartResumesTheAccessControlSetupThatActivationLeftOpen() {
        // With accessCtrlForced 6, the start must reopen SetPinActivity and pass on the gateway
        // URL and the activation flag.
        Intent pin = restartWith(6);
        assertEquals(SetPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1", pin.getStringExtra("gatewayURL"));
        assertTrue(pin.getBooleanExtra("justFinishedActivation", false));

        // With 3 the start must open EzEnrollActivity, and with 0 it must go straight to Home, as
        // the next assertions check.
        assertEquals(EzEnrollActivity.class.getName(), restartWith(3).getComponent().getClassName());

        Intent home = restartWith(0);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Bank", home.getStringExtra("serviceName"));
        assertEquals("http://127.0.0.1:1", home.getStringExtra("pushRegistrationGateway"));
    }

    @Test
    public void legacyAccountsAreUpgradedIntoTheTokenStore() throws Exception {
        // Passes the upgraded Home on, so the test can ask the moved account for a code.
        HomeActivity home = upgradedHome(false);
        // Opening the options of the first row brings up the code dialog, which only works if the
        // moved device state still produces codes.
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        // Any six-digit text counts, since the exact code depends on the current time.
        assertTrue(Device.screen(home).stream().anyMatch(text -> text.matches("\\d{6}")));
    }

    @Test
    public void legacyAccountsWrittenByAnotherVersionOfTheClassAreUpgradedToo() throws Exception {
        // Runs the same upgrade with the stream's serialVersionUID altered, so reading it relies
        // on code that tolerates a mismatched class version.
        upgradedHome(true);
    }

    /**
     * The settings of the old app version with the PIN on, kept only in its preference copy, and
     * the app started anew on the same device.
     */
    private void restartWithOldSettingsInThePreferenceCopy() throws Exception {
        // A TreeMap of strings is what the old version serialized; only the entry values are set
        // here, all as strings.
        java.util.TreeMap<String, String> settings = new java.util.TreeMap<>();
        for (String key : new String[]{"tiltAttemptsKey", "maxTiltAttemptsKey", "tiltAngleKey", "lockTimeKey", "lockDurationKey"}) {
            settings.put(key, "0");
        }
        settings.put("appVersionKey", "1.2.1");
        settings.put("pinEnabledKey", "true");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Uses Java serialization, so the bytes include the TreeMap class descriptor that the
        // reading code has to resolve.
        new ObjectOutputStream(bytes).writeObject(settings);
        // The copy lives in the "appName" preferences under "appData", Base64-encoded with the
        // DEFAULT flags.
        app.getSharedPreferences("appName", Context.MODE_PRIVATE).edit()
                .putString("appData", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        // Removes any file copy, so the preference copy is the only place these settings can be
        // read from.
        new java.io.File(app.getFilesDir(), "appData").delete();
        // Restarts after both writes, so the next start sees exactly this data.
        Device.restart();
    }

    @Test
    public void aLegacyPinStoredUnderAnotherDeviceIdDoesNotStopTheUpgrade() throws Exception {
        // Loading with null opens the AndroidKeyStore that SoftwareKeyStoreProvider installed
        // during boot.
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Relies on a key pair under the app's alias already existing after boot; without it
        // getCertificate returns null and init fails.
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, keys.getCertificate(app.getString(R.string.alias)).getPublicKey());
        // Stores a PIN record that decrypts fine but does not match this device's id hash; the
        // upgrade must still finish.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putString("storageLocker",
                Base64.encodeToString(rsa.doFinal("2580hash-of-an-earlier-device-id".getBytes()), Base64.DEFAULT)).commit();
        // Adds the old settings with the PIN on, so the upgrade path that reads the stored PIN is
        // actually reached.
        restartWithOldSettingsInThePreferenceCopy();
        upgradedHome(false);
    }

    /** Stores a legacy account as the old app version did and opens Home, which upgrades it. */
    private HomeActivity upgradedHome(boolean otherClassVersion) throws Exception {
        // Robolectric may return null or an empty string for android_id, which is why the fallback
        // below exists.
        String androidId = Settings.Secure.getString(app.getContentResolver(), "android_id");
        // duid is the SHA-256 of the id, passed through ByteEncoder; it has to match what the app
        // computes, or the persisted state would not open.
        String duid = new String(ByteEncoder.encode(MessageDigest.getInstance("SHA-256")
                .digest((androidId == null || androidId.isEmpty() ? "default:android:emulator:id" : androidId).getBytes())));
        com.sdk.mobilesofttoken.client.stmAuthSDK.Device legacyDevice = new com.sdk.mobilesofttoken.client.stmAuthSDK.Device();
        // Sets the legacy device's state to HomeTest.SEED, so the upgraded account holds a known
        // secret.
        ReflectionHelpers.setField(legacyDevice, "state", HomeTest.SEED);
        EzAccount2 legacy = new EzAccount2();
        legacy.setUID("carol");
        legacy.setAccountSN("9999888877776666");
        legacy.setServiceName("Legacy");
        legacy.setServiceGID("LEG");
        legacy.setSuiteString("OCRA-1:HOTP-SHA1-6:QN08");
        // The device state is persisted under duid, which ties the stored account to this device's
        // id.
        legacy.setAccountDevice(legacyDevice.persist(duid));
        // A TreeSet requires EzAccount2 to be comparable; a single account still goes through that
        // ordering.
        TreeSet<EzAccount2> accounts = new TreeSet<>();
        accounts.add(legacy);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(accounts);
        byte[] stored = bytes.toByteArray();
        // Serialization writes the class name, then its 8-byte serialVersionUID; with the name
        // starting at i, the UID takes bytes i+n to i+n+7, and XOR 1 on the last byte alters it.
        if (otherClassVersion) {
            // The serialVersionUID follows the class name in the stream's class descriptor.
            byte[] name = EzAccount2.class.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // Checks every position and flips the byte at each match, stopping before a match
            // could run past the end of the array.
            for (int i = 0; i + name.length < stored.length; i++) {
                if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(stored, i, i + name.length), name)) {
                    stored[i + name.length + 7] ^= 1;
                }
            }
        }
        // The isEzAccount2 flag is written next to the accounts, so the start reads them as this
        // account class.
        app.getSharedPreferences("accounts", Context.MODE_PRIVATE).edit().putBoolean("isEzAccount2", true)
                .putString("accounts", Base64.encodeToString(stored, Base64.DEFAULT)).commit();
        // The permission is granted before Home opens, so the upgrade is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // Opening Home is what triggers the upgrade; row 0 then waits until the list shows the
        // moved account.
        HomeActivity home = HomeTest.openHome();
        HomeTest.row(home, 0);
        assertTrue(Device.screen(home).contains("Legacy"));
        assertTrue(Device.screen(home).contains("carol"));
        // Exactly one token proves the account moved once and was not duplicated.
        assertEquals(1, TokenStore.getInstance(app).getTokenCount());
        return home;
    }

    @Test
    public void settingsKeptOnlyInTheOldPreferenceCopyOutliveTheNextStart() throws Exception {
        // The first load must succeed from the preference copy alone.
        restartWithOldSettingsInThePreferenceCopy();
        // load() returning true shows the settings were found even though the file copy was
        // deleted.
        assertTrue(AppPreferences.getInstance(app).load());

        // A second restart clears the singletons again, so isPinEnabled can only come from what
        // the first start stored durably.
        Device.restart();
        AppPreferences.getInstance(app).load();
        assertTrue(AppPreferences.getInstance(app).isPinEnabled());
    }

    /**
     * A Configuration of a Samsung device, whose framework adds the desktop-mode fields that
     * SetupChecker reads: made at run time, since the SDK's Configuration is final to javac.
     */
    static Configuration dexConfiguration(Configuration base) throws Exception {
        // The generated class lives in this package and extends the SDK's Configuration.
        String name = "com/telrinia/android/eztoken/DexConfiguration";
        String parent = "android/content/res/Configuration";
        // COMPUTE_FRAMES also computes the stack and local sizes, which is why visitMaxs below can
        // pass zeros.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, parent, null);
        // A public static final int constant of 1, which the reading code can compare with the
        // instance field.
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "SEM_DESKTOP_MODE_ENABLED", "I", null, 1).visitEnd();
        // semDesktopModeEnabled is set to that same value in the constructor, so the comparison
        // shows desktop mode as on.
        writer.visitField(Opcodes.ACC_PUBLIC, "semDesktopModeEnabled", "I", null, null).visitEnd();
        // A constructor taking a Configuration calls the copy constructor of the parent, so the
        // base settings carry over.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(L" + parent + ";)V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        // INVOKESPECIAL on the parent's copy constructor must come before the field is written, as
        // the JVM requires for an uninitialized this.
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "(L" + parent + ";)V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        // Pushes 1, the value that matches the static constant.
        init.visitInsn(Opcodes.ICONST_1);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, "semDesktopModeEnabled", "I");
        init.visitInsn(Opcodes.RETURN);
        // Real values are computed by the ClassWriter, so these zeros are ignored.
        init.visitMaxs(0, 0);
        init.visitEnd();
        byte[] bytes = writer.toByteArray();
        // The parent is Configuration's own loader, so the superclass resolves to the same
        // Configuration the app uses; findClass only runs for the generated name, which the parent
        // can't find.
        ClassLoader loader = new ClassLoader(Configuration.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String className) {
                // Each call creates a new loader, so the same class name can be defined again in
                // every test.
                return defineClass(className, bytes, 0, bytes.length);
            }
        };
        // Only the generated class's constructor is looked up by reflection, since javac never
        // sees the class.
        return (Configuration) loader.loadClass(name.replace('/', '.')).getConstructor(Configuration.class).newInstance(base);
    }

    @Test
    public void inDexModeEachScreenOnlyShowsTheDexError() throws Exception {
        // Built without setup(), so the configuration can be swapped before onCreate runs.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        Resources resources = controller.get().getResources();
        // Reaches the ResourcesImpl behind the Resources, where the configuration that
        // getConfiguration returns is stored.
        Object impl = ReflectionHelpers.getField(resources, "mResourcesImpl");
        // Keeps the other settings of the current configuration, because dexConfiguration copies
        // them.
        ReflectionHelpers.setField(impl, "mConfiguration", dexConfiguration(resources.getConfiguration()));
        // setup() now runs the activity's lifecycle with the desktop-mode configuration already in
        // place.
        HomeActivity home = controller.setup().get();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.samsumg_dex_error)));
        // The positive button of the error dialog must finish Home rather than let it go on.
        Device.dialogShowing(android.app.Dialog.class).findViewById(R.id.btnPositive).performClick();
        assertTrue(home.isFinishing());

        // Each of these screens must show the same error by itself, without going through Home.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(PinActivity.class, SettingsActivity.class,
                TransactionDetailsActivity.class, EzAuthenticationActivity.class)) {
            // windowFocusChanged(true) follows setup, so screens that react to gaining focus have
            // done so before the check.
            android.app.Activity shown = Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
            Device.waitFor(() -> Device.screen(shown).contains(app.getString(R.string.samsumg_dex_error)));
        }
    }
}
