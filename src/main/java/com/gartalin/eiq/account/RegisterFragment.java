/*
 * Registration screen: it prefills email and password from the fragment arguments, checks the
 * three inputs when the register button is pressed, shows a wait dialog and asks the
 * activity-scoped AccountViewModel to register. The answer comes back through the view model's
 * result LiveData, filtered by event type. A result of zero switches to NavigationActivity and
 * finishes the host activity; any other value shows a failure message in the dialog.
 * showRegisterDialog sets the dialog reference before the request and the result handler reads it,
 * so the handler does nothing when no dialog has been shown.
 */
package com.gartalin.eiq.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.utils.FormUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.jetbrains.annotations.NotNull;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Optional prefill values taken from the arguments; either may stay null, and the password is
     * only filled in when the email is non-empty.
     */
    private String email;
    private String password;
    private AccountViewModel viewModel;
    /**
     * Replaced on each register press and null before the first one; the result handler checks for
     * null before touching it.
     */
    private WaitDialog waitDialog;

    private View emptyView;
    private EditText emailEt;
    private EditText passwordEt;
    private EditText confirmEt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("email");
            password = getArguments().getString("password");
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so this AccountViewModel and its result LiveData are shared with
        // other screens of the same activity, which is why events are filtered by type below.
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(AccountViewModel.class);
        setupView(view);

        // LiveData hands a new observer its latest value, so a result from an earlier request can
        // arrive before any dialog exists here; the waitDialog null checks turn that into a no-op.
        viewModel.getResultLiveData().observe(this, resultEvent -> {
            if (resultEvent == null) return;
            // 100 marks the result of a register request
            if (resultEvent.getType() != 100) return;
            setResultAndDismissDialog(resultEvent.getResult());
        });
    }

    private void setupView(View view) {
        view.findViewById(R.id.backBtn).setOnClickListener(this);

        emptyView = view.findViewById(R.id.emptyView);
        emailEt = view.findViewById(R.id.emailEt);
        passwordEt = view.findViewById(R.id.passwordEt);
        confirmEt = view.findViewById(R.id.confirmEt);

        view.findViewById(R.id.registerBtn).setOnClickListener(this);


        if (!TextUtils.isEmpty(email)) {
            emailEt.setText(email);
            if (!TextUtils.isEmpty(password)) {
                passwordEt.setText(password);
            }
        }

        // Collapses emptyView while the soft keyboard is open and shows it again when the keyboard
        // closes.
        KeyboardVisibilityEvent.setEventListener((Activity) view.getContext(), isOpen -> {
            if (isOpen) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.registerBtn:
                // These locals shadow the prefill fields, so validation and the request use
                // whatever is currently typed.
                String email = emailEt.getText().toString();
                String password = passwordEt.getText().toString();
                String confirm = confirmEt.getText().toString();
                // The dialog is created before the request starts so the result handler has a
                // dialog to update when the answer arrives.
                if (checkForm(email, password, confirm)) {
                    showRegisterDialog();
                    viewModel.register(email, password);
                }
                break;
        }
    }

    /**
     * Every check runs without returning early so each invalid field gets its error in one pass.
     * The match check comes last and overwrites earlier errors: password "abc123" and confirm
     * "abc124", both passing isPassword, end with password_not_match on both fields and a false
     * result.
     */
    private boolean checkForm(String email, String password, String confirm) {
        boolean formOK = true;
        if (!FormUtils.isEmail(email)) {
            emailEt.setError(getString(R.string.invalid_email));
            formOK = false;
        }

        if (!FormUtils.isPassword(password)) {
            passwordEt.setError(getString(R.string.invalid_password));
            formOK = false;
        }

        if (!FormUtils.isPassword(confirm)) {
            confirmEt.setError(getString(R.string.invalid_password));
            formOK = false;
        }

        if (!password.equals(confirm)) {
            passwordEt.setError(getString(R.string.password_not_match));
            confirmEt.setError(getString(R.string.password_not_match));
            formOK = false;
        }
        return formOK;
    }

    private void showRegisterDialog() {
        waitDialog = new WaitDialog();
        waitDialog.setMessage(emptyView.getContext().getString(R.string.logging));
        waitDialog.show(getChildFragmentManager(), "");
    }

    private void setResultAndDismissDialog(int result) {
        // Only zero takes the success path; any other value leaves the dialog open with the
        // failure text and calls dismissAfter(3000L) instead of dismissing it at once.
        if (result == 0) {
            if (waitDialog != null) {
                waitDialog.setResult(true, emptyView.getContext().getString(R.string.login_success));
                goIndexPage();
            }
        } else {
            if (waitDialog != null) {
                waitDialog.setResult(false, emptyView.getContext().getString(R.string.failed));
                waitDialog.dismissAfter(3000L);
            }
        }
    }

    private void goIndexPage() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        // Finishing the activity after starting NavigationActivity takes registration off the back
        // stack; the getActivity check covers a fragment that is no longer attached.
        NavigationActivity.start(emptyView.getContext());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
