/*
 * Exercises DataRepository against the test cloud (CloudStore) and the app database, with each
 * test starting the host and adding a fresh user. One test checks that saving the same account
 * twice writes the default collections only once. The other carries groups, devices, group
 * membership, scenes and timers from the cloud into the local tables.
 */
package com.gartalin.eiq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.JoinGroupResult;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.database.entity.MyScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {
    private final DataRepository repo = DataRepository.getInstance();
    /**
     * Both are reset in setUp before every test.
     */
    private Context context;
    private CloudStore.User user;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        context = AppHost.app();
        user = CloudStore.addUser("ann@example.com", "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Builds a new Account for the test user on each call, so the two saves below pass separate
     * objects with the same uid.
     */
    private Account account() {
        Account account = new Account();
        account.uid = user.uid;
        account.token = user.token;
        account.email = user.email;
        account.password = user.password;
        account.location = 1;
        return account;
    }

    /**
     * Waits for a LiveData value: an observer keeps the data active so it loads, and the main
     * looper is drained every 10 ms until a non-null value arrives or 5 s pass; on timeout it
     * returns null.
     */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        Observer<T> observer = t -> { };
        data.observeForever(observer);
        for (long end = System.currentTimeMillis() + 5000; data.getValue() == null && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Removed so no observer outlives the call.
        data.removeObserver(observer);
        return data.getValue();
    }

    @Test
    public void secondLoginKeepsAccountAndWritesDefaultsOnce() throws Exception {
        repo.saveAccount(context, account());
        // The second save must not add more defaults: the counts below stay at 6 pictures and 3
        // entries in each colour list.
        repo.saveAccount(context, account());

        Account last = repo.getLastAccount(context);
        assertEquals(user.uid, last.uid);
        assertTrue(last.hasLoadDaultRes);
        CollectionDao dao = AppDatabase.getInstance(context).getCollectionDao();
        assertEquals(6, await(dao.queryPicture(user.uid)).size());
        assertEquals("file:///android_asset/pic1.jpg", await(dao.queryPicture(user.uid)).get(0).url);
        assertEquals(3, await(dao.queryRGB(user.uid)).size());
        assertEquals(3, await(dao.queryRGBYW(user.uid)).size());
    }

    @Test
    public void groupsDevicesScenesAndTimersSyncWithTheCloud() {
        repo.saveAccount(context, account());
        AppDatabase db = AppDatabase.getInstance(context);
        // The light is bound with mesh address text "0x11" and the gateway's did as its parent,
        // which syncDevices must map to meshAddress 17 and gw_id.
        CloudStore.Device gateway = CloudStore.bind(user.uid, CloudStore.GATEWAY_PRODUCT_KEY, "A4:C1:38:00:00:01", null, "hub", null);
        CloudStore.Device light = CloudStore.bind(user.uid, "lightkey", "A4:C1:38:00:00:11", "0x11", "lamp", gateway.did);

        // 0x8001 is 32769 in decimal, the string the group is looked up by after syncGroups.
        GizGroup room = repo.addGroup(context, "Kitchen", gateway.did, 0x8001).blockingFirst();
        assertEquals("Kitchen", db.getGroupDao().queryGroup(room.getId()).getGroup_name());

        List<MyDevice> devices = repo.syncDevices(context).blockingFirst();
        assertEquals(2, devices.size());
        MyDevice lamp = db.getDeviceDao().queryDevice(light.did);
        assertEquals(0x11, lamp.meshAddress);
        assertEquals("A4:C1:38:00:00:11", lamp.mac);
        assertEquals("lamp", lamp.name);
        assertEquals(gateway.did, lamp.gw_id);

        // The unknown did must be absent from the success list, which leaves only the light.
        JoinGroupResult joined = repo.joinGroup(room.getId(), Arrays.asList(light.did, "unknown")).blockingFirst();
        assertEquals(Collections.singletonList(light.did), joined.getSuccess());

        List<GizGroup> groups = repo.syncGroups(context).blockingFirst();
        assertEquals(1, groups.size());
        assertEquals(room.getId(), db.getGroupDao().queryGroup(user.uid, "32769").getId());
        assertEquals(light.did, repo.getGroupDevices(room.getId()).blockingFirst().get(0).getDid());

        SceneRequest scene = new SceneRequest();
        scene.setScene_name("Evening");
        SceneRequest.Tasksbean task = new SceneRequest.Tasksbean();
        task.setDid(light.did);
        task.setTask_type(SceneRequest.TYPE_DEVICE);
        scene.setTasks(Collections.singletonList(task));
        // blockingFirst waits for the cloud call, and its result is closed at once because only
        // the list fetched next is checked.
        repo.addScene(scene).blockingFirst().close();
        List<GizScene> scenes = repo.getSceneList().blockingFirst();
        assertEquals(1, scenes.size());
        assertEquals("Evening", scenes.get(0).getScene_name());

        MyScheduler timer = new MyScheduler();
        timer.type = MyScheduler.TYPE_GROUP;
        timer.targetId = room.getId();
        timer.timerId = 3;
        timer.onoff = true;
        timer.repeat = "mon,wed";
        timer.time = "07:30";
        timer.raw = "0a0b";
        // timerId 3 is the key the stored row is read back by after syncSchedulers.
        repo.addScheduler(timer).blockingFirst().close();
        List<MyScheduler> timers = repo.syncSchedulers(context).blockingFirst();
        assertEquals(1, timers.size());
        MyScheduler stored = db.getSchedulerDao().queryScheduler(user.uid, 3);
        assertEquals(room.getId(), stored.targetId);
        assertTrue(stored.onoff && stored.enabled);
        // The repeat text "mon,wed" must come back as day selection 10.
        assertEquals(10, stored.getSelectDays());
        assertEquals("07:30", stored.time);
    }
}
