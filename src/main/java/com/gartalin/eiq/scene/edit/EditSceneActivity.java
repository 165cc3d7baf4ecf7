/*
 * Lets the user edit one stored scene: its name, a picture chosen from a horizontal strip, and the
 * list of device or group tasks it drives. onCreate reads the scene number from the launching
 * intent, observes that scene's row through SceneDao, and syncUi rebuilds the task list each time
 * the row changes. Taps on a task, on save, on delete and on add first check the name with
 * checkSceneName. They then either open another screen, passing the scene number, name and picked
 * picture name, or hand the work to ScenePresenter. ScenePresenter reports back through
 * showProgressView, hideProgressView and goHomePage.
 */
package com.gartalin.eiq.scene.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.SceneDao;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.scene.SceneRemarkUtils;
import com.gartalin.eiq.scene.action.SceneOnOffActivity;
import com.gartalin.eiq.scene.mvp.SceneContact;
import com.gartalin.eiq.scene.mvp.ScenePresenter;
import com.gartalin.eiq.scene.target.ChooseTargetActivity;
import com.gartalin.eiq.utils.FormUtils;
import com.gartalin.eiq.utils.UITools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

public class EditSceneActivity extends AppCompatActivity implements View.OnClickListener, SceneContact.View {

    final String TAG = "EditSceneActivity";
    /**
     * Intent extra key written by start and read back in onCreate.
     */
    static final String ARG_SCENE_ID = "sceneId";

    /**
     * Scene number from the intent, 1 when the extra is absent; values 13 to 16 hide
     * defaultSceneGroup and replace the typed name with a default name.
     */
    public int sceneId;
    Group defaultSceneGroup;

    EditText nameEt;
    RecyclerView targetListView, picListView;
    TaskAdapter taskAdapter;
    ImgAdapter imgAdapter;
    /**
     * Tasks parsed from the stored scene; null until the first observed load, which syncUi uses to
     * fill in the name and picture only once.
     */
    List<GizScene.TasksBean> beans;
    SceneDao sceneDao;
    /**
     * Latest row from the observed query; null while the current user has no scene with this
     * number, which save, delete and checkSceneName treat as a new scene.
     */
    MyScene scene;

    WaitDialog waitDialog;
    ScenePresenter scenePresenter;

    /**
     * Opens the editor for the given scene number from any context able to start activities.
     */
    public static void start(Context context, int sceneId) {
        Intent intent = new Intent(context, EditSceneActivity.class);
        intent.putExtra(ARG_SCENE_ID, sceneId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);

        defaultSceneGroup = findViewById(R.id.default_scene_group);

        targetListView = findViewById(R.id.target_list_view);
        nameEt = findViewById(R.id.name_et);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.delete_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.add_target_btn).setOnClickListener(this);

        sceneId = getIntent().getIntExtra(ARG_SCENE_ID, 1);

        sceneDao = AppDatabase.getInstance(this).getSceneDao();
        // The observer fires again on every change of the stored row, so syncUi reruns after each
        // task removal or save; the row is picked by the current user's uid together with the
        // scene number.
        sceneDao.ldQueryScene(DataRepository.getInstance().getCurrentUser().uid, sceneId).observe(this, myScene -> {
            this.scene = myScene;
            syncUi();
        });

        // Added as a lifecycle observer so the presenter receives this activity's lifecycle
        // events.
        scenePresenter = new ScenePresenter(this, false);
        getLifecycle().addObserver(scenePresenter);

        picListView = findViewById(R.id.pic_list_view);
        picListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // LiveData delivers its first value only once the activity is started, so imgAdapter
        // already exists when syncUi first calls setCheckRes.
        imgAdapter = new ImgAdapter(sceneId);
        picListView.setAdapter(imgAdapter);

