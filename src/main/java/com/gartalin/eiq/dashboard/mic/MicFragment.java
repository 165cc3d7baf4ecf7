/*
 * Shows a microphone screen where a floating button starts and stops MicPresenter's sampling. Each
 * sample the presenter reports moves the wave view's volume and is sent as a color request through
 * the host activity's OnDashBoardFunction. The host is captured in onAttach and dropped in
 * onDetach, so func is usable only while the fragment is attached. The wave view follows the
 * fragment's resume and pause and is released with the view. Recording is stopped at that point
 * too, so the presenter's polling does not outlive the screen.
 */
package com.gartalin.eiq.dashboard.mic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.OnDashBoardFunction;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import jaygoo.widget.wlv.WaveLineView;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the presenter's sample listener and as the click handler for the back, settings and
 * record buttons.
 */
public class MicFragment extends Fragment implements MicPresenter.OnSoundRecorderListener, View.OnClickListener {

    private WaveLineView waveLineView;
    private FloatingActionButton recordFab;

    @NonNull
    private MicPresenter micPresenter = new MicPresenter(this);
    private OnDashBoardFunction func;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mic, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
        waveLineView = view.findViewById(R.id.wave_line_view);
        recordFab = view.findViewById(R.id.record_fab);
        recordFab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        waveLineView.release();
        if (micPresenter == null) return;
        // Stopping here removes the presenter's posted sampling callback, which would otherwise
        // keep calling onUpdate against a released wave view.
        if (micPresenter.isRecording()) micPresenter.stopRecord();


    }

    @Override
    public void onResume() {
        super.onResume();
        waveLineView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        waveLineView.onPause();
    }

    @Override
    public void onUpdate(int r, int g, int b, int volume) {
        waveLineView.setVolume(volume);
        MeshRequest request = LightRequest.setColor(r, g, b);
        func.onRequest(request,false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (getActivity() != null) getActivity().finish();
                break;
            case R.id.setting_btn:
                // Before leaving for settings, a running recording is stopped and the button and
                // wave view are put back to their idle look.
                if (micPresenter.isRecording()) {
                    micPresenter.stopRecord();
                    waveLineView.stopAnim();
                    waveLineView.setVisibility(View.VISIBLE);
                    recordFab.setImageResource(R.drawable.ic_mic);
                }
                func.gotoSetting();
                break;
            case R.id.record_fab:
                micControl();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles recording. Stopping drops the wave volume to 1 before halting the animation;
     * starting records to /dev/null, so no audio is kept and only the sampled amplitude is used.
     */
    private void micControl() {
        if (micPresenter.isRecording()){
            micPresenter.stopRecord();
            waveLineView.setVolume(1);
            waveLineView.stopAnim();
            recordFab.setImageResource(R.drawable.ic_mic);
        }else {
            waveLineView.onResume();
            micPresenter.startRecord("/dev/null");
            // A start that failed shows no recording.
            if (!micPresenter.isRecording()) return;
            waveLineView.startAnim();
            recordFab.setImageResource(R.drawable.ic_stop);
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnDashBoardFunction; any other host fails at attach
        // time.
        if (!(context instanceof OnDashBoardFunction)) throw new IllegalStateException();
        func = (OnDashBoardFunction) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        func = null;
    }
}
