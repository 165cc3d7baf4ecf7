/*
 * Decides at startup where to send the user. When the last stored account logged in less than four
 * days ago and has a known region code, it starts the cloud SDK against that region's servers and
 * waits for the SDK's start event. Otherwise it opens the account screen after a one-second delay.
 * The listener is registered on the GizSDK singleton before init is called, and the event it gets
 * chooses between the main navigation screen and the account screen. It is removed whenever the
 * account path is taken, and again when the activity finishes or is destroyed.
 */
package com.gartalin.eiq.launch;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.account.AccountActivity;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LaunchScreenActivity extends AppCompatActivity {
    /**
     * Validity window for the saved login: 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, which is four
     * days. The L suffix on the last factor makes the final multiplication use long arithmetic.
     */
    final long effectivePeriod = 4 * 24 * 60 * 60 * 1000L;

    ImageView imageView;
    final String TAG = "LaunchScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        imageView = findViewById(R.id.imageView);

        // Registered before any init call so the SDK's start event, delivered through
        // didNotifyEvent, reaches this activity.
        GizSDK.getInstance().addListener(listener);

        Account lastAccount = DataRepository.getInstance().getLastAccount(this);
        if (lastAccount != null && isEffectivePeriod(lastAccount)) { //小于4天
            Log.i(TAG, "account!=null");
            // Location codes 0, 1 and 2 pick the matching ServerArea. Any other value sends the
            // user to log in again, as does a missing or expired account.
            switch (lastAccount.location) {
                case 0: //us
                    initGizCloudSdk(ServerArea.US);
                    break;
                case 1://cn
                    initGizCloudSdk(ServerArea.CN);
                    break;
                case 2://eu
                    initGizCloudSdk(ServerArea.EU);
                    break;
                default:
                    goAccountPage();
                    break;
            }
        } else {
            goAccountPage();
        }

    }

    GizListener listener = new GizListener() {
        @Override
        public void didNotifyEvent(int eventType, int errorCode, String eventMessage) {
            super.didNotifyEvent(eventType, errorCode, eventMessage);
            // event type 0: SDK event; code 8316: SDK initialized
            if (eventType == 0) {
                // Only a successful start leads into the app. Any other code for this event type
                // falls back to the account screen, and events of any other type are ignored.
                if (errorCode == GizSDK.GIZ_SDK_START_SUCCESS) {
                    Log.d(TAG, "GizSDK初始化成功?");
                    goIndexPage();
                } else {
                    Log.e(TAG, "didNotifyEvent: " + eventMessage);
                    goAccountPage();
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the listener only when the activity is finishing, as it is after goIndexPage or
        // goAccountPage call finish(). A plain stop leaves it registered, so a start event that
        // arrives while stopped still routes the user.
        if (isFinishing()) {
            GizSDK.getInstance().removeListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without finishing (e.g. rotation): the new instance registers its own.
        GizSDK.getInstance().removeListener(listener);
    }

    /**
     * Returns true only when lastLoginTimeMillis is a non-empty string of digits and the time
     * since then is under effectivePeriod. Example: a login 3 days ago gives about 259,200,000 ms,
     * below 345,600,000, so true; 5 days ago gives false. A null account, an empty string or a
     * value with a sign or other characters gives false.
     */
    boolean isEffectivePeriod(Account account) { //是否在有效期

        if (account != null && !TextUtils.isEmpty(account.lastLoginTimeMillis)) {
            if (TextUtils.isDigitsOnly(account.lastLoginTimeMillis)) {
                long loginTimeMillis = Long.parseLong(account.lastLoginTimeMillis);
                return System.currentTimeMillis() - loginTimeMillis < effectivePeriod;
            }
        }
        return false;
    }

    //初始化giz cloud sdk
    private void initGizCloudSdk(ServerArea location) {
        // Init runs asynchronously: this method returns at once, and the listener expects the
        // outcome as an event of type 0.
        ConcurrentHashMap<String, String> gizCloudAppInfo = DataRepository.getInstance().getGizCloudAppInfo();
        List<ConcurrentHashMap<String, String>> productInfo = DataRepository.getInstance().getProductInfo();

        //Giz cloud servers
        ConcurrentHashMap<String, String> cloudServiceInfo = location.getGizCloudDomain();
        GizSDK.getInstance().init(getApplicationContext(), gizCloudAppInfo, productInfo, cloudServiceInfo, true);
    }

    void goAccountPage() {
        // The listener is dropped first so a late SDK start event cannot also open the main screen
        // once this path is chosen.
        GizSDK.getInstance().removeListener(listener);
        // The screen change waits 1000 ms and is posted on the image view so it runs on the main
        // thread. finish() then takes this activity off the back stack.
        imageView.postDelayed(() -> {
            AccountActivity.start(LaunchScreenActivity.this);
            finish();
        }, 1000);

    }

    void goIndexPage() {
        // Unlike goAccountPage, this navigates at once with no delay.
        NavigationActivity.start(this);
        finish();
    }
}
