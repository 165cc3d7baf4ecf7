/*
 * Shows a dialog with a title, one text field, and cancel and submit buttons. Each setter stores
 * its value and, when the views already exist, applies it at once, so setters work both before and
 * after showing. Every edit is copied into content, which listeners read through getContent.
 * Cancel notifies the listener and then dismisses, while submit only notifies and leaves dismissal
 * to the listener.
 */
package com.gartalin.eiq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gartalin.eiq.R;

import org.jetbrains.annotations.NotNull;

public class InputDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";

    /**
     * Defaults apply when no setter or argument overrides them. onCreate replaces the title from
     * the arguments when arguments exist.
     */
    private String title = "Title";
    private String hint = "";
    /**
     * Both labels stay null until set, and setupText falls back to the ok and cancel strings when
     * they are empty.
     */
    private String cancelTxt;
    private String submitTxt;
    private String content = "";

    /**
     * Cancel is red and submit blue unless their setters change them.
     */
    private int cancelColor = Color.rgb(255, 55, 55);
    private int submitColor = Color.rgb(30, 136, 229);

    /**
     * These view references stay null until onCreateView, which is why every setter checks them
     * before touching a view.
     */
    private TextView titleTx;
    private EditText contentEt;
    private TextView cancelTx;
    private TextView submitTx;

    private OnInputDialogListener onInputDialogListener;

    public static InputDialog newInstance(String title) {
        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // setTitle also writes into the arguments, so this read does not revert a title set
            // before creation.
            title = getArguments().getString(ARG_TITLE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        // Keeps the arguments in step so a recreated fragment restores the latest title.
        if (getArguments() != null) getArguments().putString(ARG_TITLE, title);
        if (titleTx != null) titleTx.setText(title);
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (contentEt != null) contentEt.setHint(hint);
    }

    public void setContent(String content) {
        this.content = content;
        if (contentEt != null) contentEt.setText(content);
    }

    public String getContent() {
        return content;
    }

    public void setCancelTxt(String cancelTxt) {
        this.cancelTxt = cancelTxt;
        if (cancelTx != null) cancelTx.setText(cancelTxt);
    }

    public void setSubmitTxt(String submitTxt) {
        this.submitTxt = submitTxt;
        if (submitTx != null) submitTx.setText(submitTxt);
    }

    public void setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
        if (cancelTx != null) cancelTx.setTextColor(cancelColor);
    }

    public void setSubmitColor(int submitColor) {
        this.submitColor = submitColor;
        if (submitTx != null) submitTx.setTextColor(submitColor);
    }

    public void setOnInputDialogListener(OnInputDialogListener listener) {
        onInputDialogListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window is set to full width and content height with the bg_dialog background. The
        // title bar is removed and touching outside cancels. All of this happens before the
        // returned view is set as the dialog's content.
        Dialog dialog = getDialog();
        if (dialog != null) {

            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
        }
        View view = inflater.inflate(R.layout.dialog_input, container, false);
        // Runs before setupView so the buttons receive default labels when none were set.
        setupText(view.getContext());
        setupView(view);
        return view;
    }

    private void setupText(Context context) {
        if (TextUtils.isEmpty(submitTxt)) submitTxt = context.getString(R.string.ok);
        if (TextUtils.isEmpty(cancelTxt)) cancelTxt = context.getString(R.string.cancel);
    }

    private void setupView(View view) {
        titleTx = view.findViewById(R.id.title_tx);
        titleTx.setText(title);
        contentEt = view.findViewById(R.id.content_et);
        // Existing content is shown only when non-empty, and the hint is applied either way.
        if (!TextUtils.isEmpty(content)) contentEt.setText(content);
        contentEt.setHint(hint);
        cancelTx = view.findViewById(R.id.cancel_btn);
        submitTx = view.findViewById(R.id.submit_btn);

        cancelTx.setText(cancelTxt);
        cancelTx.setTextColor(cancelColor);
        submitTx.setText(submitTxt);
        submitTx.setTextColor(submitColor);

        contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // content mirrors the field, so getContent returns the typed text even after the
                // views are gone.
                content = s.toString();
            }
        });
        cancelTx.setOnClickListener(v -> {
            // The listener is called before dismiss, so it still sees the dialog showing.
            if (onInputDialogListener != null) onInputDialogListener.onCancel(this);
            dismiss();
        });
        submitTx.setOnClickListener(v -> {
            // Submit does not dismiss, so a listener can validate getContent and keep the dialog
            // open.
            if (onInputDialogListener != null) onInputDialogListener.onSubmit(this);
        });
    }

    // 不会再抛出已经 commit 的异常
    @Override
    public void show(@NotNull FragmentManager manager, String tag) {
        // Adds and commits with state loss allowed, so a call after the host's state is saved does
        // not throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public interface OnInputDialogListener {
        void onSubmit(InputDialog dialog);

        void onCancel(InputDialog dialog);
    }
}
