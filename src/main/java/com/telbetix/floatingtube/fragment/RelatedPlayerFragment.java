/*
 * Replaces the inherited query with popular videos, passing the region and page token to
 * fetchCallback.
 */
package com.telbetix.floatingtube.fragment;

import tube.model.YoutubeQueries;

public class RelatedPlayerFragment extends VideoListFragment
{
    @Override
    public void loadVideos(String pageToken)
    {
       YoutubeQueries.loadPopularVideos(fetchCallback, region, pageToken);
    }
}
