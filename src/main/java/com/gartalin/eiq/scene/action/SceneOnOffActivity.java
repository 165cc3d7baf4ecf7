/*
 * Asks whether a scene should turn one mesh device or group on or off. Choosing on forwards the
 * same four intent values to SceneColorActivity. Choosing off stores an all-zero scene-add request
 * tagged idx(100) through ScenePresenter, which reports progress and result through the
 * SceneContact.View callbacks. Each time the screen resumes it sends saveLightStatus(true) to the
 * target, and the saved request list ends with saveLightStatus(false).
 */
package com.gartalin.eiq.scene.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class SceneOnOffActivity extends AppCompatActivity
        implements View.OnClickListener, SceneContact.View {

    int sceneId;
    int meshAddress;
    String sceneName, imageNamed;
    MyDevice device;
    GizGroup group;
    ScenePresenter presenter;
    WaitDialog waitDialog;
    TextView titleTx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_scene_on_off);

        titleTx = findViewById(R.id.title_tx);

        presenter = new ScenePresenter(this, false);
        getLifecycle().addObserver(presenter);

        sceneId = getIntent().getIntExtra("sceneId", 0);
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        sceneName = getIntent().getStringExtra("sceneName");
        imageNamed = getIntent().getStringExtra("imageNamed");

        // Both the device and the group are queried for any address; save later reads only the one
        // its address test selects.
        device = AppDatabase.getInstance(this).getDeviceDao()
                .queryDevice(DataRepository.getInstance().getCurrentUser().uid,
                        meshAddress);

        group = AppDatabase.getInstance(this).getGroupDao()
                .queryGroup(DataRepository.getInstance().getCurrentUser().uid,
                        String.valueOf(meshAddress));

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.on_btn).setOnClickListener(this);
        findViewById(R.id.off_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, including back from SceneColorActivity, so the
        // status request is resent each time, here with send's second argument true.
        super.onResume();
        MeshRequest request = LightRequest.saveLightStatus(true)
                .setMeshAddress(meshAddress);
        MsgCenter.getInstance().send(request, true);
    }


    public static void start(Context context, int sceneId, int meshAddress,
                             String sceneName, String imageNamed) {
        Intent intent = new Intent(context, SceneOnOffActivity.class);
        intent.putExtra("sceneId", sceneId);
        intent.putExtra("meshAddress", meshAddress);
        intent.putExtra("sceneName", sceneName);
        intent.putExtra("imageNamed", imageNamed);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Only the off button saves here; on hands the decision to the color screen with the same
        // extras.
        switch (view.getId()) {
            case R.id.back_btn: {
                finish();
            }
            break;
            case R.id.on_btn: {
                SceneColorActivity.start(view.getContext(), sceneId, meshAddress, sceneName, imageNamed);
            }
            break;
            case R.id.off_btn: {
                save();
            }
            break;
        }
    }


    /**
     * Off is stored as addScene with all six trailing values 0, the same request SceneMoreActivity
     * stores when no type is checked.
     */
    void save() {
        MeshRequest request = LightRequest.addScene(sceneId, 0, 0, 0, 0, 0, 0).setMeshAddress(meshAddress);
        SceneRequest.Tasksbean bean = new SceneRequest.Tasksbean();
        // idx(100) sets this task apart from the 0 to 3 type numbers that SceneMoreActivity
        // writes.
        bean.setRemark("idx(100)");
        bean.setRaw(Base64Utils.encode(request.getBytes(0)));
        // addresses above 32768 belong to groups
        if (meshAddress > 32768) {
            bean.setGroup_id(group.getId());
            bean.setTask_type("group");
        } else {
            bean.setDid(device.did);
            bean.setTask_type("device");
        }


        List<MeshRequest> meshRequests = new ArrayList<>();
        // A second addScene request is built with the same arguments as the encoded one and queued
        // first, followed by saveLightStatus(false).
        meshRequests.add(LightRequest.addScene(sceneId, 0, 0, 0, 0, 0, 0).setMeshAddress(meshAddress));
        meshRequests.add(LightRequest.saveLightStatus(false).setMeshAddress(meshAddress));
        List<SceneRequest.Tasksbean> taskslist = new ArrayList<>();
        taskslist.add(bean);

        presenter.saveScene(sceneId, sceneName, imageNamed, taskslist, meshRequests);
    }

    @Override
    public void showProgressView() {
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
            titleTx.postDelayed(() -> {
                EditSceneActivity.start(SceneOnOffActivity.this, sceneId);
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
