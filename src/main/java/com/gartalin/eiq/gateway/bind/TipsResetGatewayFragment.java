/*
 * Shows a reset-instruction screen before gateway binding. An image alternates between two
 * drawables every second, and the next button follows the confirmation checkbox. Next navigates to
 * the gateway form. Back finishes the whole host activity instead of popping a fragment.
 */
package com.gartalin.eiq.gateway.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class TipsResetGatewayFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ImageButton sketchImg;
    private TextView mNextBtn;
    private CheckBox mCheckBox;

    private Disposable disposable;

    public TipsResetGatewayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips_reset_gateway, container, false);
        View backImg = view.findViewById(R.id.back_btn);
        backImg.setOnClickListener(this);
        mCheckBox = view.findViewById(R.id.check_box);
        mNextBtn = view.findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        sketchImg = view.findViewById(R.id.sketch_img);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // interval emits 0, 1, 2, and so on, starting one second after subscription. Even ticks
        // show the blue image and odd ticks the red one, so the picture swaps each second. The
        // empty error handler swallows failures.
        disposable = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            sketchImg.setImageResource(aLong % 2 == 0 ? R.drawable.img_reset_gateway_blue : R.drawable.img_reset_gateway_red);
        }, throwable -> {
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the timer together with the view, because the tick handler writes to sketchImg,
        // which belongs to the destroyed view.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the box was left checked, clearing it on resume also disables next through
        // onCheckedChanged. Coming back from the form therefore needs a fresh confirmation.
        mCheckBox.setChecked(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mNextBtn.setEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.next_btn:
                Navigation.findNavController(v).navigate(R.id.action_tipsResetGatewayFragment_to_gatewayFormFragment);
                break;
            case R.id.back_btn:
                ((FragmentActivity)v.getContext()).finish();
                break;
            default:
                break;
        }
    }
}
