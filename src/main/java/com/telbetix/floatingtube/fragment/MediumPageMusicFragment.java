package com.telbetix.floatingtube.fragment;

/**
 * Sets only a different category from the parent; everything else is inherited.
 */
public class MediumPageMusicFragment extends VideoListFragment {

    public MediumPageMusicFragment(){
        // Set in the constructor, so the first request from onViewCreated already uses it.
        categoryId = "20";
    }

}
