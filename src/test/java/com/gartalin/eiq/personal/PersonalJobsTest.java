/*
 * Opens the personal tab of the home activity and checks its version text, the activity each
 * button starts with its extras, the help screen's back button, and logout. setUp and tearDown
 * only start and stop the app host; the test signs in itself. Started activities are read from the
 * application's shadow queue, which click() drains before each tap so the returned intent belongs
 * to that tap.
 */
package com.gartalin.eiq.personal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.R;
import com.gartalin.eiq.account.AccountActivity;
import com.gartalin.eiq.collection.CollectionActivity;
import com.gartalin.eiq.gateway.GatewayActivity;
import com.gartalin.eiq.help.HelpActivity;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.more_service.ServicesActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Pops the next intent from the application's started-activity queue, or null once it is
     * empty.
     */
    private static Intent next() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /**
     * Draining the queue first means a leftover intent can't be mistaken for this click's intent.
     * If the click starts nothing, the result is null.
     */
    private static Intent click(Fragment page, int id) {
        while (next() != null) ;
        page.requireView().findViewById(id).performClick();
        return next();
    }

    /** personal-page: version, the screens its buttons open, help's back button, and logout. */
    @Test
    public void personalPageOpensItsScreensAndLogsOut() throws Exception {
        AppHost.signedIn("ann@example.com");
        NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_personal);
        // Idling runs the tab's fragment transaction before the page is looked up by its
        // "personal" tag.
        shadowOf(getMainLooper()).idle();
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("personal");
        assertTrue(page.isVisible());
        assertEquals("1.0.0", ((TextView) page.requireView().findViewById(R.id.version_tx)).getText().toString());

        assertEquals(GatewayActivity.class.getName(), click(page, R.id.gateway_btn).getComponent().getClassName());
        assertEquals(ServicesActivity.class.getName(), click(page, R.id.more_services_btn).getComponent().getClassName());
        // Album and colours open the same activity and differ only in "isPicture". The defaults
        // given are the opposite of the expected values, so a missing extra fails the check.
        Intent album = click(page, R.id.album_btn);
        assertEquals(CollectionActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getBooleanExtra("isPicture", false));
        Intent colours = click(page, R.id.color_btn);
        assertEquals(CollectionActivity.class.getName(), colours.getComponent().getClassName());
        assertFalse(colours.getBooleanExtra("isPicture", true));

        page.requireView().findViewById(R.id.help_btn).performClick();
        // Help goes through AppHost.follow rather than click(), so the test gets a live activity
        // whose back button it can press.
        Activity help = AppHost.follow();
        assertTrue(help instanceof HelpActivity);
        help.findViewById(R.id.back_btn).performClick();
        assertTrue(help.isFinishing());

        // Logout must open the account screen and finish the home activity.
        assertEquals(AccountActivity.class.getName(), click(page, R.id.logout_btn).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
