package com.telbetix.floatingtube;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.awesome.floatingtube.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tube.model.Region;

/**
 * The settings the lists and the player read: pref_language, pref_enable_region and
 * pref_youtube_region (a country code from the list MyApplication stored under "REGIONS").
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getActivity();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

            // Each language is shown in its own language, e.g. "es" as "español".
            String[] languages = getResources().getStringArray(R.array.language_values);
            String[] languageNames = new String[languages.length];
            for (int i = 0; i < languages.length; i++) {
                Locale locale = new Locale(languages[i]);
                languageNames[i] = locale.getDisplayLanguage(locale);
            }
            ListPreference language = new ListPreference(context);
            language.setKey("pref_language");
            language.setTitle(R.string.pref_language_title);
            language.setDialogTitle(R.string.pref_language_title);
            language.setEntries(languageNames);
            language.setEntryValues(languages);
            language.setDefaultValue("en");
            language.setSummary("%s");
            screen.addPreference(language);

            SwitchPreference enableRegion = new SwitchPreference(context);
            enableRegion.setKey("pref_enable_region");
            enableRegion.setTitle(R.string.pref_enable_region_title);
            enableRegion.setDefaultValue(false);
            screen.addPreference(enableRegion);

            // Empty until MyApplication has fetched and stored the regions once.
            List<Region> regions = loadRegions(context);
            String[] regionNames = new String[regions.size()];
            String[] regionCodes = new String[regions.size()];
            for (int i = 0; i < regions.size(); i++) {
                regionNames[i] = regions.get(i).displayName;
                regionCodes[i] = regions.get(i).countryCode;
            }
            ListPreference region = new ListPreference(context);
            region.setKey("pref_youtube_region");
            region.setTitle(R.string.pref_youtube_region_title);
            region.setDialogTitle(R.string.pref_youtube_region_title);
            region.setEntries(regionNames);
            region.setEntryValues(regionCodes);
            region.setDefaultValue("US");
            region.setSummary("%s");
            screen.addPreference(region);

            setPreferenceScreen(screen);
            // The dependency is looked up in the screen, so it is set once the screen is in place.
            region.setDependency("pref_enable_region");
        }

        /**
         * Reads the JSON that MyApplication stored, with the same type it was written with.
         */
        static List<Region> loadRegions(Context context) {
            String json = context.getSharedPreferences("PREF_REGION", Context.MODE_PRIVATE).getString("REGIONS", null);
            List<Region> regions = null;
            if (json != null) {
                regions = new Gson().fromJson(json, new TypeToken<ArrayList<Region>>() {}.getType());
            }
            return regions != null ? regions : new ArrayList<Region>();
        }
    }
}
