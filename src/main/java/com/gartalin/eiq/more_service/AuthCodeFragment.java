/*
 * Shows the link state of one linkable service, chosen by the int "type" argument, and lets the
 * user switch it on to get an auth code or off to unbind it. The switch drives two Rx requests
 * through the activity-scoped ServiceViewModel, one at a time in the disposable field, with a
 * shared wait dialog shown during each. The switch also follows the view model's linked-services
 * LiveData, and those updates are applied without firing the change listener, so a data update
 * never starts a request. A failed request puts the switch back silently, and the copy and help
 * buttons reuse the current code text and type.
 */
package com.gartalin.eiq.more_service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.AuthResult;
import com.gartalin.eiq.dialog.WaitDialog;
import com.google.android.material.button.MaterialButton;
import com.kyleduo.switchbutton.SwitchButton;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.jetbrains.annotations.NotNull;

public class AuthCodeFragment extends Fragment implements View.OnClickListener {
    /**
     * Service type: 1, 2, 3 and 6 each select a set of texts. The field stays 0 when the fragment
     * has no arguments, and then no setup method runs.
     */
    private int type;
    private Group idGroup;
    private SwitchButton enableSwitch;
    private TextView authCodeTx;
    private TextView detailTx;
    private TextView titleTx;
    private TextView skillTx;
    private MaterialButton helpBtn;
    private ServiceViewModel viewModel;
    /**
     * Holds the only in-flight request; each new request disposes the previous one first.
     */
    private Disposable disposable;
    private String detailTextHolder1;
    private String detailTextHolder2;
    private WaitDialog waitDialog;

    public AuthCodeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("type", 1);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_auth_code, container, false);
        // Scoped to the host activity, so this fragment gets the same view model instance, and the
        // same linked-services data, as ServiceListFragment.
        viewModel = ViewModelProviders.of((FragmentActivity) v.getContext()).get(ServiceViewModel.class);
        detailTextHolder1 = getString(R.string.auth_code_service_holder1);
        detailTextHolder2 = getString(R.string.auth_code_service_holder2);
        v.findViewById(R.id.back_btn).setOnClickListener(this);


        //init views
        titleTx = v.findViewById(R.id.title_tx);
        skillTx = v.findViewById(R.id.skill_tx);
        enableSwitch = v.findViewById(R.id.enable_switch);
        authCodeTx = v.findViewById(R.id.auth_code_tx);
        v.findViewById(R.id.copy_btn).setOnClickListener(this);
        detailTx = v.findViewById(R.id.detail_tx);
        helpBtn = v.findViewById(R.id.help_btn);
        helpBtn.setOnClickListener(this);
        idGroup = v.findViewById(R.id.id_group);
        // The code area stays hidden until getCode succeeds.
        idGroup.setVisibility(View.GONE);


        // The data is keyed by service type, and a type missing from it reads as false.
        // setCheckedNoEvent keeps this update away from the change listener set below.
        viewModel.getDataLiveData().observe(getViewLifecycleOwner(), linkedServicesArray -> {
            boolean linked = linkedServicesArray.get(type, false);
            enableSwitch.setCheckedNoEvent(linked);
        });

        // set up texts for the selected service
        switch (type) {
            case 1:
                setupAlexa();
                break;
            case 2:
                setupGoogleHome();
                break;
            case 3: //tmall genie
                setupTmall();
                break;
            case 6://ifttt
                setupIfttt();
                break;
            default:
                break;
        }

        // Because data updates use setCheckedNoEvent, only the user's own toggles reach getCode or
        // unbind.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                getCode();
            } else {
                unbind();
            }
        });
        return v;
    }

    private void unbind() {
        // Drops any request still running so its result cannot arrive after this one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // One dialog instance is reused for every request.
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getChildFragmentManager(), "");
        disposable = viewModel.checkLinkedServices()
                .flatMap(dataBeans -> {
                    boolean linked = false;
                    for (AuthResult.DataBean dataBean : dataBeans) {
                        if (dataBean.getType() == type) {
                            linked = true;
                            break;
                        }
                    }
                    if (linked) {//已经绑定，解绑
                        return viewModel.unbindAuth(type);
                    }
                    return Single.just(true);
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(isSuccess -> {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    // On success the code area is hidden again.
                    idGroup.setVisibility(View.GONE);
                }, throwable -> {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    // On failure the switch goes back to on without firing the listener, matching
                    // the link that is still in place.
                    enableSwitch.setCheckedNoEvent(true);
                });
    }

    private void getCode() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getChildFragmentManager(), "");
        // On success the returned code is shown. On failure the switch is turned back off without
        // triggering unbind.
        disposable = viewModel.getAuthCode(type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(authCode -> {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    idGroup.setVisibility(View.VISIBLE);
                    authCodeTx.setText(authCode);
                }, throwable -> {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    enableSwitch.setCheckedNoEvent(false);
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending request so its callbacks do not touch views that no longer exist.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private void setupIfttt() {
        titleTx.setText("IFTTT");
        skillTx.setText(R.string.smart_home_skills);
        // The detail line joins the two resource strings around the service name with single
        // spaces; for example "A", "IFTTT" and "B" give "A IFTTT B".
        detailTx.setText(String.format("%s %s %s", detailTextHolder1, "IFTTT", detailTextHolder2));
        helpBtn.setText(R.string.how_to_authorize_ifttt);

    }

    private void setupTmall() {
        titleTx.setText("天猫精灵");
        skillTx.setText(R.string.smart_home_skills);
        detailTx.setText(String.format("%s %s %s", detailTextHolder1, "天猫精灵", detailTextHolder2));
        helpBtn.setText(R.string.how_to_auth_tmall);
    }

    private void setupGoogleHome() {
        titleTx.setText("Google Home");
        skillTx.setText(R.string.smart_home_skills);
        detailTx.setText(String.format("%s %s %s", detailTextHolder1, "Google Home", detailTextHolder2));
        helpBtn.setText(R.string.how_to_auth_google_home);
    }

    private void setupAlexa() {
        titleTx.setText("Alexa");
        skillTx.setText(R.string.smart_home_skills);
        detailTx.setText(String.format("%s %s %s", detailTextHolder1, "Alexa", detailTextHolder2));
        helpBtn.setText(R.string.how_to_auth_alexa);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            Navigation.findNavController(v).popBackStack();

        } else if (id == R.id.copy_btn) {
            // Copies whatever the code text currently shows and reports the outcome in a long
            // toast.
            boolean copy = copy(v.getContext(), authCodeTx.getText().toString());
            Toast.makeText(v.getContext(), getString(copy ? R.string.copy_success : R.string.copy_failed),
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.help_btn) {
            Bundle bundle = new Bundle();
            // Passes the same type on so the help screen shows the matching guide.
            bundle.putInt("type", type);
            Navigation.findNavController(v).navigate(R.id.action_authCodeFragment_to_howToLinkFragment, bundle);
        }
    }

    //复制到剪切板，true：复制成功，false：复制失败
    private boolean copy(Context context, String copyValue) {
        // Any exception makes this return false, for example a null ClipboardManager failing on
        // setPrimaryClip.
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Label", copyValue));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
