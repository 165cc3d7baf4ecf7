/*
 * Holds the SSID, password and gateway name entered during gateway binding, so fragments sharing
 * one activity-scoped instance can pass them along. The setters store values without validation.
 * saveWifi persists the SSID and password through DataRepository.
 */
package com.gartalin.eiq.gateway.bind;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.gartalin.eiq.DataRepository;

public class GatewayViewModel extends AndroidViewModel implements DefaultLifecycleObserver {

    private WifiManager wifiManager;

    private String ssid;
    private String password;
    private String gatewayName;

    public GatewayViewModel(@NonNull Application application) {
        super(application);
        wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    /**
     * Saves whatever ssid and password are set at call time. Both stay null until the form
     * fragment's setters have run.
     */
    public void saveWifi() {
        DataRepository.getInstance().saveWiFiInfo(getApplication(), ssid, password);
    }
}
