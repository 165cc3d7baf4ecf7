/*
 * Process-wide singleton that initialises BleManager and MyScanner once per Application and
 * forwards connect, adapter lookup and disconnect to the MyScanner singleton, so it holds no
 * connection of its own.
 */
package com.mivedex.mesh.core;

import android.app.Application;

import com.clj.fastble.BleManager;

/**
 * 主连接: MyScanner 的门面, 使用 MyScanner 登录的同一个 MeshAdapter
 */
public class MainConnection {
    private static final MainConnection ourInstance = new MainConnection();
    private Application application;

    public static MainConnection share() {
        return ourInstance;
    }

    private MainConnection() {
    }

    /**
     * 同一个 Application 只初始化一次, 重建的页面再调用时保留已有的连接
     */
    public void init(Application application) {
        // The check compares by identity: the same Application returns early, and a different one
        // runs both inits again.
        if (this.application == application) {
            return;
        }
        this.application = application;
        BleManager.getInstance().init(application);
        MyScanner.share().init(application);
    }

    public MeshAdapter getMeshAdapter() {
        return MyScanner.share().getConnecton();
    }

    public void autoConnect(AutoLoginFilter filter) {
        if (filter != null) {
            MyScanner.share().executeWithConnect(filter);
        }
    }

    public void disconnect() {
        // Cycle scanning is turned off and the scanner released before the adapter disconnects; a
        // null adapter is skipped.
        MyScanner.share().setCycleScan(false);
        MyScanner.share().release();
        if (getMeshAdapter() != null) {
            getMeshAdapter().disconnect();
        }
    }
}
