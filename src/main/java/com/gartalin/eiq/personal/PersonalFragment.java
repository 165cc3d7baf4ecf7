/*
 * Shows the personal menu screen, displays the installed app's version name, and routes each menu
 * button to its activity from a single click handler. onCreateView binds the views and registers
 * the fragment as the click listener for every button, and onViewCreated then fills the version
 * text. The logout button also finishes the hosting activity after starting the account screen.
 */
package com.gartalin.eiq.personal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gartalin.eiq.R;
import com.gartalin.eiq.account.AccountActivity;
import com.gartalin.eiq.collection.CollectionActivity;
import com.gartalin.eiq.gateway.GatewayActivity;
import com.gartalin.eiq.help.HelpActivity;
import com.gartalin.eiq.more_service.ServicesActivity;

import org.jetbrains.annotations.NotNull;

public class PersonalFragment extends Fragment implements View.OnClickListener{
    private ImageView catAvatar;
    private TextView titleTx;
    private TextView catTitle;
    private TextView versionTx;

    public PersonalFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view references are stored in fields so onViewCreated can fill versionTx after
        // inflation.
        View view = inflater.inflate(R.layout.fragment_personal, container, false);

        catAvatar = view.findViewById(R.id.cat_avatar);
        catTitle = view.findViewById(R.id.cat_title);
        titleTx = view.findViewById(R.id.title_tx);
        versionTx = view.findViewById(R.id.version_tx);

        // Every button shares this fragment as its listener; onClick tells them apart by view id.
        view.findViewById(R.id.gateway_btn).setOnClickListener(this);
        view.findViewById(R.id.more_services_btn).setOnClickListener(this);
        view.findViewById(R.id.album_btn).setOnClickListener(this);
        view.findViewById(R.id.color_btn).setOnClickListener(this);
        view.findViewById(R.id.fix_problem_btn).setOnClickListener(this);
        view.findViewById(R.id.help_btn).setOnClickListener(this);
        view.findViewById(R.id.logout_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so versionTx is already bound when the version text is set.
        versionTx.setText(getVersionName(view.getContext()));
    }

    private String getVersionName(Context context) {
        // Reads versionName from the package info of this app.
        return  getPackageInfo(context).versionName;
    }

    /**
     * Looks up this app's own package; on any lookup exception it prints the stack trace and
     * returns null.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    @Override
    public void onClick(View v) {
        // The album and color buttons open the same CollectionActivity, passing true for album and
        // false for color.
        switch (v.getId()){
            case R.id.gateway_btn:
                GatewayActivity.start(v.getContext());
                break;
            case R.id.more_services_btn:
                ServicesActivity.start(v.getContext());
                break;
            case R.id.album_btn:
                CollectionActivity.start(v.getContext(), true);
                break;
            case R.id.color_btn:
                CollectionActivity.start(v.getContext(), false);
                break;
            case R.id.fix_problem_btn:
                break;
            case R.id.help_btn:
                HelpActivity.start(v.getContext());
                break;
            case R.id.logout_btn:
                // The cast requires the view's context to be a FragmentActivity; finishing it
                // after starting the account screen removes the current screen from the back
                // stack.
                AccountActivity.start(v.getContext());
                ((FragmentActivity)v.getContext()).finish();
                break;
            default:
                break;
        }
    }
}
