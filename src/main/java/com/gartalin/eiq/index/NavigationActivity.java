/*
 * Hosts four home tabs in one container: rooms, scenes, schedulers and personal. Switching hides
 * the current fragment and adds or shows the chosen one instead of replacing it, so each tab keeps
 * its state. The shown index is kept in position and saved with the instance state, and after
 * recreation the fragments are found again by tag. The activity also connects the message center
 * on each resume and disconnects it when finishing. It colors a status line from the device view
 * model's connection status and owns an add menu sheet.
 */
package com.gartalin.eiq.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.device.DeviceViewModel;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.gateway.bind.BindGatewayActivity;
import com.gartalin.eiq.personal.PersonalFragment;
import com.gartalin.eiq.room.RoomFragment;
import com.gartalin.eiq.room.RoomListActivity;
import com.gartalin.eiq.scene.SceneFragment;
import com.gartalin.eiq.scheduler.SchedulerFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Home page
 */
public class NavigationActivity extends AppCompatActivity implements IndexBridge, View.OnClickListener {

    View stateLine;
    BottomSheetDialog bottomSheetDialog;

    DeviceViewModel deviceViewModel;

    /**
     * The boolean from setCurrentPage tells the bottom navigation whether to mark the tapped item
     * as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = (item) -> setCurrentPage(item);

    /**
     * Maps the four menu ids to list indexes in TAGS order: home 0, scene 1, timer 2, personal 3.
     * An unknown id returns false and switches nothing.
     */
    boolean setCurrentPage(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_home:
                switchFragment(0);
                return true;
            case R.id.navigation_scene:
                switchFragment(1);
                return true;
            case R.id.navigation_timer:
                switchFragment(2);
                return true;
            case R.id.navigation_personal:

                switchFragment(3);
                return true;
        }
        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        MsgCenter.getInstance().init(getApplication());
        deviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel.class);
        stateLine = findViewById(R.id.state_line);
        bottomSheetDialog = initDialog();
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setItemIconTintList(null);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // A fresh start creates new fragments and opens tab 0. After recreation, the saved index
        // is restored and the fragments the manager already re-attached are reused, so no
        // duplicate instances are added.
        if (savedInstanceState == null) {
            position = 0;
            buildFragmentList();
        } else {
            position = savedInstanceState.getInt(POSITION);
            retrieveFragmentList();
        }
        // Must run after the list is set up, because it indexes fragments.
        setDefaultFragment(this.position);
        // Status codes not listed in the switch leave the line's current color.
        deviceViewModel.getConnectionStatusData().observe(this, connectionInfo -> {
            int status = connectionInfo.getStatus();
            // Status line color follows the mesh connection state
            switch (status) {
                case 200:
                    stateLine.setBackgroundColor(Color.DKGRAY);
                    break;
                case 1:
                    stateLine.setBackgroundColor(Color.YELLOW);
                    break;
                case -1:
                case -200:
                case -300:
                    stateLine.setBackgroundColor(Color.RED);
                    break;
            }
        });
    }

    private static final String TAG_HOME = "home";
    private static final String TAG_SCENE = "scene";
    private static final String TAG_SCHEDULER = "scheduler";

    private static final String TAG_PERSONAL = "personal";
    /**
     * Order must match the fragments list, since index i in both names the same tab and
     * retrieveFragmentList looks fragments up by TAGS[i].
     */
    private static final String[] TAGS = new String[]{TAG_HOME, TAG_SCENE, TAG_SCHEDULER, TAG_PERSONAL};

    /**
     * On first display the tab fragment is added under its tag. After recreation, when the manager
     * already holds it, the fragment is only shown.
     */
    private void setDefaultFragment(int pos) {
        Fragment fragment = fragments.get(pos);
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragLayout, fragments.get(position), TAGS[pos]).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects again with the current user each time the activity returns to the foreground,
        // after MsgCenter was initialized in onCreate.
        MsgCenter.getInstance().connect(DataRepository.getInstance().getCurrentUser());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing activity disconnects. A configuration change, or another activity
        // covering this one, keeps the message center connected.
        if (isFinishing()) {
            MsgCenter.getInstance().disconnect();
        }
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, NavigationActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.addBtn:
                bottomSheetDialog.show();
                break;
            case R.id.menu_add_device:
                bottomSheetDialog.dismiss();
                // Without a batch group, the device-binding screen receives an empty group id.
                GizGroup gizGroup = DataRepository.getInstance().getBatchGroup();
                String groupId = gizGroup == null ? "" : gizGroup.getId();
                BindBleDeviceActivity.start(v.getContext(), groupId);
                break;
            case R.id.menu_add_gateway:
                bottomSheetDialog.dismiss();
                BindGatewayActivity.start(v.getContext());
                break;
            case R.id.menu_manager_room:
                RoomListActivity.start(v.getContext());
                bottomSheetDialog.dismiss();
                break;
            case R.id.menu_cancel:
                bottomSheetDialog.dismiss();
                break;
        }
    }

    /**
     * Builds the add-menu sheet once, and every entry routes back to onClick. Making the
     * design_bottom_sheet container transparent lets the inflated layout's own background show.
     */
    private BottomSheetDialog initDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        final View bottomView = LayoutInflater.from(this).inflate(R.layout.bottom_dialog_home_menu, null);
        dialog.setContentView(bottomView);
        FrameLayout bottomSheet = (FrameLayout) dialog.getDelegate().findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        bottomView.findViewById(R.id.menu_add_device).setOnClickListener(this);
        bottomView.findViewById(R.id.menu_add_gateway).setOnClickListener(this);
        bottomView.findViewById(R.id.menu_manager_room).setOnClickListener(this);
        bottomView.findViewById(R.id.menu_cancel).setOnClickListener(this);
        return dialog;
    }

    /**
     * Index of the visible tab. switchFragment hides fragments.get(position) before updating it,
     * and onSaveInstanceState stores it under POSITION.
     */
    private int position = 0;

    private final String POSITION = "position";

    @Override
    public void onSaveInstanceState(@NotNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(POSITION, position);
    }

    /**
     * The four tab fragments in TAGS order. After restoration, a tab that was never added has a
     * null entry.
     */
    List<Fragment> fragments = new ArrayList<>();

    /**
     * Creates the fragments without adding them; setDefaultFragment and switchFragment add them
     * only when first shown.
     */
    private void buildFragmentList() {
        fragments.clear();
        RoomFragment homeFragment = new RoomFragment();
        SceneFragment sceneFragment = new SceneFragment();
        SchedulerFragment schedulerFragment = new SchedulerFragment();
        PersonalFragment personalFragment = new PersonalFragment();
        fragments.add(homeFragment);
        fragments.add(sceneFragment);
        fragments.add(schedulerFragment);
        fragments.add(personalFragment);
    }

    /**
     * findFragmentByTag returns null for any tab never added before recreation, so the list can
     * hold nulls until switchFragment fills them.
     */
    private void retrieveFragmentList() {
        fragments.clear();
        RoomFragment homeFragment = (RoomFragment) getSupportFragmentManager().findFragmentByTag(TAGS[0]);
        SceneFragment sceneFragment = (SceneFragment) getSupportFragmentManager().findFragmentByTag(TAGS[1]);
        SchedulerFragment schedulerFragment = (SchedulerFragment) getSupportFragmentManager().findFragmentByTag(TAGS[2]);
        PersonalFragment personalFragment = (PersonalFragment) getSupportFragmentManager().findFragmentByTag(TAGS[3]);
        fragments.add(homeFragment);
        fragments.add(sceneFragment);
        fragments.add(schedulerFragment);
        fragments.add(personalFragment);

    }

    /**
     * Hides the current tab and shows or adds the target in one transaction, then records the new
     * index.
     */
    private synchronized void switchFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment curFragment = fragments.get(position);
        Fragment destFragment = fragments.get(index);

        // Rebuilding fills the tabs never added; the restored ones are kept.
        if (curFragment == null || destFragment == null) {
            // For example, after recreation with only home and scene restored, tapping the timer
            // tab builds four new fragments. The restored home and scene go back at 0 and 1, and
            // the new scheduler at 2 is added.
            List<Fragment> restored = new ArrayList<>(fragments);
            buildFragmentList();
            for (int i = 0; i < restored.size(); i++) {
                if (restored.get(i) != null) fragments.set(i, restored.get(i));
            }
            curFragment = fragments.get(position);
            destFragment = fragments.get(index);
        }
        // A fragment the manager does not hold yet is added under its tag, so a later recreation
        // can find it by TAGS[index].
        if (!destFragment.isAdded()) {
            transaction.hide(curFragment).add(R.id.fragLayout, fragments.get(index), TAGS[index]).commit();
        } else {
            transaction.hide(curFragment).show(destFragment).commit();
        }
        position = index;
    }

    @Override
    public void showMenu() {
        bottomSheetDialog.show();
    }
}
