/*
 * Tests the voice-services flow of ServicesActivity, whose navigation host moves between a list of
 * four services with enable or disable text, an auth-code screen with a link switch, copy and help
 * buttons, and a how-to picture. setUp signs a user into the in-memory cloud store and grants auth
 * 1 before the activity is built, so the list opens with Alexa enabled. Each lookup goes through
 * screen(), which idles the main looper first, so it returns whichever fragment navigation has
 * just made primary. Tests then change the stored user (token, auths) to steer what the server
 * side answers.
 */
package com.gartalin.eiq.more_service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    private ServicesActivity activity;
    /**
     * This is the store's own user record, so changing its auths or token changes what the
     * activity receives.
     */
    private CloudStore.User user;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.signedIn("ann@example.com");
        user = CloudStore.userByEmail("ann@example.com");
        // Granting auth 1 before the activity starts is why the first expected list reads off, on,
        // off, off.
        user.auths.add(1);
        activity = Robolectric.buildActivity(ServicesActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * The looper is idled first so pending navigation transactions commit before the primary
     * fragment is read.
     */
    private Fragment screen() {
        shadowOf(getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.services_nav_host);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static View view(Fragment screen, int id) {
        return screen.requireView().findViewById(id);
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /**
     * Returns false while any other screen is primary. This lets await poll until the list is back
     * and re-rendered with the texts in the order Tmall Genie, Alexa, Google Home, IFTTT.
     */
    private boolean listShows(String tmall, String alexa, String google, String ifttt) {
        Fragment list = screen();
        return list instanceof ServiceListFragment && text(list, R.id.tmall_genie_tx).equals(tmall)
                && text(list, R.id.alexa_tx).equals(alexa) && text(list, R.id.google_home_tx).equals(google)
                && text(list, R.id.ifttt_tx).equals(ifttt);
    }

    /** voice-services: list, link (code, copy), how-to picture, unlink, and the list follows each change. */
    @Test
    public void linkCopyHowToAndUnlink() throws Exception {
        // These are the localised enable and disable labels the list shows per service.
        String on = activity.getString(R.string.txt_enable), off = activity.getString(R.string.txt_disable);
        assertTrue(AppHost.await(() -> listShows(off, on, off, off), 5000));

        view(screen(), R.id.card_tmall).performClick();
        Fragment auth = screen();
        assertTrue(auth instanceof AuthCodeFragment);
        assertEquals("天猫精灵", text(auth, R.id.title_tx));
        CompoundButton enable = (CompoundButton) view(auth, R.id.enable_switch);
        assertFalse(enable.isChecked());
        // Switching on fetches a code asynchronously, so the test waits for non-empty text before
        // reading it and expects the id group to become visible.
        enable.performClick();
        assertTrue(AppHost.await(() -> !text(auth, R.id.auth_code_tx).isEmpty(), 5000));
        assertEquals(View.VISIBLE, view(auth, R.id.id_group).getVisibility());
        String code = text(auth, R.id.auth_code_tx);

        // Copying must put the code as the first clip item and show the copy_success toast.
        view(auth, R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        view(auth, R.id.help_btn).performClick();
        Fragment howTo = screen();
        assertTrue(howTo instanceof HowToLinkFragment);
        // The view keeps its image source in the private "uri" field, read here by reflection. A
        // resource uri ends in a slash and the numeric resource id, which proves help_type3 is the
        // picture shown.
        Field uri = SubsamplingScaleImageView.class.getDeclaredField("uri");
        uri.setAccessible(true);
        assertTrue(uri.get(view(howTo, R.id.help_iv)).toString().endsWith("/" + R.mipmap.help_type3));
        view(howTo, R.id.back_btn).performClick();

        assertTrue(CloudStore.redeemAuthCode(code)); // the voice platform links with the code
        // Going back to the list must reload link state from the store, so Tmall Genie now reads
        // enabled.
        view(screen(), R.id.back_btn).performClick();
        assertTrue(AppHost.await(() -> listShows(on, on, off, off), 5000));

        view(screen(), R.id.card_tmall).performClick();
        Fragment again = screen();
        // The switch opens checked because the code was redeemed.
        CompoundButton linked = (CompoundButton) view(again, R.id.enable_switch);
        assertTrue(linked.isChecked());
        linked.performClick();
        // Unlinking removes auth 3 from the stored user, the auth tied to Tmall Genie here.
        assertTrue(AppHost.await(() -> !user.auths.contains(3), 5000));
        view(again, R.id.back_btn).performClick();
        assertTrue(AppHost.await(() -> listShows(off, on, off, off), 5000));
    }

    /** voice-services: when the user centre refuses, the switch goes back. */
    @Test
    public void failureRollsSwitchBack() {
        // Alexa starts linked through the auth added in setUp.
        view(screen(), R.id.card_alexa).performClick();
        Fragment auth = screen();
        CompoundButton enable = (CompoundButton) view(auth, R.id.enable_switch);
        assertTrue(AppHost.await(enable::isChecked, 5000));
        // An expired token makes the user centre refuse the next request.
        user.token = "expired";
        enable.performClick();
        // The switch flips at once and then returns to checked when the refusal arrives, while
        // auth 1 stays on the user.
        assertFalse(enable.isChecked());
        assertTrue(AppHost.await(enable::isChecked, 5000));
        assertTrue(user.auths.contains(1));

        view(auth, R.id.back_btn).performClick();
        view(screen(), R.id.card_tmall).performClick();
        Fragment tmall = screen();
        CompoundButton link = (CompoundButton) view(tmall, R.id.enable_switch);
        // With the token still expired, the Tmall Genie link request is refused, so the switch
        // rolls back to off and no code group is shown.
        link.performClick();
        assertTrue(link.isChecked());
        assertTrue(AppHost.await(() -> !link.isChecked(), 5000));
        assertEquals(View.GONE, view(tmall, R.id.id_group).getVisibility());
    }
}
