/*
 * Lists three cloud server regions and the host names each one uses. Each constant's int code
 * equals the location value LaunchScreenActivity switches on (0, 1, 2), and getGizCloudDomain
 * turns a region into the map passed to the SDK init call.
 */
package com.gartalin.eiq.model;

import java.util.concurrent.ConcurrentHashMap;

public enum ServerArea {
    US(0, "https://usapi.gizwits.com/app/",
            "usapi.gizwits.com", "ussite.gizwits.com", "us.push.gizwitsapi.com"),
    CN(1, "https://api.gizwits.com/app/",
            "api.gizwits.com", "site.gizwits.com", "push.gizwitsapi.com"),
    EU(2, "https://euapi.gizwits.com/app/",
            "euapi.gizwits.com", "eusite.gizwits.com", "eupush.gizwits.com");

    /**
     * All fields are set once in the constructor and only read afterwards.
     */
    private int code;
    private String appDomain;
    private String openApiDomain;
    private String siteDomain;
    private String pushDomain;

    ServerArea(int code, String appDomain, String openApiDomain, String siteDomain, String pushDomain) {
        this.code = code;
        this.appDomain = appDomain;
        this.openApiDomain = openApiDomain;
        this.siteDomain = siteDomain;
        this.pushDomain = pushDomain;
    }

    /**
     * Builds a new map on each call that holds the open API, site and push hosts under three fixed
     * keys. The app domain is not in this map and is only available through getAppDomain.
     */
    public ConcurrentHashMap<String, String> getGizCloudDomain() {
        ConcurrentHashMap<String, String> cloudServiceInfo = new ConcurrentHashMap<>();
        cloudServiceInfo.put("openAPIInfo", openApiDomain); // OpenAPI domain
        cloudServiceInfo.put("siteInfo", siteDomain); // Site domain
        cloudServiceInfo.put("pushInfo", pushDomain); //Push service domain
        return cloudServiceInfo;
    }

    public int getCode() {
        return code;
    }

    public String getAppDomain() {
        return appDomain;
    }

    public String getOpenApiDomain() {
        return openApiDomain;
    }

    public String getSiteDomain() {
        return siteDomain;
    }

    public String getPushDomain() {
        return pushDomain;
    }
}
