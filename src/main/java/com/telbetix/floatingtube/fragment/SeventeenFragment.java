package com.telbetix.floatingtube.fragment;

/**
 * Same list as VideoListFragment, for category 17.
 */
public class SeventeenFragment extends VideoListFragment
{
    public SeventeenFragment()
    {
        categoryId = "17";
    }
}
