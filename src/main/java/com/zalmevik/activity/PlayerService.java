/*
 * Runs audio and video playback on ExoPlayer for a list of queued items, a page of favourites or a
 * single direct URI, and keeps one media notification in step with the playback. Control comes in
 * three ways: intents from notification buttons and audio-focus changes through onStartCommand,
 * direct calls from a bound client through LocalBinder, and the queue and cast-stop broadcasts.
 * Starting an item sets currentItem and streamInfo, then loadVideoDetail starts a StreamLoadTask.
 * Its result is posted to PlaybackHandler as STREAM_LOAD_COMPLETED, loadStreamUri picks a URI, and
 * prepareAndPlay builds a MediaSource and starts the player. These steps share queueCursor, uri,
 * resumePosition, the integer playbackState and a single PlayerCallback listener;
 * createPlayerIfNeeded builds players on demand and releaseAll takes them down.
 */
package com.zalmevik.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.awesome.floatingtube.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cast.PresentationService;
import com.exomedia.core.player.EventSource;
import com.exomedia.core.player.ExoTrackSelector;
import com.exomedia.core.player.FormatNames;
import com.exomedia.type.StreamType;
import com.exomedia.util.StreamTypeDetector;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.telbetix.floatingtube.MyApplication;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HistoryStore;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.QueueStore;
import com.telbetix.floatingtube.utils.RelatedStore;
import com.telbetix.floatingtube.utils.parcel.ItemSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

import tube.YoutubeExtractor;
import tube.model.ItemDetail;
import tube.model.YoutubeQueries;
import tube.items.YoutubeItem;

/**
 * Implements the video listener so size and first-frame events from the player arrive here
 * directly, and the adaptive source listener because the service passes itself as the event
 * listener when it builds HLS, DASH and SmoothStreaming sources.
 */
public class PlayerService extends Service implements SimpleExoPlayer.VideoListener, AdaptiveMediaSourceEventListener {


    /**
     * Receives every event the service reports; each call site checks for a null listener first,
     * so playback also runs with no client attached.
     */
    public interface PlayerCallback {
        /**
         * Gets the decoded pixel size only; a client that needs the display shape should use
         * getAspectRatio, which also applies the pixel aspect ratio.
         */
        void onVideoSizeChanged(int width, int height);

        /**
         * A null message means a generic failure (extraction returned nothing, or a player error);
         * a non-null one carries the errorReason text from the extractor.
         */
        void onMessage(String message);
        /**
         * Called with true whenever a new item starts loading; the only calls with false come when
         * a related-video lookup finds nothing usable.
         */
        void onLoadingStateChanged(boolean loading);

        void onReady();

        /**
         * Only sent for non-seekable timelines: true when the position is within 25 seconds of the
         * end of the window, false when it is further behind.
         */
        void onWindowChanged(boolean enabled);

        void onCompleted();

        /**
         * onPlayerReleasing and onPlayerReleased bracket the stop and release in releaseAll, so a
         * client can detach its surface in between.
         */
        void onPlayerReleasing();

        void onPlayerReleased();

        void onBuffering();

        /**
         * Sent once per needsSeek flag when the new timeline turns out to be seekable.
         */
        void onSeekToStart();


        /**
         * Follows changes to queue contents or position caused by loading, paging or stepping
         * through the queue.
         */
        void onQueueUpdated();

        void onPaused();

        void onPlaybackReset();

        void onDetailsUpdated();

        void onTracksUpdated();

        /**
         * Follows add or remove broadcasts and the first load of favourites, as opposed to
         * onQueueUpdated.
         */
        void onQueueChanged();

        /**
         * Only sent for the action_cancel intent, after playback is paused and the notification
         * removed; the service itself keeps running.
         */
        void onCanceled();

        void onFirstFrame();
    }


    /**
     * One meter for the whole process, shared by track selection and by the data-source factories,
     * so bandwidth measured on chunk loads feeds the adaptive choice of track.
     */
    private static final DefaultBandwidthMeter bandwidthMeter;

    static {
        // Turns on vector drawables from resources for the whole process before any notification
        // icon is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        bandwidthMeter = new DefaultBandwidthMeter();
    }


    /**
     * The URI the player is fed; item changes set it to null so that loadStreamUri picks a fresh
     * one from the extraction result.
     */
    private Uri uri;

    SharedPreferences preferences;
    AudioManager audioManager;
    /**
     * A partial wake lock taken in onCreate and released in onDestroy; if it could not be taken
     * the field stays null and the release failure is swallowed.
     */
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    HistoryStore historyStore;

    /**
     * Set to null at the end of onDestroy, so nothing may post messages or call cancelTasks after
     * that.
     */
    PlaybackHandler playerHandler;
    /**
     * The shuffle pool: non-null only while shuffle is on, and filled lazily by playRandomItem,
     * which removes each item it picks.
     */
    List<YoutubeItem> queue;
    /**
     * Rows over QueueStore, with the serialized item in column 1; the row the cursor is on is the
     * item treated as current for next, previous and the notification.
     */
    Cursor queueCursor;
    /**
     * Rows of favourite ids in column 0; its position marks how far favourites have been fetched,
     * in batches of at most 50, so later batches continue after it.
     */
    Cursor favouriteCursor;

    /**
     * Each running task is kept in a field so that cancelTasks and loadVideoDetail can cancel it
     * before a newer request starts.
     */
    protected StreamLoadTask loadTask;
    protected AsyncTask detailTask;
    MediaSource mediaSource;
    AsyncTask relatedTask;
    AsyncTask nextTask;

    /**
     * Remembers items played one at a time, so loadSmartRelated can prefer a related video not
     * played before; a multi-item play clears it.
     */
    RelatedStore relatedStore;

    /**
     * Stores the size and pixel ratio for getAspectRatio and getVideoWidth/Height before
     * forwarding the size to the listener.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Logger.log("onVideoSizeChanged " + width + " " + height + " " + pixelWidthHeightRatio);
        this.videoWidth = width;
        this.videoHeight = height;
        aspectRatio = pixelWidthHeightRatio;
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Forwards the first rendered frame so a client can show video only once there is a frame to
     * show.
     */
    @Override
    public void onRenderedFirstFrame() {
        if (listener != null) {
            listener.onFirstFrame();
        }
    }

    /**
     * Runs from PlaybackHandler after a stream was extracted. It chooses the HLS URL first, then
     * DASH, then the first progressive URL, records the video in history and prepares the source.
     * With no streamInfo it only asks startPlayback to continue what is already there.
     */
    private void loadStreamUri() {
        if (streamInfo != null) {

            try {
                // If none of the three sources exists, the chain ends in a null dereference or
                // Uri.parse(null), and the NullPointerException is caught, so the method returns
                // without touching history or the player.
                uri = Uri.parse(streamInfo.hlsUrl != null ? streamInfo.hlsUrl : streamInfo.dashUrl != null ? streamInfo.dashUrl : streamInfo.streamUrls.get(0).getUrl());
            } catch (NullPointerException e) {
                ThrowableExtension.printStackTrace(e);
                return;
            }
            // History is written before preparing, so a video that later fails in the player is
            // still recorded as played.
            historyStore.push(streamInfo.videoId);
            prepareAndPlay();
        } else {
            startPlayback(false);
        }
    }

    /**
     * Extracts stream data for one video id in the background. It holds the service only through a
     * WeakReference, so once the reference is cleared the result is dropped instead of applied.
     */
    private static class StreamLoadTask extends AsyncTask {
        WeakReference<PlayerService> serviceRef;

        StreamLoadTask(PlayerService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        /**
         * Delegates to onStreamLoaded, which also serves as the single place where results are
         * handled.
         */
        @Override
        protected void onPostExecute(Object object) {
            onStreamLoaded((ItemDetail) object);
        }

        /**
         * execute is always called with a String array, and the cast depends on that; the first
         * element is the video id.
         */
        @Override
        protected Object doInBackground(final Object[] objects) {
            return loadStream((String[]) objects);
        }

        /**
         * Any of the three caught exceptions turns into a null result, which onStreamLoaded
         * reports through onMessage(null) like any other failure.
         */
        protected ItemDetail loadStream(String... params) {
            try {
                return YoutubeExtractor.extractVideo(serviceRef.get(), true, params[0]);

            } catch (UnsupportedEncodingException e) {
                ThrowableExtension.printStackTrace(e);

            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);

            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }

        /**
         * On an extractor error reason or a null result the service is marked failed (state 4),
         * leaves the foreground while keeping its notification, and shows it as paused. On success
         * the result replaces streamInfo and loadStreamUri is started by a handler message instead
         * of being called directly.
         */
        protected void onStreamLoaded(ItemDetail item) {
            super.onPostExecute(item);

            if (serviceRef.get() != null) {
                PlayerService service = serviceRef.get();
                if (item != null) {
                    if (item.errorReason != null) {
                        //show error
                        if (service.listener != null)
                            service.listener.onMessage(item.errorReason);
                        service.setPlaybackState(4);
                        service.stopForeground(false);
                        service.updateNotification(Floating2Service.PlaybackState.PAUSED);
                    } else {
                        //prepare uri
                        service.streamInfo = item;
                        service.playerHandler.sendEmptyMessage(LoadMethod.STREAM_LOAD_COMPLETED);
                    }
                } else {
                    if (service.listener != null)
                        service.listener.onMessage(null);
                    service.setPlaybackState(4);
                    service.stopForeground(false);
                    service.updateNotification(Floating2Service.PlaybackState.PAUSED);
                }
            }
        }
    }

    /**
     * What the client asked for; the renderer is also disabled whenever the screen is off, which
     * onTracksChanged checks each time tracks change.
     */
    private boolean videoEnabled = true;
    /**
     * The fixed-track choice made through setResolution; every item change resets it to null so
     * the next stream starts adaptive.
     */
    MappingTrackSelector.SelectionOverride selectionOverride = null;


