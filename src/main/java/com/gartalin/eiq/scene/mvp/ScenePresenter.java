/*
 * Keeps the user's scenes in step between a cloud service reached through DataRepository, the
 * local Room tables and the mesh network, and reports progress to a SceneContact.View. Syncing
 * fetches the cloud list, drops scenes whose sceneId is out of range or duplicated (deleting those
 * in the cloud in the background) and replaces the user's local rows. Add, update and task removal
 * first check that the targeted mesh devices are online, then call the cloud, send the mesh
 * requests on success and write the local row. Save, update and delete share one cancellable task
 * slot, so starting one cancels any still-running one, and onDestroy disposes everything still
 * pending.
 */
package com.gartalin.eiq.scene.mvp;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.GizSceneRemark;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.dao.GroupDao;
import com.gartalin.eiq.database.dao.SceneDao;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.database.entity.MyScene;
import com.google.gson.Gson;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ScenePresenter implements DefaultLifecycleObserver, SceneContact.Presenter {

    /**
     * Receives every progress and result callback. It is also the source of the Context for the
     * DAOs and the message strings.
     */
    private SceneContact.View myView;
    /**
     * When true, each onResume starts a full syncScenes.
     */
    private boolean autoSyncAllScenes;
    private SceneDao sceneDao;
    private DeviceDao deviceDao;
    private GroupDao groupDao;
    /**
     * The one running cloud sync. syncScenes disposes it before starting a new one, so repeated
     * resumes never stack syncs.
     */
    private Disposable syncScenesTask;
    /**
     * Shared by addScene, updateScene and deleteScene, and by their offline timers, so at most one
     * save or delete result ever reaches the view.
     */
    private Disposable saveSceneTask;
    /**
     * Handles of fire-and-forget cloud deletions started while mapping a sync. They stay in this
     * list until onDestroy disposes and clears them.
     */
    private List<Disposable> silentlyDeletedTasks = new ArrayList<>();

    public ScenePresenter(SceneContact.View view, boolean autoSyncAllScenes) {
        myView = view;
        this.autoSyncAllScenes = autoSyncAllScenes;
        // The view must already be able to give a Context here, because all three DAOs are looked
        // up during construction.
        sceneDao = AppDatabase.getInstance(myView.getViewContext()).getSceneDao();
        deviceDao = AppDatabase.getInstance(myView.getViewContext()).getDeviceDao();
        groupDao = AppDatabase.getInstance(myView.getViewContext()).getGroupDao();
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if (autoSyncAllScenes) {
            syncScenes();
        }
    }


    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Disposing the sync, the save and the background deletions stops callbacks from reaching
        // a view that is being torn down.
        stopSyncScenes();
        stopSaveSceneTask();
        for (Disposable silentlyDeletedTask : silentlyDeletedTasks) {
            if (silentlyDeletedTask != null && !silentlyDeletedTask.isDisposed()) {
                silentlyDeletedTask.dispose();
            }
        }
        silentlyDeletedTasks.clear();
    }



    /**
     * 同步云端场景列表
     */
    @Override
    public void syncScenes() {
        stopSyncScenes();
        // The progress view is shown before the request starts. Both the success and the error
        // path pass showResult=false to hideProgressView.
        myView.showProgressView();
        // The mapping runs on the io thread; the view callbacks run on the main thread.
        syncScenesTask = DataRepository.getInstance().getSceneList()
                .map(mapLocalDataAndSave())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(myScenes ->
                                myView.hideProgressView(false, true, myScenes.toString()),
                        error -> myView.hideProgressView(false, false, error.getMessage()));
    }

    //场景与本地的映射与处理
    private Function<List<GizScene>, List<MyScene>> mapLocalDataAndSave() {
        // Builds a SparseArray keyed by sceneId, so for each id only the last cloud scene
        // survives. For example, cloud scenes A(3), B(3) and C(20) give: C is out of range and is
        // deleted in the cloud, A is displaced by B and is deleted, and only B is kept.
        return gizSceneList -> {
            // Read before any changes, so that every existing local row of the current user can be
            // deleted as a whole after the new list is built.
            List<MyScene> results = sceneDao.queryScenes(DataRepository.getInstance().getCurrentUser().uid);
            SparseArray<MyScene> scenesById = new SparseArray<>();
            for (GizScene gizScene : gizSceneList) {
                MyScene myScene = gizScene2MyScene(gizScene);
                // A sceneId of 0 is what parseRemark returns for an empty, out-of-range or
                // unparsable remark, so this test also drops those scenes.
                if (myScene.sceneId <= 0 || myScene.sceneId > 17) {
                    removeSceneBackground(myScene.sid);
                    continue;
                }
                //去重
                MyScene oldValue = scenesById.get(myScene.sceneId);
                if (oldValue != null) {
                    removeSceneBackground(oldValue.sid);
                }
                scenesById.put(myScene.sceneId, myScene);
            }
            List<MyScene> myScenes = new ArrayList<>();
            // SparseArray returns its values in ascending key order, so the saved and returned
            // list is sorted by sceneId.
            for (int i = 0; i < scenesById.size(); i++) {
                MyScene myScene = scenesById.valueAt(i);
                myScenes.add(myScene);
            }
            // Delete then insert replaces the user's local scenes completely with the filtered
            // cloud list, which also drops local rows the cloud no longer has.
            sceneDao.delete(results);
            sceneDao.insert(myScenes);
            return myScenes;
        };
    }

    //静默删除已存在的多余场景（云端）
    private void removeSceneBackground(String sid) {
        // Both results are ignored. Nothing is shown to the user, and the handle is kept only so
        // that onDestroy can cancel it.
        Disposable task = DataRepository.getInstance()
                .deleteScene(sid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                }, throwable -> {
                });
        silentlyDeletedTasks.add(task);
    }

    //GizScene 转换为 MyScene
    private MyScene gizScene2MyScene(GizScene gizScene) {
        MyScene myScene = new MyScene();
        myScene.uid = DataRepository.getInstance().getCurrentUser().uid;
        myScene.sid = gizScene.getId();
        myScene.name = gizScene.getScene_name();
        GizSceneRemark remark = parseRemark(gizScene.getRemark());
        myScene.imageNamed = remark.getImageNamed();
        myScene.sceneId = remark.getSceneId();
        // The task list is stored as serialized text in the MyScene row. parseTaskBeans and
        // parseRequestTasks read it back later.
        myScene.beanToString(gizScene.getTasks());
        return myScene;
    }

    //解析场景描述
    private GizSceneRemark parseRemark(String remark) {
        GizSceneRemark gizSceneRemark = new GizSceneRemark();
        // An empty remark, a numeric remark outside 1 to 17 and unparsable JSON all give sceneId 0
        // and an empty image name, which the sync then discards.
        if (TextUtils.isEmpty(remark)) {
            gizSceneRemark.setSceneId(0);
            gizSceneRemark.setImageNamed("");
            return gizSceneRemark;
        }

        // Plain numeric remarks are read as a bare sceneId. For example, "5" gives sceneId 5 with
        // no image, and "25" gives sceneId 0.
        if (TextUtils.isDigitsOnly(remark)) {
            int sceneId = Integer.parseInt(remark);
            // Only 1 to 17 are accepted here, the same range as the later filter.
            if (sceneId > 0 && sceneId <= 17) {
                gizSceneRemark.setImageNamed("");
                gizSceneRemark.setSceneId(sceneId);
                return gizSceneRemark;
            } else {
                gizSceneRemark.setSceneId(0);
                gizSceneRemark.setImageNamed("");
                return gizSceneRemark;
            }
        } else {
            try {
                // Any other remark is read as JSON into GizSceneRemark. This is the same form that
                // toJsonString writes when scenes are saved.
                return new Gson().fromJson(remark, GizSceneRemark.class);
            } catch (Exception e) {
                gizSceneRemark.setSceneId(0);
                gizSceneRemark.setImageNamed("");
                return gizSceneRemark;
            }
        }
    }

    //取消同步场景
    private void stopSyncScenes() {
        if (syncScenesTask != null && !syncScenesTask.isDisposed()) {
            syncScenesTask.dispose();
        }
    }

    //检测设备是否在线
    private boolean checkOnline(List<MeshRequest> meshRequests) {
        // Only mesh addresses below 0x8000 have to be online. A status counts as online when it is
        // present and its seq is non-zero. An empty request list passes.
        for (MeshRequest meshRequest : meshRequests) {
            DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(meshRequest.getMeshAddress());
            boolean isOnline = status != null && status.seq != 0;
            if (meshRequest.getMeshAddress() < 0x8000 && !isOnline)
                return false;
        }
        return true;
    }

    /**
     * 从场景中移除某个设备或者群组
     * @param sid 场景id
     * @param tasksbean 带有标识信息（群组id或设备did映射默认属性）的Tasksbean
     * @param meshRequests 此任务相关级联请求（一般需要停止延时后的闪灯）
     */
    @Override
    public void removeTask(@NonNull String sid, SceneRequest.Tasksbean tasksbean, List<MeshRequest> meshRequests) {
        //从本地更新
        MyScene myScene = sceneDao.queryScene(sid);
        // If the scene is not in the local database, nothing is sent and no view callback is made.
        if (myScene != null) {
            GizSceneRemark gizSceneRemark = new GizSceneRemark();
            gizSceneRemark.setSceneId(myScene.sceneId);
            gizSceneRemark.setImageNamed(myScene.imageNamed);

            SceneRequest sceneRequest = new SceneRequest();
            // The stored sceneId and image are written back into the remark, because the update
            // request replaces the whole scene, not just its tasks.
            sceneRequest.setRemark(gizSceneRemark.toJsonString());
            sceneRequest.setScene_name(myScene.name);


            List<GizScene.TasksBean> tasksBeans = myScene.parseTaskBeans();
            GizScene.TasksBean removeBean = null;
            // Tasks match by type plus group_id for groups, or by type plus did for devices. If
            // several match, the last one is removed, and only that one.
            for (GizScene.TasksBean localBean : tasksBeans) {
                if (tasksbean.getTask_type().equals(localBean.getTask_type())) {
                    if (tasksbean.getTask_type().equals("group")) {
                        if (localBean.getGroup_id().equals(tasksbean.getGroup_id())) {
                            removeBean = localBean;
                        }
                    } else if (tasksbean.getTask_type().equals("device")) {
                        if (localBean.getDid().equals(tasksbean.getDid())) {
                            removeBean = localBean;
                        }
                    }
                }
            }
            if (removeBean != null) {
                tasksBeans.remove(removeBean);
            }

            // The pruned list is serialized into the row first, so that the request tasks and the
            // local row that updateScene saves agree.
            myScene.beanToString(tasksBeans);
            sceneRequest.setTasks(myScene.parseRequestTasks());
            updateScene(sid, sceneRequest, myScene, meshRequests);
        }
    }

    /**
     * 删除场景
     * @param sid 场景id
     * @param sceneId 艺趣lite自定义场景id
     */
    @Override
    public void deleteScene(@NonNull String sid, int sceneId) {
        // Using the shared save slot means a delete cancels any save in progress and can itself be
        // cancelled by a later save.
        stopSaveSceneTask();
        myView.showProgressView();
        saveSceneTask = DataRepository.getInstance()
                .deleteScene(sid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // The mesh-side scene delete is sent only after the cloud delete succeeds.
                    // Success and failure both end by sending the view home.
                    MeshRequest request = LightRequest.delScene(sceneId).setMeshAddress(0xffff);//mesh底层删除场景
                    MsgCenter.getInstance().send(request, false);
                    myView.hideProgressView(true, true, myView.getViewContext().getString(R.string.success));
                    myView.goHomePage();
                }, throwable -> {
                    myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.failed));
                    myView.goHomePage();
                });
    }

    /**
     * 保存场景
     * @param sceneId 艺趣lite自定义场景id
     * @param sceneName 场景名称
     * @param imageNamed 场景背景图片
     * @param tasksbeans 设备、群组标识
     * @param lightRequests 相关（目标控制、延时后级联闪灯）的单播请求
     */
    @Override
    public void saveScene(int sceneId, @NonNull String sceneName, @NonNull String imageNamed, List<SceneRequest.Tasksbean> tasksbeans, List<MeshRequest> lightRequests) {
        // Scenes are looked up by user and sceneId, not by sid. This decides between the update
        // path and the add path.
        MyScene myScene = sceneDao.queryScene(DataRepository.getInstance().getCurrentUser().uid, sceneId);

        GizSceneRemark gizSceneRemark = new GizSceneRemark();
        gizSceneRemark.setSceneId(sceneId);
        gizSceneRemark.setImageNamed(imageNamed);
        SceneRequest sceneRequest = new SceneRequest();
        sceneRequest.setRemark(gizSceneRemark.toJsonString());
        sceneRequest.setScene_name(sceneName);

        //待新增的类型为更新类
        if (myScene != null) {
            List<GizScene.TasksBean> tasksBeans = myScene.parseTaskBeans();

            //将在本地删除的tasks计入委托中
            List<GizScene.TasksBean> removeBeans = new ArrayList<>();
            // Every stored task that matches an incoming task by type and group_id or did is
            // collected. Stored tasks with no match are kept. For example, stored [d1, g1] with
            // incoming [d1, d2] ends as [g1, d1, d2].
            for (int i = 0; i < tasksBeans.size(); i++) {
                GizScene.TasksBean localBean = tasksBeans.get(i);
                for (SceneRequest.Tasksbean tasksbean : tasksbeans) {
                    if (localBean.getTask_type().equals(tasksbean.getTask_type())) {
                        if (tasksbean.getTask_type().equals("group")) {
                            if (tasksbean.getGroup_id().equals(localBean.getGroup_id())) {
                                removeBeans.add(localBean);
                            }
                        } else if (tasksbean.getTask_type().equals("device")) {
                            if (tasksbean.getDid().equals(localBean.getDid())) {
                                removeBeans.add(localBean);
                            }
                        }
                    }
                }
            }
            if (removeBeans.size() > 0) {
                tasksBeans.removeAll(removeBeans);
            }
            // The incoming tasks are appended after the removals, so each incoming device or group
            // replaces its old entry and is never listed twice.
            List<GizScene.TasksBean> newBeans = changeTaskBean(tasksbeans);
            tasksBeans.addAll(newBeans);

            myScene.name = sceneName;
            myScene.imageNamed = imageNamed;
            myScene.beanToString(tasksBeans);
            sceneRequest.setTasks(myScene.parseRequestTasks());
            updateScene(myScene.sid, sceneRequest, myScene, lightRequests);

        } else {//待新增的类型为新增类
            List<GizScene.TasksBean> newBeans = changeTaskBean(tasksbeans);

            myScene = new MyScene();
            myScene.uid = DataRepository.getInstance().getCurrentUser().uid;
            myScene.name = sceneName;
            myScene.imageNamed = imageNamed;
            myScene.sceneId = sceneId;
            myScene.beanToString(newBeans);

            // A new scene sends the caller's task beans as given. The local row holds the
            // converted, enriched beans, and its sid is set only from the add response.
            sceneRequest.setTasks(tasksbeans);
            addScene(sceneRequest, myScene, lightRequests);
        }
    }

    //SceneRequest.Tasksbean 转换为 GizScene.TasksBean
    private List<GizScene.TasksBean> changeTaskBean(List<SceneRequest.Tasksbean> tasksbeans) {
        List<GizScene.TasksBean> newBeans = new ArrayList<>();
        // Device beans gain alias and product key from the local device table, and group beans
        // gain the group name, but only when the record exists. Raw is always copied.
        for (SceneRequest.Tasksbean tasksbean : tasksbeans) {
            GizScene.TasksBean newBean = new GizScene.TasksBean();
            newBean.setTask_type(tasksbean.getTask_type());
            if (tasksbean.getTask_type().equals("device")) {
                newBean.setDid(tasksbean.getDid());
                MyDevice myDevice = deviceDao.queryDevice(tasksbean.getDid());
                if (myDevice != null) {
                    newBean.setDev_alias(myDevice.name);
                    newBean.setProduct_key(myDevice.productKey);
                }
            } else if (tasksbean.getTask_type().equals("group")) {
                newBean.setGroup_id(tasksbean.getGroup_id());
                GizGroup gizGroup = groupDao.queryGroup(tasksbean.getGroup_id());
                if (gizGroup != null) {
                    newBean.setGroup_name(gizGroup.getGroup_name());
                }
            }
            newBean.setRaw(tasksbean.getRaw());
            newBeans.add(newBean);
        }
        return newBeans;
    }

    //新增场景
    private void addScene(SceneRequest sceneRequest, MyScene myScene, List<MeshRequest> meshRequests) {
        // The previous save or delete is cancelled before the progress view is shown, so an
        // earlier result cannot hide this one.
        stopSaveSceneTask();
        myView.showProgressView();
        if (!checkOnline(meshRequests)) {
            // If a targeted device is offline, no cloud request is made. After a 500 ms delay the
            // view is told the save failed because the device is offline.
            saveSceneTask = Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.device_offline)), e -> myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.device_offline)));
            return;
        }
        saveSceneTask = DataRepository.getInstance()
                .addScene(sceneRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // Mesh requests are sent only after the cloud accepts the scene, so the
                    // devices are never set up for a scene the cloud rejected.
                    for (MeshRequest meshRequest : meshRequests) {
                        MsgCenter.getInstance().send(meshRequest, false);
                    }
                    //保存场景id进行更新
                    JSONObject json = new JSONObject(responseBody.string());
                    if (json.has("id")) {
                        myScene.sid = json.getString("id");
                        sceneDao.insert(myScene);
                    }
                    myView.hideProgressView(true, true, myView.getViewContext().getString(R.string.success));
                }, throwable -> {
                    myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.failed));
                });
    }

    //更新云端以及本地数据库场景
    private void updateScene(String sid, SceneRequest sceneRequest, MyScene myScene, List<MeshRequest> meshRequests) {
        stopSaveSceneTask();
        myView.showProgressView();
        // Same offline check and delayed failure as addScene. Nothing is changed in the cloud or
        // in the local database.
        if (!checkOnline(meshRequests)) {
            saveSceneTask = Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.device_offline)), e -> myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.device_offline)));
            return;
        }
        saveSceneTask = DataRepository.getInstance()
                .updateScene(sid, sceneRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    for (MeshRequest meshRequest : meshRequests) {
                        MsgCenter.getInstance().send(meshRequest, false);
                    }
                    // The local row is updated only after the cloud update succeeds, so a failed
                    // request leaves the stored tasks as they were.
                    sceneDao.update(myScene);
                    myView.hideProgressView(true, true, myView.getViewContext().getString(R.string.success));
                }, throwable -> {
                    Log.e("updateScene: ", "" + throwable);
                    myView.hideProgressView(true, false, myView.getViewContext().getString(R.string.failed));
                });
    }

    //停止保存场景
    private void stopSaveSceneTask() {
        // Disposing an already finished task is skipped. A null slot means no save or delete has
        // been started yet.
        if (saveSceneTask != null && !saveSceneTask.isDisposed()) {
            saveSceneTask.dispose();
        }
    }
}
