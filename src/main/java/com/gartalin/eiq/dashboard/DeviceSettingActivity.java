/*
 * Shows and edits one mesh device's settings (name, room, linked gateway and product type) and
 * removes the device. onCreate loads the device named by the "did" extra from the local database
 * and fills the fields. The pickers only store choices in newGroup, newGw and newPk; save and
 * remove act on them. Each remote step goes through the GizSDK singleton and reports back to one
 * of three GizListener fields. Before starting a flow the activity removes the other two listeners
 * and adds its own, so only that flow's callbacks are handled. A type change re-registers the
 * node, joins the room, then unbinds the old did; other edits chain server Observables held in
 * openApiTask.
 */
package com.gartalin.eiq.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.BottomMenuDialog;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.FormUtils;
import com.gartalin.eiq.utils.HexUtil;
import com.gartalin.eiq.utils.MacUtils;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Maps product keys to display labels. It is read only when the type field is visible.
     * getPkByName maps the other way but uses "TW" where this map says "Tunable CCT".
     */
    Map<String, String> keyNameMap = new HashMap<>();
    DeviceDao deviceDao;
    /**
     * device is the record being edited; nearly every method reads it without a null check.
     * newDevice is the record created by a type change. gateway is the linked gateway's local row,
     * used only for its name.
     */
    MyDevice device, newDevice, gateway;
    /**
     * The running server chain. It is disposed before a new one replaces it and when the activity
     * finishes, so an old chain's result cannot reach the dialogs.
     */
    Disposable openApiTask;
    /**
     * The change flags are set to true in save, and isRoomChanged also in saveTaskListener.
     * removeFromRoom, joinRoom and changeName read them to choose which steps actually run.
     */
    boolean isNameChanged;
    boolean isRoomChanged;
    boolean isTypeChanged;
    /**
     * gizGroup is the room at open, used only for the label. newGroup is the room picked in the
     * dialog and stays null until a pick.
     */
    GizGroup gizGroup, newGroup;
    /**
     * The product key from the type dialog; null means the type is unchanged.
     */
    String newPk;
    /**
     * Chosen in the gateway dialog, or resolved from device.gw_id in the type dialog. It is the
     * registration target and the source of the new gw_id.
     */
    GizDevice newGw;
    private EditText nameEt;
    private EditText groupEt, gatewayEt;
    private EditText deviceTypeEt;
    List<GizGroup> gizGroups = new ArrayList<>();

    /**
     * Resolves the key through MyProduct.getProduct and returns true for the five light strip
     * products only.
     */
    public static boolean isTape(String key) {
        MyProduct product = MyProduct.getProduct(key);
        return product == MyProduct.LIGHT_STRIP_RGB
                || product == MyProduct.LIGHT_STRIP_RGB_W
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.LIGHT_STRIP_YW
                || product == MyProduct.LIGHT_STRIP_SINGLE_LIGHT;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // At a stop, listeners are removed only when the activity is really finishing. This lets
        // an unbind or registration still in progress complete after the activity is merely
        // stopped.
        if (isFinishing()) {
            if (openApiTask != null && !openApiTask.isDisposed()) {
                openApiTask.dispose();
            }
            GizSDK.getInstance().removeListener(removeListener);
            GizSDK.getInstance().removeListener(saveTaskListener);
            GizSDK.getInstance().removeListener(changeGatewayListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finishing, as on a rotation, removes them too.
        GizSDK.getInstance().removeListener(removeListener);
        GizSDK.getInstance().removeListener(saveTaskListener);
        GizSDK.getInstance().removeListener(changeGatewayListener);
    }

    /**
     * The did passed here is the key onCreate uses to load the device, so it should name a stored
     * device.
     */
    public static void start(Context context, String did) {
        Intent starter = new Intent(context, DeviceSettingActivity.class);
        starter.putExtra("did", did);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.remove_btn).setOnClickListener(this);
        nameEt = findViewById(R.id.name_et);
        groupEt = findViewById(R.id.group_et);
        groupEt.setOnClickListener(this);
        gatewayEt = findViewById(R.id.gateway_et);
        gatewayEt.setOnClickListener(this);
        deviceTypeEt = findViewById(R.id.device_type_et);
        deviceTypeEt.setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);

        findViewById(R.id.update_btn).setOnClickListener(this);

        deviceDao = AppDatabase.getInstance(this).getDeviceDao();
        String did = getIntent().getStringExtra("did");
        // Every later step works on this row; both the server calls and the mesh requests are
        // addressed from its did and meshAddress.
        device = deviceDao.queryDevice(did);
        keyNameMap.put("b219be8721dd4020a8c7c43ccdae6ccd", "RGBTW");
        keyNameMap.put("71e0b31121794b41aa3d371c622f0f7d", "RGBW");
        keyNameMap.put("4c6fb09d9a8a49c7a35014a623d50ec3", "RGB");
        keyNameMap.put("21a3ce3b2abb42b79de7c4023230739a", "Tunable CCT");
        keyNameMap.put("2ea8491bf8c14938adc5e53d3623e42b", "Single color");
        deviceTypeEt.setVisibility(View.GONE);
        if (deviceTypeEt.getVisibility() == View.VISIBLE) {
            deviceTypeEt.setText(keyNameMap.get(device.productKey));
        }
        nameEt.setText(device.name);
        // When no group row matches device.gid, the label falls back to room_all.
        gizGroup = AppDatabase.getInstance(this).getGroupDao().queryGroup(device.gid);
        if (gizGroup != null) {
            groupEt.setText(gizGroup.getGroup_name());
        } else {
            groupEt.setText(R.string.room_all);
        }
        // The gateway is looked up in the same device table by gw_id. If there is no such row, the
        // label shows unlink_gateway.
        gateway = deviceDao.queryDevice(device.gw_id);
        if (gateway != null) {
            gatewayEt.setText(gateway.name);
        } else {
            gatewayEt.setText(R.string.unlink_gateway);
        }
    }

    /**
     * Created in remove() and completed by removeListener.
     */
    WaitDialog removeDialog;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.device_type_et:
                showDeviceTypeDialog();
                break;
            case R.id.gateway_et:
                showGatewayDialog();
                break;
            case R.id.group_et:
                showRoomsDialog();
                break;
            case R.id.remove_btn:
                // The status is read from MsgCenter's cache by mesh address. With no cached status
                // or a seq of zero or less, the dialog shows the reset warning; otherwise it shows
                // the delete warning. Either confirmation runs the same remove().
                DeviceStatus deviceStatus = MsgCenter.getInstance().getStatusSparse()
                        .get(device.meshAddress);
                if (deviceStatus == null || deviceStatus.seq <= 0) {
                    SelectDialog selectDialog = SelectDialog.newInstance(
                            getString(R.string.warning),
                            getString(R.string.hint_reset_device));
                    selectDialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
                        @Override
                        public void onCancel(SelectDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onSubmit(SelectDialog dialog) {
                            dialog.dismiss();
                            remove();
                        }
                    });
                    selectDialog.show(getSupportFragmentManager(), "");
                } else {
                    SelectDialog selectDialog = SelectDialog.newInstance(
                            getString(R.string.warning),
                            getString(R.string.hint_delete_device));
                    selectDialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
                        @Override
                        public void onCancel(SelectDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onSubmit(SelectDialog dialog) {
                            dialog.dismiss();
                            remove();
                        }
                    });
                    selectDialog.show(getSupportFragmentManager(), "");
                }

                break;
            case R.id.save_btn:
                save();
                break;
        }
    }

    /**
     * Backs the gateway menu, so a clicked position indexes straight into it.
     */
    List<GizDevice> gateways = new ArrayList<>();

    private void showGatewayDialog() {
        List<GizDevice> allGateways = DataRepository.getInstance().getGateways(this);
        ArrayList<String> strings = new ArrayList<>();
        // Refilled on each opening, so a position always matches the list shown.
        gateways.clear();
        for (GizDevice gateway : allGateways) {
            // Only GATEWAY_MESH gateways are offered; the names and the gateways are added in the
            // same order.
            if (gateway.getProductKey().equals(MyProduct.GATEWAY_MESH.getKey())) {
                strings.add(gateway.getAlias());
                gateways.add(gateway);
            }
        }
        BottomMenuDialog dialog = BottomMenuDialog.newInstance(
                getString(R.string.hint_choose_gateway), strings);
        dialog.setOnMenuListener(new BottomMenuDialog.OnMenuListener() {
            @Override
            public void onItemClick(Dialog dialog, String name, int position) {
                newGw = gateways.get(position);
                gatewayDialog = new WaitDialog();
                gatewayDialog.setMessage(getString(R.string.link_gateway));
                gatewayDialog.show(getSupportFragmentManager(), "");
                // The gateway flow owns the callbacks now: removal and save results are no longer
                // handled until those flows re-add their listeners.
                GizSDK.getInstance().removeListener(removeListener);
                GizSDK.getInstance().removeListener(saveTaskListener);
                GizSDK.getInstance().addListener(changeGatewayListener);
                List<ConcurrentHashMap<String, String>> map = new ArrayList<>();
                // Uppercase hex, at least two digits, and never truncated. For example,
                // meshAddress 5 gives "05", 26 gives "1A" and 300 gives "12C".
                String meshID = String.format("%02X", device.meshAddress);
                // The mac goes through the same bytes-to-hex conversion that saveTaskListener uses
                // when it matches results.
                String mac = HexUtil.formatHexString(MacUtils.getMacBytes(device.mac));
                ConcurrentHashMap<String, String> item = new ConcurrentHashMap<>();
                item.put("meshID", meshID); //meshAddress 十进制转16进制
                item.put("mac", mac);
                item.put("alias", nameEt.getText().toString());
                map.add(item);
                // Registers the node at the chosen gateway under its current product key. The
                // result arrives in changeGatewayListener.
                GizSDK.getInstance().deviceSafetyRegister(newGw, device.productKey, map);
                dialog.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Starts removal: shows the wait dialog, hands the callbacks to removeListener and unbinds the
     * current did for the current user.
     */
    private void remove() {
        removeDialog = new WaitDialog();
        removeDialog.setMessage(getString(R.string.deleting));
        removeDialog.show(getSupportFragmentManager(), "");
        GizSDK.getInstance().removeListener(saveTaskListener);
        GizSDK.getInstance().removeListener(changeGatewayListener);
        GizSDK.getInstance().addListener(removeListener);
        GizSDK.getInstance().unbindDevice(DataRepository.getInstance().getCurrentUser().uid,
                DataRepository.getInstance().getCurrentUser().token, device.did);
    }

    /**
     * gatewayDialog is created per gateway pick, and saveDialog per save that passes name
     * validation.
     */
    WaitDialog gatewayDialog, saveDialog;
    /**
     * A gateway change keeps the device's did, so results are matched by did. A match updates
     * gw_id locally; other devices in the results are ignored.
     */
    GizListener changeGatewayListener = new GizListener() {
        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> results, List<ConcurrentHashMap<String, Object>> errorResults) {
            super.didDeviceSafetyRegister(results, errorResults);
            boolean match = false;
            if (results != null) {
                for (ConcurrentHashMap<String, String> result : results) {
                    String did = result.get("did");
                    if (did != null && did.equals(device.did)) {
                        match = true;
                        // If newGw is null, gw_id is stored as an empty string.
                        device.gw_id = newGw != null ? newGw.getDid() : "";
                        deviceDao.update(device);
                    }
                }
            }
            // Success closes after 500 ms and failure after 1000 ms, so the failure message stays
            // longer on screen.
            if (match) {
                gatewayEt.setText(newGw.getAlias());
                gatewayDialog.setResult(true, getString(R.string.linked_gateway));
                gatewayDialog.dismissAfter(500);
            } else {
                gatewayDialog.setResult(false, getString(R.string.failed));
                gatewayDialog.dismissAfter(1000);
            }
        }
    };
    /**
     * Callbacks for other dids are ignored. The mesh factory reset is sent only after the server
     * unbind succeeds, so a failed unbind leaves the node and its local row untouched.
     */
    GizListener removeListener = new GizListener() {
        @Override
        public void didUnbindDevice(int error, String did) {
            super.didUnbindDevice(error, did);
            if (device.did.equals(did)) {
                if (error == 0) {
                    //reset node
                    MeshRequest request = MeshRequest.factoryReset()
                            .setMeshAddress(device.meshAddress);
                    MsgCenter.getInstance().send(request, true);
                    deviceDao.delete(device);
                    removeDialog.setResult(true, getString(R.string.success));
                    removeDialog.dismiss();
                    NavigationActivity.start(DeviceSettingActivity.this);
                } else {
                    removeDialog.setResult(false, getString(R.string.failed));
                    removeDialog.dismissAfter(1000);
                }
            }
        }
    };

    /**
     * The list is kept in gizGroups so a menu position maps back to its group. A pick only sets
     * the label and newGroup; nothing is sent until save.
     */
    private void showRoomsDialog() {
        gizGroups = AppDatabase.getInstance(this).getGroupDao().queryGroups(
                DataRepository.getInstance().getCurrentUser().uid);
        ArrayList<String> strings = new ArrayList<>();
        for (GizGroup gizGroup : gizGroups) {
            strings.add(gizGroup.getGroup_name());
        }
        BottomMenuDialog dialog = BottomMenuDialog.newInstance(getString(R.string.hint_choose_group), strings);
        dialog.setOnMenuListener(new BottomMenuDialog.OnMenuListener() {
            @Override
            public void onItemClick(Dialog dialog, String name, int position) {
                groupEt.setText(name);
                newGroup = gizGroups.get(position);
                dialog.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * These labels must match the cases in getPkByName.
     */
    private void showDeviceTypeDialog() {
        ArrayList<String> strings = new ArrayList<>();
        strings.add("RGBTW");
        strings.add("RGBW");
        strings.add("RGB");
        strings.add("TW");
        strings.add("Single color");
        BottomMenuDialog dialog = BottomMenuDialog.newInstance(
                getString(R.string.hint_select_device_type), strings);
        dialog.setOnMenuListener(new BottomMenuDialog.OnMenuListener() {
            @Override
            public void onItemClick(Dialog dialog, String name, int position) {
                deviceTypeEt.setText(name);
                // When the device has a gateway, newGw is set to it so save re-registers at the
                // same gateway. If several match, the last one wins.
                if (!TextUtils.isEmpty(device.gw_id)) {
                    List<GizDevice> gateways = DataRepository.getInstance().getGateways(DeviceSettingActivity.this);
                    for (GizDevice gateway : gateways) {
                        if (gateway.getDid().equals(device.gw_id)) {
                            newGw = gateway;
                        }
                    }
                }
                newPk = getPkByName(name);
                dialog.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Any name not listed falls to the default, which returns the same key as "RGBTW".
     */
    String getPkByName(String name) {
        switch (name) {
            case "RGBTW":
                return "b219be8721dd4020a8c7c43ccdae6ccd";
            case "RGBW":
                return "71e0b31121794b41aa3d371c622f0f7d";
            case "RGB":
                return "4c6fb09d9a8a49c7a35014a623d50ec3";
            case "TW":
                return "21a3ce3b2abb42b79de7c4023230739a";
            case "Single color":
                return "2ea8491bf8c14938adc5e53d3623e42b";
            default:
                return "b219be8721dd4020a8c7c43ccdae6ccd";
        }
    }

    /**
     * Rejects an invalid name before anything is shown or sent. Otherwise it compares the fields
     * with the stored record and picks one of two paths: re-registration for a type change, or the
     * server chain for other changes.
     */
    void save() {
        String name = nameEt.getText().toString();
        if (!FormUtils.isVaildName(name)) {
            PromptDialog dialog = PromptDialog.newInstance(getString(R.string.warning), getString(R.string.invalid_name));
            dialog.show(getSupportFragmentManager(), "");
            return;
        }
        saveDialog = new WaitDialog();
        saveDialog.setMessage(getString(R.string.saving));
        saveDialog.show(getSupportFragmentManager(), "");
        if (!name.equals(device.name)) {
            isNameChanged = true;
        }
        // Picking the room the device is already in leaves isRoomChanged false, so no room step
        // runs.
        if (newGroup != null && !newGroup.getId().equals(device.gid)) {
            isRoomChanged = true;
        }
        if (newPk != null && !newPk.equals(device.productKey)) {
            isTypeChanged = true;
        }
        // This path skips removeFromRoom and changeName. The new name travels as the alias and
        // lands in newDevice.name.
        if (isTypeChanged) {
            GizSDK.getInstance().removeListener(changeGatewayListener);
            GizSDK.getInstance().removeListener(removeListener);
            GizSDK.getInstance().addListener(saveTaskListener);
            List<ConcurrentHashMap<String, String>> map = new ArrayList<>();
            String meshID = String.format("%02X", device.meshAddress);
            String mac = HexUtil.formatHexString(MacUtils.getMacBytes(device.mac));
            ConcurrentHashMap<String, String> item = new ConcurrentHashMap<>();
            item.put("meshID", meshID); //meshAddress 十进制转16进制
            item.put("mac", mac);
            item.put("alias", nameEt.getText().toString());
            map.add(item);
            // The target is newGw if one is set; otherwise it is the gateway whose did equals
            // device.gw_id. If neither is found, gw stays null.
            GizDevice gw = newGw;
            if (gw == null) {
                List<GizDevice> gateways = DataRepository.getInstance().getGateways(DeviceSettingActivity.this);
                for (GizDevice gateway : gateways) {
                    if (gateway.getDid().equals(device.gw_id)) {
                        gw = gateway;
                        break;
                    }
                }
            }
            // Results arrive in saveTaskListener.didDeviceSafetyRegister.
            GizSDK.getInstance().deviceSafetyRegister(gw, newPk, map);

        } else {
            List<String> dids = new ArrayList<>();
            dids.add(device.did);
            if (openApiTask != null && !openApiTask.isDisposed()) {
                openApiTask.dispose();
            }
            // The steps run in order, each flatMap starting after the previous one emits, and any
            // error skips the rest and reaches the failure handler. For example, with only the
            // name changed, removeFromRoom emits 1, joinRoom emits 0, and then changeName calls
            // the server.
            openApiTask = removeFromRoom(dids).
                    flatMap(o -> joinRoom(dids, device))
                    .flatMap(o -> changeName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                        saveDialog.setResult(true, getString(R.string.success));
                        saveDialog.dismiss();
                        NavigationActivity.start(DeviceSettingActivity.this);
                    }, e -> {
                        saveDialog.setResult(false, getString(R.string.failed));
                        saveDialog.dismissAfter(1000);
                    });

        }


    }

    /**
     * Drives the type-change flow through three callbacks. A registration result inserts
     * newDevice, discovery of the new did triggers setRoom, and the unbind of the old did deletes
     * the old row and leaves.
     */
    GizListener saveTaskListener = new GizListener() {
        // Guards didDiscovered so setRoom runs at most once per registration. It is reset to false
        // each time a registration succeeds with a room to join, and set when there is none.
        boolean hadSetRoom = false;

        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> results, List<ConcurrentHashMap<String, Object>> errorResults) {
            super.didDeviceSafetyRegister(results, errorResults);
            boolean match = false;
            if (results != null) {
                for (ConcurrentHashMap<String, String> result : results) {
                    String mac = result.get("mac");
                    String did = result.get("did");
                    // The new did is not known yet, so results are matched by mac, compared
                    // case-insensitively against the same hex conversion used in the request.
                    String macStr = HexUtil.formatHexString(MacUtils.getMacBytes(device.mac));
                    if (did != null && mac != null && mac.equalsIgnoreCase(macStr)) {
                        match = true;
                        newDevice = new MyDevice();
                        newDevice.did = did;
                        // The mac is stored uppercase after being converted back through
                        // MacUtils.getBytesMac.
                        newDevice.mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(mac)).toUpperCase();
                        newDevice.uid = DataRepository.getInstance().getCurrentUser().uid;
                        newDevice.name = nameEt.getText().toString();
                        newDevice.gw_id = newGw != null ? newGw.getDid() : "";
                        newDevice.productKey = newPk;
                        newDevice.meshAddress = device.meshAddress;
                        // The new row is inserted before any room join or unbind, so both the old
                        // and the new rows exist until the unbind of the old did succeeds.
                        deviceDao.insert(newDevice);
                    }
                }
            }
            if (match) {
                GizGroup targetGroup = null;
                if (newGroup != null) {
                    // A picked room is used only when its mesh address is strictly between 32768
                    // and 65535. For example, 49153 qualifies, but 32768 and 65535 do not, and in
                    // those cases no room is set.
                    if (newGroup.getMeshAddress() > 32768 && newGroup.getMeshAddress() < 65535) {
                        targetGroup = newGroup;
                    }

                } else if (!TextUtils.isEmpty(device.gid)) {
                    // With no pick, the device's current room is carried over to the new record,
                    // if it has one.
                    targetGroup = AppDatabase.getInstance(DeviceSettingActivity.this).getGroupDao().queryGroup(device.gid);
                }
                if (targetGroup != null) {
                    // Forcing isRoomChanged makes joinRoom run the mesh group steps for the new
                    // node.
                    isRoomChanged = true;
                    newGroup = targetGroup;
                    hadSetRoom = false;
                } else {
                    // No room to set: a later discovery of the new did must not run setRoom.
                    hadSetRoom = true;
                    // With no room to join, the old did is unbound at once.
                    removeOldData();
                }
            } else {
                saveDialog.setResult(false, getString(R.string.failed));
                saveDialog.dismissAfter(1000);
            }
        }

        @Override
        public void didDiscovered(List<GizDevice> list) {
            super.didDiscovered(list);
            // The room can only be set once the new did shows up in a discovery list. Until then,
            // and before a registration has made newDevice, every discovery callback is ignored.
            if (!hadSetRoom && newDevice != null) {
                boolean hasRegistered = false;
                for (GizDevice gizDevice : list) {
                    if (gizDevice.getDid().equals(newDevice.did)) {
                        hasRegistered = true;
                        break;
                    }
                }


                if (hasRegistered) {
                    hadSetRoom = true;
                    try {
                        // Pauses the calling thread for 200 ms before setRoom.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setRoom();
                }
            }
        }


        @Override
        public void didUnbindDevice(int error, String did) {
            super.didUnbindDevice(error, did);
            // Only the old did matters here. On success the old row is deleted; on failure it is
            // kept along with newDevice. Either way the activity returns to NavigationActivity and
            // asks MsgCenter to refresh.
            if (device.did.equals(did)) {
                if (error == 0) {
                    saveDialog.setResult(true, getString(R.string.success));
                    saveDialog.dismiss();
                    deviceDao.delete(device);
                } else {
                    saveDialog.setResult(false, getString(R.string.failed));
                    saveDialog.dismiss();
                }
                NavigationActivity.start(DeviceSettingActivity.this);
                MsgCenter.getInstance().refreshNotify();
            }
        }
    };

    /**
     * Joins the new did to newGroup. The old device is unbound on success and on error alike, so a
     * failed room join does not stop the type change.
     */
    private void setRoom() {
        List<String> dids = new ArrayList<>();
        dids.add(newDevice.did);
        if (openApiTask != null && !openApiTask.isDisposed()) {
            openApiTask.dispose();
        }
        openApiTask = joinRoom(dids, newDevice).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    removeOldData();

                }, e -> {
                    removeOldData();
                });
    }

    /**
     * Unbinds the old did. During a type change the outcome reaches
     * saveTaskListener.didUnbindDevice.
     */
    void removeOldData() {
        GizSDK.getInstance().unbindDevice(DataRepository.getInstance().getCurrentUser().uid,
                DataRepository.getInstance().getCurrentUser().token, device.did);
    }

    /**
     * Calls the server only when the room changed and the current gid is a real room, meaning not
     * empty and not "all". Otherwise it emits 1 so the chain goes on.
     */
    Observable<?> removeFromRoom(List<String> dids) {
        if (isRoomChanged && !TextUtils.isEmpty(device.gid) && !device.gid.equals("all")) {
            return DataRepository.getInstance().removeFromGroup(device.gid, dids);
        }
        return Observable.just(1);
    }

    /**
     * Emits 0 when the room is unchanged and 1 after a confirmed join. It fails when the server
     * does not list the did as successful.
     */
    Observable<?> joinRoom(List<String> dids, MyDevice myDevice) {
        // Only on a room change is the mesh node first removed from every group (0xffff) and
        // recorded under "all" before the new room is applied. This means that if the server join
        // fails, the local record shows "all" instead of the stale room.
        if (isRoomChanged) {
            MeshRequest removeRequest = MeshRequest.removeFromGroup(0xffff)
                    .setMeshAddress(myDevice.meshAddress);
            MsgCenter.getInstance().send(removeRequest, true);
            myDevice.gid = "all";
            deviceDao.update(myDevice);
            return DataRepository.getInstance().joinGroup(newGroup.getId(), dids)
                    .flatMap(resultBean -> {
                        Log.e("joinRoom: ", resultBean.toString());
                        // The join counts only if the response's success list contains this did.
                        // Otherwise the chain fails, and the local gid stays "all".
                        if (resultBean.getSuccess().contains(myDevice.did)) {
                            // The node is told to join the group's mesh address only after the
                            // server confirms, and the local gid is then set to the new group's
                            // id.
                            MeshRequest joinGroup = MeshRequest.joinGroup(newGroup.getMeshAddress())
                                    .setMeshAddress(myDevice.meshAddress);
                            MsgCenter.getInstance().send(joinGroup, false);
                            myDevice.gid = newGroup.getId();
                            deviceDao.update(myDevice);
                            return Observable.just(1);
                        } else {
                            return Observable.error(new NullPointerException());
                        }
                    });
        }
        return Observable.just(0);

    }

    /**
     * Reads nameEt at the moment the chain reaches this step. The local name is updated in
     * doOnNext, so only after the server call emits; if it fails, the stored name is unchanged.
     */
    Observable<?> changeName() {
        if (isNameChanged) {

            return DataRepository.getInstance().updateDeviceInfo(device.did,
                    nameEt.getText().toString()).doOnNext(responseBodyResponse -> {
                device.name = nameEt.getText().toString();
                deviceDao.update(device);
            });
        }
        return Observable.just(0);
    }

}