        // Snaps the nearest picture into place after a scroll or fling.
        new LinearSnapHelper().attachToRecyclerView(picListView);
    }

    /**
     * Rebuilds the task list from the current scene row; the 13 to 16 range checked here is the
     * same one toSet and onClick use for the default name.
     */
    private void syncUi() {
        if (this.sceneId >= 13 && this.sceneId <= 16) {
            defaultSceneGroup.setVisibility(View.GONE);
        } else {
            defaultSceneGroup.setVisibility(View.VISIBLE);
        }

        if (scene != null) {
            // Only the first load (beans not yet read) fills in the name and picture, so a later
            // change of the stored scene, such as a removed task, keeps the user's unsaved choice.
            if (beans == null) {
                nameEt.setText(scene.name);

                // setCheckRes returns the position of the stored picture, or sceneId - 1 when no
                // picture matches, and that position is scrolled into view.
                int checkImagedPosition = imgAdapter.setCheckRes(scene.imageNamed);
                picListView.scrollToPosition(checkImagedPosition);
            }
            beans = scene.parseTaskBeans();
        } else {
            // With no stored scene the list is empty, so no task rows are shown.
            beans = new ArrayList<>();
        }

        // A new TaskAdapter, given the current user's devices, is created on each call, so the
        // rows always come from the newest parsed tasks.
        taskAdapter = new TaskAdapter(beans, AppDatabase.getInstance(this).getDeviceDao().queryDevices(DataRepository.getInstance().getCurrentUser().uid));
        targetListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        targetListView.setAdapter(taskAdapter);
        targetListView.setLayoutManager(new LinearLayoutManager(this));
        taskAdapter.setOnItemListener(new TaskAdapter.OnTaskItemListener() {
            @Override
            public void onEdit(int position) {

                GizScene.TasksBean bean = beans.get(position);

                // A task without a type can't be resolved to a mesh address, so the tap is
                // ignored.
                if (TextUtils.isEmpty(bean.getTask_type())) {

                    return;
                }

                // A device task is looked up by did and a group task by group id; only the
                // resulting mesh address goes to toSet, and any other type does nothing.
                if (bean.getTask_type().equals("device")) {

                    if (TextUtils.isEmpty(bean.getDid())) {
                        return;
                    }

                    MyDevice device = AppDatabase.getInstance(EditSceneActivity.this).getDeviceDao().queryDevice(bean.getDid());
                    if (device != null) {
                        toSet(device.meshAddress);
                    }

                } else if (bean.getTask_type().equals("group")) {

                    if (TextUtils.isEmpty(bean.getGroup_id())) {
                        return;
                    }
                    GizGroup group = AppDatabase.getInstance(EditSceneActivity.this).getGroupDao().queryGroup(bean.getGroup_id());
                    if (group != null) {
                        toSet(group.getMeshAddress());
                    }
                }
            }

            @Override
            public void onRemove(int position) {

                // With more than one task only the tapped task is removed; removing the last one
                // would leave the scene empty, so the user is asked instead whether to delete the
                // whole scene.
                if (taskAdapter.getItemCount() > 1) {

                    GizScene.TasksBean bean = beans.get(position);

                    // The request body carries only the task type plus its did or group id.
                    SceneRequest.Tasksbean tasksbean = new SceneRequest.Tasksbean();
                    tasksbean.setTask_type(bean.getTask_type());

                    // Stays null when the device or group is no longer in the local database; an
                    // empty request list is then passed on.
                    MeshRequest request = null;

                    if (bean.getTask_type().equals("device")) {

                        tasksbean.setDid(bean.getDid());

                        MyDevice device = AppDatabase.getInstance(EditSceneActivity.this).getDeviceDao().queryDevice(bean.getDid());
                        if (device != null) {
                            request = LightRequest
                                    .delScene(sceneId)
                                    .setMeshAddress(device.meshAddress);
                        }
                    } else if (bean.getTask_type().equals("group")) {

                        tasksbean.setGroup_id(bean.getGroup_id());

                        GizGroup group = AppDatabase.getInstance(EditSceneActivity.this).getGroupDao().queryGroup(bean.getGroup_id());
                        if (group != null) {
                            request = LightRequest
                                    .delScene(sceneId)
                                    .setMeshAddress(group.getMeshAddress());
                        }
                    }

                    List<MeshRequest> requests = new ArrayList<>();
                    if (request != null) requests.add(request);

                    // scene is non-null here, because rows exist only when beans were parsed from
                    // a stored scene.
                    scenePresenter.removeTask(scene.sid, tasksbean, requests);

                } else if (taskAdapter.getItemCount() == 1) {

                    doYouWantRemoveIt();

                }
            }
        });
    }

    /**
     * Confirms deletion of the whole scene; on submit the stored sid and the scene number go to
     * the presenter. Called only with a stored scene: from the delete button after its null check,
     * or from onRemove when one row is left.
     */
    private void doYouWantRemoveIt() {
        SelectDialog dialog = SelectDialog.newInstance(getString(R.string.warning), getString(R.string.scene_delete_this));
        dialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
            @Override
            public void onCancel(SelectDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onSubmit(SelectDialog dialog) {
                dialog.dismiss();
                scenePresenter.deleteScene(scene.sid, sceneId);
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Opens the on/off screen for one mesh address with the scene number, the checked name and the
     * picked picture name. For scenes 13 to 16 the default name is used with all spaces removed,
     * so "A B" becomes "AB".
     */
    void toSet(int meshAddress) {

        String name = nameEt.getText().toString();
        if (this.sceneId > 12 && this.sceneId < 17) {
            name = SceneRemarkUtils.getDefaultName(this, this.sceneId);
            name = name.replace(" ", "");
        }
        if (checkSceneName(name)) {
            SceneOnOffActivity.start(this, sceneId, meshAddress, name, imgAdapter.getCheckImagedName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.delete_btn:
                if (scene != null) {
                    doYouWantRemoveIt();
                }
                break;
            case R.id.save_btn: {
                String name = nameEt.getText().toString();
                if (this.sceneId > 12 && this.sceneId < 17) {
                    name = SceneRemarkUtils.getDefaultName(this, this.sceneId);
                    name = name.replace(" ", "");
                }
                // An invalid or taken name stops the save here; checkSceneName has already shown
                // the warning.
                if (!checkSceneName(name))
                    return;
                // A scene with no request tasks can't be saved, so the user is told to add at
                // least one device.
                if (scene == null || scene.parseRequestTasks().size() == 0) {
                    PromptDialog.newInstance(getString(R.string.warning), getString(R.string.scene_least_one_device)).show(getSupportFragmentManager(), "");
                    return;
                }
                List<MeshRequest> meshRequests = new ArrayList<>();
                // Tasks are taken from the stored scene row, not from the list on screen.
                scenePresenter.saveScene(sceneId, name, imgAdapter.getCheckImagedName(), scene.parseRequestTasks(), meshRequests);
                break;
            }
            case R.id.add_target_btn: {
                String name = nameEt.getText().toString();
                if (this.sceneId > 12 && this.sceneId < 17) {
                    name = SceneRemarkUtils.getDefaultName(this, this.sceneId);
                    name = name.replace(" ", "");
                }
                if (checkSceneName(name)) {
                    // The target picker receives the scene number, checked name and picked picture
                    // name.
                    ChooseTargetActivity.start(v.getContext(), sceneId, name, imgAdapter.getCheckImagedName());
                }
                break;
            }
        }
    }

    /**
     * Returns true when FormUtils.isVaildName accepts the name and no other scene of the current
     * user uses it. For a new scene (scene null) any match rejects it. For a stored scene, only a
     * first match with a different sid rejects it, so keeping the scene's own name passes. Each
     * rejection shows a warning dialog.
     */
    boolean checkSceneName(String name) {
        if (!FormUtils.isVaildName(name)) {
            PromptDialog.newInstance(getString(R.string.warning), getString(R.string.name_is_illegal)).show(getSupportFragmentManager(), "");
            return false;
        }

        List<MyScene> scenes = AppDatabase.getInstance(EditSceneActivity.this).getSceneDao().queryScene(DataRepository.getInstance().getCurrentUser().uid, name);
        if (scene == null && scenes.size() > 0) {
            PromptDialog.newInstance(getString(R.string.warning), getString(R.string.name_already_use)).show(getSupportFragmentManager(), "");
            return false;
        } else if (scene != null && scenes.size() > 0) {
            if (!scene.sid.equals(scenes.get(0).sid)) {
                PromptDialog.newInstance(getString(R.string.warning), getString(R.string.name_already_use)).show(getSupportFragmentManager(), "");
                return false;
            }
        }
        return true;
    }

    @Override
    public void showProgressView() {
        // One WaitDialog is created lazily and reused across calls.
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void hideProgressView(boolean hasResult, boolean isSuccess, String msg) {
        if (waitDialog != null) {
            // The result text is set only when hasResult is true; dismissAfter(500) is called
            // either way.
            if (hasResult) {
                waitDialog.setResult(isSuccess, msg);
            }
            waitDialog.dismissAfter(500);
        }
    }

    @Override
    public void goHomePage() {
        // Posted through the name field with a 500 ms delay, the same value passed to dismissAfter
        // for the wait dialog.
        nameEt.postDelayed(() -> NavigationActivity.start(EditSceneActivity.this), 500);
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * Picture picker: imgRes holds drawable ids from SceneRemarkUtils, and checkRes is the id of
     * the picked one, compared by value rather than by position.
     */
    class ImgAdapter extends RecyclerView.Adapter<ImgAdapter.ImgViewHolder> {

        int[] imgRes;
        int checkRes;

        /**
         * The first pick follows the scene number. Above 12 the index is sceneId - 13, so 13 gives
         * 0 and 16 gives 3; otherwise the scene number itself is the index, so 2 gives 2.
         */
        ImgAdapter(int sceneId) {
            imgRes = SceneRemarkUtils.getSceneImg();

            int index;

            if (sceneId > 12) {
                index = sceneId - 13;
            } else {
                index = sceneId;
            }

            checkRes = imgRes[index];
        }

        /**
         * Selects the picture that imageName maps to and returns its first matching position for
         * scrolling; when no id matches, the fallback is sceneId - 1, e.g. scene 5 gives 4.
         */
        int setCheckRes(String imageName) {

            checkRes = SceneRemarkUtils.getImgRes(imageName);

            notifyDataSetChanged();

            // 未找到对应图片时按场景号定位
            int index = EditSceneActivity.this.sceneId - 1;

            for (int i = 0; i < imgRes.length; i++) {

                if (imgRes[i] == this.checkRes) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        /**
         * Maps the picked id back to a name through its index; if the id isn't in imgRes, the name
         * for index 0 is returned.
         */
        String getCheckImagedName() {

            for (int i = 0; i < imgRes.length; i++) {

                if (imgRes[i] == this.checkRes) {
                    return SceneRemarkUtils.getImg(i);
                }
            }
            return SceneRemarkUtils.getImg(0);
        }

        @NonNull
        @Override
        public ImgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_select_pic, parent, false);
            return new ImgViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ImgViewHolder holder, int position) {

            // Whether a row is checked depends only on checkRes, so any rebind shows the current
            // pick.
            int pic = imgRes[position];
            glideRound(holder.picIv, pic);
            // 根据该项是否为当前选中项显示选中标记
            holder.checkIv.setImageResource(this.checkRes == pic ? R.drawable.ic_checked : R.drawable.ic_uncheck);
        }

        private void glideRound(ImageView imageView, int res) {
            RequestOptions options = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(UITools.dp2px(imageView.getContext(), 4)));
            Glide.with(imageView.getContext())
                    .load(res)
                    .placeholder(R.drawable.bg_item_scene_shape)
                    .error(R.drawable.ic_location)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(imageView);
        }


        @Override
        public int getItemCount() {
            return imgRes.length;
        }

        class ImgViewHolder extends RecyclerView.ViewHolder {

            ImageView picIv, checkIv;

            ImgViewHolder(@NonNull View itemView) {
                super(itemView);

                picIv = itemView.findViewById(R.id.pic_iv);
                checkIv = itemView.findViewById(R.id.check_iv);

                // A tap scans imgRes for the old pick (the last matching index wins), moves
                // checkRes to the tapped id, marks this row directly and rebinds only the old row;
                // when no old pick is found, every row is rebound.
                itemView.setOnClickListener(v -> {
                    int lastPosition = -1;
                    // The adapter position is used as an array index, so a tap while the position
                    // is unknown is ignored.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) return;

                    for (int i = 0; i < imgRes.length; i++) {

                        if (imgRes[i] == checkRes)
                            lastPosition = i;
                    }

                    // 更新选中的view
                    checkRes = imgRes[currentPosition];

                    // 未选中状态
                    if (lastPosition < 0)
                        notifyDataSetChanged();
                    else {
                        // 更新状态
                        checkIv.setImageResource(R.drawable.ic_checked);
                        // 当选中的position之前有数据的话，则应该对之前选中的restItem进行更新
                        notifyItemChanged(lastPosition);
                    }
                });

            }
        }
    }
}
