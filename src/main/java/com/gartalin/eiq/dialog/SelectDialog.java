/*
 * Shows a two-button confirmation dialog with a title and a message, and reports button taps to an
 * OnDialogListener. The title and message travel in the fragment arguments, while button labels,
 * colors and the listener live only in fields. The setters can be called before or after the view
 * exists: each stores its value, and once setupView has bound the buttons it also pushes the value
 * to the TextView. Showing goes through a transaction that tolerates state loss instead of the
 * default show.
 */
package com.gartalin.eiq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

public class SelectDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";

    private String title;
    private String content;
    private String cancelTxt;
    private String submitTxt;

    /**
     * Factory to use instead of the constructor. A null title or content is stored as it is and
     * shows as empty text.
     */
    public static SelectDialog newInstance(String title, String content) {
        SelectDialog fragment = new SelectDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the label for the next view build and updates the button at once if it already
     * exists. A null or empty label is replaced by the default Cancel string, but only when the
     * view is built.
     */
    public void setCancelTxt(String cancelTxt) {
        this.cancelTxt = cancelTxt;
        if (cancelTx != null) {
            cancelTx.setText(cancelTxt);
        }
    }

    public void setSubmitTxt(String submitTxt) {
        this.submitTxt = submitTxt;
        if (submitTx != null) {
            submitTx.setText(submitTxt);
        }
    }

    /**
     * Colors are packed ARGB ints, as produced by Color.rgb, not color resource ids.
     */
    public void setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
        if (cancelTx != null) {
            cancelTx.setTextColor(cancelColor);
        }
    }

    public void setSubmitColor(int submitColor) {
        this.submitColor = submitColor;
        if (submitTx != null) {
            submitTx.setTextColor(submitColor);
        }
    }

    /**
     * Defaults used when no setter runs before the view is built: opaque red (255, 55, 55) for
     * cancel and opaque blue (30, 136, 229) for submit.
     */
    private int cancelColor = Color.rgb(255, 55, 55);
    private int submitColor = Color.rgb(30,136,229);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only when the fragment was constructed directly instead of through
        // newInstance; title and content then stay null.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            content = getArguments().getString(ARG_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog returns null when the fragment is not shown as a dialog, so window setup is
        // skipped in that case.
        final Dialog dialog = getDialog();
        if (dialog != null){
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT);

                dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
            }
            // Requesting a window feature after content is set throws. It works here because
            // onCreateView runs before DialogFragment attaches the returned view as the dialog
            // content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
        }

        final View view  = inflater.inflate(R.layout.dialog_select,container,false);
        // Defaults must be filled in before setupView copies the labels onto the buttons.
        setupText(view.getContext());
        setupView(view);

        return view;
    }

    private void setupText(Context context) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // localized OK or Cancel string.
        if (TextUtils.isEmpty(submitTxt)) {
            submitTxt = context.getString(R.string.ok);
        }

        if (TextUtils.isEmpty(cancelTxt)) {
            cancelTxt = context.getString(R.string.cancel);
        }
    }

    private void setupView(View view) {
        TextView titleTxt = view.findViewById(R.id.title_tx);
        titleTxt.setText(title);

        TextView contentTx = view.findViewById(R.id.content_tx);
        contentTx.setText(content);

        // Keeping the buttons in fields lets the setters update a dialog that is already on
        // screen.
        cancelTx = view.findViewById(R.id.cancel_btn);
        submitTx = view.findViewById(R.id.submit_btn);

        cancelTx.setText(cancelTxt);
        cancelTx.setTextColor(cancelColor);

        submitTx.setText(submitTxt);
        submitTx.setTextColor(submitColor);

        // Cancel notifies the listener first and then always dismisses, whether or not a listener
        // is set.
        cancelTx.setOnClickListener((v) -> {
            if (onDialogListener != null) {
                onDialogListener.onCancel(this);
            }
            dismiss();
        });

        // Submit only notifies and does not call dismiss, so the dialog stays open unless the
        // listener closes it.
        submitTx.setOnClickListener((v) -> {
            if (onDialogListener != null) {
                onDialogListener.onSubmit(this);
            }
        });
    }

    private TextView cancelTx;
    private TextView submitTx;

    private OnDialogListener onDialogListener;

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the host has saved its state,
     * where the default show would throw.
     */
    @Override
    public void show(@NotNull FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public interface OnDialogListener {
        void onCancel(SelectDialog dialog);
        void onSubmit(SelectDialog dialog);
    }
}
