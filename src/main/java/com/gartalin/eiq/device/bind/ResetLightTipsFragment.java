/*
 * Shows an animated guide for resetting a light and sends the user on to device discovery once a
 * check box is ticked. The icon's drawable must be an AnimationDrawable, since every lifecycle
 * step that touches it casts it. The animation starts in onResume and is stopped in onStop and
 * again in onDestroyView.
 */
package com.gartalin.eiq.device.bind;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;

import org.jetbrains.annotations.NotNull;

public class ResetLightTipsFragment extends Fragment implements View.OnClickListener {

    private Button nextBtn;
    private ImageView tipsIcon;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_light_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        nextBtn = view.findViewById(R.id.next_btn);
        tipsIcon = view.findViewById(R.id.tips_icon);
        nextBtn.setOnClickListener(this);

        CheckBox box = view.findViewById(R.id.conform_check_box);
        // Next follows the check box, so clearing the box disables it again.
        box.setOnCheckedChangeListener((buttonView, isChecked) -> nextBtn.setEnabled(isChecked));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation starts each time the screen returns to the foreground, balancing the stop
        // in onStop.
        startAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        AnimationDrawable animationDrawable = (AnimationDrawable) tipsIcon.getDrawable();
        animationDrawable.stop();
    }

    private void startAnimation() {
        AnimationDrawable animationDrawable = (AnimationDrawable) tipsIcon.getDrawable();
        animationDrawable.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animation is stopped here as well, before the view is released.
        AnimationDrawable animationDrawable = (AnimationDrawable) tipsIcon.getDrawable();
        animationDrawable.stop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(view).popBackStack();
                break;
            case R.id.next_btn:
                Navigation.findNavController(view).navigate(R.id.action_resetLightTipsFragment_to_discoverDeviceFragment);
                break;
        }
    }
}
