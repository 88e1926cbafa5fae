/*
 * Shows a channel's content in two swipeable tabs. onCreate reads the "channelId" string extra
 * from the launching intent and builds a pager adapter whose fragments are created with that id.
 * It then links the tab strip to the pager, so tab labels come from the adapter. The inner adapter
 * is non-static and reads channelId from the enclosing activity whenever the pager asks for a
 * page, so channelId has to be set before the adapter is attached, as onCreate does. Up navigation
 * in the toolbar is routed to normal back behaviour.
 */
package com.telbetix.floatingtube;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.fragment.ChannelVideosFragment;
import com.telbetix.floatingtube.fragment.PlaylistVideosFragment;

public class ChannelActivity extends BaseActivity {

    private ChannelPagerAdapter pagerAdapter;
    private String channelId;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If the extra is absent, channelId is null and that null is passed to both fragment
        // factories.
        channelId = getIntent().getStringExtra("channelId");


        // Order matters here: channelId is assigned above, before the pager can ask this adapter
        // for its first fragment.
        pagerAdapter = new ChannelActivity.ChannelPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and labels each with getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the toolbar carries no option items beyond Up.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the Up arrow enabled in onCreate; it is handled exactly like a Back
        // press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem runs only
     * when a page's fragment does not exist yet.
     */
    public class ChannelPagerAdapter extends FragmentPagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Creates the fragment for the given page.

            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = PlaylistVideosFragment.newInstance(channelId);
                    break;
                case 1:
                    fragment = ChannelVideosFragment.newInstance(channelId);
                    break;
                default:
                    fragment = new PlaylistVideosFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Keep this in step with the positions handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position not matched below returns a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.video_tab);
                    break;
                case 1:
                    title = getString(R.string.playlist_tab);
                    break;
                case 2:
                    title = "SECTION 3";
                    break;
            }
            return title;
        }
    }


}
