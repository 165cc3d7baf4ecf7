/*
 * Declares the cloud service endpoints as a Retrofit interface; GizCloud creates the
 * implementation and resolves each relative path against its server URL. Calls return a raw
 * ResponseBody when the body is not parsed, Response<Void> when only the status matters, and
 * Gson-converted types otherwise.
 */
package com.gartalin.eiq.api;

import com.gartalin.eiq.api.entity.GizDevices;
import com.gartalin.eiq.api.entity.GizGroupDevice;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.GizScheduler;
import com.gartalin.eiq.api.entity.JoinGroupResult;
import com.gartalin.eiq.database.entity.GizGroup;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/*
* Gizwits Open API
* */
public interface OpenApi {


    /**
     * The device list and rename both live under bindings, with updates keyed by device id in the
     * path.
     */
    @GET("bindings")
    Observable<GizDevices> getAllDevices(@Query("limit") int max);

    @PUT("bindings/{did}")
    Observable<ResponseBody> updateDeviceInfo(@Path("did") String did, @Body RequestBody body);



    /**
     * {id} in each group path is filled from the groupId argument, which Retrofit encodes as a
     * path segment.
     */
    @GET("group/{id}/devices")
    Observable<List<GizGroupDevice>> getDeviceFromGroup(@Path("id") String groupId);

    @GET("group")
    Observable<List<GizGroup>> getGroupList();

    @POST("group/{id}/devices")
    Observable<JoinGroupResult> addDeviceToGroup(@Path("id") String groupId, @Body RequestBody body, @Query("show_detail") int showDetail);

    @HTTP(hasBody = true, method = "DELETE", path = "group/{id}/devices")
    Observable<ResponseBody> removeDeviceFromGroup(@Path("id") String groupId, @Body RequestBody body);

    /**
     * Response<Void> lets the caller read the status code while the body is dropped rather than
     * converted.
     */
    @DELETE("group/{id}")
    Observable<Response<Void>> delGroup(@Path("id") String groupId);

    @POST("group")
    Observable<ResponseBody> addGroup(@Body RequestBody body);

    @PUT("group/{id}")
    Observable<Response<Void>> updateGroup(@Path("id") String groupId, @Body RequestBody body);

    @GET("scene")
    Observable<List<GizScene>> getSceneList();

    @POST("scene")
    Observable<ResponseBody> addScene(@Body RequestBody body);

    @PUT("scene/{id}")
    Observable<ResponseBody> updateScene(@Path("id") String id, @Body RequestBody body);

    @DELETE("scene/{id}")
    Observable<ResponseBody> delScene(@Path("id") String id);


    /**
     * Group and scene schedules share one path and differ only in which query parameter is sent.
     */
    @GET("common_scheduler")
    Observable<List<GizScheduler>> getGroupSchedulerList(@Query("group_id") String groupId);

    @GET("common_scheduler")
    Observable<List<GizScheduler>> getSceneSchedulerList(@Query("scene_id") String sceneId);

    @POST("common_scheduler")
    Observable<ResponseBody> addScheduler(@Body RequestBody body);

    @PUT("common_scheduler/{id}")
    Observable<ResponseBody> updateScheduler(@Path("id") String id, @Body RequestBody body);

    @DELETE("common_scheduler/{id}")
    Observable<Response<Void>> delScheduler(@Path("id") String schedulerId);
}