    /**
     * Works in two modes. For a progressive stream (type UNKNOWN with a resolutions list) index
     * selects an entry of streamUrls; the position is saved and the source prepared again, so both
     * lists must line up. For adaptive streams format is a key from getResolutions: "-1" clears
     * the override on renderer 0, otherwise "1,3,abc,1280" selects group 1, track 3, and the
     * fourth field goes to ExoTrackSelector.setOverride. Nothing happens if index equals the
     * current selection.
     */
    public void setResolution(int index, String format) {
        if (selectedResolution != index) {
            selectedResolution = index;
            if (isPlayerReady() && streamType == StreamType.UNKNOWN && streamInfo != null && streamInfo.resolutions != null) {
                resumePosition = player.getCurrentPosition();
                uri = Uri.parse(streamInfo.streamUrls.get(selectedResolution).getUrl());
                playerHandler.sendEmptyMessage(LoadMethod.SOURCE_PREPARE);
            } else if (isPlayerReady() && trackSelector != null) {
                if (format.equals("-1")) {
                    selectionOverride = null;
                    trackSelector.clearOverride(0);
                } else {
                    if (trackSelector.getCurrentMappedTrackInfo() != null) {
                        selectedFormatId = format;
                        String[] data = format.split(",");
                        int groupIndex = Integer.parseInt(data[0]);
                        int trackIndex = Integer.parseInt(data[1]);
                        selectionOverride = new MappingTrackSelector.SelectionOverride(FormatNames.SELECTION_FACTORY, groupIndex, trackIndex);
                        trackSelector.setOverride(0, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0), selectionOverride, Integer.parseInt(data[3]));
                    }
                }
            }
        }
    }

    /**
     * Renderer 0 is the video renderer here, and it is changed only on a transition between
     * enabled and disabled. Disabling is skipped while a CastRemoteDisplayLocalService instance
     * exists, but the requested value is stored either way.
     */
    public void setVideoEnabled(boolean enabled) {
        if (trackSelector != null) {
            if (videoEnabled && !enabled && CastRemoteDisplayLocalService.getInstance() == null) {
                Logger.log("disable video");
                trackSelector.setRendererDisabled(0, true);
            } else if (!videoEnabled && enabled) {
                Logger.log("enable video");
                trackSelector.setRendererDisabled(0, false);
            }
        }
        this.videoEnabled = enabled;
    }

    /**
     * The flag is consumed by the next onTimelineChanged: a non-seekable timeline jumps to the end
     * of its window, and a seekable one reports onSeekToStart.
     */
    public void markNeedsSeek() {
        needsSeek = true;
    }


