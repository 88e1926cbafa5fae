package com.telbetix.floatingtube.fragment;

/**
 * Sets only a different category from the parent; all loading logic is inherited.
 */
public class LargePageMusicFragment extends VideoListFragment {

    public LargePageMusicFragment(){
        // Set in the constructor, so the first request from onViewCreated already uses it.
        categoryId = "24";
    }

}
