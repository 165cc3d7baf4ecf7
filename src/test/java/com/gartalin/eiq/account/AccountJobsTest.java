/*
 * Drives the account flows through real activities and fragments under Robolectric: launch with or
 * without a usable saved session, region selection, registration, login, password reset and the
 * requirements screen. A GizListener probe records each SDK event and login callback as text, so
 * tests can check what the SDK did or did not do. Listeners that earlier screens left in GizSDK's
 * private list are removed before and after each test. Navigation is checked by reading the next
 * started activity intent, and waits either drain the main looper, advance it by set times, or
 * poll with AppHost.await.
 */
package com.gartalin.eiq.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.launch.LaunchScreenActivity;
import com.gartalin.eiq.requirement.RequirementActivity;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Filled by the probe on SDK callbacks; tests clear it before a step whose events they want to
     * see on their own.
     */
    private final List<String> sdkCalls = new ArrayList<>();
    /**
     * Events are recorded as "event type code" and logins as "login code", the strings the
     * assertions search for.
     */
    private final GizListener probe = new GizListener() {
        public void didNotifyEvent(int type, int code, String msg) {
            sdkCalls.add("event " + type + " " + code);
        }

        public void didUserLogin(int code, String uid, String token) {
            sdkCalls.add("login " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Stale screen listeners are dropped before the probe is added; dropScreenListeners
        // explains why the order matters.
        AppHost.start();
        dropScreenListeners();
        GizSDK.getInstance().addListener(probe);
    }

    @After
    public void tearDown() throws Exception {
        // The probe leaves first, then stale screen listeners go, before the host shuts down the
        // cloud and the database.
        GizSDK.getInstance().removeListener(probe);
        dropScreenListeners();
        AppHost.stop();
    }

    /** The account screens' listeners left by activities the tests never destroy (as onCleared/onStop would). */
    private static void dropScreenListeners() throws Exception {
        // The pattern drops every listener class under the account and launch packages. The probe,
        // an anonymous class of this test in the account package, matches too, which is why setUp
        // adds it only after the drop and tearDown removes it first.
        sdkListeners().removeIf(l -> l.getClass().getName().matches("com\\.gartalin\\.eiq\\.(account|launch)\\..*"));
    }

    @SuppressWarnings("unchecked")
    private static List<GizListener> sdkListeners() throws Exception {
        Field f = GizSDK.class.getDeclaredField("gizListenerList");
        f.setAccessible(true);
        return (List<GizListener>) f.get(GizSDK.getInstance());
    }

    /**
     * Saves an account through signedIn, then overwrites its region code, moves its last login
     * back by loginAgoMs and saves it again.
     */
    private static Account saved(int location, long loginAgoMs) {
        Account account = AppHost.signedIn("ann@example.com");
        account.location = location;
        account.lastLoginTimeMillis = String.valueOf(System.currentTimeMillis() - loginAgoMs);
        DataRepository.getInstance().saveAccount(AppHost.app(), account);
        return account;
    }

    /**
     * Pops the next started activity intent, so each call consumes one start; null means none is
     * pending.
     */
    private static String next() {
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** launch-resume: a fresh session with a known region waits for the SDK's start event and goes home. */
    @Test
    public void launchResumesRecentSession() {
        // Region 2 with a login three days old is the resumable case here.
        saved(2, 3 * 24 * 3600_000L);
        Activity launch = AppHost.open(LaunchScreenActivity.class, null);
        shadowOf(getMainLooper()).idle();
        // The probe must have seen this SDK event, which the failing-session test asserts never
        // happens.
        assertTrue(sdkCalls.contains("event 0 8316"));
        assertEquals(NavigationActivity.class.getName(), next());
        assertTrue(launch.isFinishing());
        assertEquals("euapi.gizwits.com", GizWifiSDK.sharedInstance().getCloudServiceInfo().get("openAPIInfo"));
    }

    /** launch-resume: no account, an expired one, or an unknown region go to the account page after 1 s. */
    @Test
    public void launchWithoutValidSessionGoesToAccountPage() {
        // One launch per case: case 0 has no saved account, case 1 has region 0 and a five-day-old
        // login, and case 2 has region 7 and a current login.
        Account account = null;
        for (int i = 0; i < 3; i++) {
            if (i == 1) account = saved(0, 5 * 24 * 3600_000L);
            if (i == 2) {
                // Case 2 reuses the case 1 account object, so only the region and the login time
                // change.
                account.location = 7;
                account.lastLoginTimeMillis = String.valueOf(System.currentTimeMillis());
                DataRepository.getInstance().saveAccount(AppHost.app(), account);
            }
            Activity launch = AppHost.open(LaunchScreenActivity.class, null);
            // 900 ms and then 200 ms bracket the one-second delay: nothing is started before it,
            // and the account page is started right after.
            ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
            assertNull("case " + i, next());
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals("case " + i, AccountActivity.class.getName(), next());
            assertTrue(launch.isFinishing());
        }
        // None of the three cases may produce the event the resume test waits for.
        assertFalse(sdkCalls.contains("event 0 8316"));
    }

    /**
     * Clearing the first-run flag first keeps this away from the first-run path that
     * requirementsScreenWaitsForConditions exercises.
     */
    private AccountActivity account() {
        DataRepository.getInstance().setFirstIn(AppHost.app(), false);
        AccountActivity activity = AppHost.open(AccountActivity.class, null);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Drains the looper so pending navigation has run, then returns the fragment the account
     * NavHostFragment currently shows.
     */
    private static Fragment screen(AccountActivity activity) {
        shadowOf(getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.account_nav_host);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static EditText edit(Fragment screen, int id) {
        return screen.requireView().findViewById(id);
    }

    private static void type(Fragment screen, int id, String text) {
        edit(screen, id).setText(text);
    }

    private static void click(Fragment screen, int id) {
        screen.requireView().findViewById(id).performClick();
    }

    /**
     * Returns the message of the first dialog fragment among the screen's children that has a
     * view, or null when there is none.
     */
    private static String dialogText(Fragment screen) {
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                return ((TextView) f.requireView().findViewById(R.id.msg_tv)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Runs a single-value count query with uid as its one argument and returns the first column.
     */
    private static int rows(String sql, String uid) {
        try (Cursor c = AppDatabase.getInstance(AppHost.app()).query(sql, new Object[]{uid})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** region-select: checking a region re-initialises the SDK with that region's domains. */
    @Test
    public void regionSelectReinitialisesSdk() {
        AccountActivity activity = account();
        assertTrue(AppHost.await(() -> sdkCalls.contains("event 0 8316"), 5000));
        assertEquals("usapi.gizwits.com", GizWifiSDK.sharedInstance().getCloudServiceInfo().get("openAPIInfo"));
        // The first wait covers the initial SDK start; clearing the list here means the next wait
        // passes only on a new event caused by the region click.
        sdkCalls.clear();
        click(screen(activity), R.id.cnRadio);
        assertTrue(AppHost.await(() -> sdkCalls.contains("event 0 8316"), 5000));
        assertEquals("api.gizwits.com", GizWifiSDK.sharedInstance().getCloudServiceInfo().get("openAPIInfo"));
        assertEquals("site.gizwits.com", GizWifiSDK.sharedInstance().getCloudServiceInfo().get("siteInfo"));
    }

    /** register: a matching form registers, saves the account with its default collections and goes home. */
    @Test
    public void registerSavesAccountAndGoesHome() {
        AccountActivity activity = account();
        Fragment login = screen(activity);
        type(login, R.id.emailEt, "bob@example.com");
        type(login, R.id.passwordEt, "secret1");
        // Tapping register must carry the typed email and password over to RegisterFragment, as
        // checked below.
        click(login, R.id.registerTx);
        Fragment register = screen(activity);
        assertTrue(register instanceof RegisterFragment);
        assertEquals("bob@example.com", edit(register, R.id.emailEt).getText().toString());
        assertEquals("secret1", edit(register, R.id.passwordEt).getText().toString());

        // A mismatched confirmation must set an error on the field and leave the cloud without the
        // user.
        type(register, R.id.confirmEt, "secret2");
        click(register, R.id.registerBtn);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.password_not_match),
                edit(register, R.id.confirmEt).getError().toString());
        assertNull(CloudStore.userByEmail("bob@example.com"));

        type(register, R.id.confirmEt, "secret1");
        click(register, R.id.registerBtn);
        assertTrue(AppHost.await(activity::isFinishing, 5000));
        assertEquals(NavigationActivity.class.getName(), next());
        CloudStore.User user = CloudStore.userByEmail("bob@example.com");
        Account account = DataRepository.getInstance().getLastAccount(AppHost.app());
        assertEquals(user.uid, account.uid);
        assertEquals("bob@example.com", account.email);
        // Counts are read straight from SQL, so they check the stored rows rather than a LiveData
        // query.
        assertEquals(6, rows("SELECT count(*) FROM collection WHERE uid = ? AND type = 1", user.uid));
        assertEquals(3, rows("SELECT count(*) FROM collection WHERE uid = ? AND type = 4", user.uid));
    }

    /** login: bad email refused before any call; wrong password shows the failure; the right one goes home, password not kept. */
    @Test
    public void loginChecksFormAndCredentials() {
        CloudStore.User user = CloudStore.addUser("ann@example.com", "secret1");
        AccountActivity activity = account();
        Fragment login = screen(activity);
        // a wait dialog told to close before its view exists stays for the delay it was given
        WaitDialog wait = new WaitDialog();
        wait.show(login.getChildFragmentManager(), "");
        wait.dismissAfter(3000L);
        // Checks after 1 s that the dialog is still shown and after 4 s in all that it is gone,
        // bracketing the 3000 ms delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(wait.isAdded());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(wait.isAdded());
        sdkCalls.clear();
        // This address must be refused by the form: the field shows an error, no dialog opens and
        // no login call reaches the SDK.
        type(login, R.id.emailEt, "ann@example");
        type(login, R.id.passwordEt, "secret1");
        click(login, R.id.loginBtn);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.invalid_email),
                edit(login, R.id.emailEt).getError().toString());
        assertNull(dialogText(login));
        assertFalse(sdkCalls.stream().anyMatch(c -> c.startsWith("login")));

        type(login, R.id.emailEt, "ann@example.com");
        type(login, R.id.passwordEt, "wrong12");
        click(login, R.id.loginBtn);
        // A wrong password shows the failure text in the dialog while the activity stays open and
        // no account is saved.
        assertTrue(AppHost.await(() -> activity.getString(R.string.failed).equals(dialogText(login)), 5000));
        assertFalse(activity.isFinishing());
        assertNull(next());
        assertNull(DataRepository.getInstance().getLastAccount(AppHost.app()));

        type(login, R.id.passwordEt, "secret1");
        click(login, R.id.loginBtn);
        assertTrue(AppHost.await(activity::isFinishing, 5000));
        assertEquals(NavigationActivity.class.getName(), next());
        assertEquals(user.uid, DataRepository.getInstance().getLastAccount(AppHost.app()).uid);
        // No account row may hold the plain password once login succeeds.
        assertEquals(0, rows("SELECT count(*) FROM account WHERE password = ?", "secret1"));
    }

    /** forgot-password: unknown and known emails get their toasts; after a failed login, back returns to the login page, which logs in once. */
    @Test
    public void forgotPasswordReportsResult() {
        CloudStore.addUser("ann@example.com", "secret1");
        AccountActivity activity = account();
        Fragment login = screen(activity);
        type(login, R.id.emailEt, "ann@example.com");
        type(login, R.id.passwordEt, "wrong12");
        // A failed login comes first, so the test can check that leaving the forgot screen brings
        // the login page back.
        click(login, R.id.loginBtn);
        assertTrue(AppHost.await(() -> activity.getString(R.string.failed).equals(dialogText(login)), 5000));
        click(login, R.id.forgotPasswordTx);
        Fragment forgot = screen(activity);
        assertTrue(forgot instanceof ForgotFragment);
        type(forgot, R.id.emailEt, "nobody@example.com");
        click(forgot, R.id.sendBtn);
        assertTrue(AppHost.await(() -> activity.getString(R.string.send_reset_code_email_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        type(forgot, R.id.emailEt, "ann@example.com");
        click(forgot, R.id.sendBtn);
        assertTrue(AppHost.await(() -> activity.getString(R.string.send_reset_code_email_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        click(forgot, R.id.backBtn);
        // The looper is advanced four seconds so timed work from earlier steps has run before the
        // shown screen is checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(screen(activity) instanceof LoginFragment);
        assertFalse(activity.isFinishing());
        assertNull(next());
        // Typing into the fragment captured before navigating works only if its view still exists;
        // success must start NavigationActivity exactly once, and the final null shows there is no
        // second start.
        type(login, R.id.emailEt, "ann@example.com");
        type(login, R.id.passwordEt, "secret1");
        click(login, R.id.loginBtn);
        assertTrue(AppHost.await(activity::isFinishing, 5000));
        assertEquals(NavigationActivity.class.getName(), next());
        assertNull(next());
    }

    /** requirements: on first run with Bluetooth off the requirement screen opens, shows what is missing, closes when ready. */
    @Test
    public void requirementsScreenWaitsForConditions() throws Exception {
        Context app = AppHost.app();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Bluetooth off, GPS off and fine location denied make every requirement show as missing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.open(AccountActivity.class, null);
        // Nothing in this test clears the first-run flag, so opening AccountActivity must have
        // done it.
        assertFalse(DataRepository.getInstance().isFirstIn(app));
        Activity req = AppHost.follow();
        assertTrue(req instanceof RequirementActivity);
        TextView bt = req.findViewById(R.id.bluetoothBtn);
        TextView loc = req.findViewById(R.id.locationBtn);
        TextView perm = req.findViewById(R.id.permissionBtn);
        assertTrue(AppHost.await(() -> app.getString(R.string.enable_bluetooth).equals(bt.getText().toString()), 5000));
        assertEquals(app.getString(R.string.open_location), loc.getText().toString());
        assertEquals(app.getString(R.string.Authorization), perm.getText().toString());

        // Closing must be refused while the conditions are unmet.
        req.findViewById(R.id.closeBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(req.isFinishing());

        // All three conditions are met before the Bluetooth button is tapped. The settings request
        // it starts is answered with RESULT_OK by hand, and the screen must then finish and show
        // the ready texts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bt.performClick();
        Intent settings = shadowOf(req).getNextStartedActivityForResult().intent;
        shadowOf(req).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(req::isFinishing, 5000));
        assertEquals(app.getString(R.string.bluetooth_has_been_ready), bt.getText().toString());
        assertEquals(app.getString(R.string.permission_has_been_ready), perm.getText().toString());
    }
}
