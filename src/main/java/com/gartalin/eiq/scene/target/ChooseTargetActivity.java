/*
 * Lets the user pick a device or room as the target of a scene, then either saves a built-in scene
 * at once or opens the on/off screen. onCreate reads the scene id, name and image from the intent
 * extras that start() puts there. It then loads the stored scene and the user's rooms, and builds
 * one tab per room after a leading "all" tab. Each tab and the overlay room chooser are
 * ChooseTargetFragment instances that report taps back through onDeviceClick and onGroupClick. The
 * scene field is shared state: null means not yet saved, and the presenter's callbacks
 * showProgressView and hideProgressView drive the wait dialog and the next screen.
 */
package com.gartalin.eiq.scene.target;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.scene.action.SceneOnOffActivity;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.scene.mvp.SceneContact;
import com.gartalin.eiq.scene.mvp.ScenePresenter;
import com.google.android.material.tabs.TabLayout;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

public class ChooseTargetActivity extends AppCompatActivity implements View.OnClickListener, ChooseTargetFragment.OnChooseListener, SceneContact.View {

    TabLayout roomTabLayout;
    ViewPager roomPager;
    PagerAdapter pagerAdapter;
    ScenePresenter scenePresenter;
    /**
     * Room chooser fragment declared in the layout; it starts hidden and the choose-room button
     * shows it over the pager, while isChooseRoomShowing mirrors its visibility so back closes it
     * before finishing the activity.
     */
    ChooseTargetFragment chooseRoomFrag;
    WaitDialog waitDialog;

