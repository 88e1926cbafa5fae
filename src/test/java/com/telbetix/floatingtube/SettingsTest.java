/*
 * Drives SettingsActivity's preference list through taps on its rows and on the list dialogs those
 * rows open, then reads the stored values back. The region entries come from what MyApplication
 * fetched at start, so the test idles before building the screen. Choosing a language changes the
 * process-wide default locale, which restoreLocale puts back. A VideoActivity built afterwards
 * shows that the chosen language reaches another screen's resources.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

/** Settings: the language, the region switch and the region list MyApplication stored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read when the test instance is built, before any choice changes it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // LocaleContextWrapper sets the default locale for the process.
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void languageAndRegionFollowTheChoices() {
        // idle lets the region task begun in the application's onCreate finish before the screen
        // is built, so the entries asserted below are there.
        TestApp.idle(); // MyApplication's region fetch
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the fragment transaction and the creation of the preference views run.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListPreference region = (ListPreference) fragment.findPreference("pref_youtube_region");
        assertArrayEquals(new CharSequence[]{"United States", "United Kingdom", "Germany"}, region.getEntries());
        // The region list stays disabled until the switch in row 1 is turned on.
        assertFalse(region.isEnabled());

        click(list, 1); // region on
        assertTrue(region.isEnabled());
        // Row 2 opens the region list's dialog, in which choose then picks.
        click(list, 2);
        choose("DE", region);
        // Row 0 opens the language list.
        click(list, 0);
        choose("de", (ListPreference) fragment.findPreference("pref_language"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("pref_enable_region", false));
        assertEquals("DE", prefs.getString("pref_youtube_region", null));
        // The summary shows the entry that matches the stored value DE.
        assertEquals("Germany", region.getSummary());
        assertEquals("de", prefs.getString("pref_language", null));
        // The player's resources follow the chosen language.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class).get();
        // The activity is only built, not set up, yet its configuration already carries the chosen
        // language.
        assertEquals("de", player.getResources().getConfiguration().getLocales().get(0).getLanguage());

        click(list, 1); // region off again
        // The default of true makes this check fail if the key were missing.
        assertFalse(prefs.getBoolean("pref_enable_region", true));
        assertFalse(region.isEnabled());
    }

    private static void click(ListView list, int position) {
        // performItemClick needs the row's view, so the position must be among the list's laid-out
        // children.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry with the value in the list dialog the preference opened. */
    private static void choose(String value, ListPreference preference) {
        // The value's position among the entry values is also its row in the dialog's list.
        int index = Arrays.asList(preference.getEntryValues()).indexOf(value);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, items.getItemIdAtPosition(index));
        // Idles so the choice is stored and the dialog's main-looper work is done before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
