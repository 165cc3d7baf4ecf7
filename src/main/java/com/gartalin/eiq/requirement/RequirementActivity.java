/*
 * Keeps the user on a requirements screen until Bluetooth is on, location is on and the required
 * permissions are granted, as reported by BleConditionUtils. Each condition has a button that
 * opens the matching system settings or permission request and is disabled once that condition is
 * ready. One second after each resume, and after returning from a settings screen, a delayed check
 * runs and reports through onResult. onResult finishes the activity once all three are satisfied.
 * The close button and the back key refuse to leave while the check fails and show a warning
 * dialog instead.
 */
package com.gartalin.eiq.requirement;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dialog.PromptDialog;
import com.mivedex.mesh.utils.BleConditionUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class RequirementActivity extends AppCompatActivity implements BleConditionUtils.OnCheckResultListener
        , EasyPermissions.PermissionCallbacks {

    TextView bluetoothBtn;
    TextView locationBtn;
    TextView permissionBtn;
    BleConditionUtils utils;
    Disposable checkTask;
    /**
     * Requested together through EasyPermissions when the permission button is pressed.
     */
    String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement);

        bluetoothBtn = findViewById(R.id.bluetoothBtn);
        locationBtn = findViewById(R.id.locationBtn);
        permissionBtn = findViewById(R.id.permissionBtn);
        // utils.check() with no argument is used as a yes/no answer, so the screen closes only
        // when all requirements already hold.
        findViewById(R.id.closeBtn).setOnClickListener(v->{
            if (utils.check()){
                finish();
                return;
            }
            PromptDialog.newInstance(getString(R.string.warning), getString(R.string.hint_requirement)).show(getSupportFragmentManager(), "");
        });

        utils = new BleConditionUtils(this);

        bluetoothBtn.setOnClickListener(v->{
            // Request code 100 marks a return from Bluetooth settings, and 200 below marks
            // location settings; onActivityResult rechecks for both.
            startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 100);

        });
        locationBtn.setOnClickListener(v->{
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 200);
        });

        permissionBtn.setOnClickListener(v->{
            // Request code 300 is answered through onRequestPermissionsResult and the
            // EasyPermissions callbacks, not onActivityResult.
            EasyPermissions.requestPermissions(this, getString(R.string.hint_need_location_permission), 300, permissions);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings also triggers onResume, which schedules a check again; because
        // each new check cancels the pending one first, only the latest check runs.
        if (requestCode ==100 || requestCode == 200){
            Log.e("？？", "onActivityResult: ");
            checkBleRequirementTask();
        }
    }

    /**
     * Cancels any pending check, then waits 1000 ms and runs utils.check(this) on the main thread,
     * passing this activity as the listener. The error branch also runs the check, so a failed
     * timer still refreshes the buttons.
     */
    void checkBleRequirementTask(){
        stopCheck();
        checkTask = Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick->{
                    utils.check(this);
                }, throwable -> {
                    utils.check(this);
                });
    }
    void stopCheck() {
        // Guarding against null and already disposed makes stopCheck safe to call before any check
        // was scheduled or more than once.
        if (checkTask != null && !checkTask.isDisposed()) {
            checkTask.dispose();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        checkBleRequirementTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pending check is cancelled only when the activity is finishing; a plain stop leaves
        // it in place.
        if (isFinishing()) {
            stopCheck();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        permissionBtn.setEnabled(false);
        permissionBtn.setText(R.string.permission_has_been_ready);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        permissionBtn.setEnabled(true);
        permissionBtn.setText(R.string.Authorization);
        // If any permission was permanently denied, the request dialog can no longer appear, so
        // the app settings dialog is shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, RequirementActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onResult(boolean blueToothOpen, boolean isLocationOpen, boolean hasPermission) {
        if (blueToothOpen) {
            bluetoothBtn.setText(R.string.bluetooth_has_been_ready);
            bluetoothBtn.setEnabled(false);
        } else {
            bluetoothBtn.setText(R.string.enable_bluetooth);
            bluetoothBtn.setEnabled(true);
        }

        if (isLocationOpen) {
            locationBtn.setText(R.string.location_has_been_ready);
            locationBtn.setEnabled(false);
        } else {
            locationBtn.setText(R.string.open_location);
            locationBtn.setEnabled(true);
        }

        if (hasPermission) {
            permissionBtn.setText(R.string.permission_has_been_ready);

            permissionBtn.setEnabled(false);
        } else {
            permissionBtn.setText(R.string.Authorization);
            permissionBtn.setEnabled(true);
        }

        // All three must hold to finish; for example, Bluetooth and location on but no permission
        // leaves the screen open with only the permission button enabled.
        if (blueToothOpen && isLocationOpen && hasPermission) finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When all requirements hold, every key gets default handling; otherwise only the back key
        // is consumed with a warning, and other keys fall through to default handling.
        if (utils.check()){
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK){
                PromptDialog.newInstance(getString(R.string.warning), getString(R.string.hint_requirement)).show(getSupportFragmentManager(), "");

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
