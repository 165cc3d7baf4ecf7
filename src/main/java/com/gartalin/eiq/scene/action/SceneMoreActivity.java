/*
 * Lets the user choose a flash, breathe or stream light effect, a speed and colors for one mesh
 * device or group, sends each change straight to that target, and stores the choice as part of a
 * scene. onCreate resolves the target from the intent extras and wires two radio groups and a
 * color grid. Speed changes and grid clicks go through setLightEffect, which reads the current
 * radio and adapter state and sends mesh requests right away. save builds the matching scene-add
 * request from the same state, wraps it as a server task, and hands both to ScenePresenter, which
 * reports back through the SceneContact.View callbacks.
 */
package com.gartalin.eiq.scene.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.scene.mvp.SceneContact;
import com.gartalin.eiq.scene.mvp.ScenePresenter;
import com.gartalin.eiq.utils.Base64Utils;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

public class SceneMoreActivity extends AppCompatActivity implements
        RadioGroup.OnCheckedChangeListener, SceneContact.View {
    /**
     * Passed as the second argument of every typed scene-add request built in save; the default
     * branch also passes a literal 0 in that slot.
     */
    final int InfinityTime = 0;
    int sceneId;
    int meshAddress;
    String sceneName, imageNamed;
    RecyclerView itemListView;
    MyDevice device;
    GizGroup group;
    RadioGroup speedRadioGroup, typeRadioGroup;
    ColorSelectAdapter colorSelectAdapter;
    WaitDialog waitDialog;
    ScenePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_more);


        // Each extra falls back to 0 or null when the caller did not go through start; an address
        // of 0 then takes the device branch below.
        sceneId = getIntent().getIntExtra("sceneId", 0);
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        sceneName = getIntent().getStringExtra("sceneName");
        imageNamed = getIntent().getStringExtra("imageNamed");
        // addresses above 32768 belong to groups
        if (meshAddress > 32768) {
            // Only one of group or device is loaded and the other stays null, so any later use
            // must branch on the same address test, as save does.
            group = AppDatabase.getInstance(this).getGroupDao()
                    .queryGroup(DataRepository.getInstance().getCurrentUser().uid
                            , String.valueOf(meshAddress));
        } else
            device = AppDatabase.getInstance(this).getDeviceDao()
                    .queryDevice(DataRepository.getInstance().getCurrentUser().uid,
                            meshAddress);


        itemListView = findViewById(R.id.item_list_view);
        speedRadioGroup = findViewById(R.id.speed_radio_group);
        typeRadioGroup = findViewById(R.id.type_radio_group);
        findViewById(R.id.save_btn).setOnClickListener(view -> {
            save();
        });
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            finish();
        });

        colorSelectAdapter = new ColorSelectAdapter();
        itemListView.setLayoutManager(new GridLayoutManager(this, 3));
        itemListView.setAdapter(colorSelectAdapter);
        // Any mode other than the two single modes sends getMask into its eight-case branch.
        colorSelectAdapter.setMode(ColorSelectAdapter.MODE_ALL_FUNCTION);

        speedRadioGroup.setOnCheckedChangeListener(this);
        typeRadioGroup.setOnCheckedChangeListener(this);

        presenter = new ScenePresenter(this, false);
        // Registering the presenter as a lifecycle observer lets it receive this activity's
        // lifecycle events.
        getLifecycle().addObserver(presenter);

        // Each color pick resends the effect with whatever type and speed radios are checked at
        // that moment.
        colorSelectAdapter.setOnItemClickListener(() -> {
            setLightEffect();
        });

    }

    /**
     * Puts the four values under the same keys onCreate reads, so those keys must stay in sync.
     */
    public static void start(Context context, int sceneId, int meshAddress,
                             String sceneName, String imageNamed) {
        Intent intent = new Intent(context, SceneMoreActivity.class);
        intent.putExtra("sceneId", sceneId);

        intent.putExtra("meshAddress", meshAddress);
        intent.putExtra("sceneName", sceneName);
        intent.putExtra("imageNamed", imageNamed);
        context.startActivity(intent);
    }


    /**
     * Both radio groups share this listener, so ids from either group arrive in one switch.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Type radios only pass a zero-based index to the adapter (flash 0, breathe 1, stream 2),
        // unlike the one-based type sent in requests; only speed radios resend the effect from
        // here.
        switch (id) {
            case R.id.flash_radio:
                colorSelectAdapter.setType(0);
                break;
            case R.id.breathe_radio:
                colorSelectAdapter.setType(1);
                break;
            case R.id.stream_radio:
                colorSelectAdapter.setType(2);
                break;

            case R.id.speed_slow_radio:
            case R.id.speed_mid_radio:
            case R.id.speed_fast_radio:
                setLightEffect();
                break;
        }
    }

    /**
     * Maps the checked type radio to 1 for flash, 2 for breathe and 3 for stream, or leaves 0 when
     * none is checked, then sends one or two requests to meshAddress.
     */
    void setLightEffect() {
        int type = 0;
        switch (typeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.flash_radio: {
                type = 1;
            }
            break;
            case R.id.breathe_radio:
                type = 2;
                break;
            case R.id.stream_radio: {
                type = 3;
            }
            break;
        }

        // Stream uses four colors split over two requests: the first two go in the start request,
        // the last two plus the speed in the end request, sent in that order. getStreamColors must
        // therefore return at least four entries.
        if (type == 3) {
            final int[] colors = colorSelectAdapter.getStreamColors();
            MeshRequest request1 = LightRequest.setStreamModeStart(colors[0], colors[1]).setMeshAddress(meshAddress);
            MeshRequest request2 = LightRequest.setStreamModeEnd(colors[2], colors[3], getHz()).setMeshAddress(meshAddress);
            MsgCenter.getInstance().send(request1, false);
            MsgCenter.getInstance().send(request2, false);
        } else {
            colorSelectAdapter.getCheckIndex();
            // Every other type, including 0, sends one request carrying the color mask and speed,
            // with the last argument fixed at 0.
            MeshRequest request = LightRequest.setLightEffect(type, getMask(), getHz(), 0).setMeshAddress(meshAddress);
            MsgCenter.getInstance().send(request, false);
        }

    }

    /**
     * Turns the adapter's checked index into a bit mask whose table depends on the adapter mode;
     * an index with no case leaves 0. In the default branch, index 0 gives 1<<2|1 = 5, index 2
     * gives 1<<1|1 = 3, and index 6 gives 16.
     */
    private int getMask() {
        int checkIndex = colorSelectAdapter.getCheckIndex();
        int mask = 0x00;
        // Single-brightness mode ignores the index and always yields 8.
        if (colorSelectAdapter.getMode() == ColorSelectAdapter.MODE_SINGLE_BRIGHTNESS) {
            mask = 1 << 3;
        } else if (colorSelectAdapter.getMode() == ColorSelectAdapter.MODE_SINGLE_CCT) {
            // This mode has only two entries: index 0 gives 8 and index 1 gives 16.
            switch (checkIndex) {
                case 0:
                    mask = 1 << 3;
                    break;
                case 1:
                    mask = 1 << 4;
                    break;
            }
        } else {
            switch (checkIndex) {
                case 0:
                    mask = 1 << 2 | 1;
                    break;
                case 1:
                    mask = 1 << 2 | 1 << 1;
                    break;
                case 2:
                    mask = 1 << 1 | 1;
                    break;
                case 3:
                    mask = 1;
                    break;
                case 4:
                    mask = 1 << 1;
                    break;
                case 5:
                    mask = 1 << 2;
                    break;
                case 6:
                    mask = 1 << 4;
                    break;
                case 7:
                    mask = 1 << 3;
                    break;
            }
        }
        return mask;
    }


    /**
     * Converts the speed radio to the value passed as hz: fast gives 2, mid 4 and slow 8. With
     * nothing checked it returns 2, the same as fast.
     */
    int getHz() {
        int hz = 2;
        switch (speedRadioGroup.getCheckedRadioButtonId()) {
            case R.id.speed_fast_radio:
                hz = 2;
                break;
            case R.id.speed_mid_radio:
                hz = 4;
                break;
            case R.id.speed_slow_radio:
                hz = 8;
                break;
        }
        return hz;
    }

    /**
     * Builds the scene-add request for the checked type, reusing getMask and getHz so the stored
     * scene matches what setLightEffect sends for the same state. Stream scenes carry only id,
     * time and speed, with no mask or colors. With no type checked, type stays 0 and an all-zero
     * addScene is stored.
     */
    void save() {
        int type = 0;
        MeshRequest request;
        switch (typeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.stream_radio: {
                type = 3;
                request = LightRequest.addStreamScene(sceneId, InfinityTime, getHz()).setMeshAddress(meshAddress);
            }
            break;
            case R.id.breathe_radio: {
                type = 2;
                request = LightRequest.addBreatheScene(sceneId, InfinityTime, getMask(), getHz(), 0).setMeshAddress(meshAddress);
            }
            break;
            case R.id.flash_radio: {
                type = 1;
                request = LightRequest.addFlashScene(sceneId, InfinityTime, getMask(), getHz(), 0).setMeshAddress(meshAddress);
            }
            break;
            default:
                request = LightRequest.addScene(sceneId, 0, 0, 0, 0, 0, 0).setMeshAddress(meshAddress);
                break;
        }
        SceneRequest.Tasksbean bean = new SceneRequest.Tasksbean();
        // The remark records the type number; breathe, for example, gives idx(2).
        bean.setRemark(String.format("idx(%d)", type));
        // The same request object also goes first in the mesh list below, so the encoded raw field
        // and that list entry match.
        bean.setRaw(Base64Utils.encode(request.getBytes(0)));
        // This uses the same address test as onCreate, so the field loaded there is the one read
        // here.
        if (meshAddress > 32768) {
            bean.setGroup_id(group.getId());
            bean.setTask_type("group");
        } else {
            bean.setDid(device.did);
            bean.setTask_type("device");
        }
        List<MeshRequest> meshRequests = new ArrayList<>();
        meshRequests.add(request);
        // saveLightStatus(false) is queued after the scene request.
        meshRequests.add(LightRequest.saveLightStatus(false).setMeshAddress(meshAddress));
        List<SceneRequest.Tasksbean> taskslist = new ArrayList<>();
        taskslist.add(bean);

        presenter.saveScene(sceneId, sceneName, imageNamed, taskslist, meshRequests);
    }


    @Override
    public void showProgressView() {
        // The dialog is created once and reused on later saves.
        if (waitDialog == null)
            waitDialog = new WaitDialog();
        waitDialog.show(getSupportFragmentManager(), "");

    }

    @Override
    public void hideProgressView(boolean hasResult, boolean isSuccess, String msg) {
        if (waitDialog != null) {
            if (hasResult) {
                waitDialog.setResult(isSuccess, msg);
            }
            waitDialog.dismissAfter(500);
        }
        if (isSuccess)
            itemListView.postDelayed(() -> {
                EditSceneActivity.start(SceneMoreActivity.this, sceneId);
            }, 500);
    }

    @Override
    public void goHomePage() {
        NavigationActivity.start(this);
    }

    @Override
    public Context getViewContext() {
        return this;
    }
}
