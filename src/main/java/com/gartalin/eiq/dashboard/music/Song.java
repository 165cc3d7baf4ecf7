/*
 * Holds one local audio file's path, tags and length, filled through setters and formatted for a
 * minutes-and-seconds display.
 */
package com.gartalin.eiq.dashboard.music;

/**
 * A local audio file from the media store.
 */
public class Song {
    String path;
    String title;
    String artist;
    String album;
    /**
     * ms
     */
    long duration;
    String songFileName;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSongFileName(String songFileName) {
        this.songFileName = songFileName;
    }

    // "mm : ss", hours dropped, as MusicFragment shows the play position
    public String getDurationByHMS() {
        // For 3,725,000 ms: 3,725,000 % 3,600,000 = 125,000, and / 60,000 = 2 minutes; 3,725,000 %
        // 60,000 = 5,000, and / 1,000 = 5 seconds, giving "02 : 05".
        return String.format("%02d : %02d", duration % 3600000 / 60000, duration % 60000 / 1000);
    }
}
