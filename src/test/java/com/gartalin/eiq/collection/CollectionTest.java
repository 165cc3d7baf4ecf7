/*
 * Drives the collection screen, reached from the personal page of the navigation screen, and
 * checks both the grid and the rows the collection table holds. Each test starts AppHost and signs
 * in a new account, and stops AppHost afterwards; the account's uid selects the rows that
 * DashboardTest.types reads. The pictures test runs one cycle in order: it adds a picture from the
 * album, selects and deletes in edit mode, then takes a photo while the activity is rebuilt from
 * saved state. The colours test checks the grid count and that adding is hidden.
 */
package com.gartalin.eiq.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.DashboardTest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.index.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Set by setUp for each test; its uid keys the collection rows that the assertions read back.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.signedIn("album@example.com");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Opens the navigation screen and switches to its personal page, then taps the given button.
     * It returns the activity that AppHost.follow reports for that tap. The await on a condition
     * that never holds only lets 300 ms of queued work run between the two clicks.
     */
    private CollectionActivity fromPersonalPage(int button) throws Exception {
        NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        home.findViewById(R.id.navigation_personal).performClick();
        AppHost.await(() -> false, 300);
        home.findViewById(button).performClick();
        return (CollectionActivity) AppHost.follow();
    }

    @Test
    public void picturesBrowseAddFromAlbumAndDelete() throws Exception {
        // The album result is read through a provider under the media authority, so
        // DashboardTest.Media is registered first; both storage permissions are granted up front.
        Robolectric.setupContentProvider(DashboardTest.Media.class, "media");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CollectionActivity c = fromPersonalPage(R.id.album_btn);
        RecyclerView grid = c.findViewById(R.id.collect_list_view);
        // The account starts with six tiles here, matching the six type-1 rows at the front of the
        // table.
        assertTrue(AppHost.await(() -> grid.getChildCount() == 6, 5000));

        c.findViewById(R.id.add_btn).performClick();
        DashboardTest.pick(c, c.getString(R.string.txt_upload_from_album));
        ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/cat.jpg");
        // Media.insert numbers rows by list size, so the picked uri ends in id 1; the screen reads
        // the DATA path back through that uri.
        Uri picked = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppHost.await(() -> grid.getChildCount() == 7, 5000));
        // The new picture shows as a seventh tile and as one more type-1 row appended after the
        // nine existing rows.
        assertEquals("[1, 1, 1, 1, 1, 1, 4, 4, 4, 1]", DashboardTest.types(account.uid).toString());

        // Edit mode shows the bar with the remove button, checked once 300 ms have passed.
        c.findViewById(R.id.edit_btn).performClick();
        AppHost.await(() -> false, 300);
        assertEquals(View.VISIBLE, c.findViewById(R.id.linearLayout).getVisibility());
        // Selecting the first and seventh tiles removes the oldest and the newest type-1 rows.
        // That leaves five tiles and eight rows, and the edit bar hides again.
        grid.getChildAt(0).performClick();
        grid.getChildAt(6).performClick();
        c.findViewById(R.id.remove_btn).performClick();
        assertTrue(AppHost.await(() -> grid.getChildCount() == 5, 5000));
        assertEquals("[1, 1, 1, 1, 1, 4, 4, 4]", DashboardTest.types(account.uid).toString());
        assertEquals(View.GONE, c.findViewById(R.id.linearLayout).getVisibility());

        // a photo: the screen is rebuilt while the camera is in front, and the photo's file is saved
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        c.findViewById(R.id.add_btn).performClick();
        DashboardTest.pick(c, c.getString(R.string.take_photo));
        ShadowActivity.IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Saving state into a bundle and building a new activity from the same intent and that
        // bundle imitates the screen being rebuilt while the camera is in front. The capture
        // result goes to the new instance, so the pending photo has to survive through the bundle.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(c, state);
        ActivityController<CollectionActivity> again = Robolectric.buildActivity(CollectionActivity.class, c.getIntent()).setup(state);
        shadowOf(again.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A null result intent still adds one type-1 row at the end.
        assertEquals("[1, 1, 1, 1, 1, 4, 4, 4, 1]", DashboardTest.types(account.uid).toString());
        // Reads the newest collection row straight through Room's open helper; its url must end
        // with temp1.png, the file the capture was written to.
        try (Cursor k = AppDatabase.getInstance(c).getOpenHelper().getReadableDatabase()
                .query("SELECT url FROM collection ORDER BY rowid DESC LIMIT 1")) {
            assertTrue(k.moveToFirst() && k.getString(0) != null && k.getString(0).endsWith("temp1.png"));
        }
        // The rebuilt activity was built here, outside fromPersonalPage, so it is paused, stopped
        // and destroyed here.
        again.pause().stop().destroy();
    }

    @Test
    public void colorsShowTheSavedColours() throws Exception {
        // Through the colour button the grid shows three saved colours, and the add button is
        // hidden.
        CollectionActivity c = fromPersonalPage(R.id.color_btn);
        RecyclerView grid = c.findViewById(R.id.collect_list_view);
        assertTrue(AppHost.await(() -> grid.getChildCount() == 3, 5000));
        assertEquals(View.GONE, c.findViewById(R.id.add_btn).getVisibility());
    }
}
