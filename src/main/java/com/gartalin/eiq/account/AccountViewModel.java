/*
 * Runs login, registration and password reset for the account screens. Each request goes to
 * GizSDK, and the SDK answers through gizListener. Those callbacks turn the answers into
 * AccountResultEvent values, which callResult posts on the main thread for the fragments to
 * observe. A successful login or registration also stores the account together with the chosen
 * server area. Changing the area re-initialises the SDK with that area's cloud domain.
 */
package com.gartalin.eiq.account;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AccountViewModel extends AndroidViewModel {
    private static final String TAG = "AccountViewModel";
    private Disposable initSdkDisposable;
    private ServerArea area;
    private LiveData<Account> accountLiveData;
    private MutableLiveData<AccountResultEvent> resultLiveData = new MutableLiveData<>();
    private Disposable resultDisposable;
    private String email,password;

    public AccountViewModel(@NonNull Application application) {
        super(application);
        accountLiveData = DataRepository.getInstance().getLastAccountLiveData(application);
        Account account = DataRepository.getInstance().getLastAccount(application); //get latest account
        if (account != null) {
            // The stored location of the last account is used as an index into
            // ServerArea.values(); with no saved account the area starts as US.
            area = ServerArea.values()[account.location];
        } else {
            area = ServerArea.US;
        }
        // The listener is registered at construction, and onCleared removes it again.
        GizSDK.getInstance().addListener(gizListener);
    }

    void callResult(AccountResultEvent event) {
        // Any event still waiting to be delivered is cancelled, so only the latest result reaches
        // resultLiveData. LiveData.setValue must run on the main thread, hence observeOn.
        if (resultDisposable != null && !resultDisposable.isDisposed()) {
            resultDisposable.dispose();
        }
        resultDisposable = Observable.just(event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event1 -> resultLiveData.setValue(event1), throwable -> {
                    // The event is posted even if the stream fails, so the waiting screen always
                    // gets a result.
                    resultLiveData.setValue(event);
                });
    }

    void setArea(ServerArea area) {
        this.area = area;
        initGizCloudSdk(area); //reInit Gizwits SDK server area changed
    }

    ServerArea getArea() {
        return area;
    }

    MutableLiveData<AccountResultEvent> getResultLiveData() {
        return resultLiveData;
    }

    public LiveData<Account> getAccountLiveData() {
        return accountLiveData;
    }
    /**
     * 初始化Gizwits云SDK
     */
    private void initGizCloudSdk(ServerArea area) {
        Log.i(TAG, "initGizCloudSdk: " + area.name());
        // A pending init is cancelled and the new one waits 500 ms. Example: switching from US to
        // EU within 500 ms runs only the EU init.
        if (initSdkDisposable != null && !initSdkDisposable.isDisposed()) {
            initSdkDisposable.dispose();
        }
        initSdkDisposable = Observable.just(area)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(area1 -> {
                    ConcurrentHashMap<String, String> appInfo = DataRepository.getInstance().getGizCloudAppInfo();
                    List<ConcurrentHashMap<String, String>> products = DataRepository.getInstance().getProductInfo();
                    // App and product info come from DataRepository at the moment of init, not
                    // when the call was scheduled.
                    GizSDK.getInstance().init(getApplication(), appInfo, products, area1.getGizCloudDomain(), false);
                }, throwable -> {
                    Log.e(TAG, "initGizCloudSdk: " + throwable);
                });
    }

    /**
     * Gizwits register user
     *
     * @param email    register email
     * @param password register password
     */
    void register(String email, String password) {
        // Kept so _saveAccount can store the email once the callback reports success.
        this.email = email;
        this.password = password;
        GizSDK.getInstance().registerEmail(email, password);
    }

    /**
     * Gizwits login
     *
     * @param email    login email
     * @param password login password
     */
    void login(String email, String password) {
        this.email = email;
        this.password = password;
        GizSDK.getInstance().login(email, password);
    }

    /**
     * Gizwits forgot password, send verified email to user's email
     *
     * @param email user's email
     */
    void forgotPassword(String email) {
        GizSDK.getInstance().forgot(email);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removing the listener stops SDK callbacks from reaching a cleared model; both pending Rx
        // streams are disposed as well.
        GizSDK.getInstance().removeListener(gizListener);
        if (initSdkDisposable != null && !initSdkDisposable.isDisposed()) {
            initSdkDisposable.dispose();
        }
        if (resultDisposable != null && !resultDisposable.isDisposed()) {
            resultDisposable.dispose();
        }
    }

    /**
     * Gizwits sdk listener
     */
    private GizListener gizListener = new GizListener() {

        /**
         * 登录监听
         * @param code 状态码
         * @param uid 用户ID
         * @param token  用户令牌
         */
        @Override
        public void didUserLogin(int code, String uid, String token) {
            super.didUserLogin(code, uid, token);
            // Login and registration both report as type 100, so the same handler in LoginFragment
            // closes its dialog for either. A code of 0 is treated as success.
            AccountResultEvent event = new AccountResultEvent(100, code);
            callResult(event);
            if (code == 0) {
                _saveAccount(uid, token);
            }
        }


        @Override
        public void didChangeUserPassword(int code) {
            super.didChangeUserPassword(code);
            if (code == 0) {
                // The toast uses the application context, since the listener has no screen of its
                // own.
                Toast.makeText(getApplication(), getApplication().getString(R.string.send_reset_code_email_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplication(), getApplication().getString(R.string.send_reset_code_email_failed), Toast.LENGTH_SHORT).show();
            }
            // Type 101, so LoginFragment does not take this password-reset result for a login.
            AccountResultEvent event = new AccountResultEvent(101, code);
            callResult(event);
        }

        /**
         * 注册监听
         * @param code 状态码
         * @param uid  用户ID
         * @param token 用户令牌
         */
        @Override
        public void didRegisterUser(int code, String uid, String token) {
            super.didRegisterUser(code, uid, token);
            AccountResultEvent event = new AccountResultEvent(100, code);
            callResult(event);
            if (code == 0) {
                _saveAccount(uid, token);
            }
        }

    };

    /**
     * 保存用户信息到数据库
     * @param uid  用户ID
     * @param token  用户令牌
     */
    private void _saveAccount(String uid, String token) {
        Account account = new Account();
        account.uid = uid;
        account.token = token;
        // The area saved is the one in effect when the callback arrives, and the email is the one
        // from the last login or register call.
        account.location = area.getCode();
        account.lastLoginTimeMillis = String.valueOf(System.currentTimeMillis());
        account.email = email;
        // The password is not kept on the device; the login page asks for it again.
        account.password = "";
        Log.e(TAG, "didUserLogin: " + account.uid);
        DataRepository.getInstance().saveAccount(getApplication(), account);
    }
}
