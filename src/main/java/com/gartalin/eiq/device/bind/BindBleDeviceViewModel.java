/*
 * Holds the binding session state that the activity and fragments share: target group id, chosen
 * category, linking gateway and the scanned mesh devices. getTargets turns the scanned devices
 * into BindTask objects, each given a free mesh address and, when the group exists locally, that
 * group's mesh address.
 */
package com.gartalin.eiq.device.bind;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.model.MeshDevice;

import java.util.ArrayList;
import java.util.List;

public class BindBleDeviceViewModel extends AndroidViewModel {
    private ProductCategory category;

    private String gid; // 这个gid是在哪个组里面绑定,“all”或null代表所有
    private GizDevice linkGateway;


    private List<MeshDevice> srcDevices = new ArrayList<>();

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public BindBleDeviceViewModel(@NonNull Application application) {
        super(application);
    }

    ProductCategory getCategory() {
        return category;
    }

    void setCategory(ProductCategory category) {
        this.category = category;
    }

    void setLinkGateway(GizDevice linkGateway) {
        this.linkGateway = linkGateway;
    }

    GizDevice getLinkGateway() {
        return linkGateway;
    }

    void setSrcDevices(List<MeshDevice> srcDevices){
        this.srcDevices = srcDevices;
    }

    /**
     * Each call queries the database again and builds new BindTask objects, so separate calls
     * return different instances.
     */
    List<BindTask> getTargets(){

        GizGroup group = null;
        if (gid != null) {
            // The group lookup may find nothing; tasks then keep BindTask's default groupId.
            group = AppDatabase.getInstance(getApplication()).getGroupDao().queryGroup(gid);
        }

        // 先用小的表计算 mesh addr 有效值
        List<MyDevice> cacheDevices = AppDatabase.getInstance(getApplication()).getDeviceDao().queryDevices(DataRepository.getInstance().getCurrentUser().uid);
        boolean[] occupied = new boolean[254]; // index 0 代表地址0x01,...,253 代表地址 0xFE
        for (MyDevice device : cacheDevices) {
            // Only mesh addresses 1 to 254 are marked as taken; 0 or larger values are ignored.
            int addr = device.meshAddress-1;
            if(addr>=0 && addr < occupied.length){
                occupied[addr] = true;
            }
        }
        int totalDevices = srcDevices.size();
        List<Integer> meshAddrs = new ArrayList<>();
        // Takes the lowest free addresses, one per scanned device. Example: addresses 1 and 3
        // taken with three devices gives 2, 4 and 5.
        for(int i=0; i<occupied.length; i++){
            if(totalDevices<=0){
                break;
            }
            if(!occupied[i] ){
                int value = i+1;
                meshAddrs.add(value);
                totalDevices--;
            }
        }

        List<BindTask> targets = new ArrayList<>();
        String netName = DataRepository.getInstance().getCurrentUser().getMeshName();
        String netPwd = DataRepository.getInstance().getCurrentUser().getMeshPassword();

        for (MeshDevice src : srcDevices) {
            BindTask task = new BindTask(src,"123",netName,netPwd);
            // When there are more devices than free addresses, the extra tasks keep BindTask's
            // default meshAddress.
            if(meshAddrs.size()>0){
                task.meshAddress = meshAddrs.remove(0);
            }
            if(null != group){
                task.groupId = group.getMeshAddress();
            }
            targets.add(task);
        }

        return targets;
    }


}
