package com.telbetix.floatingtube.fragment;

/**
 * Same list as VideoListFragment, requesting 17 items per page.
 */
public class SeventeenFragment extends VideoListFragment
{
    public SeventeenFragment()
    {
        pageSize = "17";
    }
}
