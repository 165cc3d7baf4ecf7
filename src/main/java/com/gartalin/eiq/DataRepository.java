/*
 * Keeps the signed-in account and a cloud client built from it, and mirrors cloud devices, groups
 * and schedulers into the local database for that account's uid. Sign-in goes through saveAccount
 * or getLastAccount. Each stores or restores the uid in shared preferences, seeds default
 * collections once per account, and builds the GizCloud client in initOpenApi. Every cloud or sync
 * method afterwards reads gizCloud and currentUser, so one of those two calls must come first.
 * Sync methods delete the user's stored rows and insert fresh cloud results, and syncIndexData
 * joins the device and group syncs to fill each device's group id.
 */
package com.gartalin.eiq;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.gartalin.eiq.api.GizCloud;
import com.gartalin.eiq.api.entity.DevicesBean;
import com.gartalin.eiq.api.entity.GizDevices;
import com.gartalin.eiq.api.entity.GizGroupDevice;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.GizScheduler;
import com.gartalin.eiq.api.entity.JoinGroupResult;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.AccountDao;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.dao.GroupDao;
import com.gartalin.eiq.database.dao.SchedulerDao;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.model.ServerArea;
import com.gartalin.eiq.utils.Base64Utils;
import com.gartalin.eiq.utils.HexUtil;
import com.gartalin.eiq.utils.MacUtils;
import com.google.gson.JsonObject;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Obtained only through getInstance; currentUser and gizCloud stay null until initOpenApi has run
 * for some account.
 */
public class DataRepository {
    public static final String APP_ID = "YOUR_GIZWITS_APP_ID";
    private static final String APP_SECRET = "YOUR_GIZWITS_APP_SECRET";
    private static final String TAG = "DataRepository";

    private static final String SP_NAME = "EIQ";
    private static final String UID = "uid";
    /**
     * Set only in initOpenApi; most sync and unbind methods dereference its uid or token without a
     * null check.
     */
    private Account currentUser;
    /**
     * Rebuilt on every initOpenApi call, so it always carries the region and token of the latest
     * account passed in.
     */
    private GizCloud gizCloud;


    /**
     * Held for callers through the getter and setter; no method in this class reads it.
     */
    private GizGroup batchGroup;

    public Account getCurrentUser() {
        return currentUser;
    }

    private DataRepository() {
    }

    private static DataRepository ourInstance;

    /**
     * Lazily creates the single instance under a class lock, rechecking inside the lock so two
     * racing first calls still create only one.
     */
    public static DataRepository getInstance() {
        if (ourInstance == null) {
            synchronized (DataRepository.class) {
                if (ourInstance == null) {
                    ourInstance = new DataRepository();
                }
            }
        }
        return ourInstance;
    }

    public GizGroup getBatchGroup() {
        return batchGroup;
    }

    public void setBatchGroup(GizGroup batchGroup) {
        this.batchGroup = batchGroup;
    }

    /**
     * Builds a new map on each call, holding the app id and secret under the keys "appId" and
     * "appSecret".
     */
    public ConcurrentHashMap<String, String> getGizCloudAppInfo() {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        map.put("appId", APP_ID);
        map.put("appSecret", APP_SECRET);
        return map;
    }

    /**
     * One map per MyProduct constant, in the enum's declaration order, each with that product's
     * key and secret.
     */
    public List<ConcurrentHashMap<String, String>> getProductInfo() {
        List<ConcurrentHashMap<String, String>> result = new ArrayList<>();
        for (MyProduct myProduct : MyProduct.values()) {
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            map.put("productKey", myProduct.getKey());
            map.put("productSecret", myProduct.getSecret());
            result.add(map);
        }
        return result;
    }

