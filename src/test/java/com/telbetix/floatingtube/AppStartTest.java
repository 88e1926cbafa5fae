/*
 * Tests app start with Robolectric: the stored language, the regions fetched from the test server,
 * and the activity MainActivity launches on first run. printsTheFirstScreen marks the intro as
 * seen, starts MainActivity and prints each visible text depth-first.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: MyApplication (first-run language, regions), then the launcher MainActivity. {@link #printsTheFirstScreen} is the
 * README's start command: it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The application Robolectric creates for each test, so each test sees a first run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunOpensTheIntro() {
        assertTrue(app instanceof MyApplication);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Pops the last activity started, here the one MainActivity sent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRunStoresTheLanguageAndFetchesTheRegionsOnce() {
        TestApp.idle();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_language", null));
        // The region list is stored exactly as the JSON text built from the test server's
        // response.
        assertEquals("[{\"name\":\"United States\",\"gl\":\"US\"},{\"name\":\"United Kingdom\",\"gl\":\"GB\"},"
                + "{\"name\":\"Germany\",\"gl\":\"DE\"}]", app.getSharedPreferences("PREF_REGION", 0).getString("REGIONS", null));
        int fetched = regionRequests();
        // Running onCreate again on the same stored prefs must not send the regions request a
        // second time.
        app.onCreate(); // the next launch
        TestApp.idle();
        assertEquals(fetched, regionRequests());
    }

    @Test
    @Config(qualifiers = "fr")
    public void firstRunTakesTheDeviceLanguageWhenOffered() {
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_language", null));
    }

    @Test
    @Config(qualifiers = "ja")
    public void firstRunTakesEnglishForAnotherDeviceLanguage() {
        // Japanese is not offered, so English is stored instead.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_language", null));
    }

    private static int regionRequests() {
        int count = 0;
        for (String request : TestApp.server().requests) {
            // Counted by path prefix, so requests with any query string are included.
            if (request.startsWith("/youtube/v3/i18nRegions")) count++;
        }
        return count;
    }

    @Test
    public void printsTheFirstScreen() {
        // commit writes at once, before MainActivity reads the flag during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // With the flag set, MainActivity starts no other activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        StringBuilder screen = new StringBuilder();
        dump(activity.getWindow().getDecorView(), screen);
        System.out.println("First screen:\n" + screen);
        assertTrue(screen.length() > 0);
    }

    static void dump(View view, StringBuilder out) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only text views with non-empty text print, one per line, indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), out);
        }
    }
}
