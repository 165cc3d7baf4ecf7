/*
 * Binds a mesh gateway over Bluetooth and then passes it Wi-Fi credentials through GizSDK
 * air-link, showing a timestamped log and a progress ring while it works. onViewCreated starts a
 * one-second ticker, scans with an auto-login filter and listens for connection events. A status
 * 200 event runs a mesh bind, and a successful bind starts air-link and registers gizListener. A
 * successful onboarding of the gateway product posts a success result, sends the gateway name to
 * the repository and opens the link-devices screen. The log builder, filter and view model are
 * shared across these callbacks, and onDestroyView stops the ticker and any pending navigation and
 * tears down scanning and air-link.
 */
package com.gartalin.eiq.gateway.bind;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import at.grabner.circleprogress.CircleProgressView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.gateway.LinkDevicesActivity;
import com.gartalin.eiq.model.MyProduct;
import com.mivedex.mesh.core.AutoLoginFilter;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.core.ConnectionInfo;
import com.mivedex.mesh.core.MeshBinding;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class AirLinkGatewayFragment extends Fragment implements View.OnClickListener {

    /**
     * Scoped to the host activity, so it is shared with the activity's other fragments; it
     * supplies the SSID, password and gateway name used here.
     */
    private GatewayViewModel viewModel;

    private TextView mLogTx;
    /**
     * Log lines build up here, and the text view shows them only when the ticker ticks or a
     * success result flushes them. It is created in setupTimeoutTask, which must run before any
     * setLog call.
     */
    private StringBuilder stringBuilder;

    private CircleProgressView mCircleView;

    private LinearLayout mConfigLayout;

    private LinearLayout mErrorLayout;

    /**
     * Disposed on success and in onDestroyView; its error path is the overall timeout.
     */
    private Disposable timeoutTask;
    private Disposable connectionListener;
    /**
     * Kept so that a -404 connection event or a failed bind can restart the same scan.
     */
    private AutoLoginFilter filter;
    /**
     * Holds either the gateway-info request or the navigation timer that follows it, so one
     * dispose in onDestroyView cancels whichever is pending.
     */
    private Disposable updateInfoTask;

    /**
     * Receives air-link results once initWifi registers it. A success for a device with another
     * product key is ignored, so the ticker keeps running.
     */
    private GizListener gizListener = new GizListener() {
        @Override
        public void didSetDeviceOnboarding(int result, GizDevice gizDevice) {
            super.didSetDeviceOnboarding(result, gizDevice);
            if (result == GizSDK.GIZ_SDK_SUCCESS) {
                // If the gateway is not yet subscribed, its subscription is switched on with the
                // product secret before the info update and the success result.
                if (gizDevice.getProductKey().equals(MyProduct.GATEWAY_MESH.getKey())) { //只接受网关
                    if (!gizDevice.isSubscribed()) {
                        gizDevice.setSubscribe(MyProduct.GATEWAY_MESH.getSecret(), true);
                    }
                    // Started before the success message is handled, so setResult first sets the
                    // ring to 90 and the update's completion then animates it to 100.
                    updateGatewayInfo(gizDevice);

                    setLog(getTextString(R.string.airlink_success));
                    Message msg = mHandler.obtainMessage();
                    msg.what = SET_RESULT;
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
            } else if (result == GizSDK.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING) {
                setLog(getTextString(R.string.airlink_configuring));
            } else if (result == GizSDK.GIZ_SDK_DEVICE_CONFIG_TIMEOUT) {
                setLog(getTextString(R.string.airlink_timeout));
                // Posted one second late; the still-running ticker refreshes the log view in that
                // window, while setResult(false) itself never touches the text.
                Message msg = mHandler.obtainMessage();
                msg.what = SET_RESULT;
                msg.arg1 = -1;
                mHandler.sendMessageDelayed(msg, 1000);
            } else {
                // Any other result code takes the same delayed failure path.
                setLog(getTextString(R.string.unknow_error));
                Message msg = mHandler.obtainMessage();
                msg.what = SET_RESULT;
                msg.arg1 = -1;
                mHandler.sendMessageDelayed(msg, 1000);
            }

        }
    };
    private final int SET_RESULT = 100;
    /**
     * Built without an explicit Looper, so it runs messages on the thread that constructed the
     * fragment. arg1 above 0 means success and anything else means failure.
     */
    private Handler mHandler = new Handler(message -> {
        if (message.what == SET_RESULT) {
            setResult(message.arg1 > 0);
        }
        return false;
    });

    /**
     * Wires the back, mode and retry buttons to onClick and fetches the shared view model; the
     * cast assumes the view's context is the hosting FragmentActivity.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_airlink_gateway, container, false);
        //获取网关配置
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(GatewayViewModel.class);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.mode_btn).setOnClickListener(this);
        view.findViewById(R.id.retry_btn).setOnClickListener(this);

        findViews(view);
        return view;
    }

    /**
     * Back and retry both return to the reset-tips screen, and that screen stays on the stack
     * because inclusive is false. Other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            Navigation.findNavController(v).popBackStack(R.id.tipsResetGatewayFragment, false);
        } else if (id == R.id.retry_btn) {
            Navigation.findNavController(v).popBackStack(R.id.tipsResetGatewayFragment, false);
        }
    }

    private void findViews(View view) {
        Button indexBtn = view.findViewById(R.id.index_btn);

        mCircleView = view.findViewById(R.id.circle_view);
        mLogTx = view.findViewById(R.id.log_tx);
        mConfigLayout = view.findViewById(R.id.config_layout);
        mErrorLayout = view.findViewById(R.id.error_layout);
    }


    /**
     * Stops the ticker and any pending info update or navigation, releases the scanner, cancels
     * air-link, drops the BLE connection and unregisters gizListener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimeoutTask();
        stopUpdateTask();
        MyScanner.share().release();
        GizSDK.getInstance().cancelAirLink();
        MyScanner.share().getConnecton().disconnect();
        GizSDK.getInstance().removeListener(gizListener);
    }

    /**
     * A restart disposes any previous ticker and begins a fresh log. interval emits 0, 1, 2 … once
     * a second. Tick 100 arrives after about 101 seconds and becomes a TimeoutException, which
     * ends the stream and shows the failure layout. Each earlier tick sets the ring to the tick
     * count, so tick 45 shows 45, and copies the log builder into the text view.
     */
    private void setupTimeoutTask() {
        stopTimeoutTask();
        stringBuilder = new StringBuilder();


        timeoutTask = Observable.interval(1, TimeUnit.SECONDS)
                .flatMap(aLong -> {
                    if (aLong > 99) {
                        return Observable.error(new TimeoutException());
                    }
                    return Observable.just(aLong);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    mCircleView.setValueAnimated(aLong);
                    mLogTx.setText(stringBuilder.toString());
                }, throwable -> {
                    setResult(false);
                });
    }

    private void stopTimeoutTask() {
        if (timeoutTask != null && !timeoutTask.isDisposed()) {
            timeoutTask.dispose();
        }
    }

    /**
     * The ticker is set up first because it creates the log builder that setLog appends to. The
     * filter limits the auto-connect scan to the gateway product id, with an RSSI threshold of
     * -80.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTimeoutTask();

        filter = new AutoLoginFilter("Mesh", "123");
        filter.setPids(MyProduct.GATEWAY_MESH.getProductId());
        filter.setRssi(-80);
        MyScanner.share().executeWithConnect(filter);

        listeningConnection();
        setLog(getTextString(R.string.airlink_hint_start));
    }

    /**
     * Resolves the string through the log view's context, so findViews must have run first.
     */
    private String getTextString(int resId) {
        return mLogTx.getContext().getString(resId);
    }

    /**
     * Status -404 restarts the scan with the same filter, status 200 starts a bind, and other
     * statuses are ignored. An error re-subscribes by calling this method again, and its first
     * step disposes the old subscription. The subscription stays live during binding, so a later
     * 200 event starts another bind.
     */
    private void listeningConnection() {
        stopConnectionListening();

        connectionListener = MyScanner.share().getConnecton().getConnectionPublish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionInfo -> {
                    if (connectionInfo.getStatus() == -404) {
                        MyScanner.share().executeWithConnect(filter);
                    } else if (200 == connectionInfo.getStatus()) {
                        startBind(connectionInfo);
                    }
                }, throwable -> {
                    listeningConnection();
                });
    }

    private void stopConnectionListening() {
        if (connectionListener != null && !connectionListener.isDisposed()) {
            connectionListener.dispose();
        }
    }

    /**
     * Builds a bind task that moves the connected device into the current user's mesh at address
     * 0xFF, then chains to initWifi on success. On failure the connection is dropped and the scan
     * restarts, and the still-active connection listener starts a new bind on the next 200 event.
     */
    private void startBind(ConnectionInfo connectionInfo) {
        setLog(getTextString(R.string.discover_gateway));
        BindTask task = new BindTask(connectionInfo.getDevice(),
                "123", DataRepository.getInstance().getCurrentUser().getMeshName(),
                DataRepository.getInstance().getCurrentUser().getMeshPassword());
        task.meshAddress = 0xFF;
        MeshBinding binding = new MeshBinding(MyScanner.share().getConnecton(), (result, boundTask, msg) -> {
            if (result) {
                setLog(getTextString(R.string.config_gateway_ble_success));
                initWifi();
            } else {
                MyScanner.share().getConnecton().disconnect();
                MyScanner.share().executeWithConnect(filter);
                setLog(getTextString(R.string.config_gateway_ble_failed));
            }
        });
        binding.execute(task);
    }

    /**
     * Starts air-link with the SSID and password from the view model, then registers gizListener
     * for the onboarding result.
     */
    private void initWifi() {
        setLog(getTextString(R.string.start_register_gateway));
        GizSDK.getInstance().airLink(viewModel.getSsid(), viewModel.getPassword());
        GizSDK.getInstance().addListener(gizListener);
    }

    /**
     * Sends the device id and the view model's gateway name to the repository. Success and error
     * both finish the ring at 100 over 300 ms and navigate, so a failed update never blocks
     * leaving the screen.
     */
    private void updateGatewayInfo(GizDevice device) {
        stopUpdateTask();
        updateInfoTask = DataRepository.getInstance().updateGatewayInfo(device.getDid(), viewModel.getGatewayName())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    mCircleView.setValueAnimated(100f, 300);
                    gotoLinkDevices(device);
                }, throwable -> {
                    mCircleView.setValueAnimated(100f, 300);
                    gotoLinkDevices(device);

                });
    }

    /**
     * The 300 ms ring animation ends within this 500 ms wait; then the link-devices screen opens
     * for the device and the host activity closes. Observable.timer emits on RxJava's computation
     * scheduler, so these calls do not run on the main thread. The error branch does the same as
     * success.
     */
    private void gotoLinkDevices(GizDevice device) {
        stopUpdateTask();
        updateInfoTask = Observable.timer(500, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    LinkDevicesActivity.start(getContext(), device);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }, throwable -> {
                    LinkDevicesActivity.start(getContext(), device);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
    }


    private void stopUpdateTask() {
        if (updateInfoTask != null && !updateInfoTask.isDisposed()) {
            updateInfoTask.dispose();
        }
    }


    /**
     * Prefixes a 24-hour timestamp and appends one line; for example 9:05:03 pm becomes "21:05:03
     * ". The text view is not touched here.
     */
    void setLog(String text) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String timeLine = String.format("%02d:%02d:%02d ", hour, minute, second);
        stringBuilder.append(timeLine).append(text).append('\n');
    }

    /**
     * Success stops the ticker, flushes the log, sets the ring to 90, reveals the config layout
     * and has the view model save the Wi-Fi details. Failure only swaps in the error layout; it is
     * reached from the handler and from the ticker's timeout.
     */
    private void setResult(boolean result) {
        if (result) {
            stopTimeoutTask();
            mLogTx.setText(stringBuilder.toString());
            mCircleView.setValueAnimated(90);
            mErrorLayout.setVisibility(View.GONE);
            mConfigLayout.setVisibility(View.VISIBLE);
            viewModel.saveWifi();
        } else {
            mErrorLayout.setVisibility(View.VISIBLE);
            mConfigLayout.setVisibility(View.GONE);
        }
    }

}
