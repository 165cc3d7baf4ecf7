/*
 * Plays audio files listed in the device's MediaStore and turns the playing sound into colors. The
 * song list is loaded once, sorted or shuffled in place by play mode, and shared with the
 * listener. PlayStatus holds the mode, state, cycle flag and current song, and changes to it are
 * reported through onChanged. play sets the source and prepares the player, while playback itself
 * starts in onPrepared, which also builds the Visualizer on first use so that FFT captures become
 * colors through volume2Color. Light requests go out as saveLightStatus(true) when playback starts
 * or resumes and false on pause or stop, and a finished song advances through next.
 */
package com.gartalin.eiq.dashboard.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BaseMusicManager implements MediaPlayer.OnPreparedListener {

    private PlayStatus status;
    private MediaPlayer player;
    private List<Song> songs;
    private Context context;

    private OnStatusChangedListener listener;

    private Visualizer visualizer;

    private Random random = new Random();

    /**
     * HSV for the visualizer colors; hue changes on large volume jumps, value follows volume, and
     * saturation stays 1.
     */
    private float[] lastHSVColor = new float[]{0.0f, 1f, 1f};
    private int lastVolume = 0;
    /**
     * Time of the last color sent, used to space colors at least 100 ms apart.
     */
    private long lastTimeMillis;
    /**
     * Ring of the last 20 volumes, with time as its write index; maxVol is the largest volume seen
     * across completed rings and starts at 1 so volume2Color never divides by zero.
     */
    private int[] tempVols = new int[20];
    private int time;
    private int maxVol = 1;

    BaseMusicManager(@NonNull Context context, @NonNull OnStatusChangedListener listener) {
        this.context = context;
        this.listener = listener;
        player = new MediaPlayer();
        status = new PlayStatus();
        // getSongList returns an empty list when the query gives no cursor. The play list starts
        // in order mode, sorted by title.
        songs = getSongList(context);
        sortPlayList(true, songs);
        // When a song ends, the visualizer is switched off before moving on; setupVisualizer
        // switches it back on once the next song is prepared.
        player.setOnCompletionListener(mediaPlayer -> {
            visualizer.setEnabled(false);
            next();
        });

    }

    public PlayStatus getStatus() {
        return status;
    }

    List<Song> getPlayList() {
        return songs;
    }


    void release() {
        try {
            if (visualizer != null) {
                visualizer.setEnabled(false);
                // Clearing the capture listener before release stops further FFT callbacks into
                // this manager.
                visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
                visualizer.release();
            }
            // A paused or stopped player is released too.
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void pause() {
        // Only a player that was actually playing sends the light-off request, but the state is
        // set to paused and reported either way.
        if (player.isPlaying()) {
            player.pause();
            if (listener != null) {
                MeshRequest request = LightRequest.saveLightStatus(false);
                listener.onRequest(request);
            }
        }
        status.setState(PlayStatus.STATE_PAUSE);
        listener.onChanged(status);
        if (visualizer != null) visualizer.setEnabled(false);
    }

    void play(Song music) {
        if (music == null) return;
        // Resumes a paused player in place instead of reloading when the paused song is passed in.
        if (!player.isPlaying() && status.getState() == PlayStatus.STATE_PAUSE && music.equals(status.getCurrentSong())) {
            if (listener != null) {
                MeshRequest request = LightRequest.saveLightStatus(true);
                listener.onRequest(request);
            }
            player.start();
            status.setState(PlayStatus.STATE_PLAYING);
            listener.onChanged(status);
            if (visualizer != null) visualizer.setEnabled(true);
            return;
        }

        // Any other song, or a player that is not paused, is reloaded from scratch: stop and reset
        // return the player to idle before the new source is set.
        player.stop();
        player.reset();
        String path = music.getPath();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // The current song is set and reported even when the source fails, so the listener
            // sees the chosen song.
            status.setCurrentSong(music);
            listener.onChanged(status);
        }
        player.setOnPreparedListener(this);
        try {
            // Output routing depends on SDK level and device brand. One brand on API above 24
            // plays on the voice-call stream with the audio mode set to in-communication, three
            // brands on API 24 use the system stream, and everything else uses media attributes.
            if (Build.VERSION.SDK_INT >= 21) {
                String brand = Build.BRAND.toLowerCase();
                if (Build.VERSION.SDK_INT > 24 && brand.equals("htc")) {
                    player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else if (Build.VERSION.SDK_INT == 24 && (brand.equals("huawei") || brand.equals("samsung") || brand.equals("meizu"))) {
                    player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA).build();
                    player.setAudioAttributes(attributes);
                }
            }
            // prepare is synchronous; start is not called here but in onPrepared, the listener set
            // just above.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A song that cannot be routed or prepared is dropped from the list, and the listener
            // gets the shorter list. next then finds the current song missing, treats it as
            // position 0 and moves on from there.
            songs.remove(music);
            listener.onSongListChanged(songs);
            next();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (listener != null) {
            MeshRequest request = LightRequest.saveLightStatus(true);
            listener.onRequest(request);
        }
        mediaPlayer.start();
        status.setState(PlayStatus.STATE_PLAYING);
        setupVisualizer();
        listener.onChanged(status);
    }

    private void setupVisualizer() {
        if (visualizer == null) {
            // Built only once, on the first prepared song, for the player's audio session id.
            visualizer = new Visualizer(player.getAudioSessionId());
            visualizer.setEnabled(false);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    try {
                        // Captures arrive at half the maximum rate. Any that come within 100 ms of
                        // the last color, or while the player is not playing, are dropped, and an
                        // exception from isPlaying is treated the same way.
                        if ((System.currentTimeMillis() - lastTimeMillis) < 100) return;
                        if (!player.isPlaying()) return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    listener.onColorChanged(volume2Color(fft));
                    lastTimeMillis = System.currentTimeMillis();
                }
            };
            // Only FFT data is requested (the last argument is true), so the waveform callback
            // above receives nothing.
            visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, false, true);
        }
        visualizer.setEnabled(true);
    }


    void next() {
        // With 5 songs and the current one at index 4, index becomes 5. With cycle on it wraps to
        // 0; with cycle off, playback stops and a light-off request is sent if the player was
        // playing. A current song missing from the list counts as index 0, and single mode replays
        // the current song.
        List<Song> list = songs;
        if (list.size() == 0) return;
        Song current = status.getCurrentSong();
        if (current == null) current = list.get(0);
        int index = list.indexOf(current);
        if (index < 0) index = 0;
        if (status.getCurrentMode() != PlayStatus.MODE_SINGLE) {
            if (++index < list.size() || status.isCycle()) {
                index %= list.size();
                play(list.get(index));
            } else {
                status.setState(PlayStatus.STATE_STOP);
                listener.onChanged(status);
                if (player.isPlaying()) {
                    player.stop();
                    if (listener != null) {
                        MeshRequest request = LightRequest.saveLightStatus(false);
                        listener.onRequest(request);
                    }
                    visualizer.setEnabled(false);
                }
            }
        } else {
            play(current);
        }
    }

    /**
     * At index 0, index becomes -1. With cycle on, -1 % 5 is -1 in Java, so adding the size gives
     * 4, the last song. With cycle off, the stop path runs instead.
     */
    void previous() {
        List<Song> list = songs;
        if (list.size() == 0) return;
        Song current = status.getCurrentSong();
        if (current == null) current = list.get(0);
        int index = list.indexOf(current);
        if (index < 0) index = 0;
        if (status.getCurrentMode() != PlayStatus.MODE_SINGLE) {
            if (--index >= 0 || status.isCycle()) {
                index %= list.size();
                if(index<0)index=index+list.size();
                play(list.get(index));
            } else {
                listener.onChanged(status);
                if (player.isPlaying()) {
                    player.stop();
                    if (listener != null) {
                        MeshRequest request = LightRequest.saveLightStatus(false);
                        listener.onRequest(request);
                    }
                    visualizer.setEnabled(false);
                }
                status.setState(PlayStatus.STATE_STOP);
            }
        } else {
            play(current);
        }
    }

    void setCycle(boolean cycle) {
        status.setCycle(cycle);
        listener.onChanged(status);
    }

    PlayStatus changePlayMode() {
        // Modes advance 0, 1, 2 and back to 0: in order, shuffle, single.
        int currentMode = status.nextMode();
        listener.onChanged(status);
        // Shuffle mode passes false, which shuffles the list. The other modes sort by title.
        boolean alphabetical = currentMode != PlayStatus.MODE_SHUFFLE;
        // The list is reordered in place, so next and previous step through the new order from
        // wherever the current song now sits.
        sortPlayList(alphabetical, songs);
        return status;
    }

    void setPlayProgress(int progress) {
        // While playing, a drag only seeks. Otherwise the current song, or the first one if none
        // was chosen yet, is played first.
        if (player.isPlaying()) {
            player.seekTo(progress);
        } else {
            Song current = status.getCurrentSong();
            if (current == null && songs.size() > 0) {
                // An empty list leaves current null, which play ignores.
                current = songs.get(0);
            }
            play(current);
            // A paused song resumes, and a stopped one starts again, at the dragged position.
            if (player.isPlaying()) player.seekTo(progress);
        }
    }

    int getProgress() {
        // -1 means not playing, which includes paused.
        return player.isPlaying() ? player.getCurrentPosition() : -1;
    }

    /**
     * Queries all external audio sorted by title key. A row is kept only if its display name
     * contains one of the listed extension strings anywhere and its duration is over 30000 ms, so
     * a 20-second clip is left out. An exception keeps the songs read so far, and the finally
     * block closes the cursor.
     */
    private List<Song> getSongList(Context context) {
        List<Song> list = new ArrayList<>();
        Song song;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            if (contentResolver != null) {
                cursor = contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        MediaStore.Audio.Media.TITLE_KEY);

            }
            if (cursor == null) {
                // The caller gets an empty list when there is no cursor.
                return list;
            }
            if (cursor.moveToFirst()) {
                do {
                    song = new Song();
                    String title = cursor.getString((cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // The placeholder artist name is replaced with a fixed label.
                    if ("<unKnown>".equals(artist)) {
                        artist = "未知艺术家";
                    }
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)); // 时长
                    String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)); // 文件路径
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    if (fileName != null && (fileName.contains("mp3") || fileName.contains("flac") || fileName.contains("ape") ||
                            fileName.contains("wav") || fileName.contains("wma") || fileName.contains("aac") || fileName.contains("ogg"))) {
                        song.setPath(url);
                        song.setTitle(title);
                        song.setArtist(artist);
                        song.setAlbum(album);
                        song.setDuration(duration);
                        song.setSongFileName(fileName);

                        if (duration > 30000) {
                            list.add(song);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Returns null when reading fails or the file has no embedded picture, since a null array
     * fails at art.length inside the try. The retriever is released in every case.
     */
    public Bitmap createAlbumArt(String filePath) {
        Bitmap bitmap;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            byte[] art = retriever.getEmbeddedPicture();
            bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns the raw embedded picture bytes, or null on failure or when none is embedded; the
     * retriever is released either way.
     */
    public byte[] getAlbumBytes(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return retriever.getEmbeddedPicture();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Title order uses String.compareTo, so it is case-sensitive; shuffling uses the manager's
     * shared Random. Either way the listener is handed the same list object.
     */
    private void sortPlayList(boolean alphabetical, List<Song> list) {
        if (alphabetical) {
            Collections.sort(list, (song1, song2) -> song1.getTitle().compareTo(song2.getTitle()));
        } else {
            Collections.shuffle(list, random);
        }
        listener.onSongListChanged(list);
    }

    interface OnStatusChangedListener {

        void onColorChanged(int color);

        void onSongListChanged(List<Song> list);

        void onEvent(int event);

        void onChanged(PlayStatus status);

        void onRequest(MeshRequest request);
    }

    /**
     * Mutable playback status passed to the listener through onChanged; the manager assigns its
     * instance only in the constructor and reuses it afterwards.
     */
    public class PlayStatus {
        public static final int MODE_IN_ORDER = 0;
        public static final int MODE_SHUFFLE = 1;
        public static final int MODE_SINGLE = 2;
        public static final int STATE_PLAYING = 0;
        public static final int STATE_PAUSE = 1;
        public static final int STATE_STOP = -1;

        private int mode = MODE_IN_ORDER;

        private int state = STATE_STOP;

        /**
         * Whether next and previous wrap around the ends of the list; on by default.
         */
        private boolean cycle = true;

        private Song currentSong = null;

        int nextMode() {
            mode = (mode + 1) % 3;
            return mode;
        }

        int getCurrentMode() {
            return mode;
        }

        void setState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        /**
         * Returns the value just stored.
         */
        boolean setCycle(boolean cycle) {
            this.cycle = cycle;
            return cycle;
        }

        boolean isCycle() {
            return cycle;
        }

        public Song getCurrentSong() {
            return currentSong;
        }

        public void setCurrentSong(Song currentSong) {
            this.currentSong = currentSong;
        }
    }


    /**
     * 将音频数据转换成RGB值
     */
    private int volume2Color(byte[] volumeData) {
        // Computes volume from the first 128 FFT bytes, and a jump of more than 20% of maxVol
        // picks a new random hue. Value is volume / maxVol, and values under 0.5 are cut to 30%:
        // with maxVol 10648 and volume 4000, 0.376 becomes 0.113.
        int volume = calculateRealVolume(volumeData, 128);
        Log.e("volume2Color", "volume: " + volume + "; maxVol:" + maxVol);
        if (Math.abs(volume - lastVolume) > maxVol * 0.2) {
            int seed = Math.abs((int) System.currentTimeMillis());
            lastHSVColor[0] = random.nextInt(seed) % 360;
        }
        lastVolume = volume;
        lastHSVColor[2] = (float) lastVolume / maxVol;
        if (lastHSVColor[2] < 0.5) lastHSVColor[2] *= 0.3;
        return Color.HSVToColor(lastHSVColor);
    }

    private int calculateRealVolume(byte[] buffer, int bufSize) {
        // Takes the mean square of the bytes in decibels, adds 2 and cubes the result. For
        // example, 128 bytes of value 10 give a mean of 100, which is 20 dB, then 22, and 22³ =
        // 10648. All-zero data gives negative infinity, which the int cast and the floor at 1 turn
        // into 1.
        double sum = 0;
        for (int i = 0; i < bufSize; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        int amplitude = 0;
        if (bufSize > 0) {
            double amplitudeDb = 10 * Math.log10(sum / bufSize);
            amplitude = (int) amplitudeDb;
        }
        amplitude += 2; // 再加个值好看点
        amplitude = (int) Math.round(Math.pow(amplitude < 1 ? 1 : amplitude, 3));

        calculateIntervalVolume(amplitude);
        return amplitude;
    }

    // 记录每20个样本中的最大值
    private void calculateIntervalVolume(int volume) {
        // time runs 1 to 19, then 0 and onward. Each time slot 19 is filled, maxVol rises to the
        // largest of the 20 stored values, and since it never falls, brightness stays relative to
        // the loudest window so far.
        time = ++time % 20;
        tempVols[time] = volume;
        if (time == 19) {
            int[] vols = tempVols.clone();
            for (int v : vols) {
                if (v > maxVol) maxVol = v;
            }
        }
    }
}
