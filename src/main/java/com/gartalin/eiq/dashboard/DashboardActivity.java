/*
 * Hosts a device's control screen, switching among colour, music, microphone and picture pages
 * from a bottom menu and forwarding the pages' mesh requests to the device or to the current batch
 * group. onCreate loads the device for the did extra, registers the menu handler and starts a
 * subscription to connection changes. It then selects the colour page, which runs the handler and
 * places the first page. The music and microphone pages open only with storage and audio
 * permission and a live connection, and a lost connection returns to the colour page with a
 * warning. The subscription is disposed when the activity finishes or is destroyed.
 */
package com.gartalin.eiq.dashboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.color.ColorFragment;
import com.gartalin.eiq.dashboard.mic.MicFragment;
import com.gartalin.eiq.dashboard.music.MusicFragment;
import com.gartalin.eiq.dashboard.picture.PicFragment;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.model.MyProduct;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.disposables.Disposable;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DashboardActivity extends AppCompatActivity implements
        EasyPermissions.PermissionCallbacks, OnDashBoardFunction {

    /**
     * Device id taken from the intent extra that start puts in.
     */
    String did;
    BottomNavigationView bottomMenuView;
    MyDevice device;
    private Disposable connectionListener;
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        did = getIntent().getStringExtra("did");
        // The query returns its result directly on this thread, and the device must exist, because
        // its productKey, meshAddress and did are read later.
        device = AppDatabase.getInstance(this).getDeviceDao().queryDevice(did);
        bottomMenuView = findViewById(R.id.bottom_menu_view);
        // The handler is set before setSelectedItemId below, so selecting the colour item also
        // places its fragment.
        bottomMenuView.setOnNavigationItemSelectedListener(this::setCurrentPage);
        listeningConnection();
        bottomMenuView.setSelectedItemId(R.id.nav_dashboard_color);
        MyProduct product = MyProduct.getProduct(device.productKey);
        // The menu is shown only for colour-capable products or while a batch group is set;
        // otherwise only the colour page is reachable.
        bottomMenuView.setVisibility(isColor(product) ? View.VISIBLE:View.GONE);
    }

    /**
     * Any set batch group counts as colour-capable whatever the product is; otherwise the product
     * must be one of the listed RGB variants.
     */
    boolean isColor(MyProduct product){
        if(DataRepository.getInstance().getBatchGroup() != null)
            return true;
        return product == MyProduct.BULB_RGB ||
                product == MyProduct.PANEL_LIGHT_RGB ||
                product == MyProduct.PANEL_LIGHT_RGB_YW ||
                product == MyProduct.DOWN_LIGHT_RGB ||
                product == MyProduct.DOWN_LIGHT_RGB_YW ||
                product == MyProduct.LIGHT_RGB_YW ||
                product == MyProduct.LIGHT_CEILING_RGB_YW ||
                product == MyProduct.LIGHT_TUBE_RGB_YW ||
                product == MyProduct.LIGHT_STRIP_RGB ||
                product == MyProduct.LIGHT_STRIP_RGB_YW ||
                product == MyProduct.LIGHT_RGB_W ||
                product == MyProduct.LIGHT_RGB_WW ||
                product == MyProduct.BULB_RGB_YW||
                product == MyProduct.LIGHT_STRIP_RGB_W;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here when finishing ends listening before onDestroy, so a lost connection no
        // longer opens a dialog on a closing screen.
        if(isFinishing())
            stopConnectionListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finishing, as on a rotation, ends it too.
        stopConnectionListening();
    }

    private void listeningConnection(){
        // Disposing any earlier subscription first keeps only one active, which matters because
        // the error handler calls this method again.
        stopConnectionListening();
        connectionListener = MainConnection.share().getMeshAdapter().getConnectionPublish()
                .subscribe(connectionInfo -> {
                    // -300: connection lost
                    if(connectionInfo.getStatus() == -300)
                    {
                        // Switching to the colour item runs setCurrentPage, which replaces a music
                        // or microphone page that needs the connection.
                        bottomMenuView.setSelectedItemId(R.id.nav_dashboard_color);
                        PromptDialog.newInstance(getString(R.string.warning), getString(R.string.connection_lost))
                                .show(getSupportFragmentManager(), "");
                    }
                }, throwable -> listeningConnection());
    }

    private void stopConnectionListening(){
        if(connectionListener != null && !connectionListener.isDisposed())
            connectionListener.dispose();
    }

    /**
     * Returning true marks the item as selected; returning false leaves the previous item
     * selected, as happens when permission or connection is missing.
     */
    boolean setCurrentPage(@NonNull MenuItem item){
        switch (item.getItemId()){
            case R.id.nav_dashboard_color:
                // commitAllowingStateLoss lets the replace go through even after state is saved,
                // for instance when the connection callback arrives while the activity is stopped;
                // each page is tagged with its item title.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout,
                                ColorFragment.newInstance(device.meshAddress, device.productKey ),
                                item.getTitle().toString())
                        .commitAllowingStateLoss();
                return true;
            case R.id.nav_dashboard_music:
                // Permission is checked before connection; without permission the request is
                // started and the tab is not selected, so the user has to choose it again.
                if(checkPermission()){
                    if(checkConnection()) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_layout,
                                        new MusicFragment(),
                                        item.getTitle().toString())
                                .commitAllowingStateLoss();
                        return true;
                    }else{
                        showNotConnectedDialog();
                    }
                } else access();
                return false;
            case R.id.nav_dashboard_mic:
                if(checkPermission()){
                    if(checkConnection()) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_layout,
                                        new MicFragment(),
                                        item.getTitle().toString())
                                .commitAllowingStateLoss();
                        return true;
                    }else{
                        showNotConnectedDialog();
                    }
                } else access();
                return false;
            case R.id.nav_dashboard_pic:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout,
                                new PicFragment(),
                                item.getTitle().toString())
                        .commitAllowingStateLoss();
                return true;
            default:
                return false;
        }
    }

    private boolean checkPermission(){
        // Both permissions are required for either the music page or the microphone page.
        boolean storagePermitted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean recordPermitted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return storagePermitted && recordPermitted;
    }

    private void access() {
        // Request code 300 comes back through onRequestPermissionsResult to the EasyPermissions
        // callbacks below.
        EasyPermissions.requestPermissions(this, getString(R.string.hint_permission_media), 300,  permissions);
    }

    // 200: connected
    private boolean checkConnection(){
        return MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus() == 200;
    }

    private void showNotConnectedDialog(){
        PromptDialog.newInstance(
                getString(R.string.warning),
                getString(R.string.hint_need_connect_device)
        ).show(getSupportFragmentManager(), "");
    }

    public static void start(Context context, String did){
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.putExtra("did", did);
        context.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Once a permission is permanently denied the system no longer prompts for it, so the app
        // settings dialog is offered instead.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)){
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequest(MeshRequest request, boolean first) {
        // A set batch group takes precedence, so the request goes to the group's address instead
        // of this device's.
        request.setMeshAddress(
                DataRepository.getInstance().getBatchGroup() != null ?
                        DataRepository.getInstance().getBatchGroup().getMeshAddress() :
                        device.meshAddress);
        // The first flag is passed through unchanged.
        MsgCenter.getInstance().send(request, first);
    }

    @Override
    public void gotoSetting() {
        DeviceSettingActivity.start(this, device.did);
    }
}
