/*
 * Declares the music screen's two halves: a view that shows playback progress, and a presenter
 * that takes playback commands.
 */
package com.gartalin.eiq.dashboard.music;

public interface MusicContract {

    interface View {
        void updateProgress(int progress);
    }

    interface Presenter {
        void play(Song song);
        void play();
        void next();
        void previous();
        void setCycle(boolean cycle);
        void changePlayMode();

        void seekTo(int progress);
    }

}
