/*
 * Hosts three child fragments in one container and switches among them from a bottom navigation
 * bar, keeping the chosen tab across recreation. onCreate builds the three children, and
 * onViewCreated adds them under fixed tags only when the child manager does not already hold them.
 * onViewCreated also restores selectedItem from saved state, or defaults it to the menu_home id.
 * onResume replays selectItem for that id, which calls one of three show methods that detach the
 * other two tagged children and attach the chosen one. Every selection writes selectedItem, and
 * onSaveInstanceState stores it.
 */
package com.telbetix.floatingtube.fragment;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.awesome.floatingtube.R;

public class HomeFragment extends Fragment {

    /**
     * Only the first add in onViewCreated uses these instances; the show methods look children up
     * by tag, so after the child manager restores its own instances these fields are not the ones
     * on screen.
     */
    RelatedPlayerFragment topChartFragment;
    VideoListFragment musicFragment;
    MyVideoFragment myVideoFragment;
    private BottomNavigationView navigation;
    /**
     * Holds a menu item id such as R.id.menu_home, not a position, because onResume feeds it back
     * to findItem.
     */
    private int selectedItem;

    Fragment currentFragment = null;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        topChartFragment = new RelatedPlayerFragment();
        musicFragment = new VideoListFragment();
        myVideoFragment = new MyVideoFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        this.navigation = (BottomNavigationView) v.findViewById(R.id.navigation);

        // Returning true tells the bar to mark the tapped item as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                selectItem(item);
                return true;
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The children stay added while the pager detaches this page, so a rebuilt view reuses
        // them.
        if (getChildFragmentManager().findFragmentByTag("TAG_TOP_CHART") == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // All three children start attached in the same container; the selectItem call in
            // onResume detaches two of them.
            transaction.add(R.id.container, topChartFragment, "TAG_TOP_CHART");
            transaction.add(R.id.container, musicFragment, "TAG_MUSIC");
            transaction.add(R.id.container, myVideoFragment, "TAG_MYVIDEO");

            transaction.commit();
        }

        // A saved id wins over the default, so after rotation the same tab is shown again.
        if (savedInstanceState != null){
            selectedItem = savedInstanceState.getInt("arg_selected_item");
        } else {
            // Looking up the item and reading its id yields R.id.menu_home itself.
            selectedItem = navigation.getMenu().findItem(R.id.menu_home).getItemId();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the stored tab on every resume, so each return to this page runs one
        // detach/attach transaction for it.
        selectItem(navigation.getMenu().findItem(selectedItem));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each show method keeps exactly one tagged child attached by detaching the other two in the
     * same transaction; the three differ only in which tag is attached.
     */
    private void showTopChart(){
        RelatedPlayerFragment fragment = (RelatedPlayerFragment) getChildFragmentManager().findFragmentByTag("TAG_TOP_CHART");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_MUSIC"));
        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_MYVIDEO"));
        transaction.attach(fragment);

        // Every switch, including the one replayed in onResume, records an entry on the child
        // manager's back stack.
        transaction.addToBackStack(null);
        // Allows the switch even after state was saved; the tab survives anyway because
        // selectedItem is stored separately.
        transaction.commitAllowingStateLoss();
    }

    private void showMusic(){
        VideoListFragment fragment = (VideoListFragment) getChildFragmentManager().findFragmentByTag("TAG_MUSIC");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_TOP_CHART"));
        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_MYVIDEO"));
        transaction.attach(fragment);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showMyVideo(){
        MyVideoFragment fragment = (MyVideoFragment) getChildFragmentManager().findFragmentByTag("TAG_MYVIDEO");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_TOP_CHART"));
        transaction.detach(getChildFragmentManager().findFragmentByTag("TAG_MUSIC"));
        transaction.attach(fragment);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * An id matching no case changes no child but is still stored in selectedItem.
     */
    private void selectItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                showTopChart();
                break;
            case R.id.menu_music:
                showMusic();
                break;
            case R.id.menu_myvideo:
                showMyVideo();
                break;
        }

        selectedItem = item.getItemId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the tab id before the superclass saves, under the same key onViewCreated reads
        // back.
        outState.putInt("arg_selected_item", selectedItem);

        super.onSaveInstanceState(outState);
    }
}
