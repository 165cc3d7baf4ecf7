/*
 * Runs the forgot-password screen. It pre-fills the address passed in the "email" argument, checks
 * the typed address, and hands a valid one to AccountViewModel.forgotPassword on the
 * activity-scoped view model. The send button and the keyboard's send action both reach send(),
 * and the back button pops the navigation stack.
 */
package com.gartalin.eiq.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.gartalin.eiq.utils.FormUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Forgot password: sends a reset email; the result is shown by the view model as a Toast.
 */
public class ForgotFragment extends Fragment implements View.OnClickListener {

    /**
     * Pre-fill value from the arguments; it is read only when the view is built, not by send().
     */
    private String email;
    private AccountViewModel viewModel;
    private EditText emailEt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping to the activity gives this fragment the same view model instance as the
        // activity's other fragments.
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(AccountViewModel.class);
        view.findViewById(R.id.backBtn).setOnClickListener(this);
        view.findViewById(R.id.sendBtn).setOnClickListener(this);
        emailEt = view.findViewById(R.id.emailEt);
        if (!TextUtils.isEmpty(email)) {
            emailEt.setText(email);
        }
        // Returns true for every action, so the editor's default handling of non-send actions is
        // consumed as well.
        emailEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send();
            }
            return true;
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.sendBtn:
                send();
                break;
        }
    }

    private void send() {
        // This local holds the current text and shadows the field, so the pre-filled argument is
        // not reused here.
        String email = emailEt.getText().toString();
        // An invalid address puts the error on the field and nothing is sent.
        if (!FormUtils.isEmail(email)) {
            emailEt.setError(getString(R.string.invalid_email));
            return;
        }
        viewModel.forgotPassword(email);
    }
}