    /**
     * Read in onCreate from the "sceneId" extra, defaulting to 1 when absent; it selects both the
     * stored scene record and any default mesh command.
     */
    int sceneId;
    String sceneName, imageNamed;
    boolean isChooseRoomShowing = false;
    /**
     * Null while the scene has no record; once non-null, later taps go to SceneOnOffActivity
     * instead of saving again.
     */
    MyScene scene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_choose_target);
        scenePresenter = new ScenePresenter(this, false);
        sceneName = getIntent().getStringExtra("sceneName");
        imageNamed = getIntent().getStringExtra("imageNamed");
        // The layout must be set first because setupView looks up views and the declared fragment,
        // and it hides that fragment before any tab appears.
        setupView();
        sceneId = getIntent().getIntExtra("sceneId", 1);
        // Looks up this user's stored record for the scene id; a null result leaves the scene
        // unsaved, which lets the first tap on a built-in scene save it.
        scene = AppDatabase.getInstance(this).getSceneDao().queryScene(DataRepository.getInstance().getCurrentUser().uid, sceneId);
        List<GizGroup> rooms = AppDatabase.getInstance(this).getGroupDao().queryGroups(DataRepository.getInstance().getCurrentUser().uid);
        // The adapter inserts an "all" room at index 0 of this same list, so tab 0 lists every
        // device and the stored rooms follow in query order.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), rooms);
        roomPager.setAdapter(pagerAdapter);
        // Tabs take their titles from the adapter's getPageTitle, so each tab shows a room name.
        roomTabLayout.setupWithViewPager(roomPager);
    }

    private void setupView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.choose_room_btn).setOnClickListener(this);
        roomTabLayout = findViewById(R.id.room_tab_layout);
        roomPager = findViewById(R.id.room_pager);
        chooseRoomFrag = (ChooseTargetFragment) getSupportFragmentManager().findFragmentById(R.id.choose_room_frag);
        showChooseRoom(false);
    }

    /**
     * Shows or hides the declared room chooser in one committed transaction and records the state
     * for both back paths.
     */
    void showChooseRoom(boolean show) {
        isChooseRoomShowing = show;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (show) {
            transaction.show(chooseRoomFrag);
        } else {
            transaction.hide(chooseRoomFrag);
        }
        transaction.commit();
    }

    public static void start(Context context, int sceneId, String sceneName, String imageName) {
        Intent intent = new Intent(context, ChooseTargetActivity.class);
        intent.putExtra("sceneId", sceneId);
        intent.putExtra("sceneName", sceneName);
        intent.putExtra("imageNamed", imageName);
        context.startActivity(intent);
    }

    /**
     * The on-screen back button follows the same rule as the hardware back key: close the room
     * chooser if open, otherwise finish.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (isChooseRoomShowing) {
                    showChooseRoom(false);
                } else {
                    finish();
                }
                break;
            case R.id.choose_room_btn:
                showChooseRoom(true);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press is consumed here; repeated events from a held key
        // fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isChooseRoomShowing) {
                showChooseRoom(false);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showProgressView() {
        // The dialog is created once and reused for every later save.
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void hideProgressView(boolean showResult, boolean isSuccess, String desc) {
        if (waitDialog != null) {
            if (showResult) {
                waitDialog.setResult(isSuccess, desc);
            }
            // Dismissal waits 500 ms so a result set just above stays visible briefly.
            waitDialog.dismissAfter(500L);
        }
        if (isSuccess) {
            // Opening the editor after the same 500 ms lets the dialog close first; the task is
            // posted on the tab layout's view queue.
            roomTabLayout.postDelayed(() -> EditSceneActivity.start(this, sceneId), 500L);
        } else {
            // The save failed, so the scene is still unsaved and the next tap saves again.
            scene = null;
        }
    }

    @Override
    public void goHomePage() {
        NavigationActivity.start(this);
    }

    /**
     * Supplies the pager with one ChooseTargetFragment per room, passing the room id as the
     * fragment's gid argument.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        List<GizGroup> rooms;
        FragmentManager fm;

        PagerAdapter(@NonNull FragmentManager fm, List<GizGroup> rooms) {
            super(fm);
            this.fm = fm;
            this.rooms = rooms;
            GizGroup defaultRoom = new GizGroup();
            defaultRoom.setUid(DataRepository.getInstance().getCurrentUser().uid);
            defaultRoom.setGroup_name(getString(R.string.room_all));
            defaultRoom.setId("all");
            defaultRoom.setMulticast_id("65535");
            // Changes the caller's list: position 0 becomes a synthetic room with id "all", which
            // ChooseTargetFragment treats as no filter, so two stored rooms give three tabs.
            rooms.add(0, defaultRoom);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return rooms.get(position).getGroup_name();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            String roomId = rooms.get(position).getId();
            // Reuses a fragment already registered under the room id as its tag, otherwise creates
            // a new one for that id.
            Fragment fragment = fm.findFragmentByTag(roomId);
            if (fragment == null) {
                return ChooseTargetFragment.newInstance(roomId);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return rooms.size();
        }
    }

    // Built-in scenes 13-16 come with a default mesh command; other scenes have none.
    MeshRequest getDefaultSceneMeshRequest(int sceneId, int address) {
        // A null result makes both click handlers skip saving and open SceneOnOffActivity.
        MeshRequest request = null;
        switch (sceneId) {
            case 13:
                // Each default command is addressed to the tapped target's mesh address.
                request = LightRequest.addScene(sceneId, 0, 14, 0xe8, 0, 0, 0).setMeshAddress(address);
                break;
            case 14:
                request = LightRequest.addScene(sceneId, 0, 0, 0, 0, 0, 0).setMeshAddress(address);
                break;
            case 15:
                request = LightRequest.addScene(sceneId, 0, 0, 0xfc, 0, 0, 0).setMeshAddress(address);
                break;
            case 16:
                request = LightRequest.addScene(sceneId, 0, 0, 0x04, 0, 0, 0).setMeshAddress(address);
                break;
        }
        return request;
    }

    @Override
    public void onDeviceClick(String did, int meshAddress) {
        MeshRequest request = getDefaultSceneMeshRequest(sceneId, meshAddress);
        // Saves only when no record exists and the id has a default command; e.g. an unsaved scene
        // 14 is saved with one device task, while scene 20, or a scene 14 that already has a
        // record, opens SceneOnOffActivity.
        if (scene == null && request != null) {
            // Assigned before the save is requested so a second tap goes to the on/off screen
            // rather than saving again; hideProgressView sets it back to null if the save fails.
            scene = new MyScene();
            scene.uid = DataRepository.getInstance().getCurrentUser().uid;
            scene.sceneId = this.sceneId;
            scene.imageNamed = imageNamed;
            List<SceneRequest.Tasksbean> tasksbeans = new ArrayList<>();
            SceneRequest.Tasksbean bean = new SceneRequest.Tasksbean();
            bean.setDid(did);
            bean.setTask_type("device");
            tasksbeans.add(bean);
            List<MeshRequest> meshRequests = new ArrayList<>();
            meshRequests.add(request);
            // The task list and the mesh request list each hold exactly one entry, both for the
            // tapped device.
            scenePresenter.saveScene(sceneId, sceneName, imageNamed, tasksbeans, meshRequests);
        } else {
            SceneOnOffActivity.start(this, sceneId, meshAddress, sceneName, imageNamed);
        }
    }

    @Override
    public void onGroupClick(String gid, int meshAddress) {
        // Same flow as onDeviceClick, except the single task carries the group id with task type
        // "group".
        MeshRequest request = getDefaultSceneMeshRequest(sceneId, meshAddress);
        if (scene == null && request != null) {
            scene = new MyScene();
            scene.uid = DataRepository.getInstance().getCurrentUser().uid;
            scene.sceneId = this.sceneId;
            scene.imageNamed = imageNamed;
            List<SceneRequest.Tasksbean> tasksbeans = new ArrayList<>();
            SceneRequest.Tasksbean bean = new SceneRequest.Tasksbean();
            bean.setGroup_id(gid);
            bean.setTask_type("group");
            tasksbeans.add(bean);
            List<MeshRequest> meshRequests = new ArrayList<>();
            meshRequests.add(request);
            scenePresenter.saveScene(sceneId, sceneName, imageNamed, tasksbeans, meshRequests);
        } else {
            SceneOnOffActivity.start(this, sceneId, meshAddress, sceneName, imageNamed);
        }
    }

    @Override
    public Context getViewContext() {
        return this;
    }
}
