/*
 * Public mutable fields hold one request; BatchBinding logs in with device and password and hands
 * the whole task to MeshBinding.
 */
package com.mivedex.mesh.core;

import com.mivedex.mesh.model.MeshDevice;

/**
 * 一个待绑定设备: 用当前密码登录后写入新名字、新密码、地址和分组
 */
public class BindTask {
    public MeshDevice device;
    public String password;
    public String newName;
    public String newPassword;
    public int meshAddress;
    public int groupId = 0;

    public BindTask(MeshDevice device, String password, String newName, String newPassword) {
        this.device = device;
        this.password = password;
        this.newName = newName;
        this.newPassword = newPassword;
        // Defaults to the device's current address, and groupId defaults to 0, unless a caller
        // sets them.
        this.meshAddress = device.meshAddress;
    }

    public MeshDevice getDevice() {
        return device;
    }
}
