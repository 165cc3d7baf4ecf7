/*
 * Fetches, requests and removes the current user's linked authorization services through a remote
 * user-center service, and exposes the linked set to the UI as LiveData. The constructor
 * immediately subscribes to checkLinkedServices and publishes the result as a SparseBooleanArray
 * keyed by auth type. checkLinkedServices, getAuthCode and unbindAuth each return a cold Single
 * that runs its blocking OkHttp call on the io scheduler when subscribed. Each picks its host from
 * the current user's location, sends the app id and user token as headers, and succeeds only when
 * the HTTP status is successful and the JSON body's "code" is 200.
 */
package com.gartalin.eiq.more_service;

import android.app.Application;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.api.GizCloud;
import com.gartalin.eiq.api.entity.AuthResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceViewModel extends AndroidViewModel {
    /**
     * Maps each linked auth type to true; types not present read as false. Starts as an empty
     * array so observers get a non-null value before the first fetch ends.
     */
    private MutableLiveData<SparseBooleanArray> dataLiveData = new MutableLiveData<>();
    private final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    /**
     * Holds the constructor's fetch so onCleared can dispose it and the callback cannot set
     * LiveData after the ViewModel is cleared.
     */
    private Disposable disposable;

    public ServiceViewModel(@NonNull Application application) {
        super(application);

        dataLiveData.setValue(new SparseBooleanArray());
        // observeOn(main) is needed because setValue must run on the main thread. On error the
        // failure is only logged and the LiveData keeps its empty initial array.
        disposable = checkLinkedServices()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(list -> {

                // Example: a list with types 3 and 5 gives {3: true, 5: true}, so get(4) returns
                // the default false. A fresh array is built rather than mutating the current one.
                SparseBooleanArray res = new SparseBooleanArray();
                for (AuthResult.DataBean auths : list) {
                    res.put(auths.getType(), true);
                }
                dataLiveData.setValue(res);
        }, e -> Log.e("ServiceViewModel: ", e+""));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposable.dispose();
    }

    public MutableLiveData<SparseBooleanArray> getDataLiveData() {
        return dataLiveData;
    }

    /**
     * Same mapping as the constructor callback; because it uses setValue, callers must invoke it
     * on the main thread.
     */
    void setLinkedServices(List<AuthResult.DataBean> list) {
        SparseBooleanArray res = new SparseBooleanArray();
        for (AuthResult.DataBean auths : list) {
            res.put(auths.getType(), true);
        }
        dataLiveData.setValue(res);
    }

    /**
     * Nothing runs until subscription, and each subscription issues a new request; subscribeOn(io)
     * keeps the blocking execute off the main thread.
     */
    Single<List<AuthResult.DataBean>> checkLinkedServices() {
        return Single.<List<AuthResult.DataBean>>create(emitter -> {

            // Location 1 and 2 each select their own host; any other value keeps the default URL
            // set just above.
            int region = DataRepository.getInstance().getCurrentUser().location;
            String url = "https://Usuc.gizwits.com/ms/usercenter/users/auths";
            if (region == 1) {
                url = "https://usercenter.gizwits.com/ms/usercenter/users/auths";
            } else if (region == 2) {
                url = "https://Euuc.gizwits.com/ms/usercenter/users/auths";
            }

            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(GizCloud.cloudUrl(url))
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Gizwits-Application-Id", DataRepository.APP_ID)
                    .addHeader("Authorization", DataRepository.getInstance().getCurrentUser().token)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                // If the subscriber disposed while the blocking call ran, nothing is emitted.
                if (emitter.isDisposed()) {
                    return;
                }
                // Two failure levels: a non-2xx HTTP status gives a generic error, while a 2xx
                // body whose "code" isn't 200 gives an error whose text is "code" directly
                // followed by the server message.
                if (response.isSuccessful()) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (responseJson.getInt("code") == 200) {
                        JSONArray arr = responseJson.getJSONArray("data");

                        // The TypeToken keeps the generic element type so Gson builds DataBean
                        // objects; the "data" array is re-serialized to a string and parsed again.
                        Type type = new TypeToken<List<AuthResult.DataBean>>() {
                        }.getType();
                        List<AuthResult.DataBean> list = new Gson().fromJson(arr.toString(), type);
                        emitter.onSuccess(list);
                    } else {
                        emitter.onError(new Throwable("code" + responseJson.getString("message")));
                    }
                } else {
                    emitter.onError(new Throwable("Request failed!"));
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Posts {"type": type}, e.g. {"type":3} for type 3, and emits the "authCode" string from the
     * response's "data" object.
     */
    Single<String> getAuthCode(int type) {
        return Single.<String>create(emitter -> {
            // Same location-to-host choice as checkLinkedServices, written with an explicit
            // default branch.
            int region = DataRepository.getInstance().getCurrentUser().location;
            String url;
            if (region == 1) {
                url = "https://usercenter.gizwits.com/ms/usercenter/users/auth_code";
            } else if (region == 2) {
                url = "https://Euuc.gizwits.com/ms/usercenter/users/auth_code";
            } else {
                url = "https://Usuc.gizwits.com/ms/usercenter/users/auth_code";
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", type);

            // MEDIA_TYPE_JSON marks the body as JSON for this POST.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(GizCloud.cloudUrl(url))
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Gizwits-Application-Id", DataRepository.APP_ID)
                    .addHeader("Authorization", DataRepository.getInstance().getCurrentUser().token)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (emitter.isDisposed()) {
                    return;
                }
                if (response.isSuccessful()) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (responseJson.getInt("code") == 200) {
                        // A missing "data" object or "authCode" field throws JSONException, which
                        // the catch below turns into onError.
                        emitter.onSuccess(responseJson.getJSONObject("data").getString("authCode"));
                    } else {
                        emitter.onError(new Throwable("code" + responseJson.getString("message")));
                    }
                } else {
                    emitter.onError(new Throwable("Request failed!"));
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Sends a DELETE with the type as a query parameter and emits true on success; it never emits
     * false, since every failure path calls onError.
     */
    Single<Boolean> unbindAuth(int type) {
        return Single.<Boolean>create(emitter -> {

            int region = DataRepository.getInstance().getCurrentUser().location;
            String host;
            if (region == 1) {
                host = "usercenter.gizwits.com";
            } else if (region == 2) {
                host = "Euuc.gizwits.com";
            } else {
                host = "Usuc.gizwits.com";
            }

            OkHttpClient okHttpClient = new OkHttpClient();
            // HttpUrl.Builder encodes the type as a query parameter, e.g. type 2 appends "?type=2"
            // to the unbind path.
            HttpUrl requestUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host(host)
                    .addPathSegments("ms/usercenter/users/unbind/auth")
                    .addQueryParameter("type", String.valueOf(type))
                    .build();
            Request request = new Request.Builder()
                    .url(GizCloud.cloudUrl(requestUrl))
                    .delete()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Gizwits-Application-Id", DataRepository.APP_ID)
                    .addHeader("Authorization", DataRepository.getInstance().getCurrentUser().token)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (emitter.isDisposed()) {
                    return;
                }
                if (response.isSuccessful()) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    Log.e("unbindAuth: ", responseJson.toString());
                    if (responseJson.getInt("code") == 200) {
                        emitter.onSuccess(true);
                    } else {
                        emitter.onError(new Throwable("code" + responseJson.getString("message")));
                    }
                } else {
                    emitter.onError(new Throwable("Request failed!"));
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
