/*
 * Login screen. It selects the radio button for the stored server area and checks the form, then
 * calls login on the shared view model while a wait dialog is shown. The dialog closes when a
 * type-100 result arrives: on success the user goes to the main screen, and on failure the dialog
 * stays for three seconds. It also opens the register and forgot-password screens, passing on the
 * fields that are already valid, and fades out the logo while the keyboard is open.
 */
package com.gartalin.eiq.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.ServerArea;
import com.gartalin.eiq.utils.FormUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.jetbrains.annotations.NotNull;

public class LoginFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private AccountViewModel viewModel;
    private ImageView logoIv;
    private RadioGroup areaRadioGroup;
    private EditText emailEt, passwordEt;

    private WaitDialog waitDialog;

    public LoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(AccountViewModel.class);
        setupView(view);
        // setupView has already attached the checked-change listener, so this call also runs
        // onCheckedChanged. That sets the area again and initialises the SDK for it. Code 1 maps
        // to CN, 2 to EU and anything else to US.
        switch (viewModel.getArea().getCode()) {
            case 1:
                areaRadioGroup.check(R.id.cnRadio);
                break;
            case 2:
                areaRadioGroup.check(R.id.euRadio);
                break;
            default:
                areaRadioGroup.check(R.id.usRadio);
                break;
        }

        // The view model is scoped to the activity, so it is shared with the other account
        // fragments. Observed for the view's lifetime, as the view is rebuilt on return.
        viewModel.getResultLiveData().observe(getViewLifecycleOwner(), (AccountResultEvent event) -> {
            if (event == null) return;
            switch (event.getType()) {
                case 100:
                    setResultAndDismissDialog(event.getResult());
                    break;
            }
        });

        // Fills the form from the last saved account; the password field stays blank because the
        // view model saves an empty password.
        viewModel.getAccountLiveData().observe(getViewLifecycleOwner(), account -> {
            if (account != null) {
                emailEt.setText(account.email);
                passwordEt.setText(account.password);
            }
        });
        KeyboardVisibilityEvent.setEventListener((Activity) view.getContext(), this::anim);
        // Send on the password keyboard runs the same check and login as the button. Returning
        // true consumes every editor action, not only Send.
        passwordEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                String email = emailEt.getText().toString();
                String password = passwordEt.getText().toString();
                if (checkForm(email, password)) {
                    login(email, password);
                }
            }
            return true;
        });
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.cnRadio:
                viewModel.setArea(ServerArea.CN);
                break;
            case R.id.euRadio:
                viewModel.setArea(ServerArea.EU);
                break;
            case R.id.usRadio:
                viewModel.setArea(ServerArea.US);
                break;
            default:
                break;
        }
    }

    private void anim(boolean keyboardOpen) {
        ObjectAnimator animator;
        int showValue;
        if (keyboardOpen) {
            animator = ObjectAnimator.ofFloat(logoIv, "alpha", 1F, 0F); //fade out
            showValue = View.GONE;
        } else {
            animator = ObjectAnimator.ofFloat(logoIv, "alpha", 0F, 1F); //fade in
            showValue = View.VISIBLE;
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Visibility changes only after the fade ends, so the logo disappears once fully
                // transparent and reappears at full opacity.
                logoIv.setVisibility(showValue);
            }
        });
        animator.setDuration(200L);
        animator.start();
    }

    private void setupView(View view) {
        logoIv = view.findViewById(R.id.logoIv);
        areaRadioGroup = view.findViewById(R.id.areaRadioGroup);
        emailEt = view.findViewById(R.id.emailEt);
        passwordEt = view.findViewById(R.id.passwordEt);
        view.findViewById(R.id.loginBtn).setOnClickListener(this);
        view.findViewById(R.id.registerTx).setOnClickListener(this);
        view.findViewById(R.id.forgotPasswordTx).setOnClickListener(this);
        areaRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = emailEt.getText().toString();
        String password = passwordEt.getText().toString();
        switch (v.getId()) {
            case R.id.forgotPasswordTx:
                Bundle bundle = new Bundle();
                // The email is passed to the next screen only when it is valid, so the target form
                // is never pre-filled with bad input.
                if (FormUtils.isEmail(email)) {
                    bundle.putString("email", email);
                }
                Navigation.findNavController(v).navigate(R.id.action_loginFragment_to_forgotFragment, bundle);
                break;
            case R.id.registerTx:
                Bundle registerBundle = new Bundle();
                if (FormUtils.isEmail(email)) {
                    registerBundle.putString("email", email);
                }
                // Email and password are checked separately, so a valid email is still passed on
                // when the password is not.
                if (FormUtils.isPassword(password)) {
                    registerBundle.putString("password", password);
                }
                Navigation.findNavController(v).navigate(R.id.action_loginFragment_to_registerFragment, registerBundle);
                break;
            case R.id.loginBtn:
                if (checkForm(email, password)) {
                    login(email, password);
                }
                break;
        }
    }

    private void login(String email, String password) {
        showLoggingDialog();
        viewModel.login(email, password);
    }


    /**
     * 检查表单
     */
    private boolean checkForm(String email, String password) {
        // Both fields are checked without stopping early, so both error messages can appear at
        // once.
        boolean result = true;
        if (!FormUtils.isEmail(email)) {
            emailEt.setError(getString(R.string.invalid_email));
            result = false;
        }
        if (!FormUtils.isPassword(password)) {
            passwordEt.setError(getString(R.string.invalid_password));
            result = false;
        }
        return result;
    }

    /**
     * 展示等待对话框
     */
    private void showLoggingDialog() {
        // A new dialog is created on each attempt and replaces the reference, so results apply to
        // the latest dialog.
        waitDialog = new WaitDialog();
        waitDialog.setMessage(logoIv.getContext().getString(R.string.logging));
        waitDialog.show(getChildFragmentManager(), "");
    }

    /**
     * 展示结果
     */
    private void setResultAndDismissDialog(int result) {
        // A result of 0 is success; results arriving after the dialog reference is gone are
        // ignored.
        if (result == 0) {
            if (waitDialog != null) {
                waitDialog.setResult(true, logoIv.getContext().getString(R.string.login_success));
                goIndexPage();
            }
        } else {
            if (waitDialog != null) {
                waitDialog.setResult(false, logoIv.getContext().getString(R.string.failed));
                waitDialog.dismissAfter(3000L);
            }
        }
    }


    private void goIndexPage() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        NavigationActivity.start(logoIv.getContext());
        // Finishing the host activity keeps Back from returning to the login screen after a
        // successful login.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


}
