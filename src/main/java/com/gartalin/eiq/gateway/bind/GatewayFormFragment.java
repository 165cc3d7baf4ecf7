/*
 * Collects the Wi-Fi name, Wi-Fi password and gateway name for gateway binding, prefilled from the
 * current connection and a stored password. Validated values are written into a GatewayViewModel
 * shared across the host activity, so the next fragment reads the same instance. The toggle picks
 * one of two navigation actions, air-link or BLE pairing. Returning from a Wi-Fi screen started
 * with request code 100 rereads the connection and refills the fields.
 */
package com.gartalin.eiq.gateway.bind;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.utils.FormUtils;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class GatewayFormFragment extends Fragment implements View.OnClickListener {

    private EditText mWifiEt;
    private EditText mPasswordEt;
    private EditText mGatewayEt;
    private ToggleButton modeToggle;
    private GatewayViewModel viewModel;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gateway_form, container, false);
        // The provider is keyed on the activity, so every fragment of that activity gets the same
        // GatewayViewModel; the cast needs the inflated view's context to be a FragmentActivity.
        viewModel = ViewModelProviders.of((FragmentActivity) root.getContext()).get(GatewayViewModel.class);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        mWifiEt = root.findViewById(R.id.wifi_et);
        View wifiChooseBtn = root.findViewById(R.id.choose_wifi_btn);
        wifiChooseBtn.setOnClickListener(this);

        mPasswordEt = root.findViewById(R.id.password_et);
        mGatewayEt = root.findViewById(R.id.gateway_et);
        // nextInt(999) yields 0 to 998, so the default name is the gateway string plus, say, 42. A
        // new suffix is drawn each time the view is created.
        int suffix = new Random().nextInt(999);
        String name = getString(R.string.gateway) + suffix;
        mGatewayEt.setText(name);

        View nextBtn = root.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(this);
        modeToggle = root.findViewById(R.id.toggleButton);
        return root;

    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWifiInfo(view.getContext());
    }

    /**
     * Looks up a stored password for the current SSID. With no WifiManager or no connection info,
     * the SSID stays empty and the repository is still queried with it.
     */
    private void setupWifiInfo(Context context) {

        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (manager != null && manager.getConnectionInfo() != null) {
            // getSSID wraps a UTF-8 name in double quotes, so a name shown in quotes as Home
            // becomes Home. Every quote character is removed.
            ssid = manager.getConnectionInfo().getSSID().replace("\"", "");
        }

        mWifiEt.setText(ssid);
        String password = DataRepository.getInstance().getWifiPassword(context, ssid);
        mPasswordEt.setText(password);

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.next_btn: {
                String ssid = mWifiEt.getText().toString();
                String password = mPasswordEt.getText().toString();
                String gatewayStr = mGatewayEt.getText().toString();

                // The view model changes only when all three fields pass. Otherwise the errors set
                // by checkForm stay shown and nothing navigates.
                boolean isPass = checkForm(ssid, password, gatewayStr);
                if (isPass) {
                    viewModel.setSsid(ssid);
                    viewModel.setPassword(password);
                    viewModel.setGatewayName(gatewayStr);
                    if (modeToggle.isChecked()) {
                        Navigation.findNavController(v).navigate(R.id.action_gatewayFormFragment_to_airLinkGatewayFragment);
                    } else {
                        Navigation.findNavController(v).navigate(R.id.action_gatewayFormFragment_to_blePairGatewayFragment);
                    }
                }
                break;
            }
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.choose_wifi_btn:

                changeOtherWifi();
                break;
            default:
                break;
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so each bad field shows its
     * error at once. An empty SSID fails, a seven-character password fails the 8-character
     * minimum, and the name must satisfy FormUtils.isVaildName.
     */
    private boolean checkForm(String ssid, String password, String gw_name) {
        boolean pass = true;
        if (TextUtils.isEmpty(ssid)) {
            mWifiEt.setError(getString(R.string.error_wifi_name_empty));
            pass = false;
        }

        if (password.length() < 8) {
            mPasswordEt.setError(getString(R.string.error_wifi_password_invaild));
            pass = false;
        }

        if (!FormUtils.isVaildName(gw_name)) {
            mGatewayEt.setError(getString(R.string.error_gateway_name));
            pass = false;
        }
        return pass;
    }

    /**
     * Opens the system Wi-Fi settings by explicit component. If starting it throws, the
     * pick-network action is started instead. Both use request code 100, so onActivityResult
     * handles either one the same way.
     */
    private void changeOtherWifi() {
        try {
            final Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
            intent.setComponent(cn);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            // The Wi-Fi settings screen may not exist on this device; fall back to the network picker
            final Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            startActivityForResult(intent, 100);
            return;
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored. The context check skips the refresh once the
        // fragment is detached.
        if (requestCode == 100 && getContext() != null) {
            setupWifiInfo(getContext());
        }
    }
}
