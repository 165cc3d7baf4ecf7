/*
 * Shows a message dialog with a title, content text and one submit button. The title and content
 * travel in the fragment arguments. The submit label can be set and defaults to the ok string.
 * Pressing submit dismisses the dialog, then calls the listener's onSubmit.
 */
package com.gartalin.eiq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gartalin.eiq.R;

import org.jetbrains.annotations.NotNull;

public class PromptDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";

    private String title;
    private String content;
    private String submitTxt;

    private OnDialogListener onDialogListener;
    private TextView submitTx;

    /**
     * Stored in a Bundle so a recreated fragment reads the same title and content in onCreate.
     */
    public static PromptDialog newInstance(String title, String content) {
        PromptDialog fragment = new PromptDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSubmitTxt(String submitTxt) {
        this.submitTxt = submitTxt;
        // Applies the label at once only when the button view already exists. Otherwise setupView
        // applies it later.
        if (submitTx != null) submitTx.setText(submitTxt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            content = getArguments().getString(ARG_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same window setup as InputDialog: full width, content height, the bg_dialog background,
        // no title bar, and touching outside cancels.
        Dialog dialog = getDialog();
        if (dialog != null) {

            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
        }
        View view = inflater.inflate(R.layout.dialog_prompt, container, false);
        setupText(view.getContext());
        setupView(view);
        return view;
    }

    private void setupText(Context context) {
        // A null or empty label falls back to R.string.ok.
        if (TextUtils.isEmpty(submitTxt)) submitTxt = context.getString(R.string.ok);
    }

    private void setupView(View view) {
        ((TextView) view.findViewById(R.id.title_tx)).setText(title);
        ((TextView) view.findViewById(R.id.content_tx)).setText(content);
        submitTx = view.findViewById(R.id.submit_btn);
        submitTx.setText(submitTxt);
        submitTx.setOnClickListener(v -> {
            // Dismissal is requested before the listener runs, so onSubmit is reached after the
            // dialog has started closing.
            dismiss();
            if (onDialogListener != null) onDialogListener.onSubmit(this);
        });
    }

    public void setOnDialogListener(OnDialogListener listener) {
        onDialogListener = listener;
    }

    // 不会再抛出已经 commit 的异常
    @Override
    public void show(@NotNull FragmentManager manager, String tag) {
        // Commits with state loss allowed, so showing after the host's state is saved does not
        // throw, though the dialog may not be restored.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public interface OnDialogListener {
        void onSubmit(PromptDialog dialog);

        void onCancel(PromptDialog dialog);
    }
}
