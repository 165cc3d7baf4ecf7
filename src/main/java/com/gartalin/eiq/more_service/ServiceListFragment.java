/*
 * Lists four linkable services, each with an enabled or disabled label, and opens AuthCodeFragment
 * for the one tapped, passing its type (3, 1, 2 or 6). The labels come only from the
 * activity-scoped ServiceViewModel LiveData. onRefresh runs on each resume and on each swipe; it
 * fetches the linked services and stores them in that view model, which updates this list and any
 * AuthCodeFragment observing it. The view model is obtained in onViewCreated, which runs before
 * onResume, so it exists by the first refresh.
 */
package com.gartalin.eiq.more_service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.jetbrains.annotations.NotNull;

public class ServiceListFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView tmallGenieTx;
    private TextView alexaTx;
    private TextView googleHomeTx;
    private SwipeRefreshLayout refreshLayout;
    private ServiceViewModel viewModel;
    private TextView iftttTx;
    /**
     * Holds the current refresh request. Each new refresh disposes the previous one, so only the
     * latest result is stored.
     */
    private Disposable disposable;
    /**
     * These label texts are loaded once in onCreateView and reused for every update.
     */
    private String enable;
    private String disable;

    public ServiceListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_service_list, container, false);
        v.findViewById(R.id.back_btn).setOnClickListener(this);
        tmallGenieTx = v.findViewById(R.id.tmall_genie_tx);
        alexaTx = v.findViewById(R.id.alexa_tx);
        googleHomeTx = v.findViewById(R.id.google_home_tx);
        refreshLayout = v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        iftttTx = v.findViewById(R.id.ifttt_tx);

        v.findViewById(R.id.card_tmall).setOnClickListener(this);
        v.findViewById(R.id.card_alexa).setOnClickListener(this);
        v.findViewById(R.id.card_google_home).setOnClickListener(this);
        v.findViewById(R.id.card_ifttt).setOnClickListener(this);
        enable = getString(R.string.txt_enable);
        disable = getString(R.string.txt_disable);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(ServiceViewModel.class);
        // Keys are service types, and a missing key reads as false, so any type absent from the
        // data shows the disabled label.
        viewModel.getDataLiveData().observe(getViewLifecycleOwner(), linkedServicesArray -> {
            //tmallGenieTx setup state
            boolean tmallState = linkedServicesArray.get(3, false);
            boolean alexaState = linkedServicesArray.get(1, false);
            boolean googleHomeState = linkedServicesArray.get(2, false);
            boolean iftttState = linkedServicesArray.get(6, false);
            tmallGenieTx.setText(tmallState ? enable : disable);
            alexaTx.setText(alexaState ? enable : disable);
            googleHomeTx.setText(googleHomeState ? enable : disable);
            iftttTx.setText(iftttState?enable:disable);
        });
    }

    @Override
    public void onRefresh() {
        if (disposable!=null&&!disposable.isDisposed()){
            disposable.dispose();
        }
        // The spinner is turned on only if it is not already showing. This covers the call from
        // onResume, since a swipe has already set it.
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        // The result reaches the list through the LiveData observed above.
        disposable = viewModel.checkLinkedServices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(linkedServices -> {
                            // Storing the list in the view model triggers the observer set in
                            // onViewCreated, which rewrites all four labels.
                            viewModel.setLinkedServices(linkedServices);
                            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        },
                        throwable -> {
                            // On error the labels keep their previous values and only the spinner
                            // stops.
                            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the fragment comes back to the foreground, for example after
        // returning from AuthCodeFragment, so changes made there are shown.
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back closes the whole host activity instead of popping the navigation stack.
                if (getActivity() != null) getActivity().finish();
                break;
            case R.id.card_tmall:
                // Each card passes its service type in the "type" argument that AuthCodeFragment
                // reads; tmall is 3, and the other cards pass 1, 2 and 6.
                Bundle tmallBundle = new Bundle();
                tmallBundle.putInt("type", 3);
                Navigation.findNavController(v).navigate(R.id.action_serviceListFragment_to_authCodeFragment, tmallBundle);
                break;
            case R.id.card_alexa:
                Bundle alexaBundle = new Bundle();
                alexaBundle.putInt("type", 1);
                Navigation.findNavController(v).navigate(R.id.action_serviceListFragment_to_authCodeFragment, alexaBundle);
                break;
            case R.id.card_google_home:
                Bundle googleHomeBundle = new Bundle();
                googleHomeBundle.putInt("type", 2);
                Navigation.findNavController(v).navigate(R.id.action_serviceListFragment_to_authCodeFragment, googleHomeBundle);
                break;
            case R.id.card_ifttt:
                Bundle iftttBundle = new Bundle();
                iftttBundle.putInt("type", 6);

                Navigation.findNavController(v).navigate(R.id.action_serviceListFragment_to_authCodeFragment, iftttBundle);

                break;
            default:
                break;
        }
    }
}
