/*
 * Client for a cloud REST service: each public method builds a JSON body where one is needed and
 * returns the matching OpenApi call as an RxJava Observable. The constructor fixes the server URL,
 * application id and token into a single Retrofit instance, so every request from one instance
 * carries the same headers, and a different token needs a new GizCloud. Each request passes
 * through three OkHttp interceptors in order: a URL rewrite driven by the eiq.cloud system
 * property, a header interceptor, and a logger that reads and re-creates the response body.
 * Responses go through a null-on-empty converter placed in front of Gson.
 */
package com.gartalin.eiq.api;

import android.util.Log;

import com.gartalin.eiq.api.entity.GizDevices;
import com.gartalin.eiq.api.entity.GizGroupDevice;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.GizScheduler;
import com.gartalin.eiq.api.entity.JoinGroupResult;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.entity.GizGroup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class GizCloud {
    private static final String TAG = "GizCloud";
    /**
     * Media type of every JSON payload built in this class.
     */
    private final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    private OpenApi openApi;

    private String serverUrl;
    private String appId;
    private String token;

    public GizCloud(String serverUrl, String appId, String token) {
        Log.d(TAG, "GizCloud() called with: serverUrl = [" + serverUrl + "], appId = [" + appId + "]");
        this.serverUrl = serverUrl;
        this.appId = appId;
        this.token = token;
        // Built once per instance; create returns a proxy whose methods issue the requests
        // described by the OpenApi annotations.
        Retrofit retrofit = newRetrofit();
        openApi = retrofit.create(OpenApi.class);
    }

    public Observable<List<GizGroup>> getGroups() {
        return openApi.getGroupList();
    }

    public Observable<Response<Void>> updateGroup(String groupId, String gizGatewayDid, String groupName) {
        // Produces {"group_name": groupName, "gw_did": gizGatewayDid}; the group id travels in the
        // path, not in the body.
        JsonObject payload = new JsonObject();
        payload.addProperty("group_name", groupName);
        payload.addProperty("gw_did", gizGatewayDid);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload.toString());
        return openApi.updateGroup(groupId, body);
    }

    public Observable<ResponseBody> addGroup(String groupName, String groupId, String gizGatewayDid) {
        // Same fields as updateGroup, plus the groupId argument sent in the body under
        // "multicast_id" rather than in the path.
        JsonObject payload = new JsonObject();
        payload.addProperty("group_name", groupName);
        payload.addProperty("gw_did", gizGatewayDid);
        payload.addProperty("multicast_id", groupId);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload.toString());
        return openApi.addGroup(body);
    }

    public Observable<List<GizGroupDevice>> getGroupDevices(String groupId) {
        return openApi.getDeviceFromGroup(groupId);
    }

    public Observable<JoinGroupResult> addDeviceToGroup(String groupId, List<String> dids) {
        // Copies the ids into a JSON array in list order, so ["a","b"] becomes {"dids":["a","b"]},
        // and an empty list sends {"dids":[]}.
        JsonArray dev_dids = new JsonArray();
        for (int i = 0; i < dids.size(); i++) {
            dev_dids.add(dids.get(i));
        }
        JsonObject payload = new JsonObject();
        payload.add("dids", dev_dids);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload.toString());
        return openApi.addDeviceToGroup(groupId, body, 1);
    }

    public Observable<ResponseBody> removeDeviceFromGroup(String groupId, List<String> dids) {
        // Same body shape as addDeviceToGroup, but it is sent with a DELETE request that carries a
        // body.
        JsonArray dev_dids = new JsonArray();
        for (int i = 0; i < dids.size(); i++) {
            dev_dids.add(dids.get(i));
        }
        JsonObject payload = new JsonObject();
        payload.add("dids", dev_dids);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload.toString());
        return openApi.removeDeviceFromGroup(groupId, body);
    }

    public Observable<Response<Void>> removeGroup(String groupId) {
        return openApi.delGroup(groupId);
    }

    /*
     * 获取devices
     * */
    public Observable<GizDevices> getAllDevices() {
        // Passes 500 as the limit query parameter; no offset is sent, so only that one request is
        // made.
        return openApi.getAllDevices(500);
    }

    public Observable<ResponseBody> updateDeviceName(String did, String alias) {
        JsonObject payload = new JsonObject();
        payload.addProperty("dev_alias", alias);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload.toString());
        return openApi.updateDeviceInfo(did, body);
    }

    /*
     * getScenes
     * */
    public Observable<List<GizScene>> getScenes() {
        return openApi.getSceneList();
    }

    public Observable<ResponseBody> addScene(SceneRequest request) {
        // Default Gson leaves out null fields, so unset members of SceneRequest are absent from
        // the JSON instead of being sent as null.
        Gson gson = new Gson();
        String payload = gson.toJson(request);
        Log.i(TAG, "addScene: " + payload);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload);
        return openApi.addScene(body);
    }

    public Observable<ResponseBody> updateScene(String sceneId, SceneRequest request){
        Gson gson = new Gson();
        String payload = gson.toJson(request);
        Log.i(TAG, "updateScene: " + payload);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, payload);
        return openApi.updateScene(sceneId, body);
    }

    public Observable<ResponseBody> deleteScene(String sceneId) {
        return openApi.delScene(sceneId);
    }

    public Observable<List<GizScheduler>> getGroupScheduler(String groupId) {
        return openApi.getGroupSchedulerList(groupId);
    }

    public Observable<List<GizScheduler>> getSceneScheduler(String sceneId) {
        return openApi.getSceneSchedulerList(sceneId);
    }

    public Observable<ResponseBody> addScheduler(String requestBody) {
        // The caller's JSON text is sent as it is, without being parsed or checked here.
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, requestBody);
        return openApi.addScheduler(body);
    }

    public Observable<ResponseBody> updateScheduler(String schedulerId, String requestBody) {
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, requestBody);
        return openApi.updateScheduler(schedulerId, body);
    }

    public Observable<Response<Void>> removeScheduler(String schedulerId) {
        return openApi.delScheduler(schedulerId);
    }

    /**
     * With the system property eiq.cloud set (e.g. http://127.0.0.1:8765/), a cloud URL keeps its
     * path but goes to that scheme, host and port.
     */
    public static HttpUrl cloudUrl(HttpUrl url) {
        // HttpUrl.parse yields null for anything that is not an http or https URL, and the request
        // URL then passes through unchanged; otherwise only scheme, host and port are replaced, so
        // path and query stay as they were.
        HttpUrl cloud = HttpUrl.parse(System.getProperty("eiq.cloud", ""));
        return cloud == null ? url : url.newBuilder().scheme(cloud.scheme()).host(cloud.host()).port(cloud.port()).build();
    }

    public static HttpUrl cloudUrl(String url) {
        return cloudUrl(HttpUrl.parse(url));
    }

    private Retrofit newRetrofit() {
        // Retrofit requires serverUrl to end with a slash or build throws, and the relative
        // OpenApi paths resolve against it. The converter added first is tried first, so empty
        // bodies are handled before Gson sees them. Observables from this instance subscribe on
        // the io scheduler, so requests do not run on the subscribing thread.
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(getOkHttpClient(appId, token))
                .build();
    }

    private OkHttpClient getOkHttpClient(String appId, String token) {
        // OkHttp runs application interceptors in the order they were added, so the logger sees
        // the rewritten URL and the added headers.
        return new OkHttpClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(cloudUrl(chain.request().url())).build()))
                .addInterceptor(getHeaderInterceptor(appId, token))
                .addInterceptor(new LogInterceptor())
                .build();
    }


    private Interceptor getHeaderInterceptor(String appId, String token) {
        return chain -> {
            //  HEADS ///////////////////////////////////////
            Request original = chain.request();
            final String keep = "30";
            final String content_type = "application/json";

            // header() replaces any existing value of the same name instead of appending another
            // one; method and body are carried over from the original request.
            Request request =
                    original.newBuilder().header("X-Gizwits-Application-Id", appId)
                            .header("X-Gizwits-User-token", token)
                            .header("Keep-Alive", keep)
                            .header("Content-Type", content_type)
                            .method(original.method(), original.body())
                            .build();

            // Request customization: add request headers
            return chain.proceed(request);
        };
    }

    public class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Looks up the converter registered after this factory, Gson here, for the same target
            // type.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return (Converter<ResponseBody, Object>) body -> {
                // A body of length zero becomes null instead of being parsed; an unknown length,
                // reported as -1, still goes to the delegate.
                if (body.contentLength() == 0) return null;
                return delegate.convert(body);
            };
        }
    }

    public class LogInterceptor implements Interceptor {
        String TAG = "LogInterceptor";
        @Override
        public okhttp3.Response intercept(@NotNull Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            long t1 = System.currentTimeMillis();
            // The two timestamps bracket the rest of the chain, so the logged time covers the
            // network exchange.
            okhttp3.Response response = chain.proceed(chain.request());
            long t2 = System.currentTimeMillis();
            MediaType mediaType = response.body().contentType();
            // string() reads the whole body and closes it, so it can be read only once; the
            // response is rebuilt with the same text at the end for the caller.
            String content = response.body().string();
            Log.d(TAG, "\n");
            Log.d(TAG, "----------Start----------------");
            Log.d(TAG, "| " + request.toString());
            String method = request.method();
            // Only POST form bodies are expanded; JSON bodies such as the ones built above are not
            // FormBody and are not printed.
            if ("POST".equals(method)) {
                StringBuilder sb = new StringBuilder();
                if (request.body() instanceof FormBody) {
                    FormBody body = (FormBody) request.body();
                    for (int i = 0; i < body.size(); i++) {
                        // Builds name=value pairs each followed by a comma, and the trailing comma
                        // is removed next, so "a=1,b=2," becomes "a=1,b=2".
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",");
                    }
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    Log.d(TAG, "| " + "RequestParams:{" + sb.toString() + "}");
                }
            }
            Log.d(TAG, "| Response:" + content);
            Log.d(TAG, "----------End:" + (t2 - t1) + "毫秒----------");

            return response.newBuilder().body(ResponseBody.create(mediaType, content)).build();
        }
    }
}
