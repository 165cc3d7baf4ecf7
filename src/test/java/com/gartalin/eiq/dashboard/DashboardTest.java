/*
 * Exercises the device dashboard for a single light bound over the mesh, checking what each page
 * sends by reading the light's channels, brightness, warm value and flags. setUp starts AppHost,
 * signs in, points MsgCenter at the app and binds a MeshLight at mesh address 5 to the account's
 * mesh. It then registers that light with CloudStore to get its device id. home waits until
 * MsgCenter caches a status for the light and the device row exists, open long-presses its single
 * tile, and dashboard chains the two. The drag, turn and slide helpers build touch gestures; pick,
 * dialogs and types read menus, dialogs and the collection table, and CollectionTest shares them.
 * Media, HostVisualizer and BusyRecorder supply the media store, visualizer and recorder behaviour
 * the pages read.
 */
package com.gartalin.eiq.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.color2.Color2Fragment;
import com.gartalin.eiq.dashboard.music.MusicViewModel;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.kyleduo.switchbutton.SwitchButton;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CloudStore;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Account account;
    /**
     * The light on the mesh; the tests read its on state, brightness, warm value, mode, save flag
     * and colour channels to see what the app sent.
     */
    private MeshLight light;
    /**
     * Device id returned by CloudStore.bind; home waits for a local device row with this id.
     */
    private String did;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.signedIn("dash@example.com");
        // MsgCenter is initialised before the light joins, so its status cache can fill once the
        // home screen connects.
        MsgCenter.getInstance().init(AppHost.app());
        light = new MeshLight("A4:C1:38:00:06:05", 0x0101, 5);
        AppHost.bindToMesh(account, light);
        // The cloud record starts as BULB_RGB_YW; color2ScreenStartedForALight changes it to
        // another product before opening the dashboard.
        did = CloudStore.bind(account.uid, MyProduct.BULB_RGB_YW.getKey(), light.getMac(), "5", "Desk", null).did;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** The home screen connected to the mesh, then a long press on the light's tile. */
    static DashboardActivity dashboard(String did, int meshAddress) throws Exception {
        // Only returns after home has seen the light, so the tile that open long-presses exists.
        return open(home(did, meshAddress));
    }

    static NavigationActivity home(String did, int meshAddress) {
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).setup();
        // a slow start can outlast the first 10 s scan while no light advertises; coming back starts another
        c.pause().resume();
        // Both conditions are needed: a status with a nonzero seq for the mesh address, and the
        // device row for did. A status whose seq is still 0 does not count, and the wait fails the
        // test after 40 s.
        NavigationActivity home = c.get();
        assertTrue(AppHost.await(() -> {
            DeviceStatus s = MsgCenter.getInstance().getStatusSparse().get(meshAddress);
            return s != null && s.seq != 0 && AppDatabase.getInstance(home).getDeviceDao().queryDevice(did) != null;
        }, 40000));
        return home;
    }

    static DashboardActivity open(NavigationActivity home) throws Exception {
        RecyclerView grid = home.findViewById(R.id.device_list_view);
        // The home grid must hold exactly one tile, the bound light, before the long press opens
        // its dashboard through AppHost.follow.
        assertTrue(AppHost.await(() -> grid.getChildCount() == 1, 5000));
        grid.getChildAt(0).performLongClick();
        DashboardActivity d = (DashboardActivity) AppHost.follow();
        // The 300 ms pause lets the dashboard attach its first page before callers look up its
        // views.
        AppHost.await(() -> false, 300);
        return d;
    }

    /**
     * Sends a down event, five evenly spaced moves 20 ms apart and an up at 120 ms, all sharing
     * one down time, so the view sees a steady swipe with a velocity. Example: from (0, 0) to
     * (100, 50) the moves reach (20, 10), (40, 20) and so on to (100, 50), and the up lands on
     * that same point.
     */
    static void drag(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A quarter turn on a round picker's ring, from the top to the right. */
    static void turn(View picker) {
        // a real screen has drawn the wheel before the first touch
        picker.draw(new android.graphics.Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        // The drag runs from the top of a ring of radius 40% of the width to its right side. On a
        // 200 by 200 view it goes from (100, 20) to (180, 100).
        float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f, r = picker.getWidth() * 0.4f;
        drag(picker, cx, cy - r, cx + r, cy);
    }

    static void slide(SeekBar bar, float fraction) {
        // Starts 1 px inside the left padding on the bar's vertical middle and ends at the given
        // fraction of the track between the paddings. With width 300, 10 px padding on each side
        // and fraction 0.5, it ends at x = 10 + 280 × 0.5 = 150.
        float y = bar.getHeight() / 2f;
        drag(bar, bar.getPaddingLeft() + 1, y, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction, y);
    }

    /** The message texts of the dialogs the activity shows. */
    static String dialogs(FragmentActivity a) {
        // Appends each shown dialog's content_tx text followed by '|'. Dialog fragments without a
        // dialog or without that view add nothing, so no dialogs gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                TextView content = ((DialogFragment) f).getDialog().findViewById(R.id.content_tx);
                if (content != null) sb.append(content.getText()).append('|');
            }
        }
        return sb.toString();
    }

    /** Taps an item of the bottom menu the activity shows. */
    public static void pick(FragmentActivity a, String item) {
        // The pause lets the menu dialog show first. Then every row whose name_tx equals item is
        // clicked, in every showing dialog, and no match clicks nothing.
        AppHost.await(() -> false, 300);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null) continue;
            RecyclerView list = ((DialogFragment) f).getDialog().findViewById(R.id.item_list_view);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.name_tx);
                if (name.getText().toString().equals(item)) name.performClick();
            }
        }
    }

    /** The types of the user's saved collections, oldest first. */
    public static List<Integer> types(String uid) {
        // Ordering by rowid gives insertion order, so the list reads oldest first; an unknown uid
        // gives an empty list.
        List<Integer> out = new ArrayList<>();
        try (Cursor k = AppDatabase.getInstance(AppHost.app()).getOpenHelper().getReadableDatabase()
                .query("SELECT type FROM collection WHERE uid = ? ORDER BY rowid", new Object[]{uid})) {
            while (k.moveToNext()) out.add(k.getInt(0));
        }
        return out;
    }

    private void setLight(com.mivedex.mesh.request.MeshRequest request) {
        // Every request is addressed to mesh address 5, the light's address in setUp.
        MsgCenter.getInstance().send(request.setMeshAddress(5), false);
    }

    @Test
    public void color2ScreenStartedForALight() throws Exception {
        // Switching the cloud record to LIGHT_YW before the dashboard loads makes the colour2 page
        // show the hue picker and the yw bar instead of the colour picker.
        CloudStore.device(did).productKey = MyProduct.LIGHT_YW.getKey();
        DashboardActivity d = dashboard(did, 5);
        // Dropping the cached status for address 5 makes the new fragment start without one. The
        // switch therefore starts off and turns on only after the light answers.
        MsgCenter.getInstance().getStatusSparse().remove(5);
        d.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, Color2Fragment.newInstance(5)).commitNow();
        SwitchButton onoff = d.findViewById(R.id.onoff_switch);
        assertFalse(onoff.isChecked());
        // the detail request (0xDA) is answered by the light (0xDB)
        assertTrue(AppHost.await(onoff::isChecked, 10000));
        assertEquals(View.VISIBLE, d.findViewById(R.id.hue_picker).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.yw_brightness_bar).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.color_picker).getVisibility());

        slide(d.findViewById(R.id.yw_brightness_bar), 0.5f);
        // Converts the bar's percent progress into the 0 to 255 level the page sends. The light
        // reports a percent, so the wait compares against round(level × 100 / 255). Example:
        // progress 50 gives level 127.5 truncated to 127, and 127 × 100 / 255 = 49.8 rounds to 50.
        int level = (int) (((SeekBar) d.findViewById(R.id.yw_brightness_bar)).getProgress() * 0.01f * 255);
        assertTrue(AppHost.await(() -> light.getBrightness() == Math.round(level * 100f / 255), 10000));
        int warm = light.getWarm();
        turn(d.findViewById(R.id.hue_picker));
        // Turning the hue picker must move the light's warm value away from what it was before the
        // turn.
        assertTrue(AppHost.await(() -> light.getWarm() != warm, 10000));

        onoff.performClick();
        // The switch click must reach the light and turn it off.
        assertTrue(AppHost.await(() -> !light.isOn(), 10000));

        // Collect saves one entry. Long-pressing its card opens a confirm dialog under a child
        // fragment manager, and submitting that dialog deletes the entry again.
        d.findViewById(R.id.collect_btn).performClick();
        RecyclerView saved = d.findViewById(R.id.collect_list_view);
        assertTrue(AppHost.await(() -> saved.getChildCount() == 1, 5000));
        saved.getChildAt(0).findViewById(R.id.color_card_view).performLongClick();
        AppHost.await(() -> false, 300);
        // The cast treats every child fragment of every fragment as a dialog fragment that has a
        // showing dialog.
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            for (Fragment g : f.getChildFragmentManager().getFragments()) {
                ((DialogFragment) g).getDialog().findViewById(R.id.submit_btn).performClick();
            }
        }
        assertTrue(AppHost.await(() -> saved.getAdapter().getItemCount() == 0, 5000));
        // Nine rows remain, the same as at the start, so the entry left the table as well as the
        // list.
        assertEquals("[1, 1, 1, 1, 1, 1, 4, 4, 4]", types(account.uid).toString());

        // on each colour product the colour picker and the colour brightness bar reach the light
        for (MyProduct p : new MyProduct[]{MyProduct.LIGHT_RGB, MyProduct.LIGHT_RGB_YW,
                MyProduct.LIGHT_CEILING_RGB_YW, MyProduct.LIGHT_TUBE_RGB_YW}) {
            // Each pass rewrites the product key in the local device row, resets the light to full
            // blue and waits for a cached status with brightness above 0. It then commits a new
            // Color2Fragment so the page reads the new product.
            com.gartalin.eiq.database.entity.MyDevice row = AppDatabase.getInstance(d).getDeviceDao().queryDevice(did);
            row.productKey = p.getKey();
            AppDatabase.getInstance(d).getDeviceDao().update(row);
            setLight(LightRequest.setColor(0, 0, 255));
            assertTrue(AppHost.await(() -> light.getBlue() == 255 && MsgCenter.getInstance().getStatusSparse().get(5) != null
                    && MsgCenter.getInstance().getStatusSparse().get(5).brightness > 0, 10000));
            d.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, Color2Fragment.newInstance(5)).commitNow();
            AppHost.await(() -> false, 300);
            turn(d.findViewById(R.id.color_picker));
            // The product name is the assertion message, so a failing pass reports which product
            // failed.
            assertTrue(p.name(), AppHost.await(() -> light.getBlue() != 255, 10000));
            // the picker reports once more 300 ms after a fling
            AppHost.await(() -> false, 500);
            // Blue is set back to 255 first, so the brightness bar's effect shows as a change away
            // from 255.
            setLight(LightRequest.setColor(0, 0, 255));
            assertTrue(AppHost.await(() -> light.getBlue() == 255, 10000));
            slide(d.findViewById(R.id.color_brightness_bar), 0.5f);
            assertTrue(p.name(), AppHost.await(() -> light.getBlue() != 255, 10000));
        }
    }

    /** The media store's part of the host: rows the test inserts, read back by query (all, or one by id); no cursor while it has none. */
    public static class Media extends ContentProvider {
        /**
         * Rows are grouped by uri path in insertion order, and each row's id is its 1-based
         * position in its list.
         */
        final Map<String, List<ContentValues>> rows = new HashMap<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Example: the second insert under the same path returns that uri with id 2 appended.
            List<ContentValues> list = rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
            list.add(values);
            return ContentUris.withAppendedId(uri, list.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns null until something has been inserted; musicList relies on this to get a
            // page with no songs.
            if (rows.isEmpty()) return null;
            List<ContentValues> list = rows.get(uri.getPath());
            // A uri ending in an id, as insert returns, has no list of its own. The last path
            // segment is dropped and only the matching row is kept, so id 2 gives subList(1, 2).
            if (list == null) list = rows.get(uri.getPath().substring(0, uri.getPath().lastIndexOf('/')))
                    .subList((int) ContentUris.parseId(uri) - 1, (int) ContentUris.parseId(uri));
            // With no projection, the columns are taken from the first row's keys.
            String[] columns = projection != null ? projection : list.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues v : list) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                // A column that a row lacks is filled with null.
                for (String c : columns) row.add(v.get(c));
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Inserts a 60-second song with a fixed artist and album under the audio uri, using the file
     * name as display name and a path under /sdcard/Music.
     */
    static void addSong(String title, String file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, "Band");
        v.put(MediaStore.Audio.Media.ALBUM, "Live");
        v.put(MediaStore.Audio.Media.DURATION, 60000L);
        v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + file);
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, file);
        AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** The host's visualizer effect: the capture sizes and rate a device reports. */
    @org.robolectric.annotation.Implements(Visualizer.class)
    public static class HostVisualizer extends ShadowVisualizer {
        /**
         * Reports capture sizes from 128 to 1024 and a maximum rate of 20000 for tests configured
         * with this shadow.
         */
        @org.robolectric.annotation.Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @org.robolectric.annotation.Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = HostVisualizer.class)
    public void lightMusic() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        addSong("Morning", "morning.mp3");
        addSong("Night", "night.flac");
        // Every source the player opens reports a length of 60000 ms, which the page shows as "01
        // : 00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created so the test can drive the page's player;
        // players.get(0) is taken before anything is played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DashboardActivity d = dashboard(did, 5);
        d.findViewById(R.id.nav_dashboard_music).performClick();
        AppHost.await(() -> false, 300);
        RecyclerView songs = d.findViewById(R.id.song_list_view);
        // The two songs inserted above make two rows.
        assertEquals(2, songs.getChildCount());
        MediaPlayer player = players.get(0);

        d.findViewById(R.id.play_btn).performClick();
        // The light's save flag is set while music plays and cleared when it stops, as the waits
        // below check each way.
        assertTrue(AppHost.await(() -> player.isPlaying() && light.isSaveStatus(), 10000));
        assertEquals("01 : 00", ((TextView) d.findViewById(R.id.max_time_tx)).getText().toString());
        String first = shadowOf(player).getDataSource().toString();

        Fragment music = d.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // Reaches the visualizer through private fields of the page's view model and its manager
        // using field. It then feeds FFT bytes counting 0 to 49 over and over and fires one
        // capture.
        Object manager = field(new ViewModelProvider(music).get(MusicViewModel.class), "musicManager");
        Visualizer visualizer = (Visualizer) field(manager, "visualizer");
        ShadowVisualizer shadow = org.robolectric.shadow.api.Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getFft(byte[] fft) {
                for (int i = 0; i < fft.length; i++) fft[i] = (byte) (i % 50);
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        // The channel sum dropping below 3 × 255 means at least one channel is below full after
        // the capture.
        assertTrue(AppHost.await(() -> light.getRed() + light.getGreen() + light.getBlue() < 3 * 255, 10000));

        SeekBar progress = d.findViewById(R.id.progress_bar);
        slide(progress, 0.5f);
        int to = progress.getProgress();
        // A half slide on a 60000 ms bar must land above 20000, and the player must then reach
        // that position.
        assertTrue(to > 20000 && AppHost.await(() -> player.getCurrentPosition() >= to, 5000));

        d.findViewById(R.id.next_btn).performClick();
        AppHost.await(() -> false, 300);
        assertTrue(player.isPlaying());
        // After next, the player plays a different source than before.
        assertFalse(first.equals(shadowOf(player).getDataSource().toString()));
        // paused, next plays the next song; paused again, a drag on the bar resumes at the dragged place
        d.findViewById(R.id.play_btn).performClick();
        d.findViewById(R.id.next_btn).performClick();
        assertTrue(AppHost.await(player::isPlaying, 5000));
        // With two songs, next from the second song comes back to the first.
        assertEquals(first, shadowOf(player).getDataSource().toString());
        d.findViewById(R.id.play_btn).performClick();
        slide(progress, 0.5f);
        // Idling the main looper runs the seek and resume that the drag posted, before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= 20000);

        d.findViewById(R.id.play_btn).performClick();
        // Pausing clears the save flag, and playing again sets it.
        assertTrue(AppHost.await(() -> !player.isPlaying() && !light.isSaveStatus(), 10000));
        d.findViewById(R.id.play_btn).performClick();
        assertTrue(AppHost.await(() -> player.isPlaying() && light.isSaveStatus(), 10000));
        // leaving the page clears its view model, whose last saveLightStatus(false) must reach the light
        d.findViewById(R.id.nav_dashboard_color).performClick();
        assertTrue(AppHost.await(() -> !light.isSaveStatus(), 10000));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = HostVisualizer.class)
    public void musicList() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(Media.class, "media");
        DashboardActivity d = dashboard(did, 5);
        // the media store gives no cursor: an empty list, where play and a drag on the bar do nothing
        d.findViewById(R.id.nav_dashboard_music).performClick();
        AppHost.await(() -> false, 300);
        // No cursor from Media gives an adapter with zero items.
        assertEquals(0, ((RecyclerView) d.findViewById(R.id.song_list_view)).getAdapter().getItemCount());
        d.findViewById(R.id.play_btn).performClick();
        slide(d.findViewById(R.id.progress_bar), 0.5f);
        AppHost.await(() -> false, 300);
        // The last created player is checked, because the page may create one even with no songs.
        assertFalse(players.get(players.size() - 1).isPlaying());

        // 40 songs come in title order, as the page starts in order mode
        d.findViewById(R.id.nav_dashboard_color).performClick();
        // The zero-padded titles sort in index order, Song 00 through Song 39, and are inserted
        // while the music page is closed.
        for (int i = 0; i < 40; i++) addSong(String.format("Song %02d", i), "song" + i + ".mp3");
        // Set before the page reopens, so every new player source reports 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        d.findViewById(R.id.nav_dashboard_music).performClick();
        AppHost.await(() -> false, 300);
        RecyclerView songs = d.findViewById(R.id.song_list_view);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) songs.getAdapter();
        assertEquals(40, rows.getItemCount());
        for (int i = 0; i < 40; i++) {
            // Each position is bound into a fresh holder instead of reading laid-out children,
            // because only visible rows are attached.
            RecyclerView.ViewHolder row = rows.createViewHolder(songs, 0);
            rows.bindViewHolder(row, i);
            assertEquals(String.format("Song %02d", i), ((TextView) row.itemView.findViewById(R.id.song_name_tx)).getText().toString());
        }
        // leaving the page while paused releases the player
        MediaPlayer player = players.get(players.size() - 1);
        d.findViewById(R.id.play_btn).performClick();
        assertTrue(AppHost.await(player::isPlaying, 5000));
        // Play then play again leaves the player paused before the page is left.
        d.findViewById(R.id.play_btn).performClick();
        d.findViewById(R.id.nav_dashboard_color).performClick();
        // END is the player state after release.
        assertTrue(AppHost.await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END, 5000));
    }

    @Test
    public void musicAndMicNeedTheMeshConnection() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DashboardActivity d = dashboard(did, 5);
        // After the disconnect the wait polls until the mesh adapter's status is no longer 200.
        MainConnection.share().disconnect();
        assertTrue(AppHost.await(() -> MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus() != 200, 5000));
        d.findViewById(R.id.nav_dashboard_music).performClick();
        AppHost.await(() -> false, 300);
        // The collected dialog texts are the assertion message, showing what was shown if the hint
        // is missing.
        assertTrue(dialogs(d), dialogs(d).contains(d.getString(R.string.hint_need_connect_device)));
        // The content area still holds the ColorFragment, so the music page did not open.
        assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof com.gartalin.eiq.dashboard.color.ColorFragment);
    }

    @Test
    public void lightMic() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DashboardActivity d = dashboard(did, 5);
        d.findViewById(R.id.nav_dashboard_mic).performClick();
        AppHost.await(() -> false, 300);
        d.findViewById(R.id.record_fab).performClick();
        // the host's recorder reports no sound: each tick sends the quiet colour
        assertTrue(AppHost.await(() -> light.getRed() == 5 && light.getGreen() == 0 && light.getBlue() == 0, 10000));
        // Stopping the recording and then setting blue checks, over one more second, that no later
        // tick overwrites the colour.
        d.findViewById(R.id.record_fab).performClick();
        setLight(LightRequest.setColor(0, 0, 255));
        assertTrue(AppHost.await(() -> light.getBlue() == 255, 10000));
        AppHost.await(() -> false, 1000);
        assertEquals(255, light.getBlue());
    }

    /** The host's microphone, held by another app: start fails. */
    @org.robolectric.annotation.Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        protected void start() {
            // Throws from start, the way MediaRecorder.start fails when the microphone is taken.
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusyRecorder.class)
    public void lightMicBusy() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DashboardActivity d = dashboard(did, 5);
        d.findViewById(R.id.nav_dashboard_mic).performClick();
        AppHost.await(() -> false, 300);
        ImageView fab = d.findViewById(R.id.record_fab);
        // After the failed start the button keeps the ic_mic drawable.
        fab.performClick();
        // a start that fails shows no recording
        assertEquals(R.drawable.ic_mic, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void lightPicture() throws Exception {
        // NATIVE graphics mode lets the picture decode into a real Bitmap with readable pixels.
        DashboardActivity d = dashboard(did, 5);
        d.findViewById(R.id.nav_dashboard_pic).performClick();
        AppHost.await(() -> false, 300);
        ImageView pic = d.findViewById(R.id.pic_iv);
        RecyclerView list = d.findViewById(R.id.collect_list_view);
        // Waits for six saved pictures and for the image view to hold a BitmapDrawable.
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 6 && pic.getDrawable() instanceof BitmapDrawable, 10000));
        Bitmap bitmap = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // The centre pixel is the colour a tap at the view's centre should send. Only an up event
        // is dispatched, and each channel may be off by 1.
        int rgb = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        long t = SystemClock.uptimeMillis();
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pic.getWidth() / 2f, pic.getHeight() / 2f, 0));
        assertTrue(AppHost.await(() -> Math.abs(light.getRed() - Color.red(rgb)) <= 1
                && Math.abs(light.getGreen() - Color.green(rgb)) <= 1 && Math.abs(light.getBlue() - Color.blue(rgb)) <= 1, 10000));
    }

    /**
     * Reads a private field declared on the object's own class; a field inherited from a
     * superclass is not found and getDeclaredField throws.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void lightColor() throws Exception {
        NavigationActivity home = home(did, 5);
        // Sets the light through the mesh and waits until both the light and the cached status
        // report brightness 50, so the dashboard opens with that value.
        setLight(LightRequest.setLight(0.5f, 0.5f));
        assertTrue(AppHost.await(() -> light.getBrightness() == 50
                && MsgCenter.getInstance().getStatusSparse().get(5).brightness == 50, 5000));
        DashboardActivity d = open(home);
        SeekBar hueBar = d.findViewById(R.id.hue_bar);
        SeekBar brightnessBar = d.findViewById(R.id.brightness_bar);
        // The brightness bar shows 49 for a reported brightness of 50.
        assertEquals(49, brightnessBar.getProgress());

        turn(d.findViewById(R.id.color_picker));
        // After the quarter turn the light is in mode 0 with warm 0. Its largest channel is 0.51 ×
        // 255 + 0.5 = 130.55, truncated to 130, and its smallest channel is 0.
        assertTrue(AppHost.await(() -> light.getMode() == 0 && light.getWarm() == 0
                && Math.max(light.getRed(), Math.max(light.getGreen(), light.getBlue())) == (int) (0.51f * 255 + 0.5f)
                && Math.min(light.getRed(), Math.min(light.getGreen(), light.getBlue())) == 0, 5000));
        // the picker reports once more 300 ms after a fling
        AppHost.await(() -> false, 500);
        // This collect saves the colour from the turn.
        d.findViewById(R.id.collect_btn).performClick();

        slide(hueBar, 0.3f);
        int hue = hueBar.getProgress();
        // Example: progress 49 gives level (0.49 + 0.02) × 255 = 130.05, truncated to 130, and hue
        // 30 expects warm (int)(130 × 0.3) = 39.
        int level = (int) ((brightnessBar.getProgress() * 0.01f + 0.02f) * 255);
        assertTrue(hue > 0);
        assertTrue(AppHost.await(() -> light.getWarm() == (int) (level * (hue * 0.01f)), 10000));
        d.findViewById(R.id.collect_btn).performClick();
        // The two collect taps appended one type-4 row and one type-5 row after the nine starting
        // rows.
        assertEquals("[1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 5]", types(account.uid).toString());

        ((EditText) d.findViewById(R.id.brightness_et)).setText("40");
        // The typed value is sent as a percent brightness.
        d.findViewById(R.id.send_btn).performClick();
        assertTrue(AppHost.await(() -> light.getBrightness() == 40, 5000));

        RecyclerView saved = d.findViewById(R.id.collect_list_view);
        // The saved list holds five colours, and tapping the first card sends pure red.
        assertTrue(AppHost.await(() -> saved.getAdapter().getItemCount() == 5, 5000));
        saved.getChildAt(0).findViewById(R.id.color_card_view).performClick();
        assertTrue(AppHost.await(() -> light.getRed() == 255 && light.getGreen() == 0 && light.getBlue() == 0, 10000));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void lightColorTwiceAcrossTheSeamThenHeld() throws Exception {
        DashboardActivity d = dashboard(did, 5);
        View picker = d.findViewById(R.id.color_picker);
        // The wheel is drawn once before touching, as a real screen would have drawn it.
        picker.draw(new android.graphics.Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        // 30 degrees clockwise across the ring's left, twice: from hue 0 (no colour known) to 300
        float r = picker.getWidth() * 0.4f, x = picker.getWidth() / 2f - r * (float) Math.cos(Math.toRadians(15));
        // x sits left of centre by r·cos 15° and dy is r·sin 15°. The drag therefore goes from 15°
        // below the ring's leftmost point to 15° above it, 30° clockwise.
        float cy = picker.getHeight() / 2f, dy = r * (float) Math.sin(Math.toRadians(15));
        drag(picker, x, cy + dy, x, cy - dy);
        // The 500 ms pause lets the picker's late report after the fling arrive before the second
        // drag starts.
        AppHost.await(() -> false, 500);
        // the second time slowly: held still before the release, so no fling
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, cy + dy, 0));
        for (int i = 1; i <= 5; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, cy + dy - 2 * dy * i / 5, 0));
        }
        // A last move 480 ms after the fifth, at the same point, followed by an up at that time
        // means the view sees no velocity at release.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, cy - dy, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, cy - dy, 0));
        // Red close to blue with no green matches the hue 300 that two 30° steps reach.
        assertTrue(AppHost.await(() -> light.getRed() > 0 && light.getGreen() == 0
                && Math.abs(light.getRed() - light.getBlue()) <= 2, 5000));

        // a tap or a long press on a saved colour while the list is being updated, before its next layout
        RecyclerView saved = d.findViewById(R.id.collect_list_view);
        // Notifying without a layout pass means the card clicks below happen while the list's
        // positions are stale.
        saved.getAdapter().notifyDataSetChanged();
        saved.getChildAt(0).findViewById(R.id.color_card_view).performClick();
        saved.getChildAt(0).findViewById(R.id.color_card_view).performLongClick();

        // rebuilt without finishing, the old screen no longer listens to the connection
        d.recreate();
        AppHost.await(() -> false, 300);
        // After recreate, the old activity's connectionListener subscription must be disposed.
        assertTrue(((io.reactivex.disposables.Disposable) field(d, "connectionListener")).isDisposed());
    }

}
