/*
 * Samples microphone loudness and turns it into a color for a listener. startRecord sets up a
 * MediaRecorder, marks recording and runs the first sample at once. updateMicStatus then reposts
 * itself on the Handler every SPACE (300) ms, converting the peak amplitude into decibels and,
 * when that moved by more than 0.7 dB, into a new random hue and a brightness. stopRecord removes
 * the pending sample, releases the recorder and returns the elapsed time. The recorder and the
 * isRecording flag are set together only after a successful start and cleared together by stop.
 */
package com.gartalin.eiq.dashboard.mic;

import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.mivedex.mesh.utils.ColorHelper;

import java.util.Random;

class MicPresenter {
    private MediaRecorder mMediaRecorder;
    private OnSoundRecorderListener onSoundRecorderListener;
    private static final int SPACE = 300;// 间隔取样时间
    private long startTime;
    private static final int MAX_LENGTH = 10 * 60 * 1000;// 最大录音时长1000*60*10;
    private final String TAG = "MediaRecord";
    private boolean isRecording = false;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the presenter,
     * so samples and listener calls run on that thread.
     */
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer;
    private static final int BASE = 1;
    private static final int MAX_VOLUME = 90;
    /**
     * Hue, saturation and value; saturation stays 1, while hue and value change when a sample
     * differs enough from the last.
     */
    private float[] lastHSVColor = new float[]{0.0f, 1f, 1f};
    /**
     * Decibels of the last sample that produced a new color, compared with each new sample to
     * decide whether to make another.
     */
    private double lastVolume;
    private Random random;

    MicPresenter(OnSoundRecorderListener onSoundRecorderListener) {
        mUpdateMicStatusTimer = new Runnable() {
            @Override
            public void run() {
                updateMicStatus();
            }
        };
        this.onSoundRecorderListener = onSoundRecorderListener;
        random = new Random();
    }

    /**
     * A recorder is built only when none exists, so after stopRecord or a failed start a fresh one
     * is made.
     */
    void startRecord(String fileName) {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        try {
            // 设置音频录入源
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            // 设置录制音频时的编码为AMR_NB
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 设置录制的音频文件存入指定文件
            mMediaRecorder.setOutputFile(fileName);
            //最大期限
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // 记录开始录音时间
            startTime = System.currentTimeMillis();
            isRecording = true;
            // Runs the first sample immediately; that call schedules every later one.
            updateMicStatus();


        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that failed to prepare or start is released, so the next start makes a
            // new one, and isRecording stays false.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

    }

    long stopRecord() {
        // Returns 0 when nothing was recording. The posted timer is removed, so a quick restart
        // does not leave a second polling loop.
        if (mMediaRecorder == null) return 0;
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        long endTime = System.currentTimeMillis();
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        isRecording = false;
        // Elapsed milliseconds since the last successful start.
        return endTime - startTime;
    }

    boolean isRecording() {
        return isRecording;
    }

    private void updateMicStatus() {
        // Once MAX_LENGTH (600000 ms) has passed, the recorder is restarted so sampling goes on
        // past the max-duration cap. The restart's own tick carries the loop on.
        if (System.currentTimeMillis() - startTime > MAX_LENGTH) {
            stopRecord();
            startRecord("/dev/null");
            return;
        }
        if (mMediaRecorder != null) {
            // With BASE 1, ratio is the raw peak amplitude since the previous read, and 20·log10
            // turns it into decibels; peaks of 1 or less stay at 0 dB. Example: a peak of 1000
            // gives 60 dB.
            double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝值
            if (ratio > 1) db = 20 * Math.log10(ratio);
            Log.e(TAG, "分贝值：" + db);
            Random random = new Random();
            // Only a change of more than 0.7 dB picks a new color; smaller changes send the fixed
            // values 5, 0, 0 along with the current decibels.
            if (Math.abs(lastVolume - db) > 0.7) {
                int seed = Math.abs((int) System.currentTimeMillis());
                lastHSVColor[0] = random.nextInt(seed) % 360;
                // Brightness comes from db / MAX_VOLUME (90). For example, 50 dB gives 0.556,
                // which is cubed to 0.171, and 60 dB gives 0.667, which is used as is. Anything
                // below 0.5 or above 0.75, such as 40 dB or 70 dB, gives full brightness.
                float percentage = (float) (db / MAX_VOLUME);
                if (percentage >= 0.5 && percentage <= 0.6) {
                    lastHSVColor[2] = (float) Math.pow(percentage, 3);
                } else if (percentage > 0.6 && percentage <= 0.75) {
                    lastHSVColor[2] = (float) Math.pow(percentage, 1);
                } else {
                    lastHSVColor[2] = 1.0f;
                }
                lastVolume = db;
                int rgb = Color.HSVToColor(lastHSVColor);
                // The HSV color is converted to RGB and passed through ColorHelper.translateColor
                // before the listener sees it.
                ColorHelper.ColorTriplet colorTriplet = ColorHelper.translateColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
                if (onSoundRecorderListener != null) {
                    onSoundRecorderListener.onUpdate(colorTriplet.R, colorTriplet.G, colorTriplet.B, (int) db);
                }
            } else {
                if (onSoundRecorderListener != null)
                    onSoundRecorderListener.onUpdate(5, 0, 0, (int) db);
            }
            // The loop goes on only while a recorder exists; stopRecord removes this pending post,
            // which ends it.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    /**
     * Receives each sample's color channels and the decibel value cut to an int.
     */
    interface OnSoundRecorderListener {
        void onUpdate(int r, int g, int b, int volume);
    }
}
