package com.gartalin.eiq.scene.mvp;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gartalin.eiq.api.entity.SceneRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.List;

/**
 * Contract between the scene screen and its presenter; the presenter drives the view through these
 * callbacks only.
 */
public interface SceneContact {
    interface Presenter {

        void syncScenes();

        void removeTask(@NonNull String sid, @NonNull SceneRequest.Tasksbean taskBean, List<MeshRequest> requests);

        void deleteScene(@NonNull String sid, int sceneId);

        void saveScene(int sceneId,
                       @NonNull String name,
                       @NonNull String imageNamed,
                       List<SceneRequest.Tasksbean> taskBeans,
                       List<MeshRequest> meshRequests);
    }

    interface View {
        Context getViewContext();

        void showProgressView();

        /**
         * The presenter passes true for showResult from save and delete flows and false
         * from syncScenes, so the view can tell the two apart.
         */
        void hideProgressView(boolean showResult, boolean isSuccess,
                              @NonNull String message);

        void goHomePage();
    }
}
