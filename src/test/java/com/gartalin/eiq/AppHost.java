package com.gartalin.eiq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.BleHost;
import com.mivedex.mesh.core.BatchBinding;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.MeshDevice;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

/**
 * Test host shared by the tests and the start: the cloud stand-in with eiq.cloud pointing at it,
 * Bluetooth, GPS and location ready, stand-in lights on the air, and a clean slate afterwards.
 */
public final class AppHost {
    /**
     * Set by start() and cleared by stop(), so it is null between tests.
     */
    public static CloudServer cloud;
    /**
     * Every screen opened through open() during the current test, so that stop() can close each
     * one.
     */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void start() throws Exception {
        // The address is read back from cloud.url(), not built from the argument.
        cloud = CloudServer.start(0);
        // Set before any screen or SDK is created, so the app's cloud calls reach this server.
        System.setProperty("eiq.cloud", cloud.url());
        BleHost.ready(app());
    }

    public static void stop() throws Exception {
        // Robolectric never destroys a finished screen: close them, so no listener outlives its test.
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        screens.clear();
        // Screens are closed first, then the mesh connection, then the air and cloud data, and the
        // server last.
        MainConnection.share().disconnect();
        MeshAir.clear();
        CloudStore.clear();
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        System.clearProperty("eiq.cloud");
        // DataRepository is a process-wide singleton; a batch group left here would carry into the
        // next test.
        DataRepository.getInstance().setBatchGroup(null);
        // Robolectric drops the app's files after each test; the next one must open a new database.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase db = (AppDatabase) instance.get(null);
        if (db != null) {
            db.close();
            instance.set(null, null);
        }
        // ViewModelProviders keeps the first test's Application in a static factory.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** Builds a screen as the app starts it (created, started, resumed); stop() closes it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A user of the cloud stand-in, saved as the app's account as a login of now leaves it. */
    public static Account signedIn(String email) {
        // The stored account gets an empty password below, as after a real login, which must not
        // keep it.
        CloudStore.User user = CloudStore.addUser(email, "secret1");
        Account account = new Account();
        account.uid = user.uid;
        account.token = user.token;
        account.email = email;
        account.password = "";
        account.location = ServerArea.US.getCode();
        // AccountJobsTest.saved overrides location and this time to age the session or change its
        // region.
        account.lastLoginTimeMillis = String.valueOf(System.currentTimeMillis());
        DataRepository.getInstance().saveAccount(app(), account);
        // Not the first start, so the account screen does not open the requirement screen.
        DataRepository.getInstance().setFirstIn(app(), false);
        return account;
    }

    /** signedIn, and the Gizwits SDK started for its region as the launch screen starts it. */
    public static Account launched(String email) {
        Account account = signedIn(email);
        GizSDK.getInstance().init(app(), DataRepository.getInstance().getGizCloudAppInfo(),
                DataRepository.getInstance().getProductInfo(), ServerArea.US.getGizCloudDomain(), true);
        return account;
    }

    /** Puts factory lights on the air and binds them into the account's mesh with the app's BatchBinding. */
    public static void bindToMesh(Account account, MeshLight... lights) {
        List<BindTask> tasks = new ArrayList<>();
        for (MeshLight light : lights) {
            MeshAir.put(light);
            MeshDevice device = new MeshDevice();
            device.load(light.getMac(), light.getName(), light.getRssi(), light.scanRecord());
            BindTask task = new BindTask(device, "123", account.getMeshName(), account.getMeshPassword());
            // Each device keeps the light's own mesh address, which tests later send to, e.g. 5 in
            // CloudRelayTest.
            task.meshAddress = light.getMeshAddress();
            tasks.add(task);
        }
        // An array lets the listener write the result. It stays false if any task fails, so a
        // failed batch waits the full 30 s before throwing.
        boolean[] done = new boolean[1];
        new BatchBinding().start(tasks, new BatchBinding.OnBatchBindListener() {
            public void onStart() {
            }

            public void onTargetStart(BindTask task) {
            }

            public void onResult(boolean success, BindTask task, String msg) {
            }

            public void onFinish(List<BindTask> successList, List<BindTask> failList) {
                done[0] = failList.isEmpty();
            }
        });
        if (!await(() -> done[0], 30000)) {
            throw new AssertionError("binding failed");
        }
    }

    /** Runs the main looper, with every light on the air advertising, until cond holds or ms pass. */
    public static boolean await(BooleanSupplier cond, long ms) {
        // The lights are copied when the call starts; a light put on the air during the wait is
        // not advertised by this call.
        return BleHost.await(cond, ms, MeshAir.all().toArray(new MeshLight[0]));
    }

    /** The activity the given one started last, created, started and resumed; null if none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // followed at most once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // An intent without an explicit component cannot be opened here, so it ends the chain.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The visible texts and ids of a screen, one per line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? null : idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A line is written only for a view with an id or non-empty text; containers are still
        // searched.
        if (id != null || (text != null && text.length() > 0)) {
            out.append("  ").append(view.getClass().getSimpleName());
            if (id != null) out.append(" #").append(id);
            if (text != null && text.length() > 0) out.append(" \"").append(text).append('"');
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        try {
            // Generated ids have no entry name and throw Resources.NotFoundException, a
            // RuntimeException, hence null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