    /**
     * Registered in onCreate for ADD_TO_QUEUE and REMOVE_FROM_QUEUE. Intents without the
     * VIDEO_TUBE extra are ignored, and any exception is swallowed, so the listener is told only
     * after a change went through. A missing POS extra becomes -1, which removeFromQueue treats as
     * no store removal.
     */
    BroadcastReceiver queueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("VIDEO_TUBE")) {

                if (intent.getAction().equals("ADD_TO_QUEUE")) {
                    try {
                        addToQueue(intent.getParcelableExtra("VIDEO_TUBE"));
                        if (listener != null) {
                            listener.onQueueChanged();
                        }
                    } catch (Exception e) {

                    }
                } else if (intent.getAction().equals("REMOVE_FROM_QUEUE")) {
                    try {
                        removeFromQueue(intent.getParcelableExtra("VIDEO_TUBE"), intent.getIntExtra("POS", -1));
                        if (listener != null) {
                            listener.onQueueChanged();
                        }
                    } catch (Exception e) {

                    }
                }

            }
        }
    };


    /**
     * Registered through LocalBroadcastManager. It pauses playback, stops the remote display
     * service if one is running and brings the video activity back to the front.
     */
    BroadcastReceiver castStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_stop_casting")) {
                pauseAndNotify();
                if (CastRemoteDisplayLocalService.getInstance() != null) {
                    CastRemoteDisplayLocalService.stopService();
                }
                openVideoActivity();

            }
        }
    };


    /**
     * Holds one of Player's REPEAT_MODE constants, which only onCompletion reads; the mode is
     * never handed to the player itself.
     */
    public int getRepeatMode() {
        return repeatMode;
    }


    public boolean isShuffle() {
        return shuffle;
    }


    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Turning shuffle on starts an empty pool, which playRandomItem fills from QueueStore on first
     * use. Turning it off moves the cursor to the current item's row, so sequential next and
     * previous continue from there, and then drops the pool.
     */
    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        if (shuffle) {
            queue = new ArrayList<>();
        } else {
            if (currentItem != null) {
                int pos = QueueStore.getInstance(this).indexOf(currentItem.itemId);
                if (pos >= 0 && queueCursor != null) {
                    queueCursor.moveToPosition(pos);
                }
            }
            if (queue != null) {
                queue.clear();
            }
            queue = null;
        }
    }


    //Event Listener
    Player.EventListener playerListener = new Player.EventListener() {


        // Decides live versus on-demand from the last window: a dynamic window makes the stream
        // non-seekable. The shared window object is filled by getWindow and then read for its
        // duration below; on an empty timeline it is not refilled, so the values come from the
        // last window read. Example for a live window of 120000 ms: at position 90000 the gap is
        // 30000, so onWindowChanged(false); at 100000 the gap is 20000, so true.
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Logger.log("onTimelineChanged " + timeline.getWindowCount() + " " + timeline.getPeriodCount());
            seekable = !timeline.isEmpty() && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;

            Logger.log("CURRENT " + player.getCurrentPosition() + "  " + seekable);
            if (!seekable) {
                if (needsSeek) {
                    needsSeek = false;
                    // Jumping to the window duration puts a live stream at its newest content; the
                    // flag is cleared first so only the first timeline after preparing triggers
                    // the jump.
                    player.seekTo(window.getDurationMs());
                }

                if (window.getDurationMs() - player.getCurrentPosition() >= 25000) {
                    if (listener != null)
                        listener.onWindowChanged(false);
                } else {
                    if (listener != null)
                        listener.onWindowChanged(true);
                }
            } else {
                if (needsSeek) {
                    needsSeek = false;
                    if (listener != null) {
                        listener.onSeekToStart();
                    }
                }

            }
        }

        // Keeps the new selections for getResolutions and getSelectedResolution, logs unsupported
        // track types, and then sets the video renderer again from both videoEnabled and the
        // screen state. Because this runs on every track change, a track switch while the screen
        // is off keeps the video off.
        @Override
        public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
            Logger.log("onTracksChanged");
            PlayerService.this.trackSelections = trackSelections;
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            if (info != null) {
                if (info.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    Logger.log(getString(R.string.error_unsupported_video));
                }
                if (info.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    Logger.log(getString(R.string.error_unsupported_audio));
                }
            }
            if (videoEnabled && isScreenOn()) {
                trackSelector.setRendererDisabled(0, false);
            } else {
                trackSelector.setRendererDisabled(0, true);
            }
            if (listener != null)
                listener.onTracksUpdated();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Logger.log("onLoadingChanged " + isLoading);
        }

        // Maps player states onto the service's playbackState and notification. The order matters:
        // ENDED runs onCompletion only while the service state is 0, and it sets state 2 before
        // doing so, so a repeated ENDED event does not advance the queue twice.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            Logger.log("onPlayerStateChanged " + playWhenReady + " " + playbackState);

            if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
                if (listener != null)
                    listener.onBuffering();
            }
            // Ready and wanting to play means playing, so the state goes to 0 and the notification
            // shows a Pause button.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                setPlaybackState(0);
                updateNotification(Floating2Service.PlaybackState.PLAYING);
            }


            if (playbackState == Player.STATE_ENDED && PlayerService.this.playbackState == 0) {
                setPlaybackState(2);
                updateNotification(Floating2Service.PlaybackState.PAUSED);
                onCompletion();

            } else if (playbackState == Player.STATE_READY) {
                setPlaybackState(0);

                // The first READY after each release means the source is open (onPrepared); later
                // READY events with playWhenReady set only tell the client it can show playback.
                if (!prepared) {
                    onPrepared();
                } else if (listener != null && playWhenReady) {
                    listener.onReady();
                }

            }

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        // Sorts errors by their message text: falling behind the live window rebuilds the player
        // through reloadOnError(true), HTTP data-source errors only mark the state failed, and
        // anything else marks it failed and reports onMessage(null), but only when a listener is
        // attached. In every case the notification is removed.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String message = error.getMessage();

            Logger.log("onPlayerError " + message + " errr " + error.toString() + "  - " + error.type);
            if (message != null && message.equals("com.google.android.exoplayer.BehindLiveWindowException")) {
                reloadOnError(true);
            } else if (message != null && message.startsWith("com.google.android.exoplayer.upstream.HttpDataSource")){
                playbackState = 4;
            }else{
                if (listener != null) {
                    playbackState = 4;
                    listener.onMessage(null);
                }
            }
            removeNotification();
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };


    /**
     * With auto false this does nothing; only the automatic path rebuilds the player.
     */
    public void reloadOnError(boolean auto) {
        if (auto)
            reloadIfNeeded();
    }


    /**
     * Cancels any running extraction and starts a new one for the current item; startPlayback uses
     * it when the player has neither progress nor a source.
     */
    private void loadCurrentStream() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (currentItem != null) {
            loadTask = new StreamLoadTask(this);
            loadTask.execute(new String[]{currentItem.itemId});
        }
    }


    /**
     * True when the service is paused or failed, nothing has played yet (no player, position 0 or
     * duration 0) and the queue has no second row. For example, a failed first load of a single
     * item returns true, while the same failure in a three-item queue returns false.
     */
    public boolean isBuffering() {
        return (playbackState == 2 || playbackState == 4) && (player == null || player.getCurrentPosition() == 0 || player.getDuration() == 0) && !hasQueueNext();
    }

    /**
     * Set by markNeedsSeek and whenever an HLS source is built; cleared by the first timeline that
     * follows.
     */
    boolean needsSeek = false;

    /**
     * The type of the source built last by buildMediaSource; lastStreamType holds the type that
     * was prepared before, and is null after a release so that the next prepare does not rebuild
     * the player.
     */
    private StreamType streamType = StreamType.UNKNOWN;
    private StreamType lastStreamType = null;


    /**
     * Sends focus changes as service intents, so they go through the same handleIntent path as
     * notification buttons. A loss uses action_pause_not_user, which neither sets pausedByUser nor
     * gives up focus, so a later gain can resume with action_play. Ducking is ignored.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Intent startIntent = new Intent(getApplicationContext(), PlayerService.class);
                startIntent.setAction("action_pause_not_user");
                startService(startIntent);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Intent startIntent = new Intent(getApplicationContext(), PlayerService.class);
                startIntent.setAction("action_pause_not_user");
                startService(startIntent);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Intent startIntent = new Intent(getApplicationContext(), PlayerService.class);
                startIntent.setAction("action_play");
                startService(startIntent);
            }
        }

    };

    /**
     * Prepares everything the other methods rely on: the handler, the wake and Wi-Fi locks (a
     * failure leaves them null), the shared window, the data-source factory, a main-thread handler
     * for media source events, and the two receivers that onDestroy unregisters. The receiver
     * registrations here and the unregistrations in onDestroy must stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("ON CREATE");
        playerReady = false;
        playerHandler = new PlaybackHandler(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayVideoService");
            wakeLock.acquire();
        } catch (Exception e) {

        }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Video");
            wifiLock.acquire();
        } catch (Exception e) {

        }
        window = new Timeline.Window();
        dataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter queueFilter = new IntentFilter("ADD_TO_QUEUE");
        queueFilter.addAction("REMOVE_FROM_QUEUE");
        registerReceiver(queueReceiver, queueFilter);

        IntentFilter stopCastFilter = new IntentFilter("action_stop_casting");
        LocalBroadcastManager.getInstance(this).registerReceiver(castStopReceiver, stopCastFilter);
        historyStore = HistoryStore.getInstance(this);
        relatedStore = RelatedStore.getInstance(this);
    }


    /**
     * With the meter, each load adds to the bandwidth estimate; DASH and SmoothStreaming manifests
     * are loaded through a factory without it, while their chunks use the metered one.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((MyApplication) getApplication()).createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Returns true only for a non-null intent without an action, that is, a plain start;
     * onStartCommand then creates the player. Every action, known or not, returns false, and a
     * null intent returns false as well.
     */
    private boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (action != null) {
            Logger.log("ACTION " + action);
            // A plain pause that leaves the notification up; action_stop_by_schedule also clears
            // the sleep time stored in the application.
            if (action.equals("action_stop")) {
                pauseAndNotify();
            } else if (action.equals("action_stop_by_schedule")) {
                pauseAndNotify();
                ((MyApplication) getApplication()).setSleepTime(null);
            } else if (action.equals("action_pause") || action.equals("action_pause_not_user")) {
                //pause playback
                if (isPlaying()) {
                    pauseAndNotify();
                }
                // Only the user pause records pausedByUser from the USER extra and gives up audio
                // focus; a focus-loss pause keeps focus so that regaining it can resume.
                if (action.equals("action_pause")) {
                    pausedByUser = intent.getBooleanExtra("USER", false);
                    try {
                        Logger.log("REMOVE AUDIO FOCUS");
                        audioManager.abandonAudioFocus(focusListener);
                    } catch (Exception e) {

                    }
                }
            } else if (action.equals("action_play")) {
                //resume playback
                pausedByUser = false;
                // A play request before any player exists is ignored; pausedByUser is cleared
                // either way.
                if (isPlayerReady()) {
                    startPlayback(true);
                }
            } else if (action.equals("ACTION_STOP_FLOATING")) {
                // Sent by tapping the notification body, whose content intent carries this action.
                openVideoActivity();
            } else if (action.equals("action_next")) {
                // Next and previous need an existing player, because the stepping methods pause it
                // first.
                if (isPlayerReady()) {
                    playNext();
                }
            } else if (action.equals("action_previous")) {
                if (isPlayerReady()) {
                    playPrevious();
                }
            } else if (action.equals("action_cancel")) {
                // Pauses playback, removes the notification and tells the client; the service and
                // the player stay alive.
                pauseAndNotify();
                removeNotification();
                if (listener != null)
                    listener.onCanceled();
            } else if (action.equals("action_resume_from_cast")) {
                openVideoActivity();
            }
            return false;
        }
        return true;
    }

    /**
     * Pauses first when a player exists, then starts VideoActivity with the KEY_IS_FROM_FLOATING
     * extra. NEW_TASK is needed because the start comes from a Service context rather than an
     * Activity.
     */
    public void openVideoActivity() {
        if (isPlayerReady()) {
            pauseAndNotify();
        }

        Intent i = new Intent(this, VideoActivity.class);
        i.putExtra("KEY_IS_FROM_FLOATING", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    /**
     * Only a plain start creates the player and resets seekable. START_NOT_STICKY means the system
     * does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean prepare = handleIntent(intent);
        if (prepare) {
            createPlayerIfNeeded();
            seekable = false;
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The order matters. The client hears about the reset, the track selector is reset, and
     * createPlayerIfNeeded runs, which also sets playbackState to -1. The source is prepared, and
     * startPlayback(false) then takes its general branch, because -1 with a non-local request
     * neither resumes nor does nothing; that branch requests audio focus and starts playing.
     */
    private void prepareAndPlay() {
        if (listener != null)
            listener.onPlaybackReset();
        if (trackSelector != null)
            trackSelector.reset();
        createPlayerIfNeeded();
        prepareUri(uri);
        startPlayback(false);

    }

    private boolean active = false;
    /**
     * Set by the first STATE_READY after a prepare and cleared in releaseAll, so each newly built
     * player reports onPrepared exactly once.
     */
    private boolean prepared = false;

    /**
     * True without a cursor, so the notification then offers no Prev button.
     */
    public boolean isFirstInQueue() {
        return queueCursor == null || queueCursor.isFirst();
    }


    /**
     * Starts both loads for the current item. If title or view count is missing, the details are
     * fetched and copied into currentItem, which is written back through QueueStore.add; the
     * stream extraction starts at the same time without waiting. Both earlier tasks are cancelled
     * first, so only the newest item's results land.
     */
    private void loadVideoDetail() {
        lastPosition = -1;
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (detailTask != null && !detailTask.isCancelled()) {
            detailTask.cancel(true);
            detailTask = null;
        }

        if (currentItem != null && (currentItem.title == null || currentItem.viewCount == null)) {
            String region = null;
            // The region is sent only when enabled in preferences, lowercased, with "US" as the
            // fallback, so "US" becomes "us".
            if (preferences.getBoolean("pref_enable_region", false))
                region = preferences.getString("pref_youtube_region", "US").toLowerCase();
            Logger.log("GET DETAIL BY ID");
            detailTask = YoutubeQueries.loadVideoDetails(new YoutubeQueries.ResultCallback() {
                @Override
                public void onItemsReceived(List<YoutubeItem> items) {

                }

                @Override
                public void onItemsFinished(List<YoutubeItem> items) {
                    Logger.log("getDetailById cb");
                    // cancelTasks sets detailTask to null, so a detail result that arrives after
                    // another item was started is ignored here.
                    if (items != null && items.size() > 0 && detailTask != null) {
                        currentItem.title = items.get(0).title;
                        currentItem.channelTitle = items.get(0).channelTitle;
                        currentItem.thumbnailUrl = items.get(0).thumbnailUrl;
                        currentItem.live = items.get(0).live;
                        currentItem.length = items.get(0).length;
                        currentItem.channelVideoCount = items.get(0).channelVideoCount;
                        currentItem.viewCount = items.get(0).viewCount;
                        Logger.log("getDetailById 111111111 " + currentItem.viewCount);
                        QueueStore.getInstance(PlayerService.this).add(currentItem);
                        if (listener != null)
                            listener.onDetailsUpdated();
                    }
                    detailTask = null;
                }

                @Override
                public void onPlaylistIdLoaded(String playListId) {

                }
            }, currentItem.itemId, region);
        }

        if (currentItem != null) {
            loadTask = new StreamLoadTask(this);
            loadTask.execute(new String[]{currentItem.itemId});
        }
    }

    /**
     * Only valid while shuffle is on, because queue must be non-null. An empty pool is refilled
     * from every QueueStore row, so each item plays once per round. loadMoreQueue may start
     * fetching a further page, whose playlist items are later added to the pool. With 3 items in
     * the pool, nextInt(3) picks index 0, 1 or 2, and that item leaves the pool.
     */
    private void playRandomItem() {
        if (queue.size() == 0) {
            for (int i = 0; i < QueueStore.getInstance(this).count(); i++) {
                queue.add(QueueStore.getInstance(this).getItem(i));
            }
        }
        loadMoreQueue();
        if (queue.size() > 0) {
            Random random = new Random();
            int pos = random.nextInt(queue.size());
            currentItem = queue.remove(pos);
            // The queue cursor follows the chosen item, so a queue row picked next is told apart.
            int index = QueueStore.getInstance(this).indexOf(currentItem.itemId);
            if (index >= 0 && queueCursor != null) {
                queueCursor.moveToPosition(index);
            }
            // Position, stream data and loading state are reset before the loads start, the same
            // as in the sequential path.
            resumePosition = 0;
            streamInfo = new ItemDetail(currentItem);
            if (listener != null) {
                listener.onLoadingStateChanged(true);
            }
            loadVideoDetail();
        }
    }

    /**
     * Shuffle with more than one row picks at random. Otherwise a single-row queue asks for a
     * related suggestion, and the last row either fetches the next playlist page, fetches the next
     * favourites batch, or wraps to the first row. Any other row simply advances. Playback is
     * paused before stepping, and the notification is set to PLAYING at the end even though the
     * new stream is still loading.
     */
    public void playNext() {
        Logger.log("NEXT ");
        if (queueCursor != null) {
            if (queueCursor.getCount() > 1 && isShuffle()) {
                playRandomItem();
            } else {
                if (queueCursor != null && queueCursor.getPosition() < queueCursor.getCount()) {
                    pauseAndNotify();
                    // With one row there is nothing to step to, so PlaybackHandler loads a related
                    // video, smart or plain depending on the SMART_SELECTED preference.
                    if (queueCursor.getCount() == 1) {
                        if (playerHandler != null)
                            playerHandler.sendEmptyMessage(LoadMethod.QUEUE_NEXT_SUGGEST);
                        return;
                    }
                    if (queueCursor.isLast()) {
                        YoutubeItem item = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
                        String region = null;
                        if (preferences.getBoolean("pref_enable_region", false))
                            region = preferences.getString("pref_youtube_region", "US").toLowerCase();

                        // The last row carries the token of the next playlist page. After the page
                        // is appended, refreshQueueCursor keeps the old position and moveToNext
                        // lands on the first new row.
                        if (item.nextPageToken != null) {

                            if (nextTask != null && !nextTask.isCancelled()) {
                                nextTask.cancel(true);
                            }
                            nextTask = YoutubeQueries.loadPlaylistItems(new YoutubeQueries.ResultCallback() {
                                @Override
                                public void onItemsReceived(List<YoutubeItem> items) {
                                    if (items != null) {
                                        for (YoutubeItem item : items) {
                                            QueueStore.getInstance(PlayerService.this).add(item);
                                        }
                                    }
                                }

                                @Override
                                public void onItemsFinished(List<YoutubeItem> items) {
                                    if (items != null) {
                                        if (listener != null)
                                            listener.onQueueUpdated();
                                        nextTask = null;
                                        selectedResolution = 0;
                                        uri = null;
                                        refreshQueueCursor();
                                        queueCursor.moveToNext();
                                        currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
                                        streamInfo = new ItemDetail(currentItem);
                                        if (listener != null) {
                                            listener.onLoadingStateChanged(true);
                                            listener.onQueueUpdated();

                                        }
                                        loadVideoDetail();
                                    }
                                }

                                @Override
                                public void onPlaylistIdLoaded(String playListId) {

                                }
                            }, item.playlistId, region, item.nextPageToken);
                            return;
                        } else if (favouriteCursor != null && !favouriteCursor.isLast()) {
                            // Joins up to 50 favourite ids with commas, moving favouriteCursor
                            // forward so that the next batch starts after the last id read.
                            String ids = "";
                            for (int i = 0; i < 50; i++) {
                                if (favouriteCursor.moveToNext()) {
                                    ids += favouriteCursor.getString(0);
                                    if (i < 49) {
                                        ids += ",";
                                    }
                                } else {
                                    break;
                                }
                            }

                            // No ids were left, so there is nothing to fetch and the client only
                            // refreshes its queue view.
                            if (TextUtils.isEmpty(ids)) {
                                if (listener != null)
                                    listener.onQueueUpdated();
                                return;
                            }
                            nextTask = YoutubeQueries.loadVideoDetails(new YoutubeQueries.ResultCallback() {
                                @Override
                                public void onItemsReceived(List<YoutubeItem> items) {
                                    for (YoutubeItem item : items) {
                                        QueueStore.getInstance(PlayerService.this).add(item);
                                    }
                                }

                                @Override
                                public void onItemsFinished(List<YoutubeItem> items) {
                                    if (items != null) {
                                        if (listener != null)
                                            listener.onQueueUpdated();
                                        nextTask = null;
                                        selectedResolution = 0;
                                        uri = null;
                                        refreshQueueCursor();
                                        queueCursor.moveToNext();
                                        currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
                                        streamInfo = new ItemDetail(currentItem);
                                        if (listener != null) {
                                            listener.onLoadingStateChanged(true);
                                            listener.onQueueUpdated();

                                        }
                                        loadVideoDetail();
                                    }
                                    nextTask = null;
                                }

                                @Override
                                public void onPlaylistIdLoaded(String playListId) {

                                }
                            }, ids, region);
                            return;
                        } else {
                            // Neither a next page nor further favourites exist, so the queue wraps
                            // to its first row.
                            queueCursor.moveToFirst();
                        }
                    } else {
                        queueCursor.moveToNext();
                    }
                    // Resetting the resolution and uri makes loadStreamUri choose anew for the new
                    // item instead of reusing the previous item's stream.
                    resumePosition = 0;
                    selectedResolution = 0;
                    uri = null;
                    currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
                    streamInfo = new ItemDetail(currentItem);
                    if (listener != null) {
                        listener.onLoadingStateChanged(true);
                        listener.onQueueUpdated();

                    }
                    loadVideoDetail();
                }
                updateNotification(Floating2Service.PlaybackState.PLAYING);
            }
        }
    }

    /**
     * Replaces the cursor with a fresh query placed at the old position, so newly added rows
     * become visible while the current row keeps its index; the old cursor is closed. If there was
     * no cursor, the new one stays before the first row.
     */
    private void refreshQueueCursor() {
        Cursor cursor = QueueStore.getInstance(this).getCursor();
        if (queueCursor != null) {
            cursor.moveToPosition(queueCursor.getPosition());
            queueCursor.close();
        }
        this.queueCursor = cursor;
    }

    /**
     * Steps back one row and wraps from the first row to the last; unlike playNext it never loads
     * pages. In shuffle mode with more than one row it also picks at random.
     */
    public void playPrevious() {
        if (queueCursor != null) {
            if (queueCursor.getCount() > 1 && isShuffle()) {
                playRandomItem();
            } else {
                if (queueCursor != null) {
                    pauseAndNotify();
                    if (!queueCursor.moveToPrevious()) {
                        queueCursor.moveToLast();
                    }
                    resumePosition = 0;
                    selectedResolution = 0;
                    uri = null;
                    currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
                    streamInfo = new ItemDetail(currentItem);
                    if (listener != null) {
                        listener.onLoadingStateChanged(true);
                        listener.onQueueUpdated();

                    }
                    loadVideoDetail();
                }
                updateNotification(Floating2Service.PlaybackState.PLAYING);
            }
        }
    }

    /**
     * Rebuilds the player after a live-window error: an existing player is released (which also
     * sets resumePosition to 0) and a new one is created. No source is prepared here, and any
     * fixed-track choice is dropped.
     */
    public void reloadIfNeeded() {
        if (playerReady) {
            Logger.log("toggleNewUrl");
            releaseAll(false);
        }
        createPlayerIfNeeded();
        selectionOverride = null;
    }

    /**
     * Always sets playbackState to -1, even when the player already exists, so startPlayback
     * treats it as idle. A new player gets adaptive track selection on the shared meter, allows
     * extension renderers, and sends its events to this service. A surface that is already known
     * is attached again, released is cleared and playerReady set.
     */
    private void createPlayerIfNeeded() {
        playbackState = -1;
        if (player == null) {
            Logger.log("CREATE NEW PLAYER");
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new ExoTrackSelector(trackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON), this.trackSelector, new DefaultLoadControl());
            player.addListener(playerListener);
            player.addVideoListener(this);
        }
        if (surfaceHolder != null) {
            player.setVideoSurface(surfaceHolder.getSurface());
        }
        this.released = false;
        this.playerReady = true;
    }

    /**
     * Uses isInteractive from API 20 on and the older isScreenOn before it.
     */
    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    private DataSource.Factory dataSourceFactory;
    private Timeline.Window window;
    /**
     * Whether the last timeline was on demand; prepareSource reads it to decide whether the player
     * state is reset, before the new source's timeline arrives.
     */
    private boolean seekable;
    private boolean playerReady;
    // -1 idle, 0 playing, 1 waiting to resume, 2 paused or completed, 4 failed
    private int playbackState;
    private EventSource eventSource;

    /**
     * Releases only the player and the audio capabilities receiver; unlike releaseAll it leaves
     * all other state alone and sends no listener callbacks.
     */
    public void releasePlayer() {
        if (player != null)
            player.release();
        player = null;
        if (audioCapabilitiesReceiver != null) {
            audioCapabilitiesReceiver.unregister();
            audioCapabilitiesReceiver = null;
        }
    }

    private SimpleExoPlayer player;
    boolean released = false;
    /**
     * The pixel width-to-height ratio reported by the player; the value here is used until the
     * first size event.
     */
    float aspectRatio = 4f / 3f;
    private SurfaceHolder surfaceHolder;
    private ExoTrackSelector trackSelector;
    private PlayerCallback listener;
    /**
     * In milliseconds; prepareSource seeks to it after preparing when it is above zero, and each
     * new item and each release reset it to 0.
     */
    long resumePosition = 0;
    protected AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private String[] formats;

    /**
     * An index into the key order of getResolutions (or into streamUrls for progressive streams),
     * which getSelectedResolution may overwrite from the live selection.
     */
    private int selectedResolution;
    String selectedFormatId = "";
    private int videoWidth;
    private int videoHeight;
    private CastDevice castDevice;
    private TrackSelectionArray trackSelections;
    /**
     * Before extraction this is built from the queued item itself; a successful StreamLoadTask
     * replaces it with the extractor's result.
     */
    private ItemDetail streamInfo;
    private YoutubeItem currentItem = null;

    /**
     * In progressive mode every resolution label is both key and value, in list order, so
     * duplicate labels collapse into one entry. Otherwise "-1" (Auto) comes first, followed by
     * each format renderer 0 can play, skipping webm containers. The key is
     * "group,track,id,width", which setResolution splits: a format with id x and width 1280 at
     * group 0, track 2 gives "0,2,x,1280".
     */
    public Map<String, String> getResolutions() {
        Map<String, String> resolutions = new LinkedHashMap<>();
        if (streamType == StreamType.UNKNOWN && streamInfo != null && streamInfo.resolutions != null) {
            for (int i = 0; i < streamInfo.resolutions.size(); i++) {
                resolutions.put(streamInfo.resolutions.get(i).getResolution(), streamInfo.resolutions.get(i).getResolution());
            }
        } else {
            resolutions.put("-1", "Auto");
            if (isPlayerReady() && trackSelections != null) {
                Logger.log("111");
                MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (trackInfo != null) {
                    TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(0);
                    for (int i = 0; i < trackGroupArray.length; i++) {
                        TrackGroup group = trackGroupArray.get(i);
                        for (int j = 0; j < group.length; j++) {

                            if (trackInfo.getTrackFormatSupport(0, i, j) == C.FORMAT_HANDLED) {
                                Format format = group.getFormat(j);
                                if (format.containerMimeType == null || !format.containerMimeType.contains("webm")) {
                                    resolutions.put(i + "," + j + "," + format.id + "," + format.width, FormatNames.getName(format));
                                }
                            }
                        }
                    }
                }
            }
        }
        return resolutions;
    }

    /**
     * The adaptive source events are received but only logged or ignored.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int i, int i1, Format format, int i2, Object o, long l, long l1, long l2) {

    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int i, int i1, Format format, int i2, Object o, long l, long l1, long l2, long l3, long l4) {

    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int i, int i1, Format format, int i2, Object o, long l, long l1, long l2, long l3, long l4) {
        Logger.log("onLoadCanceled");

    }

    @Override
    public void onLoadError(DataSpec dataSpec, int i, int i1, Format format, int i2, Object o, long l, long l1, long l2, long l3, long l4, IOException e, boolean b) {
        Logger.log("onLoadError");

    }

    @Override
    public void onUpstreamDiscarded(int i, long l, long l1) {
        Logger.log("onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int i, Format format, int i1, Object o, long l) {

    }


    /**
     * Message codes for PlaybackHandler; all messages are empty and carry only these codes.
     */
    private static class LoadMethod {
        public static final int SOURCE_PREPARE = 0;
        public static final int STREAM_LOAD_COMPLETED = 1;
        public static final int QUEUE_NEXT_SUGGEST = 2;
    }

    /**
     * Created in onCreate on the main thread, so its messages run later on the main looper, after
     * the task callback that posted them has returned.
     */
    private class PlaybackHandler extends Handler {

        WeakReference<Context> contextRef;

        public PlaybackHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Runs the step named by the code: preparing the current uri, using a freshly extracted
         * stream, or loading a related video when the queue has run out.
         */
        @Override
        public void handleMessage(Message message) {
            if (contextRef.get() != null) {
                switch (message.what) {
                    case LoadMethod.SOURCE_PREPARE:
                        prepareAndPlay();
                        break;

                    case LoadMethod.STREAM_LOAD_COMPLETED:
                        loadStreamUri();
                        break;
                    case LoadMethod.QUEUE_NEXT_SUGGEST:
                        //load next suggestion
                        if (listener != null)
                            listener.onLoadingStateChanged(true);
                        // SMART_SELECTED defaults to true, so unless it was turned off a related
                        // video not played before is preferred.
                        if (preferences.getBoolean("SMART_SELECTED", true)) {
                            loadSmartRelated();
                        } else {
                            loadRelatedItems();
                        }
                        break;
                }
            }
        }
    }

    private int repeatMode = Player.REPEAT_MODE_OFF;
    private boolean shuffle = false;


    /**
     * Unlike setVideoEnabled, this does not change the stored wish: it re-enables only if
     * videoEnabled is set, and it does not disable while a remote display service is running.
     */
    public void setVideoRendererDisabled(boolean disabled) {
        if (isPlayerReady()) {
            if (disabled && CastRemoteDisplayLocalService.getInstance() == null) {
                trackSelector.setRendererDisabled(0, true);
            } else if (videoEnabled) {
                trackSelector.setRendererDisabled(0, false);
            }
        }
    }


    /**
     * Rebuilds the notification with a Pause button in state 0 and a Play button otherwise;
     * without a player nothing is shown.
     */
    public void refreshNotification() {
        if (isPlayerReady()) {
            updateNotification(playbackState == 0 ? Floating2Service.PlaybackState.PLAYING : Floating2Service.PlaybackState.PAUSED);
        }
    }

    /**
     * The binder only hands back this instance, so clients must run in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Clears the now-playing mark, cancels work, removes the notification, releases the player
     * without stopSelf, closes both cursors and empties QueueStore and relatedStore, so the queue
     * does not outlive the service. It then gives up focus, releases the locks, unregisters both
     * receivers and stops any remote display. The handler is set to null last because cancelTasks
     * still uses it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("ON DESTROY SERVICE");
        ((MyApplication) getApplication()).setNowPlaying("");
        cancelTasks();
        removeNotification();


        releaseAll(false);
        if (queueCursor != null) {
            queueCursor.close();
        }
        if (favouriteCursor != null) {
            favouriteCursor.close();
        }
        QueueStore.getInstance(this).clear();
        relatedStore.clear();
        audioManager.abandonAudioFocus(focusListener);
        try {
            wakeLock.release();
            wifiLock.release();
        } catch (Exception e) {

        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(castStopReceiver);
        unregisterReceiver(queueReceiver);
        if (CastRemoteDisplayLocalService.getInstance() != null) {
            CastRemoteDisplayLocalService.stopService();
        }
        playerHandler = null;
    }

    public boolean isPlayerReady() {
        return this.playerReady;
    }

    /**
     * True from releaseAll until the next createPlayerIfNeeded.
     */
    public boolean isStopped() {
        return released;
    }

    private boolean boundToActivity = false;
    /**
     * Set by a user pause from the notification or by the client; action_play clears it, a
     * focus-loss pause never sets it.
     */
    private boolean pausedByUser = false;

    public void setBoundToActivity(boolean bound) {
        this.boundToActivity = bound;
    }

    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    /**
     * Appends only when the last stored row has no nextPageToken, that is, when the playlist has
     * no further pages; otherwise the item is silently dropped. The notification is rebuilt so
     * Prev and Next match the new length. A non-empty shuffle pool gets the item too; an empty one
     * will be refilled from the store anyway.
     */
    public void addToQueue(YoutubeItem item) {
        if (item != null && queueCursor != null) {
            YoutubeItem lastItem = QueueStore.getInstance(this).getItem(queueCursor.getCount() - 1);
            if (lastItem.nextPageToken == null) {
                QueueStore.getInstance(this).add(item);
                refreshQueueCursor();
                updateNotification(isPlaying() ? Floating2Service.PlaybackState.PLAYING : Floating2Service.PlaybackState.PAUSED);
                if (queue != null && queue.size() > 0) {
                    if (!queue.contains(item))
                        queue.add(item);
                }
            }
        }
    }


    public void removeFromQueue(YoutubeItem item, int pos) {
        if (item != null && queueCursor != null) {
            // The current row is never removed, and a pos of -1 skips the store entirely while
            // still removing the item from the shuffle pool below.
            if (pos > -1 && pos != queueCursor.getPosition()) {
                int curPos = queueCursor.getPosition();
                QueueStore.getInstance(this).removeAt(pos);
                // A row removed after the current one leaves its index unchanged. A row removed
                // before it shifts it down by one: with the current row at 4, removing row 2
                // places the new cursor at 3.
                if (curPos < pos) {
                    refreshQueueCursor();
                } else {
                    Cursor cursor = QueueStore.getInstance(this).getCursor();
                    cursor.moveToPosition(curPos - 1);
                    queueCursor.close();
                    queueCursor = cursor;
                }
                updateNotification(isPlaying() ? Floating2Service.PlaybackState.PLAYING : Floating2Service.PlaybackState.PAUSED);
            }
            if (queue != null) {
                queue.remove(item);
            }
        }
    }

    public YoutubeItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns true when a fetch was started. Only one fetch can run at a time, since nextTask must
     * be null. A next playlist page (taken from the last row's token) is preferred over the next
     * favourites batch. Playlist items are added to the store and to the shuffle pool, favourites
     * only to the store, and the cursor is refreshed afterwards so the new rows can be reached.
     */
    public boolean loadMoreQueue() {
        if (queueCursor != null) {
            YoutubeItem lastItem = QueueStore.getInstance(this).getItem(queueCursor.getCount() - 1);
            if (nextTask == null && ((lastItem != null && lastItem.nextPageToken != null) || favouriteCursor != null)) {
                String region = null;
                if (preferences.getBoolean("pref_enable_region", false))
                    region = preferences.getString("pref_youtube_region", "US").toLowerCase();
                if (lastItem != null && lastItem.nextPageToken != null) {
                    nextTask = YoutubeQueries.loadPlaylistItems(new YoutubeQueries.ResultCallback() {
                        @Override
                        public void onItemsReceived(List<YoutubeItem> items) {

                        }

                        @Override
                        public void onItemsFinished(List<YoutubeItem> items) {
                            //append to queue and update UI
                            if (items != null) {
                                for (YoutubeItem item : items) {
                                    Logger.log("putItem " + item.itemId);
                                    QueueStore.getInstance(PlayerService.this).add(item);
                                    if (queue != null) {
                                        queue.add(item);
                                    }
                                }
                                refreshQueueCursor();
                                if (listener != null)
                                    listener.onQueueUpdated();
                            }
                            nextTask = null;
                        }

                        @Override
                        public void onPlaylistIdLoaded(String playListId) {

                        }
                    }, lastItem.playlistId, region, lastItem.nextPageToken);
                    return true;
                } else if (favouriteCursor != null) {
                    String ids = "";
                    for (int i = 0; i < 50; i++) {
                        if (favouriteCursor.moveToNext()) {
                            ids += favouriteCursor.getString(0);
                            if (i < 49) {
                                ids += ",";
                            }
                        } else {
                            break;
                        }
                    }

                    // The favourites are used up, so there is nothing to fetch; the client still
                    // gets a queue update.
                    if (TextUtils.isEmpty(ids)) {
                        if (listener != null)
                            listener.onQueueUpdated();
                        return false;
                    }
                    nextTask = YoutubeQueries.loadVideoDetails(new YoutubeQueries.ResultCallback() {
                        @Override
                        public void onItemsReceived(List<YoutubeItem> items) {
                            for (YoutubeItem item : items) {
                                QueueStore.getInstance(PlayerService.this).add(item);
                            }
                        }

                        @Override
                        public void onItemsFinished(List<YoutubeItem> items) {
                            if (items != null) {
                                if (listener != null)
                                    listener.onQueueUpdated();
                                refreshQueueCursor();
                            }
                            nextTask = null;
                        }

                        @Override
                        public void onPlaylistIdLoaded(String playListId) {

                        }
                    }, ids, region);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while an item is current or a fetch is still running, even when nothing is playing yet.
     */
    public boolean hasPendingItems() {
        return getCurrentItem() != null || nextTask != null;
    }

    /**
     * Closes favourites first, so later paging cannot continue from them. An item with type 2 is
     * treated as a playlist: its itemId is sent as the playlist id and the first page (no token)
     * is played. Any other item is played as a one-item list.
     */
    public void playItem(YoutubeItem item) {
        Logger.log("PLAY VIDEO TUBE " + item.itemId);
        if (favouriteCursor != null) {
            favouriteCursor.close();
            favouriteCursor = null;
        }
        if (item.type == 2) {
            cancelTasks();
            String region = null;
            if (preferences.getBoolean("pref_enable_region", false))
                region = preferences.getString("pref_youtube_region", "US").toLowerCase();
            if (listener != null)
                listener.onLoadingStateChanged(true);
            nextTask = YoutubeQueries.loadPlaylistItems(new YoutubeQueries.ResultCallback() {
                @Override
                public void onItemsReceived(List<YoutubeItem> items) {

                }

                @Override
                public void onItemsFinished(List<YoutubeItem> items) {
                    if (items != null) {
                        playList(items);
                        if (items.size() > 0)
                            Logger.log("NEXT TOKEN " + items.get(items.size() - 1).nextPageToken);
                        if (listener != null)
                            listener.onQueueUpdated();
                    }

                }

                @Override
                public void onPlaylistIdLoaded(String playListId) {

                }
            }, item.itemId, region, null);
        } else {
            List<YoutubeItem> items = new ArrayList<>();
            items.add(item);
            playList(items);
        }
    }

    /**
     * True for more than one row regardless of position, because next and previous wrap around.
     */
    public boolean hasQueueNext() {
        if (queueCursor != null) {
            return queueCursor.getCount() > 1;
        } else
            return false;
    }

    /**
     * Also true for a single playing item when AUTO_PLAY_RELATED is on (the default), because
     * completion then fetches a related video.
     */
    public boolean hasNext() {
        return hasQueueNext() || (getNowPlaying() != null && preferences.getBoolean("AUTO_PLAY_RELATED", true));
    }

    /**
     * Does nothing when there are no favourites. Otherwise the queue is cleared, a placeholder
     * item carrying only the first id becomes current, and the first up to 50 ids are fetched and
     * played as a list. favouriteCursor is left on the last id read, so loadMoreQueue and playNext
     * continue with the 51st.
     */
    public void openFavourites() {
        Logger.log("openListFavourite");
        Cursor cursor = FavouriteStore.getInstance(this).getCursor();
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        if (favouriteCursor != null) {
            favouriteCursor.close();
        }
        favouriteCursor = cursor;
        cancelTasks();

        uri = null;
        selectedResolution = 0;
        selectionOverride = null;
        resumePosition = 0;
        streamInfo = null;
        if (listener != null)
            listener.onLoadingStateChanged(true);
        cancelTasks();
        QueueStore.getInstance(this).clear();
        if (favouriteCursor.moveToFirst()) {
            currentItem = new YoutubeItem();
            currentItem.itemId = favouriteCursor.getString(0);
            String ids = favouriteCursor.getString(0);
            // The loop starts at 1 because the first id is already in the string, so each further
            // id is written with a leading comma and the result has none at either end.
            for (int i = 1; i < 50; i++) {
                if (favouriteCursor.moveToNext()) {
                    ids += ("," + favouriteCursor.getString(0));
                } else {
                    break;
                }
            }
            String region = null;
            if (preferences.getBoolean("pref_enable_region", false))
                region = preferences.getString("pref_youtube_region", "US").toLowerCase();
            nextTask = YoutubeQueries.loadVideoDetails(new YoutubeQueries.ResultCallback() {
                @Override
                public void onItemsReceived(List<YoutubeItem> items) {
                }

                @Override
                public void onItemsFinished(List<YoutubeItem> items) {
                    playList(items);
                    if (listener != null)
                        listener.onQueueChanged();
                    updateNotification(Floating2Service.PlaybackState.PAUSED);
                    nextTask = null;
                }

                @Override
                public void onPlaylistIdLoaded(String playListId) {

                }
            }, ids, region);
        }
    }


    /**
     * Replaces the queue with list and starts its first item; a null or empty list changes
     * nothing. A one-item play is recorded in relatedStore, while a longer list resets it. The old
     * cursor is closed and pending tasks cancelled before the store is rebuilt, and the
     * fixed-track choice, resume position and uri are reset so the first item starts fresh.
     */
    private void playList(List<YoutubeItem> list) {
        Logger.log("PLAY VIDEOS???");

        if (list == null || list.size() == 0) {
            return;
        }

        if (list.size() > 1) {
            relatedStore.clear();
        } else {
            relatedStore.add(list.get(0));
        }

        if (queueCursor != null && !queueCursor.isClosed()) {
            queueCursor.close();
            queueCursor = null;
        }

        cancelTasks();

        //remove all queue
        QueueStore.getInstance(this).clear();
        for (YoutubeItem item : list) {
            Logger.log("PUT " + item.itemId);
            QueueStore.getInstance(this).add(item);
        }
        this.queueCursor = QueueStore.getInstance(this).getCursor();
        queueCursor.moveToFirst();

        selectedResolution = 0;
        selectionOverride = null;
        resumePosition = 0;
        uri = null;
        currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
        Logger.log("PUT11111 " + currentItem.itemId);
        streamInfo = new ItemDetail(currentItem);
        if (listener != null) {
            listener.onLoadingStateChanged(true);
        }
        loadVideoDetail();
    }

    /**
     * Ignores positions out of range and the current row. Otherwise it cancels all loads, pauses
     * playback and loads the item at that row from the start.
     */
    public void playQueueAt(int position) {
        if (queueCursor != null && position >= 0 && position < queueCursor.getCount() && position != queueCursor.getPosition()) {
            cancelTasks();
            pauseAndNotify();
            selectedResolution = 0;
            resumePosition = 0;
            selectionOverride = null;
            queueCursor.moveToPosition(position);
            currentItem = ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR);
            streamInfo = new ItemDetail(currentItem);
            if (listener != null) {
                listener.onLoadingStateChanged(true);
                listener.onQueueUpdated();
            }
            loadVideoDetail();
        }
    }

    /**
     * Also removes a pending related-suggestion message, so a suggestion requested before the user
     * picked something cannot replace the new choice. Each task field is set to null after
     * cancelling, which is what the detail callback checks before applying its result.
     */
    private void cancelTasks() {
        playerHandler.removeMessages(LoadMethod.QUEUE_NEXT_SUGGEST);
        if (relatedTask != null && !relatedTask.isCancelled()) {
            try {
                relatedTask.cancel(true);
            } catch (Exception e) {

            }
            relatedTask = null;
        }
        if (detailTask != null && !detailTask.isCancelled()) {
            detailTask.cancel(true);
            detailTask = null;
        }
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (nextTask != null && !nextTask.isCancelled()) {
            nextTask.cancel(true);
            nextTask = null;
        }
    }

    public YoutubeItem getNowPlaying() {
        return this.currentItem;
    }


    /**
     * Plays a direct URI outside the queue; the same URI as before is ignored. The queue cursor
     * and current item are dropped and all loads cancelled, then SOURCE_PREPARE runs
     * prepareAndPlay with this uri, while streamInfo stays null.
     */
    public void setUri(Uri uri) {
        if (uri != null) {
            if (this.uri == null || uri == null || !this.uri.toString().equals(uri.toString())) {
                if (queueCursor != null && !queueCursor.isClosed()) {
                    queueCursor.close();
                    queueCursor = null;
                }
                currentItem = null;
                cancelTasks();
                this.uri = uri;
                selectedResolution = 0;
                selectionOverride = null;
                resumePosition = 0;
                streamInfo = null;
                if (listener != null)
                    listener.onLoadingStateChanged(true);
                if (loadTask != null && !loadTask.isCancelled()) {
                    loadTask.cancel(true);
                }
                if (detailTask != null && !detailTask.isCancelled()) {
                    detailTask.cancel(true);
                }
                playerHandler.sendEmptyMessage(LoadMethod.SOURCE_PREPARE);
            }
        }
    }


    public String getUriString() {
        return uri == null ? null : uri.toString();
    }


    /**
     * Reads the index back from the live selection and stores it. An adaptive selection of more
     * than one track gives 0, which in adaptive mode is the "-1" Auto key. A single fixed track
     * gives the first key that contains its format id: with keys "-1", "0,0,a,640" and
     * "0,1,b,1280", id b gives 2. Without a selection the stored value is returned.
     */
    public int getSelectedResolution() {
        if (trackSelections != null) {
            TrackSelection selection = trackSelections.get(0);
            if (selection != null) {
                if (selection.length() > 1) {
                    this.selectedResolution = 0;
                    return this.selectedResolution;
                } else if (selection.length() == 1) {
                    Format format = selection.getFormat(0);
                    if (format == null || format.id == null) {
                        return 0;
                    }
                    Object[] resNames = getResolutions().keySet().toArray();
                    for (int i = 0; i < resNames.length; i++) {
                        if (resNames[i] != null && resNames[i].toString() != null && resNames[i].toString().contains(format.id)) {
                            selectedResolution = i;
                            return selectedResolution;
                        }
                    }
                }
            }
        }
        Logger.log("selectedResolutionxxxxx " + this.selectedResolution);
        return this.selectedResolution;
    }


    /**
     * Detects the stream type from the URI, then builds and prepares the matching source;
     * buildMediaSource also updates streamType on the way.
     */
    private void prepareUri(Uri uri) {
        this.mediaSource = uri == null ? null : buildMediaSource(StreamTypeDetector.detect(uri), uri);
        prepareSource(uri, this.mediaSource);

    }


    /**
     * When the stream type differs from the one prepared before (HLS after DASH, say), the player
     * is thrown away and rebuilt before preparing. The source is prepared from position 0,
     * resetting player state only when the last timeline was not seekable, and then moved to
     * resumePosition if that is set.
     */
    private void prepareSource(Uri uri, MediaSource sourceToPlay) {
        Logger.log("setVideoUri " + lastStreamType + " " + streamType + " " + uri.toString());
        if (lastStreamType != null && lastStreamType != streamType) {
            player.release();
            player = null;
            createPlayerIfNeeded();
        }
        boolean haveResumePosition = resumePosition > 0;
        this.player.prepare(sourceToPlay, true, seekable ? false : true);
        if (haveResumePosition) {
            this.player.seekTo(resumePosition);
        }
        lastStreamType = streamType;
    }

    /**
     * Chooses the source class for the detected type and records it in streamType, which
     * prepareSource compares on the next prepare. HLS also sets needsSeek, so its first timeline
     * jumps to the live edge or reports a seek to the start. A URI of unknown type is treated as
     * DASH when it starts with http and contains "/dash/", and as a progressive file otherwise.
     * Non-http URIs are read through a DefaultDataSourceFactory, which also handles local and
     * content schemes.
     */
    protected MediaSource buildMediaSource(StreamType type, Uri uri) {

        Logger.log("REDERTYPE " + type + "  " + uri.toString());
        MediaSource sourceToPlay;
        switch (type) {
            case HLS:
                needsSeek = true;
                streamType = StreamType.HLS;
                sourceToPlay = new HlsMediaSource(uri, dataSourceFactory, mainHandler, this);

                break;
            case DASH:
                streamType = StreamType.DASH;
                sourceToPlay = new DashMediaSource(uri, buildDataSourceFactory(false), new DefaultDashChunkSource.Factory(dataSourceFactory), mainHandler, this);
                break;
            case SMOOTH_STREAM:
                streamType = StreamType.SMOOTH_STREAM;
                sourceToPlay = new SsMediaSource(uri, buildDataSourceFactory(false), new DefaultSsChunkSource.Factory(dataSourceFactory), mainHandler, this);
                break;
            case UNKNOWN:
                String uriStr = uri.toString();
                if (uriStr.startsWith("http")) {
                    if (uriStr.contains("/dash/")) {
                        streamType = StreamType.DASH;
                        sourceToPlay = new DashMediaSource(uri, dataSourceFactory, new DefaultDashChunkSource.Factory(dataSourceFactory), mainHandler, this);
                    } else {
                        streamType = StreamType.UNKNOWN;
                        sourceToPlay = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), mainHandler, eventSource);
                    }
                } else {
                    streamType = StreamType.UNKNOWN;
                    sourceToPlay = new ExtractorMediaSource(uri, new DefaultDataSourceFactory(this, "FloatTubePlayer", bandwidthMeter), new DefaultExtractorsFactory(), mainHandler, eventSource);
                }
                break;
            default:
                streamType = StreamType.UNKNOWN;
                sourceToPlay = new ExtractorMediaSource(uri, new DefaultDataSourceFactory(this, "FloatTubePlayer", null), new DefaultExtractorsFactory(), mainHandler, eventSource);
        }
        return sourceToPlay;
    }

    public Uri getUri() {
        return uri;
    }

    private Handler mainHandler;

    /**
     * Only one listener is held; releaseAll(true) sets it back to null unless a remote display is
     * running.
     */
    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    public void setPlaybackState(int state) {
        this.playbackState = state;
    }

    /**
     * True for a live player that is idle (-1) or waiting to resume (1).
     */
    public boolean isResumable() {
        return playerReady && (playbackState == 1 || playbackState == -1);
    }

    /**
     * Releases the player and stops the service, except while a remote display service is running,
     * when the listener and uri are kept as well.
     */
    public void destroyPlayer() {
        //destroy the player
        Logger.log("RELEAEEEEE");
        releaseAll(true);

    }

    /**
     * Does the player part only when a player exists. The listener hears onPlayerReleasing before
     * and onPlayerReleased after the stop and release. The resume position and last stream type
     * are cleared, so the next prepare starts at 0 without rebuilding the player. The service is
     * stopped only when destroy is true and no remote display is running.
     */
    private void releaseAll(boolean destroy) {
        if (player != null) {
            if (listener != null)
                listener.onPlayerReleasing();

            resumePosition = 0;
            lastStreamType = null;
            player.stop();
            player.release();
            Logger.log("RELEASE false");
            player = null;
            playerReady = false;
            prepared = false;
            if (listener != null)
                listener.onPlayerReleased();
            selectedResolution = 0;
            trackSelector = null;
            eventSource = null;
            released = true;
        }
        if (destroy && CastRemoteDisplayLocalService.getInstance() == null) {
            listener = null;
            uri = null;
            stopSelf();
        }
    }

    /**
     * Leaves the foreground while keeping the notification, then posts it with a Play button. This
     * runs even without a player, so the notification still shows paused.
     */
    private void pauseAndNotify() {
        if (isPlayerReady()) {
            player.setPlayWhenReady(false);
            setPlaybackState(2);
            if (listener != null)
                listener.onPaused();
        }
        stopForeground(false);
        updateNotification(Floating2Service.PlaybackState.PAUSED);
    }

    public void resumePlayback() {
        startPlayback(true);
    }

    /**
     * Chooses by playbackState. In state 1 it only sets playWhenReady; in state 0 it only reports
     * onReady; in state -1 a local request does nothing. Otherwise, with no progress and no
     * source, it extracts the current stream again. With a source it re-prepares when the player
     * still wants to play, or seeks to 0 after the end, and finally starts only if audio focus is
     * granted. For example, paused at 30000 of 60000 ms: no re-prepare and no seek, focus is
     * requested and playback continues.
     */
    public void startPlayback(boolean localRequest) {
        if (playerReady) {
            if (playbackState == 1) {
                Logger.log("RELOAD STATE_NEED_RESUME VIDEO");
                player.setPlayWhenReady(true);
            } else if (playbackState == 0) {
                Logger.log("22222222222");
                if (listener != null)
                    listener.onReady();
            } else {
                if (playbackState == -1 && localRequest) {
                    Logger.log("33333333");
                } else {
                    if (player.getCurrentPosition() == 0 && mediaSource == null) {
                        Logger.log("RELOAD CURRENT VIDEO");
                        loadCurrentStream();
                    } else {
                        if (player.getPlayWhenReady() && mediaSource != null) {
                            Logger.log("34444444444");

                            // Past the end and not requested locally, the source is prepared fresh
                            // from the start; otherwise it is prepared again keeping position and
                            // state.
                            if (player.getCurrentPosition() >= player.getDuration() && !localRequest) {
                                player.prepare(mediaSource);
                            } else {
                                player.prepare(mediaSource, false, false);
                            }
                        } else {
                            if (player.getCurrentPosition() >= player.getDuration()) {
                                player.seekTo(0);
                                Logger.log("55555555555");
                            }
                        }
                        // If focus is refused the player stays paused, and playbackState is left
                        // as it was.
                        if (audioManager.requestAudioFocus(focusListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                            player.setPlayWhenReady(true);
                        }
                    }
                }
            }


        }
    }


    /**
     * Gives up audio focus (only while a player exists, and ignoring failures) before pausing, so
     * other apps can play.
     */
    public void stopPlayback() {
        if (playerReady) {
            try {
                audioManager.abandonAudioFocus(focusListener);
            } catch (Exception e) {

            }
        }
        pauseAndNotify();
    }

    // keeps the position, so that a source prepared again starts where playback was left
    public void saveState() {
        // Only a live player updates the position; otherwise the last stored value stays.
        if (playerReady && player != null) {
            resumePosition = player.getCurrentPosition();
        }
    }

    private boolean opened;

    /**
     * The holder is stored so that createPlayerIfNeeded can attach it to a later player; while a
     * player exists, a null holder cannot be passed.
     */
    public void setSurface(SurfaceHolder surfaceHolder) {
        Logger.log("setdisplay ");
        this.surfaceHolder = surfaceHolder;
        if (player != null) {
            player.setVideoSurface(this.surfaceHolder.getSurface());
        }
    }

    /**
     * Detaches the surface and releases the holder's Surface object; without a player the holder
     * is kept.
     */
    public void clearSurface() {
        Logger.log("releaseSurface ");
        if (playerReady) {
            player.clearVideoSurface();
            if (surfaceHolder != null) {
                surfaceHolder.getSurface().release();
                surfaceHolder = null;
            }
        }
    }

    /**
     * All three must hold; a player that is ready but paused, or still buffering before its first
     * READY, counts as not playing.
     */
    public boolean isPlaying() {
        return playerReady && player.getPlayWhenReady() && playbackState == 0;
    }


    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Multiplies the pixel ratio by width over height to get the display shape, and returns 1
     * before any size is known. Example: 1440x1080 with a pixel ratio of 1.3333 gives 1.3333 ×
     * 1440 / 1080 ≈ 1.78.
     */
    public float getAspectRatio() {
        return videoHeight == 0 ? 1 : (aspectRatio * videoWidth) / videoHeight;
    }


    /**
     * Without a player this is 0; with one it is ExoPlayer's value, which is C.TIME_UNSET while
     * the duration is unknown.
     */
    public long getDuration() {
        return playerReady ? player.getDuration() : 0;
    }

    public long getPosition() {
        return playerReady ? player.getCurrentPosition() : 0;
    }

    /** The frame of the playing stream at the current position, or null when there is none. */
    public Bitmap getVideoFrame() {
        // Opens the URI a second time with MediaMetadataRetriever, apart from the player, and asks
        // for the frame closest to the current position. The position is converted from
        // milliseconds to microseconds, so 12500 ms becomes 12500000. Failures to open or decode
        // return null, and the retriever is released in every case.
        if (!playerReady || uri == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            return retriever.getFrameAtTime(player.getCurrentPosition() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }


    /**
     * ExoPlayer reports this as 0 to 100; without a player it is 0.
     */
    public float getBufferedPercent() {
        return playerReady ? player.getBufferedPercentage() : 0;
    }

    /**
     * Ignored without a player, so a seek requested while loading is lost unless resumePosition is
     * set instead.
     */
    public void seekTo(long msec) {
        if (playerReady)
            player.seekTo(msec);
    }

    protected boolean isPlayerBuffering() {
        return playerReady && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Hands the service instance to clients in the same process.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this; // return the instance to the activity
        }
    }

    /**
     * Runs once per player, on its first READY state, and hands over to onOpenSuccess.
     */
    public void onPrepared() {
        prepared = true;
        onOpenSuccess();
    }

    /**
     * Reset to -1 whenever a new item starts loading.
     */
    private long lastPosition = -1;

    /**
     * Shows a Pause button in the notification and tells the client playback can be shown.
     */
    private void onOpenSuccess() {
        Logger.log("openSuccess");
        updateNotification(Floating2Service.PlaybackState.PLAYING);
        if (listener != null) {
            listener.onReady();
        }
        if (!opened) {
            if (uri != null) {
                formats = parseFormats(uri.getPath());
            }
        }

        Logger.log("openSuccess end");
    }

    private String[] parseFormats(String path) {
        return null;
    }


    /**
     * Seeks to 0 and calls startPlayback(false). Completion has left the state at 2, so the
     * general branch runs: it prepares the source again and requests focus before playing.
     */
    private void restartPlayback() {
        if (isPlayerReady()) {
            player.seekTo(0);
            startPlayback(false);
        }
    }

    /**
     * Chooses what follows an ended item. Repeat-one replays it. Repeat-all replays a single row
     * and otherwise calls playNext, which wraps at the end. With repeat off it moves on while rows
     * remain or the last row has a page token, then while favourites remain. A single-row queue
     * with AUTO_PLAY_RELATED on fetches a related video, and a longer queue that has run out
     * simply stops.
     */
    public void onCompletion() {
        if (listener != null)
            listener.onCompleted();
        Logger.log("onCompletion " + repeatMode);
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            //just replay the same
            restartPlayback();
        } else if (repeatMode == Player.REPEAT_MODE_ALL) {
            if (queueCursor != null) {
                if (queueCursor.getCount() == 1) {
                    restartPlayback();
                } else {
                    playNext();
                }
            } else {
                restartPlayback();
            }

        } else {
            if (queueCursor != null && (!queueCursor.isLast() || !TextUtils.isEmpty(ItemSerializer.deserialize(queueCursor.getBlob(1), YoutubeItem.CREATOR).nextPageToken))) {
                playNext();
            } else {
                if (favouriteCursor != null && !favouriteCursor.isLast()) {
                    playNext();
                } else {
                    if (queueCursor != null && queueCursor.getCount() == 1 && preferences.getBoolean("AUTO_PLAY_RELATED", true)) {
                        Logger.log("open relate");
                        playerHandler.sendEmptyMessage(LoadMethod.QUEUE_NEXT_SUGGEST);
                    }
                }
            }
        }
    }

    /**
     * Asks for related videos of the current item, so currentItem must not be null. Only a result
     * of exactly one item is played; its page token is cleared so playNext does not treat it as a
     * playlist page. Any other result just ends the loading state.
     */
    private void loadRelatedItems() {
        String region = null;
        if (preferences.getBoolean("pref_enable_region", false))
            region = preferences.getString("pref_youtube_region", "US").toLowerCase();
        cancelTasks();
        //load related
        relatedTask = YoutubeQueries.loadRelatedVideosPage(new YoutubeQueries.ResultCallback() {
            @Override
            public void onItemsReceived(List<YoutubeItem> items) {

            }

            @Override
            public void onItemsFinished(List<YoutubeItem> items) {
                if (items != null && items.size() == 1) {
                    items.get(0).nextPageToken = null;
                    playList(items);
                    if (listener != null)
                        listener.onQueueUpdated();
                    updateNotification(Floating2Service.PlaybackState.PAUSED);

                } else if (listener != null) {
                    listener.onLoadingStateChanged(false);
                }

            }

            @Override
            public void onPlaylistIdLoaded(String playListId) {

            }
        }, this.currentItem.itemId, region, null, "1");
    }


    /**
     * Asks for a page of related videos of the current item and plays the first one whose id is
     * not yet in relatedStore, or the first one of the page when all were played. playList then
     * records the pick in relatedStore, so repeated completions move on through new videos.
     */
    private void loadSmartRelated() {
        String region = null;
        if (preferences.getBoolean("pref_enable_region", false))
            region = preferences.getString("pref_youtube_region", "US").toLowerCase();
        cancelTasks();
        //load related
        relatedTask = YoutubeQueries.loadRelatedVideosPage(new YoutubeQueries.ResultCallback() {
            @Override
            public void onItemsReceived(List<YoutubeItem> items) {

            }

            @Override
            public void onItemsFinished(List<YoutubeItem> items) {
                if (items != null && items.size() > 0) {
                    // prefer the first related video that has not been played yet
                    boolean foundAlter = false;
                    for (YoutubeItem item : items) {
                        if (!relatedStore.contains(item.itemId)) {
                            item.nextPageToken = null;
                            List<YoutubeItem> items2 = new ArrayList<>();
                            items2.add(item);
                            playList(items2);
                            foundAlter = true;
                            break;
                        }
                    }
                    if (!foundAlter) {
                        List<YoutubeItem> items2 = new ArrayList<>();
                        items2.add(items.get(0));
                        playList(items2);
                    }
                    if (listener != null)
                        listener.onQueueUpdated();
                    updateNotification(Floating2Service.PlaybackState.PAUSED);
                } else if (listener != null) {
                    listener.onLoadingStateChanged(false);
                }

            }

            @Override
            public void onPlaylistIdLoaded(String playListId) {

            }
        }, this.currentItem.itemId, region, null, "31");
    }


    /**
     * Returns the existing bitmap of a BitmapDrawable. Any other drawable is drawn into a new ARGB
     * bitmap of its intrinsic size, or 1x1 when it reports no size (such as a plain colour), and
     * its bounds are changed to match.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Uses the notification status icon from API 21 on and the launcher icon before.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_icon_notification : R.mipmap.ic_launcher;
    }

    /**
     * Kept so that the thumbnail callback can update the most recent notification;
     * removeNotification sets it to null, so a late thumbnail cannot bring a removed notification
     * back.
     */
    NotificationCompat.Builder notificationBuilder;


    /**
     * Builds the notification from scratch each time. Buttons are added in the order Prev (only
     * with more rows and off the first row), Play or Pause, then Next (when hasNext), and the
     * compact-view indices refer to that order. Example: three rows, on row 1, shuffle off gives
     * Prev 0, Pause 1, Next 2, so compact view shows 0, 1 and 2.
     */
    private void updateNotification(Floating2Service.PlaybackState playbackState) {

        Intent cancelIntent = new Intent(getApplicationContext(), PlayerService.class);

        cancelIntent.setAction("action_cancel");

        // The cancel and open intents share request code 1 but carry different actions, so they
        // are separate PendingIntents.
        PendingIntent pendingCancelIntent = PendingIntent.getService(getApplicationContext(), 1, cancelIntent, 0);

        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true)
                .setCancelButtonIntent(pendingCancelIntent);

        Intent backIntent = new Intent(getApplicationContext(), PlayerService.class);
        backIntent.setAction("action_stop");


        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(getNotificationIcon());
        notificationBuilder.setLargeIcon(PlayerService.drawableToBitmap(ResourcesCompat.getDrawable(getResources(),
                R.mipmap.ic_launcher, null)));


        YoutubeItem item = getNowPlaying();

        if (item != null) {
            notificationBuilder.setContentTitle(item.title);
            notificationBuilder.setContentText(item.channelTitle);
        } else {
            Uri uri = getUri();
            if (uri != null) {
                notificationBuilder.setContentText(uri.toString());
            }
        }

        notificationBuilder.setDeleteIntent(pendingCancelIntent);

        if (hasQueueNext()) {
            if (!isFirstInQueue() && !isShuffle()) {
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            } else {
                mediaStyle.setShowActionsInCompactView(0, 1);
            }
        } else if (hasNext()) {
            mediaStyle.setShowActionsInCompactView(0, 1);
        } else {
            mediaStyle.setShowActionsInCompactView(0);
        }
        notificationBuilder.setStyle(mediaStyle);


        int actionCount = 0;

        Intent openIntent = new Intent(getApplicationContext(), PlayerService.class);
        openIntent.setAction("ACTION_STOP_FLOATING");

        PendingIntent pendingOpenIntent = PendingIntent.getService(getApplicationContext(), 1, openIntent, 0);
        notificationBuilder.setContentIntent(pendingOpenIntent);
        if (hasQueueNext()) {
            if (!isFirstInQueue()) {
                notificationBuilder.addAction(buildNotificationAction(android.R.drawable.ic_media_previous, "Prev", actionCount, "action_previous"));
                actionCount++;
            }
        }

        NotificationCompat.Action playAction;

        if (playbackState == Floating2Service.PlaybackState.PLAYING) {
            playAction = buildNotificationAction(android.R.drawable.ic_media_pause, "Pause", actionCount, "action_pause");
        } else {
            playAction = buildNotificationAction(android.R.drawable.ic_media_play, "Play", actionCount, "action_play");
        }

        notificationBuilder.addAction(playAction);
        actionCount++;

        if (hasNext()) {
            notificationBuilder.addAction(buildNotificationAction(android.R.drawable.ic_media_next, "Next", actionCount, "action_next"));
        }

        // setShowWhen(false) hides the timestamp, so the when value only affects ordering.
        notificationBuilder.setWhen(System.currentTimeMillis() * 2L);
        notificationBuilder.setShowWhen(false);
        Logger.log("isPlaying() " + isPlaying());
        // The notification stays ongoing while playing, and also while video is enabled even when
        // paused.
        notificationBuilder.setOngoing(isPlaying() || videoEnabled);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setDeleteIntent(pendingCancelIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        // While playing it is a foreground notification; otherwise it is posted under the same id
        // 1, so it replaces the previous one in either case.
        if (isPlaying()) {
            startForeground(1, notification);
        } else if (notificationManager != null) {
            notificationManager.notify(1, notification);
        }

        // The thumbnail loads asynchronously, and when it arrives the notification is posted again
        // with it, choosing foreground or plain by the playing state at that moment.
        if (item != null) {
            Glide.with(this)
                    .asBitmap()
                    .load(item.thumbnailUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (notificationBuilder != null) {
                                notificationBuilder.setLargeIcon(resource);
                                if (isPlaying()) {
                                    startForeground(1, notificationBuilder.build());
                                } else {
                                    NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (notifyManager != null) {
                                        notifyManager.notify(1, notificationBuilder.build());
                                    }
                                }
                            }
                        }
                    });

        }
    }

    /**
     * Each button runs the service with its action, and the request code is the button's position,
     * which keeps the PendingIntents apart. The pause button adds USER=true, so handleIntent
     * records a user pause.
     */
    private NotificationCompat.Action buildNotificationAction(int icon, String title, int intentRequestCode, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.setAction(intentAction);
        if (intentAction == "action_pause") {
            intent.putExtra("USER", true);
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), intentRequestCode, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Cancels all of this app's notifications, leaves the foreground and drops the builder.
     */
    public void removeNotification() {
        Logger.log("removeNotification");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        stopForeground(true);
        notificationBuilder = null;
    }

    /**
     * Needs both a device chosen through startCast and a running remote display service.
     */
    public boolean isCasting() {
        return castDevice != null && CastRemoteDisplayLocalService.getInstance() != null;
    }

    // play video on cast
    public void startCast(CastDevice castDevice) {
        // Stores the device, then starts the remote display with PresentationService. Tapping its
        // notification sends action_resume_from_cast, which brings the video activity back. The
        // session callbacks only log.
        this.castDevice = castDevice;
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.setAction("action_resume_from_cast");
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);


        CastRemoteDisplayLocalService.NotificationSettings options = new
                CastRemoteDisplayLocalService.NotificationSettings.Builder()
                .setNotificationPendingIntent(pIntent)
                .build();
        CastRemoteDisplayLocalService.startService(
                getApplicationContext(),
                PresentationService.class,
                "YOUR_CAST_APP_ID",
                castDevice,
                options,
                new CastRemoteDisplayLocalService.Callbacks() {
                    @Override
                    public void onServiceCreated(CastRemoteDisplayLocalService session) {
                        Logger.log("onServiceCreated");
                    }

                    @Override
                    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService session) {
                        Logger.log("onServiceStarted");
                    }

                    @Override
                    public void onRemoteDisplaySessionError(Status status) {
                        Logger.log("onServiceError: " + status.getStatusCode());
                    }
                });
    }
}
