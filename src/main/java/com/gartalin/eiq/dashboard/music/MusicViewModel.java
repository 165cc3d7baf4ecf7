/*
 * Presenter for the music screen. It wraps a BaseMusicManager and republishes its callbacks as
 * LiveData: the song list, the play status, mesh light requests, and a progress value polled once
 * a second while the status is playing. The manager is created only when both storage and
 * record-audio permissions are already granted at construction; otherwise musicManager stays null,
 * since no later code creates it. onCleared releases the manager, stops polling and posts a
 * request to save the light status.
 */
package com.gartalin.eiq.dashboard.music;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MusicViewModel extends AndroidViewModel implements MusicContract.Presenter {

    /**
     * Null unless both permissions were granted when the constructor ran.
     */
    private BaseMusicManager musicManager;
    private MutableLiveData<BaseMusicManager.PlayStatus> playModeLiveData = new MutableLiveData<>();
    private MutableLiveData<List<Song>> songsLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> progressLiveData = new MutableLiveData<>();
    private MutableLiveData<MeshRequest> requestLiveData = new MutableLiveData<>();

    /**
     * The current polling subscription. setupProgress disposes the old one before it creates a new
     * one, so at most one runs at a time.
     */
    private Disposable disposable;

    public MusicViewModel(@NonNull Application application) {
        super(application);
        // Seeds 0 so observers start from a defined value.
        progressLiveData.setValue(0);
        if (checkPermission()) {
            setupMusicManager();
        }
    }

    private boolean checkPermission() {
        boolean storagePermitted = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED;

        boolean recordPermitted = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.RECORD_AUDIO) == PERMISSION_GRANTED;
        // Both permissions are required; either one missing skips manager setup.
        return storagePermitted && recordPermitted;
    }

    public MutableLiveData<MeshRequest> getRequestLiveData() {
        return requestLiveData;
    }

    public MutableLiveData<BaseMusicManager.PlayStatus> getPlayModeLiveData() {
        return playModeLiveData;
    }

    public MutableLiveData<List<Song>> getSongsLiveData() {
        return songsLiveData;
    }

    public MutableLiveData<Integer> getProgressLiveData() {
        return progressLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (musicManager != null) {
            Log.e("MusicVM", "onCleared: ");
            musicManager.release();
        }
        stopProgressInterval();
        // Posts saveLightStatus(false). The fragment's observeForever observer sends it on to the
        // host, as long as the fragment is still attached.
        MeshRequest request = LightRequest.saveLightStatus(false);
        requestLiveData.setValue(request);
    }

    private void setupMusicManager() {
        musicManager = new BaseMusicManager(getApplication(), new BaseMusicManager.OnStatusChangedListener() {
            @Override
            public void onSongListChanged(List<Song> songs) {
                songsLiveData.setValue(songs);
            }

            @Override
            public void onChanged(BaseMusicManager.PlayStatus playStatus) {
                // The status is published first, then polling starts for STATE_PLAYING and stops
                // for any other state.
                playModeLiveData.setValue(playStatus);
                // state 0: currently playing
                if (playStatus.getState() != BaseMusicManager.PlayStatus.STATE_PLAYING) {
                    stopProgressInterval();
                } else {
                    setupProgress();
                }
            }

            @Override
            public void onColorChanged(int color) {
                // A color change from the manager becomes a mesh setColor request.
                MeshRequest request = LightRequest.setColor(color);
                requestLiveData.setValue(request);
            }

            @Override
            public void onEvent(int event) {

            }

            @Override
            public void onRequest(MeshRequest request) {
                requestLiveData.setValue(request);
            }
        });
        // Publishes the manager's current status right away, so the screen renders it before any
        // change callback fires.
        playModeLiveData.setValue(musicManager.getStatus());
    }

    private void setupProgress() {
        stopProgressInterval();
        // Ticks every second, and each tick is delivered on the main thread because setValue must
        // be called there.
        disposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    progressLiveData.setValue(musicManager.getProgress());
                }, throwable -> {
                    // On error, polling is started again with a fresh interval.
                    setupProgress();
                });
    }

    private void stopProgressInterval() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void play(Song song) {
        musicManager.play(song);
    }

    @Override
    public void play() {
        BaseMusicManager.PlayStatus status = musicManager.getStatus();
        // Toggles playback. If the status is playing it pauses; otherwise it plays the current
        // song, falling back to the first song in the play list. With no current song and an empty
        // or null list, play is called with null.
        if (status.getState() == BaseMusicManager.PlayStatus.STATE_PLAYING) {
            musicManager.pause();
        } else {
            Song song = status.getCurrentSong();
            if (song == null && musicManager.getPlayList() != null
                    && musicManager.getPlayList().size() > 0) {
                song = musicManager.getPlayList().get(0);
            }
            musicManager.play(song);
        }
    }

    /**
     * Used by the fragment before it opens settings; it only pauses, so playback can resume later.
     */
    void stop() {
        musicManager.pause();
    }

    @Override
    public void next() {
        musicManager.next();
    }

    @Override
    public void previous() {
        musicManager.previous();
    }

    @Override
    public void setCycle(boolean cycle) {
        musicManager.setCycle(cycle);
    }

    @Override
    public void changePlayMode() {
        musicManager.changePlayMode();
    }

    @Override
    public void seekTo(int milliseconds) {
        // The seek-bar value is forwarded as milliseconds.
        musicManager.setPlayProgress(milliseconds);
    }

}
