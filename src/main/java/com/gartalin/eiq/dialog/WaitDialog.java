/*
 * Shows a progress dialog that touches outside cannot close. It can display a percentage, then
 * switch to a success or failure icon with a message and close itself after a delay. Callers
 * create it and call show, may call setProgress while work runs, and then call setResult followed
 * by dismissAfter. A message set before the view exists is kept in msg and applied when the view
 * is inflated.
 */
package com.gartalin.eiq.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gartalin.eiq.R;

import org.jetbrains.annotations.NotNull;

public class WaitDialog extends DialogFragment {

    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView stateIcon;
    private TextView msgTv;

    /**
     * Starts empty so onCreateView always has a non-null message to set.
     */
    private String msg = "";

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_wait, container, false);

        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        stateIcon = view.findViewById(R.id.state_icon);
        msgTv = view.findViewById(R.id.msg_tv);
        msgTv.setText(msg);
        return view;
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are ignored rather than clamped; for example, 101 leaves the
        // previous text unchanged.
        if (progress > 100 || progress < 0) return;

        // The bar is made visible on the first progress update. This needs the view to exist,
        // because progressBar is assigned only in onCreateView.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A progress of 42, for example, is shown as "42%".
        progressText.setText(progress + "%");
    }

    public void setResult(boolean success, String msg) {
        // The views are null until onCreateView runs. Any exception, such as the resulting
        // NullPointerException, is printed and the dialog is dismissed.
        try {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            if (success) {
                stateIcon.setImageResource(R.drawable.ic_dialog_success);
                msgTv.setText(msg);
            } else {
                stateIcon.setImageResource(R.drawable.ic_dialog_failed);
                msgTv.setText(msg);
            }

            // Once a result is shown, tapping outside closes the dialog.
            if (getDialog() != null) {
                getDialog().setCanceledOnTouchOutside(true);
            }
        }catch (Exception e){
            e.printStackTrace();
            dismiss();
        }
    }


    /**
     * With a view, the dismiss is posted after the delay. Without one, it is posted to the main
     * looper after the same delay.
     */
    public void dismissAfter(long delay){

        View view = getView();
        if(view!=null){
            view.postDelayed(this::dismiss , delay);
        }else {
            new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, delay);
        }

    }

    public void setMessage(String msg) {
        // Stored so that a message set before the view exists is shown once onCreateView runs.
        this.msg = msg;
        if (msgTv != null) {
            msgTv.setText(msg);
        }
    }

    /**
     * Window styling happens here, once the dialog object exists. Canceling on an outside touch is
     * off, so the user cannot close the wait while work is still running.
     */
    @Override
    public void setupDialog(@NotNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_wait);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Adds the dialog through a transaction committed with state loss allowed, so showing it after
     * the host has saved its state does not throw.
     */
    @Override
    public void show(@NotNull FragmentManager manager , String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
