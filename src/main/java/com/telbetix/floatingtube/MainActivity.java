package com.telbetix.floatingtube;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.fragment.HomeFragment;
import com.telbetix.floatingtube.fragment.LargePageMusicFragment;
import com.telbetix.floatingtube.fragment.MediumPageMusicFragment;
import com.telbetix.floatingtube.fragment.SeventeenFragment;
import com.telbetix.floatingtube.fragment.SmallPageMusicFragment;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.RxRequests;

import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Launcher: shows the intro until it has been passed once, then the home and the category lists
 * in tabs, with a search box whose suggestions are fetched while typing.
 */
public class MainActivity extends BaseActivity {

    private static final String FACEBOOK_PAGE = "https://www.facebook.com/examplepage";
    private static final String COLUMN_SUGGESTION = "suggestion";

    SharedPreferences prefs;
    ViewPager viewPager;
    SearchView searchView;
    CursorAdapter suggestionAdapter;
    Disposable suggestionRequest;

    /**
     * Opens the app's page in the Facebook app when it is installed, else in a browser.
     */
    public static Intent getFacebookIntent(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_PAGE));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // IntroActivity stores the key when its last slide is passed.
        if (!prefs.getBoolean("PREF_KEY_SHOW_INTRO", false)) {
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{COLUMN_SUGGESTION}, new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                openSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                loadSuggestions(newText);
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestionAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    searchView.setQuery(cursor.getString(1), true);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_history:
                startActivity(new Intent(this, HistoryActivity.class));
                return true;
            case R.id.action_favourite:
                startActivity(new Intent(this, LikedActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the answer for the latest text is shown: a request still running is dropped.
     */
    void loadSuggestions(String text) {
        if (suggestionRequest != null) {
            suggestionRequest.dispose();
            suggestionRequest = null;
        }
        if (TextUtils.isEmpty(text)) {
            suggestionAdapter.changeCursor(null);
            return;
        }
        String language = prefs.getString("pref_language", "en");
        suggestionRequest = RxRequests.fetchList(0, text, language)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(final List<String> suggestions) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSuggestions(suggestions);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.log("suggestions failed " + throwable);
                    }
                });
    }

    void showSuggestions(List<String> suggestions) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", COLUMN_SUGGESTION});
        for (int i = 0; i < suggestions.size(); i++) {
            cursor.addRow(new Object[]{i, suggestions.get(i)});
        }
        suggestionAdapter.changeCursor(cursor);
    }

    void openSearch(String query) {
        if (TextUtils.isEmpty(query.trim())) return;
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query.trim());
        startActivity(intent);
        searchView.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (suggestionRequest != null) {
            suggestionRequest.dispose();
        }
    }

    /**
     * Page 0 is the home (top chart, music, my videos); the others list one video category each:
     * 17, 20, 24 and 25.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new SeventeenFragment();
                case 2:
                    return new MediumPageMusicFragment();
                case 3:
                    return new LargePageMusicFragment();
                case 4:
                    return new SmallPageMusicFragment();
                default:
                    return new HomeFragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.tab_sports);
                case 2:
                    return getString(R.string.tab_gaming);
                case 3:
                    return getString(R.string.tab_entertainment);
                case 4:
                    return getString(R.string.tab_news);
                default:
                    return getString(R.string.tab_home);
            }
        }
    }
}
