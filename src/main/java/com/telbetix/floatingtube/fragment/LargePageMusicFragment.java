package com.telbetix.floatingtube.fragment;

/**
 * Sets only a larger page size than the parent; all loading logic is inherited.
 */
public class LargePageMusicFragment extends VideoListFragment {

    public LargePageMusicFragment(){
        // Set in the constructor, so the first request from onViewCreated already uses it.
        pageSize = "24";
    }

}
