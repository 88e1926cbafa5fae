/*
 * Walks IntroActivity's four slides by clicking their visible buttons. It checks the intent each
 * button starts, the overlay-permission flow, and that Done finishes the intro and sets
 * PREF_KEY_SHOW_INTRO so MainActivity starts nothing. screen idles and then collects the window's
 * text through AppStartTest.dump. click finds a visible Button with exactly the given text,
 * asserts that it handled the click and idles.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.awesome.floatingtube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The first-run intro: its four slides, their buttons, and passing the last one. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void slidesButtonsAndPassingTheLastSlide() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(screen(intro).contains(intro.getString(R.string.description_1)));
        // The page button appears only from the second slide on.
        assertNull(button(intro, intro.getString(R.string.facebook_page)));
        click(intro, "Next");

        assertTrue(screen(intro).contains(intro.getString(R.string.description_2)));
        click(intro, intro.getString(R.string.facebook_page));
        Intent page = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/examplepage", page.getDataString());
        click(intro, "Next");

        assertTrue(screen(intro).contains(intro.getString(R.string.description_3)));
        click(intro, intro.getString(R.string.title_enable_permission));
        Intent settings = shadowOf(intro).getNextStartedActivity();
        // Without overlay permission, the button opens the overlay settings screen for this
        // package.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:" + intro.getPackageName(), settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are allowed, the same button only shows a granted toast.
        click(intro, intro.getString(R.string.title_enable_permission));
        assertEquals(intro.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        // The first Next on this slide requests the slide's permission instead of advancing, and
        // the second Next moves on.
        click(intro, "Next"); // asks for the slide's permission once
        // A permission request appears as a started activity whose action ends with
        // REQUEST_PERMISSIONS.
        assertTrue(shadowOf(intro).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        click(intro, "Next");

        assertTrue(screen(intro).contains(intro.getString(R.string.description_4)));
        click(intro, intro.getString(R.string.website));
        assertEquals("https://homepage.example", shadowOf(intro).getNextStartedActivity().getDataString());
        // The flag is still unset before Done is clicked.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("PREF_KEY_SHOW_INTRO", false));
        click(intro, "Done");

        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("PREF_KEY_SHOW_INTRO", false));
        // The launcher no longer opens the intro.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null here shows MainActivity started no activity, so it did not send the user back to
        // the intro.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static String screen(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        AppStartTest.dump(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void click(android.app.Activity activity, String text) {
        Button button = button(activity, text);
        assertTrue("no button " + text, button != null && button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        // Skips a view that is not visible together with its whole subtree, so hidden buttons
        // never match; the search is depth-first and the first match wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the button's CharSequence text exactly, including case.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
