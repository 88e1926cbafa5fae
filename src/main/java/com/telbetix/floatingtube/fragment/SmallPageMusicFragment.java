package com.telbetix.floatingtube.fragment;

/**
 * Sets only a different category from the parent; everything else is inherited.
 */
public class SmallPageMusicFragment extends VideoListFragment {

    public SmallPageMusicFragment(){
        // Set in the constructor, so the first request from onViewCreated already uses it.
        categoryId = "25";
    }
}
