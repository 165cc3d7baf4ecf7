/*
 * Small Gson model with a string imageNamed and an int sceneId; toJsonString writes a JSON object
 * keyed by those two names, sceneId included even when it is 0.
 */
package com.gartalin.eiq.api.entity;

import com.google.gson.Gson;

public class GizSceneRemark {

    private String imageNamed;
    private int sceneId;

    public String getImageNamed() {
        return imageNamed;
    }

    public void setImageNamed(String imageNamed) {
        this.imageNamed = imageNamed;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
