/*
 * Exposes the current user's devices from the local database as LiveData, filters them by group
 * id, and mirrors the mesh connection status into its own LiveData. Construction queries the
 * devices when a user is logged in, subscribes to the mesh adapter's connection publisher and
 * starts an index sync through DataRepository. The connection subscription and the sync task are
 * each held as a Disposable, and onCleared disposes both.
 */
package com.gartalin.eiq.device;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.model.MyProduct;
import com.mivedex.mesh.core.ConnectionInfo;
import com.mivedex.mesh.core.MainConnection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DeviceViewModel extends AndroidViewModel {
    private DeviceDao deviceDao;
    private LiveData<List<MyDevice>> allDevices;

    private Disposable listeningConnection;
    private MutableLiveData<ConnectionInfo> connectionStatusData = new MutableLiveData<>();

    private Disposable syncDeviceAndGroupTask;

    public DeviceViewModel(@NonNull Application application) {
        super(application);
        deviceDao = AppDatabase.getInstance(application).getDeviceDao();
        // With no logged-in user, allDevices stays null here, and getAllDevices retries the query
        // on a later call.
        if(DataRepository.getInstance().getCurrentUser()!=null){
            allDevices = deviceDao.ldQueryDevices(DataRepository.getInstance().getCurrentUser().uid);
        }
        setupDeviceStatus();
        syncDeviceAndGroup();
    }

    LiveData<List<MyDevice>> getAllDevices(){
        if(allDevices ==null && DataRepository.getInstance().getCurrentUser()!=null){
            allDevices = deviceDao.ldQueryDevices(DataRepository.getInstance().getCurrentUser().uid);
        }
        return allDevices;
    }

    /**
     * Reads the last value the LiveData delivered, so it returns an empty list while allDevices is
     * null or the query has not yet produced a value.
     */
    List<MyDevice> getCacheDevices(String gid){
        if (allDevices!=null && allDevices.getValue()!=null) {
            return filter(gid, allDevices.getValue());
        } else {
            return new ArrayList<>();
        }
    }
    void syncDeviceAndGroup(){
        // Disposes any running sync first, so only the latest sync task stays referenced and
        // cancellable.
        stopSyncTask();
        syncDeviceAndGroupTask = DataRepository.getInstance().syncIndexData(getApplication());
    }
    private void stopSyncTask(){
        if(syncDeviceAndGroupTask != null && !syncDeviceAndGroupTask.isDisposed()){
            syncDeviceAndGroupTask.dispose();
        }
    }

    /**
     * Mesh gateways are always dropped; an empty or "all" gid keeps every other device, otherwise
     * only devices with a non-empty equal gid are kept. Example: gid "g1" over devices with gid
     * "g1", null and "g2" keeps only the first.
     */
    List<MyDevice> filter(@NonNull String gid, List<MyDevice> srcList){
        List<MyDevice> devices = new ArrayList<>();
        for (MyDevice device : srcList) {
            if(device.productKey.equals(MyProduct.GATEWAY_MESH.getKey())){
                continue;
            }
            if(TextUtils.isEmpty(gid) || gid.equals("all")){
                devices.add(device);
            }else if(!TextUtils.isEmpty(device.gid) && device.gid.equals(gid) ){
                devices.add(device);
            }
        }
        return  devices;
    }

    private void setupDeviceStatus() {
        if (listeningConnection != null && !listeningConnection.isDisposed()) {
            listeningConnection.dispose();
        }
        // Values are observed on the main thread because LiveData.setValue must run there; on
        // error the method calls itself, which disposes the old subscription and subscribes again.
        listeningConnection = MainConnection.share().getMeshAdapter().getConnectionPublish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionInfo -> connectionStatusData.setValue(connectionInfo), throwable -> setupDeviceStatus());
    }

    public MutableLiveData<ConnectionInfo> getConnectionStatusData() {
        return connectionStatusData;
    }

    /**
     * Returns true as soon as any cached device's product needs an update, and false when the
     * query has not delivered a list yet.
     */
    private boolean needToUpdate(){
        List<MyDevice> devices = allDevices.getValue();
        if(devices==null){
            return false;
        }
        for (MyDevice device: devices) {
            if(MyProduct.isNeedUpdateDevice(MyProduct.getProductIdByKey(device.productKey))){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Both subscriptions are disposed here so they stop delivering after the view model is
        // gone.
        stopSyncTask();
        if (listeningConnection != null && !listeningConnection.isDisposed()) {
            listeningConnection.dispose();
        }
    }
}