    /**
     * The uid is written first so a later getLastAccount can find this account. The database row
     * is updated if it exists and inserted if not, and the calls run on the caller's thread.
     */
    public void saveAccount(Context context, Account account) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(UID, account.uid);
        editor.apply();
        AccountDao accountDao = AppDatabase.getInstance(context).getAccountDao();
        Account accountFromDB = accountDao.getAccount(account.uid);
        if (accountFromDB != null) {
            // The incoming account does not carry the stored seeding flag; copying it keeps
            // loadDefaultRes from inserting the default collections a second time.
            account.hasLoadDaultRes = accountFromDB.hasLoadDaultRes;
            accountDao.update(account);
        } else {
            accountDao.insert(account);
        }
        loadDefaultRes(context, account);
        initOpenApi(account);
    }

    /**
     * With no uid saved the lookup uses the empty default and normally returns null, in which case
     * no client is built and currentUser stays as it was.
     */
    public Account getLastAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uid = preferences.getString(UID, "");
        Account account = AppDatabase.getInstance(context).getAccountDao().getAccount(uid);
        if (account != null) {
            initOpenApi(account);
            loadDefaultRes(context, account);
        }
        return account;
    }

    /**
     * Same uid lookup as getLastAccount, but it neither builds the cloud client nor seeds
     * collections.
     */
    public LiveData<Account> getLastAccountLiveData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uid = preferences.getString(UID, "");
        return AppDatabase.getInstance(context).getAccountDao().queryAccount(uid);
    }

    /**
     * Reads true until setFirstIn has stored a value.
     */
    public boolean isFirstIn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean("isFirstIn", true);
    }

    public void setFirstIn(Context context, boolean first) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstIn", first);
        editor.apply();
    }

    /**
     * Location 1 selects the CN area and 2 the EU area; any other value, including 0, falls to US.
     * For example, location 2 builds the client on the EU app domain with the account's token.
     */
    private void initOpenApi(Account account) {
        Log.e(TAG, "initOpenApi: ");
        currentUser = account;
        ServerArea serverArea;
        switch (account.location) {
            case 1:
                serverArea = ServerArea.CN;
                break;
            case 2:
                serverArea = ServerArea.EU;
                break;
            default:
                serverArea = ServerArea.US;
                break;
        }
        gizCloud = new GizCloud(serverArea.getAppDomain(), APP_ID, account.token);
    }

    /**
     * Returns at once when the account is already marked as seeded. Otherwise it inserts nine
     * collections for the uid: six asset pictures numbered 1 to 6, then three RGB entries in
     * opaque red, green and blue ARGB.
     */
    private void loadDefaultRes(Context context, @NonNull Account account) {
        if (account.hasLoadDaultRes) return;
        AccountDao accountDao = AppDatabase.getInstance(context).getAccountDao();
        CollectionDao collectionDao = AppDatabase.getInstance(context).getCollectionDao();
        for (int i = 0; i < 6; i++) {
            MyCollection myCollection = new MyCollection();
            myCollection.type = MyCollection.TYPE_PIC;
            myCollection.uid = account.uid;
            // String.valueOf(i + 1) turns loop index 0..5 into picture numbers 1..6.
            myCollection.url = String.format("file:///android_asset/pic%s.jpg", String.valueOf(i + 1));
            collectionDao.insert(myCollection);
        }
        MyCollection myCollection = new MyCollection();
        myCollection.type = MyCollection.TYPE_RGB;
        myCollection.uid = account.uid;
        myCollection.color = 0xffff0000;
        collectionDao.insert(myCollection);

        myCollection = new MyCollection();
        myCollection.type = MyCollection.TYPE_RGB;
        myCollection.uid = account.uid;
        myCollection.color = 0xff00ff00;
        collectionDao.insert(myCollection);

        myCollection = new MyCollection();
        myCollection.type = MyCollection.TYPE_RGB;
        myCollection.uid = account.uid;
        myCollection.color = 0xff0000ff;
        collectionDao.insert(myCollection);

        // Set only after all nine inserts and saved, so later saveAccount and getLastAccount calls
        // return early above.
        account.hasLoadDaultRes = true;
        accountDao.update(account);
    }

    /**
     * Passwords share the preferences file with the uid and first-run flag and are keyed by the
     * raw SSID; an unknown SSID gives "".
     */
    public String getWifiPassword(Context context, String ssid) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getString(ssid, "");
    }

    public void saveWiFiInfo(Context context, String ssid, String password) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ssid, password);
        editor.apply();
    }

    /**
     * Mutable state shared by the callbacks of one syncIndexData run; each call creates its own
     * instance.
     */
    class GroupDeviceRelationShip {
        /**
         * key=did,value=gid
         */
        Map<String, String> relationShip = new HashMap<>();
        List<GizGroup> groupCache = new ArrayList<>();
        /**
         * Position in groupCache of the group whose member list arrives next.
         */
        int taskIndex = 0;
        /**
         * key=did
         */
        Map<String, MyDevice> deviceCacheMap = new HashMap<>();
    }

    /**
     * zip waits for both the device sync and the group sync, caching the groups in order and the
     * devices by did. Then one member request per group is concatenated, so lists arrive one at a
     * time in groupCache order and taskIndex pairs the nth list with the nth group. Each member
     * found in the device cache gets that group's id written to its row.
     */
    public Disposable syncIndexData(Context context) {
        GroupDeviceRelationShip ship = new GroupDeviceRelationShip();
        return Observable.zip(syncDevices(context), syncGroups(context), (myDevices, myGroups) -> {
            ship.groupCache = myGroups;
            for (MyDevice myDevice : myDevices) {
                ship.deviceCacheMap.put(myDevice.did, myDevice);
            }
            return myGroups;
        })
                .flatMap(myGroups -> {
                    List<Observable<List<GizGroupDevice>>> list = new ArrayList<>();
                    for (GizGroup gizGroup : myGroups) {
                        // A failed fetch becomes an empty list. Otherwise the error would end
                        // concat and skip the later groups, while the empty list still advances
                        // taskIndex so later lists stay matched to their groups.
                        list.add(getGroupDevices(gizGroup.getId()).onErrorResumeNext(Observable.just(new ArrayList<>())));
                    }
                    return Observable.concat(list);
                })
                .subscribe(gizGroupDevices -> {
                    // each emission belongs to the next group in groupCache order
                    GizGroup gizGroup = ship.groupCache.get(ship.taskIndex);
                    for (GizGroupDevice gizGroupDevice : gizGroupDevices) {
                        ship.relationShip.put(gizGroupDevice.getDid(), gizGroup.getId());
                        MyDevice myDevice = ship.deviceCacheMap.get(gizGroupDevice.getDid());
                        if (myDevice != null) {
                            myDevice.gid = gizGroup.getId();
                            AppDatabase.getInstance(context).getDeviceDao().update(myDevice);
                        }
                    }
                    ship.taskIndex++;
                }, throwable -> Log.e(TAG, "syncIndexData: " + throwable));
    }

    /**
     * The local row is updated only after the cloud call emits a response, and the whole chain is
     * subscribed on the io scheduler.
     */
    public Observable<Response<Void>> updateGroup(Context context, GizGroup gizGroup) {
        return gizCloud.updateGroup(gizGroup.getId(), gizGroup.getGw_did(), gizGroup.getGroup_name())
                .map(voidResponse -> {
                    AppDatabase.getInstance(context).getGroupDao().update(gizGroup);
                    return voidResponse;
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The multicast id is sent and stored as a decimal string, so 5 becomes "5". The new group's
     * id is read from the "id" field of the response JSON before the row is inserted for the
     * current user.
     */
    public Observable<GizGroup> addGroup(Context context, String groupName, String gatewayId, int multicastId) {
        return gizCloud.addGroup(groupName, String.valueOf(multicastId), gatewayId)
                .flatMap(responseBody -> {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        String gid = jsonObject.getString("id");
                        GizGroup gizGroup = new GizGroup();
                        gizGroup.setId(gid);
                        gizGroup.setUid(DataRepository.getInstance().getCurrentUser().uid);
                        gizGroup.setGw_did(gatewayId);
                        gizGroup.setGroup_name(groupName);
                        gizGroup.setMulticast_id(String.valueOf(multicastId));
                        AppDatabase.getInstance(context).getGroupDao().insert(gizGroup);
                        return Observable.just(gizGroup);
                    } catch (Exception e) {
                        // Only the message survives; the original exception type and stack are not
                        // passed on.
                        return Observable.error(new Throwable(e.getMessage()));
                    }
                });
    }

    /**
     * Pass-through; stored device rows keep their gid until the next syncIndexData.
     */
    public Observable<ResponseBody> removeFromGroup(String groupId, List<String> dids) {
        return gizCloud.removeDeviceFromGroup(groupId, dids);
    }

    /**
     * Deletes every stored group for the current uid before inserting the cloud list, stamping the
     * uid on each first, so any group absent from the cloud disappears locally.
     */
    public Observable<List<GizGroup>> syncGroups(Context context) {
        return gizCloud.getGroups()
                .map(myGroups -> {
                    GroupDao groupDao = AppDatabase.getInstance(context).getGroupDao();
                    groupDao.delete(groupDao.queryGroups(currentUser.uid));
                    for (GizGroup myGroup : myGroups) {
                        myGroup.setUid(currentUser.uid);
                    }
                    groupDao.insert(myGroups);
                    return myGroups;
                })
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<GizGroupDevice>> getGroupDevices(String groupId) {
        return gizCloud.getGroupDevices(groupId);
    }

    /**
     * The local row is deleted only when the cloud call emits; no scheduler is set here, so
     * threading is left to the caller.
     */
    public Observable<Response<Void>> removeGroup(Context context, GizGroup gizGroup) {
        return gizCloud.removeGroup(gizGroup.getId())
                .doOnNext(voidResponse -> AppDatabase.getInstance(context).getGroupDao().delete(gizGroup));
    }

    public Observable<JoinGroupResult> joinGroup(String groupId, List<String> dids) {
        return gizCloud.addDeviceToGroup(groupId, dids);
    }

    public Observable<List<DevicesBean>> getAllDevices() {
        return gizCloud.getAllDevices().map(GizDevices::getDevices);
    }

    /**
     * The old rows are read before deletion so each device can keep its previous gid through
     * getGidFromLocal; then all rows for the uid are replaced by the cloud list.
     */
    public Observable<List<MyDevice>> syncDevices(Context context) {
        return getAllDevices().map(devicesBeans -> {
            DeviceDao deviceDao = AppDatabase.getInstance(context).getDeviceDao();
            List<MyDevice> deviceFromDB = deviceDao.queryDevices(currentUser.uid);
            deviceDao.delete(deviceFromDB);
            List<MyDevice> list = new ArrayList<>();
            for (DevicesBean devicesBean : devicesBeans) {
                MyDevice myDevice = new MyDevice();
                myDevice.did = devicesBean.getDid();
                myDevice.uid = currentUser.uid;
                // Carried over from the previous row; syncIndexData later overwrites it with the
                // group actually reported by the cloud.
                myDevice.gid = getGidFromLocal(deviceFromDB, devicesBean.getDid());
                myDevice.gw_id = devicesBean.getGw_did();
                myDevice.productKey = devicesBean.getProduct_key();
                // A mesh_id longer than 4 hex digits after any "0x" prefix is stored as 0xffff. A
                // shorter one is parsed as hex, so "0x1a" gives 26. A null mesh_id gives 0.
                if (devicesBean.getMesh_id() != null && devicesBean.getMesh_id().toLowerCase().replace("0x", "").length() > 4) {
                    myDevice.meshAddress = 0xffff;
                } else {
                    if (devicesBean.getMesh_id() != null) {
                        myDevice.meshAddress = Integer.parseInt(devicesBean.getMesh_id().toLowerCase().replace("0x", ""), 16);
                    } else {
                        myDevice.meshAddress = 0;
                    }
                }
                // The remark is Base64-decoded and turned into a string with the platform default
                // charset.
                myDevice.remark = new String(Base64Utils.decode(devicesBean.getRemark()));
                // The MAC arrives as a hex string, is converted to bytes, formatted by MacUtils
                // and upper-cased.
                myDevice.mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(devicesBean.getMac())).toUpperCase();
                myDevice.name = devicesBean.getDev_alias();
                list.add(myDevice);
            }
            deviceDao.insert(list);
            return list;
        });
    }

    /**
     * Matches dids ignoring case and returns the first match's gid, or "" when the device was not
     * stored before.
     */
    private String getGidFromLocal(List<MyDevice> myDevices, String did) {
        for (MyDevice myDevice : myDevices) {
            if (myDevice.did.equalsIgnoreCase(did)) {
                return myDevice.gid;
            }
        }
        return "";
    }

    /**
     * Keeps only the devices the SDK currently knows whose did is stored for this user under the
     * gateway product key, in the SDK's list order.
     */
    public List<GizDevice> getGateways(Context context) {
        List<String> didList = AppDatabase.getInstance(context)
                .getDeviceDao()
                .queryDevicesDidByPK(currentUser.uid, MyProduct.GATEWAY_MESH.getKey());
        List<GizDevice> result = new ArrayList<>();
        for (GizDevice gizDevice : GizSDK.getInstance().getGizDevices()) {
            if (didList.contains(gizDevice.getDid())) {
                result.add(gizDevice);
            }
        }
        return result;
    }

    public Observable<ResponseBody> updateGatewayInfo(String did, String alias) {
        return gizCloud.updateDeviceName(did, alias);
    }

    /**
     * Same cloud call as updateGatewayInfo; no local row is changed here.
     */
    public Observable<ResponseBody> updateDeviceInfo(String did, String alias) {
        return gizCloud.updateDeviceName(did, alias);
    }

    /**
     * Unbinds one did at a time through the SDK with the current user's uid and token; nothing is
     * returned and stored rows are untouched.
     */
    public void unbindDevices(List<String> dids) {
        for (String did : dids) {
            GizSDK.getInstance().unbindDevice(currentUser.uid, currentUser.token, did);
        }
    }

    public Observable<List<GizScene>> getSceneList() {
        return gizCloud.getScenes();
    }

    public Observable<ResponseBody> updateScene(String id, SceneRequest sceneRequest) {
        return gizCloud.updateScene(id, sceneRequest);
    }

    public Observable<ResponseBody> deleteScene(String sceneId) {
        return gizCloud.deleteScene(sceneId);
    }

    public Observable<ResponseBody> addScene(SceneRequest sceneRequest) {
        return gizCloud.addScene(sceneRequest);
    }

    /**
     * Targets come from the local group and scene tables, so it reflects only what earlier syncs
     * stored. With no targets it emits an empty list and leaves stored schedulers as they are. For
     * example, 3 groups and 2 scenes give size 5 and five requests.
     */
    public Observable<List<MyScheduler>> syncSchedulers(Context context) {
        List<GizGroup> groups = AppDatabase.getInstance(context).getGroupDao().queryGroups(currentUser.uid);
        List<MyScene> myScenes = AppDatabase.getInstance(context).getSceneDao().queryScenes(currentUser.uid);
        List<Observable<List<GizScheduler>>> list = new ArrayList<>();
        for (GizGroup group : groups) {
            list.add(gizCloud.getGroupScheduler(group.getId()));
        }
        for (MyScene myScene : myScenes) {
            list.add(gizCloud.getSceneScheduler(myScene.sid));
        }
        final int size = groups.size() + myScenes.size();
        if (size == 0) {
            return Observable.just(new ArrayList<>());
        }
        return Observable.fromIterable(list)
                .concatMapEagerDelayError(listObservable -> listObservable.map(gizSchedulers -> {
                    List<MyScheduler> targetSchedulers = new ArrayList<>();
                    for (GizScheduler gizScheduler : gizSchedulers) {
                        MyScheduler myScheduler = new MyScheduler();
                        myScheduler.id = gizScheduler.getId();
                        myScheduler.enabled = gizScheduler.isEnabled();
                        // The type is taken from the first non-empty field among group id, scene
                        // id and did; when all are empty, type and targetId keep their defaults.
                        if (!TextUtils.isEmpty(gizScheduler.getGroup_id())) {
                            myScheduler.type = MyScheduler.TYPE_GROUP;
                            myScheduler.targetId = gizScheduler.getGroup_id();
                        } else if (!TextUtils.isEmpty(gizScheduler.getScene_id())) {
                            myScheduler.type = MyScheduler.TYPE_SCENE;
                            myScheduler.targetId = gizScheduler.getScene_id();
                        } else if (!TextUtils.isEmpty(gizScheduler.getDid())) {
                            myScheduler.type = MyScheduler.TYPE_DEVICE;
                            myScheduler.targetId = gizScheduler.getDid();
                        }
                        myScheduler.raw = gizScheduler.getRaw();
                        // remark is stored as "timerId:onoff"
                        String[] remarkParts = gizScheduler.getRemark().split(":");
                        if (remarkParts.length == 2) {
                            myScheduler.timerId = Integer.valueOf(remarkParts[0]);
                            myScheduler.onoff = remarkParts[1].equals("1");
                        }
                        myScheduler.repeat = gizScheduler.getRepeat();
                        myScheduler.time = gizScheduler.getTime();
                        myScheduler.uid = currentUser.uid;
                        targetSchedulers.add(myScheduler);
                    }
                    return targetSchedulers;
                }), true)
                .buffer(20, TimeUnit.SECONDS, size)
                .take(1)
                .map(schedulerBatches -> {
                    // Every stored scheduler for the uid is deleted before the merged lists are
                    // inserted, so the table mirrors only this batch.
                    SchedulerDao schedulerDao = AppDatabase.getInstance(context).getSchedulerDao();
                    List<MyScheduler> schedulerList = schedulerDao.querySchedulers(currentUser.uid);
                    MyScheduler[] schedulers = new MyScheduler[schedulerList.size()];
                    schedulerList.toArray(schedulers);
                    schedulerDao.delete(schedulers);
                    List<MyScheduler> mergedSchedulers = new ArrayList<>();
                    for (List<MyScheduler> targetSchedulers : schedulerBatches) {
                        mergedSchedulers.addAll(targetSchedulers);
                    }
                    schedulers = new MyScheduler[mergedSchedulers.size()];
                    mergedSchedulers.toArray(schedulers);
                    schedulerDao.insert(schedulers);
                    return mergedSchedulers;
                });
    }

    /**
     * Builds the body by hand and always creates the scheduler enabled. The remark uses the same
     * "timerId:onoff" form that syncSchedulers parses, so timerId 3 with onoff false is sent as
     * "3:0". Only group and scene types add a target field; a device type adds neither.
     */
    public Observable<ResponseBody> addScheduler(MyScheduler myScheduler) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("date", "2319-01-01");//最后有效期年份
        jsonObject.addProperty("time", myScheduler.time);
        jsonObject.addProperty("repeat", myScheduler.repeat);
        jsonObject.addProperty("raw", myScheduler.raw);
        jsonObject.addProperty("enable", true);
        jsonObject.addProperty("remark", myScheduler.timerId + ":" + (myScheduler.onoff ? "1" : "0"));
        if (myScheduler.type == MyScheduler.TYPE_GROUP) {
            jsonObject.addProperty("group_id", myScheduler.targetId);
        } else if (myScheduler.type == MyScheduler.TYPE_SCENE) {
            jsonObject.addProperty("scene_id", myScheduler.targetId);
        }
        return gizCloud.addScheduler(jsonObject.toString());
    }

    /**
     * Same body as addScheduler, but the scheduler's own enabled value is sent and the request
     * targets its existing id.
     */
    public Observable<ResponseBody> updateScheduler(MyScheduler myScheduler) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("date", "3019-01-01");//最后有效期年份
        jsonObject.addProperty("time", myScheduler.time);
        jsonObject.addProperty("repeat", myScheduler.repeat);
        jsonObject.addProperty("raw", myScheduler.raw);
        jsonObject.addProperty("enabled", myScheduler.enabled);
        jsonObject.addProperty("remark", myScheduler.timerId + ":" + (myScheduler.onoff ? "1" : "0"));
        if (myScheduler.type == MyScheduler.TYPE_GROUP) {
            jsonObject.addProperty("group_id", myScheduler.targetId);
        } else if (myScheduler.type == MyScheduler.TYPE_SCENE) {
            jsonObject.addProperty("scene_id", myScheduler.targetId);
        }
        return gizCloud.updateScheduler(myScheduler.id, jsonObject.toString());
    }

    /**
     * Pass-through; the stored row stays until the next syncSchedulers replaces the table.
     */
    public Observable<Response<Void>> removeScheduler(String schedulerId) {
        return gizCloud.removeScheduler(schedulerId);
    }
}
