/*
 * Edits one light action of a scene for the mesh address passed in the Intent, with live preview
 * on the light and a save through the presenter. The color wheel, the hue bar and the brightness
 * bar each send a request through MsgCenter as they move, throttled by the shared
 * lastSendTimeMillis. isColor picks which reading setLight and save use: the wheel color with the
 * bar's brightness as HSV value, or a warm and cold split from the hue bar. Saving encodes the
 * scene request as Base64 into one task for a group or a device and passes it to ScenePresenter
 * together with a save-status request.
 */
package com.gartalin.eiq.scene.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.scene.mvp.SceneContact;
import com.gartalin.eiq.scene.mvp.ScenePresenter;
import com.gartalin.eiq.utils.Base64Utils;
import com.gartalin.eiq.widget.ColorPicker;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

public class SceneColorActivity extends AppCompatActivity implements View.OnClickListener, SceneContact.View, SeekBar.OnSeekBarChangeListener {
    WaitDialog waitDialog;
    ScenePresenter presenter;
    ColorPicker colorPicker;
    ImageView iconIv;
    SeekBar hueBar;
    SeekBar brightnessBar;
    int sceneId;
    String sceneName;
    int meshAddress;
    String imageNamed;
    /**
     * Time of the last live send, shared by the wheel and the bars for throttling.
     */
    long lastSendTimeMillis;
    /**
     * True after any wheel change, false once the user starts dragging the hue bar; the brightness
     * bar leaves it unchanged.
     */
    boolean isColor = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_color);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.more_btn).setOnClickListener(this);

        colorPicker = findViewById(R.id.colorPicker);
        iconIv = findViewById(R.id.icon_iv);
        hueBar = findViewById(R.id.hue_bar);
        brightnessBar = findViewById(R.id.brightness_bar);
        hueBar.setOnSeekBarChangeListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);

        sceneId = getIntent().getIntExtra("sceneId", 0);
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        sceneName = getIntent().getStringExtra("sceneName");
        imageNamed = getIntent().getStringExtra("imageNamed");
        presenter = new ScenePresenter(this, false);
        getLifecycle().addObserver(presenter);
        colorPicker.setListener(color -> {
            isColor = true;
            // Wheel events closer than 55 ms after the last send are dropped without any preview.
            // Brightness maps to HSV value as 0.02 plus progress times 0.01, e.g. progress 48
            // gives 0.50.
            if (System.currentTimeMillis() - lastSendTimeMillis > 55) {
                float[] hsv = new float[]{0, 1.0f, 1.0F};
                Color.colorToHSV(color, hsv);
                float lightness = 0.02F + brightnessBar.getProgress() * 0.01F;
                hsv[2] = lightness;
                int hsvColor = Color.HSVToColor(hsv);
                // The icon tint is updated here; setLight's color branch sends without retinting.
                iconIv.setColorFilter(hsvColor);
                MeshRequest request = LightRequest.setColor(hsv).setMeshAddress(meshAddress);
                MsgCenter.getInstance().send(request, false);
                lastSendTimeMillis = System.currentTimeMillis();
            }
        });
        // Runs after layout, when the picker has a real size, and makes the icon one third of the
        // picker each way.
        colorPicker.post(() -> {
            int width = colorPicker.getWidth() / 3;
            int height = colorPicker.getHeight() / 3;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.CENTER;
            iconIv.setLayoutParams(layoutParams);
        });
        //回显设备当前状态
        DeviceStatus deviceStatus = MsgCenter.getInstance().getStatusSparse().get(meshAddress);
        if (deviceStatus != null) {
            // The minus one undoes part of the 0.02 offset, e.g. stored brightness 50 gives
            // progress 49 and a value of 0.51.
            brightnessBar.setProgress(deviceStatus.brightness - 1);
            hueBar.setProgress(deviceStatus.hue);
            // Posted so setColor runs after the picker is laid out.
            colorPicker.post(() -> colorPicker.setColor(deviceStatus.color));
            if (deviceStatus.mode == 1) {
                // Saturation 0 makes the hue irrelevant, so the tint is a grey whose lightness
                // follows the stored brightness.
                float[] hsv = new float[]{45, 0.0f, deviceStatus.brightness * 0.01F};
                iconIv.setColorFilter(Color.HSVToColor(hsv));
            } else {
                iconIv.setColorFilter(deviceStatus.color);
            }
        }
    }

    /**
     * The extra keys must match those read in onCreate; a missing int extra reads as 0.
     */
    public static void start(Context context, int sceneId, int meshAddress, String sceneName, String imageNamed) {
        Intent intent = new Intent(context, SceneColorActivity.class);
        intent.putExtra("sceneId", sceneId);
        intent.putExtra("meshAddress", meshAddress);
        intent.putExtra("sceneName", sceneName);
        intent.putExtra("imageNamed", imageNamed);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_btn:
                save();
                break;
            case R.id.more_btn:
                SceneMoreActivity.start(v.getContext(), sceneId, meshAddress, sceneName, imageNamed);
                break;
        }
    }

    void save() {
        MeshRequest request;
        if (isColor) {
            //颜色模式
            int color = colorPicker.getDisplayColor();
            // The brightness bar sets the HSV value, as in the live preview.
            float[] hsv = new float[]{0, 1.0f, 1.0F};
            Color.colorToHSV(color, hsv);
            hsv[2] = 0.02F + brightnessBar.getProgress() * 0.01F;
            color = Color.HSVToColor(hsv);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // The wheel color, with its value replaced by the brightness, is stored as plain r, g,
            // b with the warm and cold channels at 0.
            request = LightRequest.addScene(sceneId, 0, 0, 0, r, g, b).setMeshAddress(meshAddress);
        } else {
            //色温模式
            float ratio = hueBar.getProgress() * 0.01F;
            // Scales brightness to at most 250 and splits it by the hue ratio, with cold taking
            // the remainder so warm plus cold always equals max. For example, brightness progress
            // 48 and hue progress 30 give max about 125, warm about 37 and cold the rest.
            int max = (int) ((0.02F + brightnessBar.getProgress() * 0.01F) * 250);
            if (max < 1) max = 1;
            int warm = (int) (max * ratio);
            int cold = max - warm;
            request = LightRequest.addScene(sceneId, 0, warm, cold, 0, 0, 0).setMeshAddress(meshAddress);
        }
        request.setMeshAddress(meshAddress);
        byte[] bytes = request.getBytes(0);
        SceneRequest.Tasksbean tasksbean = new SceneRequest.Tasksbean();
        tasksbean.setRemark("idx(100)");
        tasksbean.setRaw(Base64Utils.encode(bytes));
        // Addresses above 0x8000 are looked up as groups in the local database for the current
        // user; 0x8000 itself and lower take the device path.
        if (meshAddress > 0x8000) {
            //group
            tasksbean.setGroup_id(AppDatabase.getInstance(this).getGroupDao().queryGroup(DataRepository.getInstance().getCurrentUser().uid, String.valueOf(meshAddress)).getId());
            tasksbean.setTask_type("group");
        } else {
            //device
            tasksbean.setDid(AppDatabase.getInstance(this).getDeviceDao().queryDevice(DataRepository.getInstance().getCurrentUser().uid, meshAddress).did);
            tasksbean.setTask_type("device");
        }
        //保存
        List<MeshRequest> meshList = new ArrayList<>();
        meshList.add(request);
        meshList.add(LightRequest.saveLightStatus(true).setMeshAddress(meshAddress));
        List<SceneRequest.Tasksbean> tasksList = new ArrayList<>();
        tasksList.add(tasksbean);
        presenter.saveScene(sceneId, sceneName, imageNamed, tasksList, meshList);
    }

    @Override
    public void showProgressView() {
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void hideProgressView(boolean showResult, boolean success, String msg) {
        if (waitDialog != null) {
            if (showResult) {
                waitDialog.setResult(success, msg);
            }
            waitDialog.dismissAfter(500);
        }
        // The 500 ms delay matches the dialog dismissal before EditSceneActivity opens.
        if (success) {
            iconIv.postDelayed(() -> EditSceneActivity.start(this, sceneId), 500);
        }
    }

    @Override
    public void goHomePage() {
        NavigationActivity.start(this);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Throttles bar drags to one send per 50 ms. It shares the timestamp with the color wheel,
        // so the two inputs throttle each other. Progress set in code (the status restored in
        // onCreate) sends nothing.
        if (fromUser && System.currentTimeMillis() - lastSendTimeMillis > 50) {
            setLight();
            lastSendTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the hue bar switches to CCT mode; touching the brightness bar keeps the current
        // mode.
        if (seekBar.getId() == hueBar.getId()) {
            isColor = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Always sends on release, so the final position is not lost to the throttle in
        // onProgressChanged.
        setLight();
    }

    private void setLight() {
        if (isColor) {
            //颜色模式
            int color = colorPicker.getDisplayColor();
            float[] hsv = new float[]{0, 1.0f, 1.0F};
            Color.colorToHSV(color, hsv);
            float lightness = 0.02F + brightnessBar.getProgress() * 0.01F;
            hsv[2] = lightness;
            MeshRequest request = LightRequest.setColor(hsv).setMeshAddress(meshAddress);
            MsgCenter.getInstance().send(request, false);
        } else {
            //色温模式
            float ratio = hueBar.getProgress() * 0.01F;
            float lightness = 0.02F + brightnessBar.getProgress() * 0.01F;
            // Progress is never negative, so lightness is already at least 0.02; the clamp only
            // guards this floor.
            if (lightness < 0.02F) lightness = 0.02F;
            // Same zero-saturation grey as the restore in onCreate, so the icon shows brightness
            // only in CCT mode.
            float[] hsv = new float[]{45, 0.0f, lightness};
            iconIv.setColorFilter(Color.HSVToColor(hsv));
            MeshRequest request = LightRequest.setLight(ratio, lightness).setMeshAddress(meshAddress);
            MsgCenter.getInstance().send(request, false);
        }
    }

    @Override
    public Context getViewContext() {
        return this;
    }
}
