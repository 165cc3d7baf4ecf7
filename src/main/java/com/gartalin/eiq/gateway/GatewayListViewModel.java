/*
 * Turns the cloud device list into MyDevice records for the current user, with the database copy
 * emitted first, and sends a chosen set of devices to a gateway through GizSDK. getDevices emits
 * the stored list and then each mapped cloud list. getLocalDevice reads the stored rows for the
 * current user's uid. linkDevice groups the devices by product key and turns each one into a map
 * of meshID, mac and alias strings. It calls deviceSafetyRegister once per product, or once per
 * page of up to 20 through paging when a product has more than 20 devices.
 */
package com.gartalin.eiq.gateway;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.api.entity.DevicesBean;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.utils.Base64Utils;
import com.gartalin.eiq.utils.HexUtil;
import com.gartalin.eiq.utils.MacUtils;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayListViewModel extends AndroidViewModel {
    MutableLiveData<List<MyDevice>> allDevicesLiveData = new MutableLiveData<>();

    public GatewayListViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The stored list passed to startWith is read when this method is called, on the calling
     * thread, not when the Observable is subscribed. Each cloud emission after it becomes a fresh
     * list built by the mapper.
     */
    Observable<List<MyDevice>> getDevices() {
        //云侧设备对象需要稍加处理才变为本地保存的设备对象
        //此处的观察者会在订阅后马上获取到本地缓存，其后的即为网络数据
        return DataRepository.getInstance().getAllDevices()
                .map(new Function<List<DevicesBean>, List<MyDevice>>() {
                    @Override
                    public List<MyDevice> apply(List<DevicesBean> devicesBeans) throws Exception {
                        List<MyDevice> resultList = new ArrayList<>();
                        for (DevicesBean bean : devicesBeans) {
                            MyDevice device = new MyDevice();
                            device.did = bean.getDid();
                            // Every mapped device is stamped with the current user's uid, the same
                            // key getLocalDevice queries by.
                            device.uid = DataRepository.getInstance().getCurrentUser().uid;
                            device.gw_id = bean.getGw_did();
                            device.productKey = bean.getProduct_key();
                            // A mesh id longer than four hex digits after any "0x" prefix does not
                            // fit a 16-bit address and maps to 0xFFFF; a null id maps to 0.
                            if (bean.getMesh_id() != null && bean.getMesh_id().toLowerCase().replace("0x", "").length() > 4) {
                                device.meshAddress = 0xFFFF;
                            } else if (bean.getMesh_id() != null) {
                                // Example: "0x1A2B" becomes "1a2b", which has four digits and
                                // parses as 6699. A shorter id such as "0x5" parses as 5.
                                device.meshAddress = Integer.parseInt(bean.getMesh_id().toLowerCase().replace("0x", ""), 16);
                            } else {
                                device.meshAddress = 0;
                            }
                            // The remark is stored as the text decoded from the cloud's Base64
                            // field, using the platform default charset of new String(byte[]).
                            device.remark = new String(Base64Utils.decode(bean.getRemark()));
                            // The cloud MAC hex string is turned into bytes and formatted back
                            // through MacUtils. It is then upper-cased, so stored MACs share one
                            // case.
                            device.mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(bean.getMac())).toUpperCase();
                            device.name = bean.getDev_alias();
                            resultList.add(device);
                        }
                        return resultList;
                    }
                })
                .startWith(getLocalDevice());//拼接本地缓存
    }

    /**
     * 从本地读取设备列表
     */
    List<MyDevice> getLocalDevice() {
        return AppDatabase.getInstance(getApplication())
                .getDeviceDao()
                .queryDevices(DataRepository.getInstance().getCurrentUser().uid);
    }

    void linkDevice(List<MyDevice> toBeLinks, GizDevice gateway) {
        // Keyed by product key so that each register call carries devices of a single product; a
        // device listed twice in toBeLinks adds two entries.
        Map<String, List<ConcurrentHashMap<String, String>>> linkMap = new HashMap<>();
        for (MyDevice device : toBeLinks) {
            List<ConcurrentHashMap<String, String>> productList = linkMap.get(device.productKey);
            if (productList == null) {
                productList = new ArrayList<>();
                linkMap.put(device.productKey, productList);
            }
            // Formatted as uppercase hex with at least two digits: 5 becomes "05", 6699 becomes
            // "1A2B" and 0xFFFF becomes "FFFF".
            String meshAddress = String.format("%02X", device.meshAddress);
            // The stored MAC string is turned back into bytes and reformatted by HexUtil for the
            // mac field.
            String mac = HexUtil.formatHexString(MacUtils.getMacBytes(device.mac));
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            map.put("meshID", meshAddress);
            map.put("mac", mac);
            map.put("alias", device.name);
            productList.add(map);
        }
        for (String productKey : linkMap.keySet()) {
            List<ConcurrentHashMap<String, String>> devices = linkMap.get(productKey);
            if (devices == null) continue;

            // A list of exactly 20 still goes in one call; only 21 or more devices are split into
            // pages.
            if (devices.size() > 20) {
                paging(devices, gateway, productKey);
            } else {
                GizSDK.getInstance().deviceSafetyRegister(gateway, productKey, devices);
            }
        }
    }

    private void paging(List<ConcurrentHashMap<String, String>> devices, GizDevice gateway, String productKey) {
        int total = devices.size();
        int pageSize = 20;
        // Ceiling division: 45 devices give 45 / 20 = 2, plus 1 for the remainder of 5, so 3
        // pages.
        int page = total / pageSize + (total % pageSize > 0 ? 1 : 0);
        for (int i = 0; i < page; i++) {
            int fromIndex = i * pageSize;
            // The last page ends at total, so the 45-device example gives the pages [0,20),
            // [20,40) and [40,45).
            int toIndex = i == page - 1 ? total : (i + 1) * pageSize;
            // subList is a view backed by devices, not a copy, so structural changes to devices
            // would make the pages unusable.
            List<ConcurrentHashMap<String, String>> pageDevices = devices.subList(fromIndex, toIndex);
            GizSDK.getInstance().deviceSafetyRegister(gateway, productKey, pageDevices);
        }
    }
}
