/*
 * Writes a new mesh identity to the one connected device as a chain of BLE writes, each started
 * from the previous write's success callback after a short sleep. execute checks the connection
 * and splits the adapter's three account packets. It then runs these steps in order: mesh address,
 * group removal, group join, name, password and LTK. Every path after the first connection check
 * ends with a disconnect before the listener gets the result and the task. The task and packet
 * fields are shared by the whole chain, so one instance should run one binding at a time.
 */
package com.mivedex.mesh.core;

import android.util.Log;

import androidx.annotation.NonNull;

import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.mivedex.mesh.attributes.MeshUuid;
import com.mivedex.mesh.request.MeshRequest;

import java.util.List;

public class MeshBinding {
    private final String TAG = "MeshBinding";
    private MeshAdapter adapter;
    private OnBindingListener mListener;
    private BindTask task;

    /**
     * Filled from the adapter's account packet list in execute: index 0 is the name, 1 the
     * password and 2 the LTK, all written to the pair characteristic in that order.
     */
    private byte[] newNameData;
    private byte[] newPasswordData;
    private byte[] newLTKData;

    public interface OnBindingListener {
        void onResult(boolean success, BindTask task, String msg);
    }

    public MeshBinding(@NonNull MeshAdapter meshAdapter, @NonNull OnBindingListener listener) {
        this.adapter = meshAdapter;
        mListener = listener;
    }

    public void execute(@NonNull BindTask task) {
        this.task = task;
        ConnectionInfo connection = adapter.getConnectionInfo();
        // Only status 200 counts as connected here; this early failure reports without calling
        // disconnect.
        if (connection.status != 200) {
            mListener.onResult(false, task, "设备未连接");
            return;
        }
        // Comparing MAC addresses keeps the packets from reaching a device other than the one the
        // task names; the mismatching link is dropped.
        if (!connection.getDevice().mac.equals(task.device.mac)) {
            mListener.onResult(false, task, "连接设备与待配置设备不一致");
            adapter.disconnect();
            return;
        }
        List<byte[]> changePasswordPkt = adapter.getSetNewAccountPkt(task.newName, task.newPassword);
        // A null list or any size other than exactly three ends the binding through failed.
        if (changePasswordPkt != null && changePasswordPkt.size() == 3) {
            newNameData = changePasswordPkt.get(0);
            newPasswordData = changePasswordPkt.get(1);
            newLTKData = changePasswordPkt.get(2);
            setMeshAddress();
        } else {
            failed("验证失败");
        }
    }

    private void setMeshAddress() {
        // Only addresses 1 to 255 are sent; 0, negatives or e.g. 300 leave the device address
        // unchanged and go straight to clearing groups.
        if (task.meshAddress > 0 && task.meshAddress <= 255) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MeshRequest request = MeshRequest.changeMeshAddress(task.meshAddress)
                    .setMeshAddress(0);
            adapter.send(request, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    clearOldGroupId();
                }

                @Override
                public void onWriteFailure(BleException e) {
                    failed("设置地址失败");
                }
            });
        } else {
            clearOldGroupId();
        }

    }

    private void clearOldGroupId() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Group 0xffff is removed before any join; both callbacks continue to setGroupId, so a
        // failed removal never stops the binding.
        MeshRequest request = MeshRequest.removeFromGroup(0xffff).setMeshAddress(0);
        adapter.send(request, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                setGroupId();
            }

            @Override
            public void onWriteFailure(BleException e) {
                setGroupId();
            }
        });
    }

    private void setGroupId() {
        // Only ids 0x8000 through 0xfffe are joined, e.g. 0x8001 is joined while 0x0001 or 0xffff
        // skip straight to writing the account.
        if (task.groupId > 0x7fff && task.groupId < 0xffff) {
            MeshRequest request = MeshRequest.joinGroup(task.groupId).setMeshAddress(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            adapter.send(request, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    setNewAccount();
                }

                @Override
                public void onWriteFailure(BleException e) {
                    failed("设置分组失败");
                }
            });
        } else {
            setNewAccount();
        }
    }

    private void setNewAccount() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The three account packets go to the same characteristic one after another, separated by
        // the sleeps in each step.
        adapter.send(MeshUuid.SERVICE_MESH.toString(),
                MeshUuid.CHARA_PAIR.toString(),
                newNameData, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        setNewPassword();
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        failed("写入名字失败");
                    }
                });
    }

    private void setNewPassword() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter.send(MeshUuid.SERVICE_MESH.toString(),
                MeshUuid.CHARA_PAIR.toString(),
                newPasswordData, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        setLTK();
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        failed("写入密码失败");
                    }
                });
    }

    private void setLTK() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter.send(MeshUuid.SERVICE_MESH.toString(),
                MeshUuid.CHARA_PAIR.toString(),
                newLTKData, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // Reached only after all earlier steps that can fail and all three account
                        // packets have written successfully.
                        success();
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        failed("写入LTK失败");
                    }
                });
    }

    /**
     * Logs, drops the connection and reports failure with the step's message; every failing step
     * after execute's checks ends here.
     */
    private void failed(String msg) {
        Log.e(TAG, "绑定失败:" + msg);
        adapter.disconnect();
        mListener.onResult(false, task, msg);
    }

    /**
     * Success also disconnects, so the caller must reconnect before talking to the device again.
     */
    private void success() {
        adapter.disconnect();
        mListener.onResult(true, task, "绑定成功");
    }
}
