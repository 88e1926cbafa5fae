/*
 * Hosts the video player screen, which drives a bound PlayerService. onCreate binds to it and
 * hands it a PlayerCallback whose methods either touch views directly or post codes to
 * PlayerHandler. The intent picks what to play: a parcelled item, a direct URL, favourites, or a
 * return from the floating window. handleIntent stores that choice in fields that
 * onServiceConnected and OPEN_FILE read later. The media controller calls the PlaybackControl
 * methods, which reach the service only once isPlayerReady holds, while screen, unlock, headset
 * and battery receivers pause, resume or update the controller. MediaRouter callbacks switch
 * between local and remote playback, a sleep alarm targets the service, and back press or minimize
 * hands playback to Floating2Service.
 */
package com.zalmevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.awesome.floatingtube.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.telbetix.floatingtube.LocaleContextWrapper;
import com.telbetix.floatingtube.MainActivity;
import com.telbetix.floatingtube.MyApplication;
import com.telbetix.floatingtube.fragment.QueueFragment;
import com.telbetix.floatingtube.fragment.RelatedFragment;
import com.telbetix.floatingtube.utils.DeviceVersion;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.zi.utils.BitmapSaver;
import com.telbetix.floatingtube.zi.utils.ErrorLog;
import com.telbetix.floatingtube.zi.utils.MessageHelper;
import com.telbetix.floatingtube.zi.utils.PathUtils;
import com.telbetix.floatingtube.zi.utils.StorageUtils;

import io.vov.vitamio.player.widget.MediaControllerNew;
import io.vov.vitamio.player.widget.OutlineTextView;
import io.vov.vitamio.player.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tube.items.YoutubeItem;

/**
 * Acts as the file picker listener, as the controller's playback control and as the video view's
 * surface callback, so all three reach the service through this one object.
 */
@SuppressLint("HandlerLeak")
public class VideoActivity extends AppCompatActivity implements AbstractFilePickerFragment.OnFilePickedListener,
        MediaControllerNew.PlaybackControl, VideoView.SurfaceCallback {
	/**
	 * LOCAL means the picture is drawn on this screen's surface. REMOTE is chosen when a cast
	 * remote display service already exists or a route with a cast device is selected. onPause
	 * stops playback only while LOCAL.
	 */
	public enum PlaybackLocation {
		LOCAL,
		REMOTE
	}

	public static int defaultScaleMode = VideoView.VIDEO_LAYOUT_SCALE;
	/**
	 * The static block adds both screen-on and screen-off actions to this one filter, so a single
	 * ScreenReceiver tracks both states.
	 */
	private static final IntentFilter screenOnFilter = new IntentFilter();
	private static final IntentFilter userPresentFilter = new IntentFilter(
	        Intent.ACTION_USER_PRESENT);
	private static final IntentFilter headsetFilter = new IntentFilter(
	        Intent.ACTION_HEADSET_PLUG);
	private static final IntentFilter batteryFilter = new IntentFilter(
	        Intent.ACTION_BATTERY_CHANGED);

	static {
		screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	/**
	 * Wraps the base context in the locale from "pref_language", defaulting to "en", before super
	 * sees it, so every resource this activity loads uses that language.
	 */
	@Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = sharedPref.getString("pref_language", "en");
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase, new Locale(language)));
    }

    /**
     * Each receiver is created anew whenever toggleReceivers registers, and is only unregistered
     * in its other branch.
     */
    private ScreenReceiver screenReceiver;
	private UserPresentReceiver userPresentReceiver;
	private HeadsetReceiver headsetReceiver;
	private BatteryReceiver batteryReceiver;

	/**
	 * Becomes true at the end of onCreate. onResume, onPause and onDestroy return early while it
	 * is false, and isPlayerReady requires it.
	 */
	private boolean initialized = false;
	/**
	 * Tells toggleReceivers which way to go next. onCreate and onDestroy each call it once, so the
	 * receivers live from creation to destruction.
	 */
	private boolean receiversRegistered = false;
	/**
	 * On unplug (state 0) this records whether playback was running. Replugging resumes only when
	 * it is true.
	 */
	private boolean resumeAfterHeadset = false;

	private boolean closing = false;
	/**
	 * Written by syncControllerState from the controller's showing state.
	 */
	private boolean controllerShown;

	private MediaControllerNew mediaController;
	private OutlineTextView subtitleText;
	private ImageView subtitleImage;

	private TextView loadingText;
	private Animation loadingAnimation;
	private View loadingView, loadingProgress;

	private String batteryText;

	private View videoRoot;
	private VideoView videoView;
	/**
	 * Passed to every setVideoLayout call in updateVideoLayout and adjustScale; setScaleMode
	 * changes it.
	 */
	private int videoScaleMode = VideoView.VIDEO_LAYOUT_SCALE;

	/**
	 * Set only from KEY_DIRECT_URL. OPEN_FILE hands it to the service when no currentItem exists.
	 */
	private Uri mediaUri;
	/**
	 * Passed to videoView.init both in initViews and when UPDATE_VIDEO_SIZE rebuilds the view.
	 */
	private boolean hardwareDecode = false;
	/**
	 * Only message code 0 is ever posted or removed here. Any message re-applies the immersive
	 * flags, so a delayed post hides the bars again.
	 */
	private final Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideSystemUi();
		}
	};

	/**
	 * Sets immersive mode with the navigation bar hidden. onCreate calls it at once, and
	 * hideHandler calls it again after focus returns.
	 */
	public void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(
		        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Regaining focus re-hides the bars after 300 ms. Losing focus drops a pending hide, so bars
	 * shown while a dialog has focus are not hidden under it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			scheduleHideUi(300);
		} else {
			hideHandler.removeMessages(0);
		}
	}

	/**
	 * Clearing first keeps at most one pending hide, however often focus changes.
	 */
	private void scheduleHideUi(int delay) {
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, delay);
	}

	/**
	 * Intents carrying KEY_IS_FROM_FLOATING are ignored here. Any other intent replaces the
	 * current choice through handleIntent, which also reopens playback when the service is already
	 * bound.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log("onNewIntent");
		if (!intent.hasExtra("KEY_IS_FROM_FLOATING")) {
			handleIntent(intent);
		}
	}

	/**
	 * These three views are filled by reloadInfo from the service's now-playing item.
	 */
	TextView titleView;
	TextView viewsCountView;
	TextView authorView;
	/**
	 * Holds the "VIDEO_VIEWED" counter, which handleIntent raises by one for each intent that does
	 * not come from the floating window.
	 */
	SharedPreferences adPrefs;

	int counter = 0;
	/**
	 * The item from KEY_SINGLE_VIDEO, or null for direct URLs and floating returns.
	 * onServiceConnected compares its itemId with the service's now-playing item to choose between
	 * restarting and reopening.
	 */
	private YoutubeItem currentItem = null;
	boolean playFavourite = false;


	/**
	 * handleIntent runs before bindService, so fromFloating, currentItem and playFavourite are set
	 * by the time onServiceConnected reads them; the bind completes only after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		hideSystemUi();

		// This must be set before handleIntent, which increments a counter in these preferences.
		adPrefs = getSharedPreferences("COUNT_ADS", Context.MODE_PRIVATE);

		// initViews must run before handleIntent and the cast setup, because both use views and
		// the media controller it assigns.
		initViews(R.layout.activity_video_new);

		handleIntent(getIntent());

		// The connection picks one of three start paths: favourites, a fresh intent, or a return
		// from the floating window.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast holds only for the local binder that PlayerService returns in this
				// process.
				PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
				playerService = binder.getService();

				playerService.setBoundToActivity(true);

				playerService.setListener(playerListener);
				updateFooterLayout();

				// Favourites take precedence. A fresh intent whose item matches what the service
				// is already playing just restarts it and refreshes the info and tabs without
				// reopening. Any other fresh intent posts OPEN_FILE. A floating return continues
				// whatever is loaded.
				if (playFavourite) {
					playerHandler.sendEmptyMessage(PlayerHandler.SHOW_FAVOURITE_DIALOG);
				} else if (!fromFloating) {
					Logger.log("1111111111");
					// A null currentItem, as with a direct URL, always falls through to OPEN_FILE.
					if (playerService.getNowPlaying() != null &&
					        (currentItem != null && playerService.getNowPlaying().itemId.equals(currentItem.itemId))) {
						Logger.log("2222222222222222");
						playerService.startPlayback(true);
						reloadInfo();

						if (pagerAdapter != null) {
							pagerAdapter.refreshQueue();
							pagerAdapter.refreshRelated();
						}
					} else {
						Logger.log("33333333333");
						playerHandler.sendEmptyMessage(PlayerHandler.OPEN_FILE);
					}
				} else {
					playerService.startPlayback(false);
					reloadInfo();
					if (pagerAdapter != null) {
						pagerAdapter.refreshQueue();
						pagerAdapter.refreshRelated();
					}
				}

				// Runs only when no cast remote display exists. A surface that surfaceCreated
				// already delivered is attached. Only when no surface is ready is a cast device
				// picked before binding started.
				if (CastRemoteDisplayLocalService.getInstance() == null) {
					if (surfaceReady) {
						playerService.setSurface(videoView.getHolder());
					}
					else if (castDevice != null) {
						playerService.startCast(castDevice);
					}

				}

				// onDestroy and connectionReceiver test this before unbinding, so the service is
				// unbound at most once.
				serviceBound = true;
				Logger.log("onServiceConnected");
				// Announces the completed bind to local listeners through the local broadcast
				// manager.
				LocalBroadcastManager.getInstance(VideoActivity.this).sendBroadcast(new Intent("BINDING_ACTIVITY"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the reference makes every service-forwarding method fall back to its
				// no-service default.
				Logger.log("ON SERVICE DISCONNECED");
				playerService = null;
				serviceBound = false;
			}
		}; // serviceConnection

		// The first call registers all four receivers, since receiversRegistered starts false.
		toggleReceivers();
		initialized = true;
		// The loading overlay stays up until HIDE_LOADING or SHOW_ERROR hides it.
		setLoadingVisible(View.VISIBLE);

		Intent serviceIntent = new Intent(this, PlayerService.class);
		// BIND_AUTO_CREATE starts the service if it is not running, so binding alone is enough to
		// create it.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// load thumnail
		if (DeviceVersion.isSupportedVersion() && !fromFloating) {
			// The thumbnail is shown center-cropped, with decoded resources cached on disk, until
			// onReady or onFirstFrame hides it. It stays hidden for floating returns, unsupported
			// device versions or an empty URL.
			String thumbnail = getIntent().getStringExtra("KEY_THUMBNAIL_URL");
			if (!TextUtils.isEmpty(thumbnail)) {
				Glide.with(this).load(thumbnail).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop())
				        .into(coverArt);
			} else
				coverArt.setVisibility(View.GONE);
		} else
			coverArt.setVisibility(View.GONE);
		mediaRouter = MediaRouter.getInstance(this);
		routeSelector = ((MyApplication)getApplication()).getRouteSelector();
		routeCallback = new RouteCallback(this);

		// Initialization CAST
		updateRouteButton();

		castListener = new com.google.android.gms.cast.framework.d_2() {
		};

		// If the application still holds a sleep time from an earlier screen, the countdown
		// restarts for the time that remains.
		if (((MyApplication)getApplication()).getSleepTime() != null) {
			startSleepTimer();
		}
	}

	MediaRouter mediaRouter;
	com.google.android.gms.cast.framework.d_2 castListener;
	RouteCallback routeCallback;
	MediaRouteSelector routeSelector;

	CastDevice castDevice;
	View overlayContainer;
	/**
	 * The button is visible only while some route other than the default matches the selector.
	 * INVISIBLE keeps its space in the layout.
	 */
	private void updateRouteButton() {
		if (mediaRouter.isRouteAvailable(routeSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
			mediaController.getMediaRoutBtn().setVisibility(View.VISIBLE);
		} else
			mediaController.getMediaRoutBtn().setVisibility(View.INVISIBLE);
	}

	public void playAll() {
		if (playerService != null) {
			playerService.openFavourites();
		}
	}

	public void toggleRandom() {
		if (playerService != null) {
			playerService.setShuffle(!playerService.isShuffle());
		}
	}

	/**
	 * Reports false with no service bound.
	 */
	public boolean isRandom() {
		return playerService != null ? playerService.isShuffle() : false;
	}

	/**
	 * Called by RelatedFragment after the auto-play switch changes. Whether a next item exists
	 * follows that setting, so the notification's actions are rebuilt.
	 */
	public void startPlayback() {
		if (playerService != null) {
			playerService.refreshNotification();
		}
	}

	/**
	 * The selector is handed to the route button on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mediaController.getMediaRoutBtn().setRouteSelector(routeSelector);
	}

	@Override
	public void onFilePicked(Uri uri) {
		Logger.log("ON FILE PICKED " + uri.getPath() + " " + uri.toString());
	}

	@Override
	public void onFilesPicked(List<Uri> list) {
		Logger.log("onFilesPicked 11111 ");
	}

	@Override
	public void onCancelled() {
		Logger.log("ON CANCELL");
	}

	/**
	 * Playback resumes only when the player is ready and the keyguard is not restricting input. A
	 * locked screen is left to UserPresentReceiver. Route discovery is requested here and stopped
	 * in onPause, so it runs only while resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!initialized)
			return;

		if (isPlayerReady()) {
			KeyguardManager kgMgr =
			        (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (!kgMgr.inKeyguardRestrictedInputMode())
				resumePlayer();
		} else if (closing) {
		}

		mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!initialized)
			return;

		// Only local playback is stopped. The state is saved after the stop, so the saved position
		// is the one where playback halted.
		if (playerService != null && playerService.isPlaying() && playbackLocation == PlaybackLocation.LOCAL) {
			playerService.stopPlayback();
			playerService.saveState();
		}

		mediaRouter.removeCallback(routeCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the position whenever the screen leaves view, unless a cast remote display owns
		// playback.
		if (isPlayerReady() && CastRemoteDisplayLocalService.getInstance() == null) {
			playerService.saveState();
		}
		Logger.log("ON STOP");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!initialized)
			return;

		// The player is released only while no cast session runs. Otherwise it is left
		// running and only unbound.
		if (serviceBound && CastRemoteDisplayLocalService.getInstance() == null) {
			Logger.log("onDestroy");
			// Destroys and releases the player before unbinding, while the service reference is
			// still set.
			stopPlaybackService();
		}

		if (serviceBound) {
			Logger.log("UNbind");
			unbindService(serviceConnection);
			serviceBound = false;
		}

		// Registered receivers are unregistered here, since onCreate left receiversRegistered
		// true.
		toggleReceivers();
		if (mediaController != null) {
			mediaController.release();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
	}

	/**
	 * Re-lays out the video for the new screen size and refreshes the controller, but only once
	 * the player is ready.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (isPlayerReady()) {
			Logger.log("CONFIG CHANGED");
			updateVideoLayout();
			syncControllerState();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		Logger.log("ON BACK PRESSS");

		// With a cast session running, or with no overlay permission, or while the service is
		// casting, back leaves normally. Otherwise playback moves to the floating window.
		if (CastRemoteDisplayLocalService.getInstance() != null) {
			returnToLastActivity();
		} else if (playerService != null && canDrawOverlays(this) && !playerService.isCasting()) {
			openFloatingWindow();
		} else {
			Logger.log("onbackpress");
			returnToLastActivity();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
		        "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onEncodingSelected(int index) {
		switch (index) {
			case 0:
				break;
			case 1:
				onMetaEncodingSelected();
				Logger.log("getMetaEncoding ");
				break;
		}

	}

	private void onMetaEncodingSelected() {
	}

	/**
	 * Loads the layout, clears the window background and wires the views. The pager gets two tabs,
	 * the controller gets this activity as its player, and the button opens the sleep picker. The
	 * first playback location follows whether a cast remote display already runs.
	 */
	private void initViews(int layoutId) {
		setContentView(layoutId);
		getWindow().setBackgroundDrawable(null);

		videoRoot = findViewById(R.id.video_root);
		videoView = (VideoView) findViewById(R.id.video);
		// Registers this activity as the surface callback, which later leads to surfaceCreated.
		videoView.init(this, this, hardwareDecode);

		subtitleText = (OutlineTextView) findViewById(R.id.subtitle_text);
		subtitleImage = (ImageView) findViewById(R.id.subtitle_image);

		loadingText = (TextView) findViewById(R.id.video_loading_text);
		loadingView = findViewById(R.id.video_loading);
		countdownView = (TextView) findViewById(R.id.coundown);
		loadingProgress =
		        loadingView.findViewById(R.id.video_loading_progress);
		loadingAnimation =
		        AnimationUtils.loadAnimation(this, R.anim.loading_rotate);

		overlayContainer = findViewById(R.id.overlay_container);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new QueuePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Forwards page selection so the related tab loads its list lazily.
				pagerAdapter.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		tabLayout.setupWithViewPager(viewPager);

		mediaController = (MediaControllerNew) findViewById(R.id.mediacontroller_new);

		mediaController.setMediaPlayer(this);
		mediaController.setAllowBackground(false);
		titleView = (TextView) findViewById(R.id.video_title);
		viewsCountView = (TextView) findViewById(R.id.number_of_views);
		authorView = (TextView) findViewById(R.id.author);

		coverArt = (ImageView) findViewById(R.id.coverArtView);
		findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSleepTimePicker();
			}
		});

		// setPlaybackLocation needs the mediaController assigned above, so this must stay after
		// that assignment.
		if (CastRemoteDisplayLocalService.getInstance() != null)
			setPlaybackLocation(PlaybackLocation.REMOTE);
		else
			setPlaybackLocation(PlaybackLocation.LOCAL);
	}

	QueuePagerAdapter pagerAdapter;

	/**
	 * Two fixed pages: the queue at position 0 and related videos at position 1. Fragments are
	 * created lazily in getItem and kept in fields so the refresh methods can reach them.
	 */
	class QueuePagerAdapter extends FragmentPagerAdapter {
		RelatedFragment relatedFragment;
		QueueFragment queueFragment;

		/**
		 * Does nothing until both the queue fragment and the service exist.
		 */
		public void refreshQueue() {
			if (queueFragment != null && playerService != null) {
				queueFragment.reload();
			}
		}

		/**
		 * Points the related list at the now-playing id. When the fragment, service or item is
		 * missing, it asks the pager to rebuild instead.
		 */
		public void refreshRelated() {
			if (relatedFragment != null && playerService != null && playerService.getNowPlaying() != null) {
				relatedFragment.changeVideo(playerService.getNowPlaying().itemId);
			} else
				notifyDataSetChanged();
		}

		public QueuePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Only the related page, at position 1, reacts to selection.
		 */
		public void onPageSelected(int position) {
			switch (position) {
				case 1:
					if (relatedFragment != null) {
						relatedFragment.loadIfEmpty();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public Fragment getItem(int position) {
			Logger.log("getItem");
			switch (position) {
				case 0:
					if (queueFragment == null) {
						queueFragment = new QueueFragment();
					}
					return queueFragment;
				case 1:
					if (relatedFragment == null) {

						relatedFragment = RelatedFragment.newInstance((playerService != null && playerService.getNowPlaying() != null) ? playerService.getNowPlaying().itemId : null);
					}
					return relatedFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.tab_current_queue);
				case 1:
					return getString(R.string.tab_related);
			}
			return null;
		}
	}


	public TabLayout tabLayout;
	public ViewPager viewPager;
	private ImageView coverArt;
	private TextView countdownView;

	/**
	 * Returns -1 with no service bound.
	 */
	public int getRepeatState() {
		return playerService != null ? playerService.getRepeatMode() : -1;
	}

	public boolean loadMoreQueue() {
		return playerService != null ? playerService.loadMoreQueue() : false;
	}

	/**
	 * With a next item in the queue, the modes cycle OFF, ONE, ALL and back to OFF. Without one,
	 * OFF becomes ALL and any other mode becomes OFF. For example, ONE with an empty queue goes
	 * straight to OFF.
	 */
	public void cycleRepeatMode() {
		if (playerService == null)
			return;

		int repeatState = getRepeatState();
		int nextState = Player.REPEAT_MODE_OFF;
		if (playerService.hasQueueNext()) {
			if (repeatState == Player.REPEAT_MODE_OFF)
				nextState = Player.REPEAT_MODE_ONE;
			else if (repeatState == Player.REPEAT_MODE_ONE)
				nextState = Player.REPEAT_MODE_ALL;
			else
				nextState = Player.REPEAT_MODE_OFF;
		} else {
			nextState = repeatState == Player.REPEAT_MODE_OFF ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF;
		}
		playerService.setRepeatMode(nextState);
	}

	/**
	 * Every per-intent field is reset first, so nothing chosen by an earlier intent carries over.
	 * mediaUri is not reset, so an intent with neither extra keeps the previous URI.
	 */
	private void handleIntent(Intent intent) {
		playFavourite = false;
		if (intent.hasExtra("EXTRA_PLAY_FAVOURITE")) {
			playFavourite = true;
			// When the service is already bound, favourites open through the handler now.
			// Otherwise onServiceConnected sends the same message.
			if (playerService != null) {
				playerHandler.sendEmptyMessage(PlayerHandler.SHOW_FAVOURITE_DIALOG);
			}
		}

		currentItem = null;
		currentUrl = null;
		fromFloating = false;
		if (!intent.getBooleanExtra("KEY_IS_FROM_FLOATING", false)) {
			int oldValue = adPrefs.getInt("VIDEO_VIEWED", 0);
			Logger.log("CURRENT " + oldValue);
			adPrefs.edit().putInt("VIDEO_VIEWED", oldValue + 1).apply();
		} else {
			fromFloating = true;
		}

		if (!fromFloating) {
			// KEY_SINGLE_VIDEO takes priority over KEY_DIRECT_URL. A direct-URL extra that holds
			// null ends the activity.
			if (intent.hasExtra("KEY_SINGLE_VIDEO")) {
				currentItem = intent.getParcelableExtra("KEY_SINGLE_VIDEO");
			} else if (intent.hasExtra("KEY_DIRECT_URL")) {
				currentUrl = intent.getStringExtra("KEY_DIRECT_URL");
				if (currentUrl == null) {
					finish();
					return;
				}

				mediaUri = Uri.parse(currentUrl);
			}
		}

		if (playerService != null) {
			updateFooterLayout();
		}

		// Stops current playback, then posts OPEN_FILE. The new file therefore opens after this
		// method returns, on the handler's turn.
		if (playerService != null && !fromFloating) {
			playerService.stopPlayback();
			playerHandler.sendEmptyMessage(PlayerHandler.OPEN_FILE);
		}
	}

	/**
	 * With nothing pending in the service and no currentItem, the footer is hidden and the video
	 * fills the screen. Otherwise the footer shows and the video root's height is set to 0,
	 * leaving its size to the layout's own rules.
	 */
	private void updateFooterLayout() {
		if (playerService != null) {
			Logger.log("reloadExtensionView");
			if (!playerService.hasPendingItems() && currentItem == null) {
				findViewById(R.id.footer).setVisibility(View.GONE);
				LayoutParams params = videoRoot.getLayoutParams();
				params.height = LayoutParams.MATCH_PARENT;
				params.width = LayoutParams.MATCH_PARENT;
				videoRoot.setLayoutParams(params);
			} else {
				findViewById(R.id.footer).setVisibility(View.VISIBLE);
				LayoutParams params = videoRoot.getLayoutParams();
				params.height = 0;
				params.width = LayoutParams.MATCH_PARENT;
				videoRoot.setLayoutParams(params);
			}
		}
	}

	public void playQueueAt(int position) {
		if (playerService != null) {
			playerService.playQueueAt(position);
			if (pagerAdapter != null)
				pagerAdapter.refreshQueue();
		}
	}

	/**
	 * Alternates between registering and unregistering the four receivers. An
	 * IllegalArgumentException from unregistering is swallowed. Battery and headset broadcasts are
	 * sticky, so both receivers run once right after registration with the current state.
	 */
	private void toggleReceivers() {
		if (!receiversRegistered) {
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, screenOnFilter);
			userPresentReceiver = new UserPresentReceiver();
			registerReceiver(userPresentReceiver, userPresentFilter);
			headsetReceiver = new HeadsetReceiver();
			batteryReceiver = new BatteryReceiver();
			registerReceiver(batteryReceiver, batteryFilter);
			registerReceiver(headsetReceiver, headsetFilter);
			receiversRegistered = true;
		} else {
			try {
				if (screenReceiver != null)
					unregisterReceiver(screenReceiver);
				if (userPresentReceiver != null)
					unregisterReceiver(userPresentReceiver);
				if (headsetReceiver != null)
					unregisterReceiver(headsetReceiver);
				if (batteryReceiver != null)
					unregisterReceiver(batteryReceiver);
			} catch (IllegalArgumentException ignored) {
			}
			receiversRegistered = false;
		}
	}

	/**
	 * Resumes after the device is unlocked, but only when isVideoForeground reports this activity
	 * on top.
	 */
	private class UserPresentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isVideoForeground()) {
				resumePlayer();
			}
		}
	}

	private String fileName;

	private void updateFileName() {
		// Nothing happens until a URI is set. Each URI shows its own name, and a name that cannot
		// be read is shown as "null".
		if (mediaUri == null)
			return;

		String fileName;
		String scheme = mediaUri.getScheme();

		if (scheme == null || scheme.equals("file"))
			fileName = PathUtils.getFileName(mediaUri.toString());
		else
			fileName = mediaUri.getLastPathSegment();

		if (fileName == null)
			fileName = "null";
		this.fileName = fileName;

		mediaController.setFileName(this.fileName);
	}

	/**
	 * The result carries the file path and, when the player is ready, the position as a fraction
	 * of the duration: 30000 ms of 120000 ms gives 0.25. A null mediaUri throws before any extra
	 * is added, and that exception is ignored. Only RESULT_ERROR_OTHER shows a toast.
	 */
	private void setResultAndData(int result) {
		// Stops the buffering poll so it cannot keep running after the result is set.
		playerHandler.removeMessages(PlayerHandler.UPDATE_DURATION_DELAY);
		Intent receiveData = new Intent();

		try {
			receiveData.putExtra("filePath", mediaUri.toString());
			if (isPlayerReady()) {
				receiveData.putExtra("position",
				        (double) playerService.getPosition()
				                / playerService.getDuration());
				receiveData.putExtra("duration", playerService.getDuration());
			}
		} catch (Exception ignored) {
		}

		switch (result) {
			case RESULT_ERROR_OTHER:
				MessageHelper.showToastWithDuration(this, Toast.LENGTH_LONG,
				        R.string.video_cannot_play);
				break;
			default:
				break;
		}

		setResult(result, receiveData);
	}

	private void finishWithResult(int result) {
		setResultAndData(result);
		finish();
	}

	private ServiceConnection serviceConnection;
	private boolean serviceBound = false;
	private PlayerService playerService;

	/**
	 * Destroys and then releases the player; this does nothing without a service.
	 */
	private void stopPlaybackService() {
		if (playerService != null) {
			playerService.destroyPlayer();
			playerService.releasePlayer();
		}
	}

	/**
	 * Resumes only when the player is ready, the screen is on, the user did not pause and playback
	 * is not already running. screenReceiver exists from onCreate on.
	 */
	protected void resumePlayer() {
		if (isPlayerReady() && screenReceiver.screenOn) {
			if (!playerService.isPausedByUser()) {
				ErrorLog.log("VideoActivity#startPlayer");
				if (!(playerService.isPlaying())) {
					playerService.startPlayback(false);
				}
			}
		}
	}

	protected void pausePlayer() {
		if (isPlayerReady()) {
			playerService.stopPlayback();
		}
	}

	/**
	 * screenOn starts true and is read by resumePlayer. A screen-off broadcast also pauses
	 * playback at once.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		private boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				pausePlayer();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}
	}

	/**
	 * The "state" extra of ACTION_HEADSET_PLUG is 0 for unplugged and 1 for plugged. Broadcasts
	 * without it are ignored.
	 */
	public class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.hasExtra("state"))
				return;
			int state = intent.getIntExtra("state", -1);
			switch (state) {
				case 0:
					resumeAfterHeadset = isPlayingNow();
					pausePlayer();
					break;
				case 1:
					if (resumeAfterHeadset) {
						resumePlayer();
					}
					break;
			}
		}
	}

	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Integer percent: level 37 of scale 50 gives 74%. A scale of zero or below leaves 0%,
			// and anything over 100 is shown as 100%.
			int percent = 0, max = 100;
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (scale > 0)
				percent = level * 100 / scale;
			batteryText = String.valueOf(percent <= 100 ? percent : max) + "%";

			updateBatteryLevel();
		}
	}

	/**
	 * The text is kept in batteryText, so syncControllerState can push it again to a controller it
	 * refreshes.
	 */
	private void updateBatteryLevel() {
		if (mediaController != null)
			mediaController.setBatteryLevel(batteryText);
	}

	/**
	 * getRunningTasks is consulted only below Lollipop, where the top activity of the top task is
	 * compared with this class. From Lollipop on the method returns false.
	 */
	private boolean isVideoForeground() {
		ActivityManager am =
		        (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return false;
		} else {
			return am.getRunningTasks(1).get(0).topActivity
			        .flattenToString()
			        .endsWith("com.zalmevik.activity.VideoActivity");
		}
	}

	/**
	 * Every playback-control method checks this, so calls made before binding, or before the
	 * service reports ready, fall back to defaults.
	 */
	private boolean isPlayerReady() {
		return initialized && playerService != null && playerService.isPlayerReady();
	}

	/**
	 * Calls made before initViews are ignored. Each show restarts the rotation animation on the
	 * progress view.
	 */
	private void setLoadingVisible(int visibility) {
		Logger.logWithTag("NOVA",
		        "setVideoLoadingLayoutVisibility " + visibility);
		if (loadingView == null || loadingProgress == null)
			return;

		if (visibility == View.VISIBLE) {
			loadingProgress.startAnimation(loadingAnimation);
		}

		loadingView.setVisibility(visibility);
	}

	/**
	 * Fits the video into the root's current size, using the chosen scale mode and the service's
	 * video size and aspect ratio. The overlay container then copies the video view's size so
	 * overlays cover the picture.
	 */
	private void updateVideoLayout() {
		if (videoView != null && playerService != null) {
			videoView.setVideoLayout(
			        videoScaleMode,
			        videoRoot.getWidth(),
			        videoRoot.getHeight(),
			        playerService.getVideoWidth(),
			        playerService.getVideoHeight(),
		      		playerService.getAspectRatio());

			LayoutParams params = overlayContainer.getLayoutParams();
			params.width = videoView.getWidth();
			params.height = videoView.getHeight();
			overlayContainer.setLayoutParams(params);
		}
	}

	/* Controller Callback */
	String currentUrl;
	@Override
	public int getBufferPercentage() {
		// The service's buffered percent is truncated to an int; 0 is returned until the player is
		// ready.
		return isPlayerReady() ? (int) playerService.getBufferedPercent() : 0;
	}

	@Override
	public long getCurrentPosition() {
		return isPlayerReady() ? playerService.getPosition() : 0;
	}

	@Override
	public long getDuration() {
		return isPlayerReady() ? playerService.getDuration() : 0;
	}

	@Override
	public boolean isPlayingNow() {
		return isPlayerReady() ? playerService.isPlaying() : false;
	}

	@Override
	public void pausePlayback() {
		if (isPlayerReady()) {
			playerService.stopPlayback();
		}
	}

	@Override
	public void seekTo(long pos) {
		if (isPlayerReady()) {
			playerService.seekTo(pos);
		}
	}

	/**
	 * The controller's live flag is passed on as the argument to the service's reloadOnError.
	 */
	@Override
	public void setLiveVideo(boolean isFinishVideo) {
		if (isPlayerReady()) {
			playerService.reloadOnError(isFinishVideo);
		}
	}

	/**
	 * Clearing the paused-by-user flag lets resumePlayer restart playback later, for example after
	 * unlock or headset replug.
	 */
	@Override
	public void startPlayer() {
		Logger.log("START");
		if (isPlayerReady()) {
			Logger.log("1111");
			playerService.resumePlayback();
			playerService.setPausedByUser(false);
		}
	}

	@Override
	public void playPreviousItem() {
		if (playerService != null)
			playerService.playPrevious();
	}

	@Override
	public void requestSeek() {
		if (playerService != null) {
			playerService.markNeedsSeek();
		}
	}

	@Override
	public void playNextItem() {
		if (playerService != null)
			playerService.playNext();
	}

	/**
	 * Zoom adds (factor - 1) to the current height ratio. Either side is capped at 2048 px and the
	 * ratio floored at 0.5, with the floor applied last. For a 1280x720 video shown 1080 high,
	 * factor 1.2 gives 1.5 + 0.2 = 1.7; 1280 x 1.7 = 2176 is over 2048, so the ratio becomes 1.6
	 * and the scaled height 1152. With no service bound the scale stays 1.
	 */
	@Override
	public float adjustScale(float factor) {
		// Zoom adds (factor - 1) to the current height ratio. It caps either side at 2048 px and
		// floors the ratio at 0.5, and the floor is applied last. For a 1280x720 video shown 1080
		// high, factor 1.2 gives 1.5 + 0.2 = 1.7. The width 1280 x 1.7 = 2176 is over 2048, so the
		// ratio becomes 1.6 and the scaled height 1152. With no service bound the scale stays 1.
		if (playerService == null)
			return 1f;
		int width = playerService.getVideoWidth();
		int height = playerService.getVideoHeight();
		float sar = playerService.getAspectRatio();
		float ratio = (float)videoView.scaledHeight / height;
		float resultRatio = ratio + (factor - 1);

		if (width * resultRatio >= 2048)
			resultRatio = 2048f / width;
		if (height * resultRatio >= 2048)
			resultRatio = 2048f / height;

		if (resultRatio < 0.5f)
			resultRatio = 0.5f;
		videoView.scaledHeight = (int)(height * resultRatio);
		Logger.log("SCALE");
		videoView.setVideoLayout(
		        videoScaleMode,
		        videoRoot.getWidth(),
		        videoRoot.getHeight(),
		        width,
		        height,
		        sar);
		return resultRatio;
	}

	/**
	 * Saves the current frame as a JPEG named by a fourteen-digit timestamp under Pictures/Player,
	 * creating the folder if needed. The media scanner is then told about the file so galleries
	 * can list it. No frame, or a failed save, shows the failure toast.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void takeScreenshot() {
		if (!StorageUtils.isStorageAvailable()) {
			MessageHelper.showToast(this, R.string.file_explorer_sdcard_not_available);
			return;
		}
		Uri uri = null;
		Bitmap bitmap = playerService.getVideoFrame();
		if (bitmap != null) {
			String directory =
			        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			                + "/Player";
			File dir = new File(directory);
			if (!dir.exists())
				dir.mkdirs();
			File pic =
			        new File(dir.getPath()
			                + "/"
			                + new SimpleDateFormat("yyyyMMddHHmmss")
			                        .format(new Date()) + ".jpg");
			if (BitmapSaver.saveBitmap(bitmap, pic.getPath())) {
				uri = Uri.fromFile(pic);
			}
		}

		if (uri != null) {
			sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
			MessageHelper.showTextWithDuration(this, Toast.LENGTH_LONG, getString(R.string.video_screenshot_save_in, uri.getPath()));
		} else
			MessageHelper.showToast(this, R.string.video_screenshot_failed);
	}

	@Override
	public CharSequence onCreateDescription() {
		return super.onCreateDescription();
	}

	/**
	 * On Android M and later, without overlay permission, playback pauses and a dialog offers the
	 * settings screen. Otherwise playback moves to the floating window without the immediate-pause
	 * flag.
	 */
	@Override
	public void openFloatingWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_enable_permission));
			builder.setMessage(R.string.message_grant_draw_over_other);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int input) {
					requestOverlayPermission(VideoActivity.this, 0);
				}
			});
			if (isPlayerReady() && playerService.isPlaying()) {
				pausePlayback();
			}

			builder.show();
		} else {
			minimizeToFloating(false);
		}
	}

	/**
	 * Opens the overlay permission screen for this package. If no activity handles it, the app
	 * details screen opens instead, in a new task and kept out of history.
	 */
	@SuppressLint("InlinedApi")
	public static void requestOverlayPermission(Activity activity, int requestCode) {
		try {
			activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
			        Uri.parse("package:" + activity.getPackageName())), requestCode);
		} catch (ActivityNotFoundException ex) {
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			activity.startActivity(intent);
		}
	}

	/**
	 * Below M overlays need no runtime grant, so this returns true. A NoSuchMethodError falls back
	 * to the app-ops check.
	 */
	@SuppressLint("NewApi")
	public static boolean canDrawOverlays(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			try {
				return Settings.canDrawOverlays(context);
			} catch (NoSuchMethodError e) {
				return canDrawOverlaysLegacy(context);
			}
		}
	}

	/**
	 * Asks AppOpsManager.checkOp by reflection for this app. Any exception leaves the result
	 * false.
	 */
	public static boolean canDrawOverlaysLegacy(Context context) {
		boolean result = false;
		try {

			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

			Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);

			//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

			result = (AppOpsManager.MODE_ALLOWED == mode);


		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Pauses, then drops the service reference, so forwarding methods stop reaching the player
	 * while the floating service takes over. The binding itself stays until connectionReceiver
	 * gets BINDING_SUCCESS and unbinds. pauseImmediately adds KEY_MINIMIZE to the start intent.
	 */
	private void minimizeToFloating(boolean pauseImmediately) {
		if (playerService == null) {
			return;
		}
		pausePlayback();
		playerService = null;

		LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("BINDING_SUCCESS"));
		Intent intent = new Intent(this, Floating2Service.class);
		if (pauseImmediately)
			intent.putExtra("KEY_MINIMIZE", true);
		startService(intent);

		if (mediaController != null) {
			mediaController.release();
		}
	}

	/**
	 * Full screen stretches the video root, hides the pager, locks landscape and sets the
	 * fullscreen window flag. Leaving it restores the zero height only while the footer is
	 * visible, then returns orientation to the user's choice.
	 */
	@Override
	public void setFullscreen(boolean isFullscreen) {
		if (isFullscreen) {
			LayoutParams params = videoRoot.getLayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			videoRoot.setLayoutParams(params);
			viewPager.setVisibility(View.GONE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			if (findViewById(R.id.footer).getVisibility() == View.VISIBLE) {
				LayoutParams params = videoRoot.getLayoutParams();
				params.height = 0;
				videoRoot.setLayoutParams(params);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setResolution(int id, String name) {
		if (playerService != null) {
			playerService.setResolution(id, name);
		}
	}

	/**
	 * Starts the activity whose class name the application recorded, or MainActivity when none is
	 * recorded. Any failure, such as an unknown class name, is ignored, and this activity finishes
	 * either way.
	 */
	private void returnToLastActivity() {
		try {
			String value = ((MyApplication)getApplication()).getLastActivity();
			if (value == null) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				Logger.log("lastestActivity " + value);
				Intent intent = new Intent(this, Class.forName(value));
				startActivity(intent);
			}
		} catch (Exception e) {

		}

		this.finish();
	}

	@Override
	public void setScaleMode(int value) {
		Logger.log("TOGGLE VIDEO MODE");
		if (videoView != null) {
			videoScaleMode = value;
			updateVideoLayout();
		}
	}

	/**
	 * Shares the back-press rules, so the controller's back button may also move playback to the
	 * floating window.
	 */
	@Override
	public void goBack() {
		onBackPressed();
	}

	/**
	 * Unlike openFloatingWindow, this asks the floating service to pause at once and skips the
	 * permission check.
	 */
	@Override
	public void minimize() {
		minimizeToFloating(true);
	}

	/**
	 * True while a service is bound and not stopped.
	 */
	@Override
	public boolean isPlayerActive() {
		return playerService != null && !playerService.isStopped();
	}

	/**
	 * Passing this to setResultAndData shows the cannot-play toast.
	 */
	public static final int RESULT_ERROR_OTHER = -7;

	CountDownTimer sleepTimer;
	/**
	 * The picker starts at the saved sleep time, or at now, in 24-hour format. A chosen time
	 * already past moves to the next day: at 23:10, choosing 01:30 schedules 01:30 tomorrow.
	 * Cancel clears any existing sleep timer, while other dismissals leave it.
	 */
	public void showSleepTimePicker() {
		Calendar calendar = ((MyApplication)getApplication()).getSleepTime();
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		TimePickerDialog dialog = new TimePickerDialog(
		        this,
		        new TimePickerDialog.OnTimeSetListener() {
			        @Override
			        public void onTimeSet(TimePicker view, int h, int m) {
			        	Calendar calendar = Calendar.getInstance();
			        	calendar.set(Calendar.HOUR_OF_DAY, h);
			        	calendar.set(Calendar.MINUTE, m);
				        if (calendar.before(Calendar.getInstance()))
					        	calendar.add(Calendar.DAY_OF_YEAR, 1);

				        scheduleSleep(calendar);
			        }
		        },
		        calendar.get(Calendar.HOUR_OF_DAY),
		        calendar.get(Calendar.MINUTE),
		        true);
		dialog.setTitle(getString(R.string.schedule_dialog));
		dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelSleepTimer();
			}
		});
		dialog.show();
	}

	/**
	 * One alarm at a time: any earlier alarm is cancelled, then the new one is set. It is exact
	 * and fires while idle on M and later, exact on KitKat and later, and inexact before that. The
	 * time is stored in the application before the countdown starts, because startSleepTimer reads
	 * it from there.
	 */
	private void scheduleSleep(Calendar calendar) {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), PlayerService.class);
		intent.setAction("action_stop_by_schedule");
		// The alarm is found again only by an equal intent and request code 0. cancelSleepTimer
		// builds the same service intent with the same "action_stop_by_schedule" action, so a change
		// here must be made there too or the old alarm will survive.
		PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

		try {alarm.cancel(pending);} catch (Exception e) {}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		} else
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);

		((MyApplication)getApplication()).setSleepTime(calendar);
		startSleepTimer();
	}

	/**
	 * Counts down from the stored sleep time minus now, in one-second ticks that show whole
	 * seconds left: 90500 ms shows "90". A time already past finishes at once and hides the
	 * countdown. Callers must have stored a sleep time first.
	 */
	private void startSleepTimer() {
		if (sleepTimer != null) {
			sleepTimer.cancel();
		}

		countdownView.setVisibility(View.VISIBLE);

		sleepTimer = new CountDownTimer(((MyApplication)getApplication()).getSleepTime().getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				countdownView.setText("" + (int)(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				countdownView.setVisibility(View.GONE);
			}
		};

		sleepTimer.start();
	}

	/**
	 * Rebuilds the matching pending intent to cancel the alarm, then clears the stored time and
	 * the on-screen countdown.
	 */
	private void cancelSleepTimer() {
		Intent intent = new Intent(getApplicationContext(), PlayerService.class);
		intent.setAction("action_stop_by_schedule");
		PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		try {alarm.cancel(pending);} catch (Exception e) {}

		((MyApplication)getApplication()).setSleepTime(null);
		countdownView.setVisibility(View.GONE);

		if (sleepTimer != null) {
			sleepTimer.cancel();
		}
	}


	@Override
	public void hideLoadingView() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Skipped while a cast session runs. onServiceConnected attaches the surface if the service is
	 * not bound yet.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		ErrorLog.log("onSurfaceCreated");
		// Read by onServiceConnected to decide whether to attach this surface when the bind
		// completes.
		surfaceReady = true;
		// Skipped while a cast session runs. onServiceConnected attaches the surface if the
		// service is not bound yet.
		if (playerService != null && CastRemoteDisplayLocalService.getInstance() == null) {
			playerService.setSurface(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	private boolean surfaceReady = false;
	/**
	 * When the surface goes away during local playback, the service is stopped and marked with
	 * state 1 if it was playing. The surface is then cleared, and playback restarts when the
	 * service reports it resumable.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.log("onSurfaceDestroyed");
		if (playerService != null && playerService.isPlayerReady() && CastRemoteDisplayLocalService.getInstance() == null) {
			if (playerService.isPlaying()) {
				playerService.stopPlayback();
				playerService.setPlaybackState(1);
			}
			playerService.clearSurface();
			if (playerService.isResumable()) {
				playerService.startPlayback(false);
			}
		}
	}

	/**
	 * Holds the context only weakly; every callback checks it before acting.
	 */
	private final class RouteCallback extends MediaRouter.Callback {

		private WeakReference<Context> activityRef;

		public RouteCallback(Context context) {
			this.activityRef = new WeakReference<>(context);
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null) {
				updateRouteButton();
				// Casting starts only when the selected route yields a device and no cast session
				// runs yet. The device is kept even without a service so that
				// onServiceConnected can start it.
				castDevice = CastDevice.getFromBundle(route.getExtras());
				if (CastRemoteDisplayLocalService.getInstance() == null && castDevice != null) {
					if (playerService != null)
						playerService.startCast(castDevice);
					setPlaybackLocation(PlaybackLocation.REMOTE);
				}
			}
		}

		/**
		 * Stops any remote display and returns to local playback. If the service and video view
		 * exist, it re-attaches this screen's surface and resumes. The device is forgotten so a
		 * later bind does not start casting.
		 */
		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null) {
				updateRouteButton();
				if (CastRemoteDisplayLocalService.getInstance() != null) {
					CastRemoteDisplayLocalService.stopService();
				}
				setPlaybackLocation(PlaybackLocation.LOCAL);
				if (videoView != null && playerService != null) {
					playerService.setSurface(videoView.getHolder());
					playerService.resumePlayback();
				}
				castDevice = null;
			}
		}

		/**
		 * Does the same work as the two-argument form; the reason is not used.
		 */
		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
			if (activityRef.get() != null) {
				updateRouteButton();
				if (CastRemoteDisplayLocalService.getInstance() != null) {
					CastRemoteDisplayLocalService.stopService();
				}
				setPlaybackLocation(PlaybackLocation.LOCAL);
				if (videoView != null && playerService != null) {
					playerService.setSurface(videoView.getHolder());
					playerService.resumePlayback();
				}
				castDevice = null;
			}
		}

		/**
		 * The remaining route and provider events only refresh the route button.
		 */
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
			if (activityRef.get() != null)
				updateRouteButton();
		}

		@Override
		public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			if (activityRef.get() != null)
				updateRouteButton();
		}
	}

	/**
	 * Created during field set-up on the activity's thread, so messages are handled on that
	 * thread's looper.
	 */
	private PlayerHandler playerHandler = new PlayerHandler(this);
	/**
	 * Set on OPEN_FILE and cleared on REOPEN_FILE.
	 */
	private AtomicBoolean openingFile = new AtomicBoolean(false);
	/**
	 * Maps each message code to a UI or service step. UPDATE_DURATION, UPDATE_DURATION_DELAY and
	 * DISMISS_DURATION form a one-second buffering poll.
	 */
	private static class PlayerHandler extends Handler {
		public static final int OPEN_FILE = 0;
		public static final int SHOW_LOADING = 1;
		public static final int HIDE_LOADING = 2;
		public static final int SHOW_ERROR = 3;
		public static final int UPDATE_VIDEO_SIZE = 4;
		public static final int SHOW_FAVOURITE_DIALOG = 6;
		public static final int CLOSE_FILE = 21;
		public static final int FINISH_ACTIVITY = 22;
		public static final int REOPEN_FILE = 24;
		public static final int SHOW_ERROR_STATE = 25;
		public static final int RELOAD_INFO_LOADING = 26;
		public static final int RELOAD_INFO = 27;

		private static final int UPDATE_DURATION = 11;
		private static final int UPDATE_DURATION_DELAY = 12;
		private static final int DISMISS_DURATION = 13;

		private final VideoActivity activity;

		public PlayerHandler(VideoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.log("handleMessage");

			switch (msg.what) {
				// Runs under the activity's lock and does nothing without a service. Playback
				// stops first, then the parcelled item is played when present, otherwise the
				// direct URI. The footer and tabs refresh after the new source is set.
				case OPEN_FILE:
					Logger.log("OPEN_FILE");
					synchronized (activity.lock) {
						if (activity.playerService != null) {
							activity.playerService.stopPlayback();
							activity.openingFile.set(true);
							if (activity.currentItem != null) {
								activity.playerService.playItem(activity.currentItem);
							} else
								activity.playerService.setUri(activity.mediaUri);
							activity.updateFooterLayout();
							if (activity.pagerAdapter != null) {
								activity.pagerAdapter.refreshRelated();
								activity.pagerAdapter.refreshQueue();
							}
						}
					}
					break;
				case SHOW_LOADING:
					activity.loadingText.setText(R.string.video_layout_loading);
					activity.setLoadingVisible(View.VISIBLE);
					break;
				// Posted from onReady: refreshes the info, hides the overlay, clears the
				// paused-by-user flag and resyncs the controller.
				case HIDE_LOADING:
					activity.reloadInfo();
					activity.setLoadingVisible(View.GONE);
					Logger.log("OPEN SUCCESS");
					if (activity.playerService != null) {
						activity.playerService.setPausedByUser(false);
						activity.syncControllerState();
					}
					break;
				case SHOW_ERROR:
					if (msg.obj != null) {
						Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
					} else {
						MessageHelper.showToastWithDuration(activity, Toast.LENGTH_LONG, R.string.video_cannot_play);
					}

					activity.setLoadingVisible(View.GONE);
					activity.syncControllerState();
					if (activity.mediaController != null) {
						activity.mediaController.updatePausePlay();
					}
					break;
				// Hiding and re-showing the view, then running init again, rebuilds the surface
				// for the new size.
				case UPDATE_VIDEO_SIZE:
					if (activity.videoView != null) {
						activity.videoView.setVisibility(View.GONE);
						activity.videoView.setVisibility(View.VISIBLE);
						activity.videoView.init(activity,
						        activity,
						        activity.hardwareDecode);
					}
					break;
				// onPlayerReleasing posts this and onPlayerReleased posts FINISH_ACTIVITY, so the
				// closing text shows until the activity finishes with RESULT_OK.
				case CLOSE_FILE:
					activity.loadingText
						.setText(R.string.closing_file);
					activity.setLoadingVisible(View.VISIBLE);
					break;
				case FINISH_ACTIVITY:
					activity.closing = true;
					activity.finishWithResult(RESULT_OK);
					break;
				case UPDATE_DURATION:
					activity.setLoadingVisible(View.VISIBLE);
					sendEmptyMessageDelayed(UPDATE_DURATION_DELAY, 1000);
					break;
				// Below 100% it shows the percent, pauses and checks again one second later: at
				// 40% the text reads 40, and the next check follows. At 100% it hides the overlay
				// and resumes. DISMISS_DURATION ends the loop.
				case UPDATE_DURATION_DELAY:
					if (activity.playerService.getBufferedPercent() >= 100) {
						activity.setLoadingVisible(View.GONE);
						// Undoes the poll's own pause below.
						activity.resumePlayer();
					} else {
						activity.loadingText
							.setText(activity.getString(R.string.video_layout_buffering_progress,
							        activity.playerService.getBufferedPercent()));
						sendEmptyMessageDelayed(UPDATE_DURATION_DELAY, 1000);
						activity.pausePlayer();
					}
					break;
				case DISMISS_DURATION:
					activity.setLoadingVisible(View.GONE);
					removeMessages(UPDATE_DURATION_DELAY);
					break;
				case SHOW_FAVOURITE_DIALOG:
					if (activity.playerService != null) {
						activity.playerService.openFavourites();
						activity.updateFooterLayout();

						if (activity.pagerAdapter != null) {
							activity.pagerAdapter.refreshRelated();
							activity.pagerAdapter.refreshQueue();
						}
					}
					break;
				// The reload runs before OPEN_FILE, which is posted and so handled afterwards.
				case REOPEN_FILE:
					activity.openingFile.set(false);
					activity.playerService.reloadIfNeeded();
					sendEmptyMessage(OPEN_FILE);
					break;
				// Replaces the loading text with the error title and disables the controller's
				// buttons; the overlay's visibility is left as it is.
				case SHOW_ERROR_STATE:
					activity.loadingText.setText(R.string.msg_error_title);
					if (activity.mediaController != null) {
						activity.mediaController.updatePausePlay();
						activity.mediaController.disableControls();
					}
					break;
				case RELOAD_INFO_LOADING:
					activity.reloadInfo();
					activity.setLoadingVisible(View.VISIBLE);
					break;
				case RELOAD_INFO:
					activity.reloadInfo();
					break;
			}
		}
	}

	/**
	 * Guards the OPEN_FILE block, the only place in this class that synchronizes on it.
	 */
	private Object lock = new Object();
	/**
	 * The service's callbacks. Some update views directly; others post to playerHandler so the
	 * work runs on its looper.
	 */
	private PlayerService.PlayerCallback playerListener = new PlayerService.PlayerCallback() {

		@Override
		public void onVideoSizeChanged(int width, int height) {
			if (videoView != null) {
				Logger.log("VIDEO SIZE CHANGED");
				updateVideoLayout();
			}
		}

		@Override
		public void onPlaybackReset() {
			playerHandler.sendEmptyMessage(PlayerHandler.SHOW_LOADING);
		}

		@Override
		public void onReady() {
			if (coverArt != null) {
				Logger.log("GONE");
				coverArt.setVisibility(View.GONE);
			}

			playerHandler.sendEmptyMessage(PlayerHandler.HIDE_LOADING);
		}

		// A non-null text is shown as the toast. A null one falls back to the cannot-play message.
		@Override
		public void onMessage(String error) {
			if (error != null) {
				Message message = new Message();
				message.what = PlayerHandler.SHOW_ERROR;
				message.obj = error;
				playerHandler.sendMessage(message);
			} else
				playerHandler.sendEmptyMessage(PlayerHandler.SHOW_ERROR);
		}

		// Shows the controller with -1, the same call onPaused makes, so the controls stay up at
		// the end.
		@Override
		public void onCompleted() {
			if (mediaController != null) {
				mediaController.show(-1);
			}
		}

		@Override
		public void onPlayerReleasing() {
			playerHandler.sendEmptyMessage(PlayerHandler.CLOSE_FILE);
		}

		@Override
		public void onPlayerReleased() {
			playerHandler.sendEmptyMessage(PlayerHandler.FINISH_ACTIVITY);
		}

		// Only the start of loading is handled; the end is covered by onReady's HIDE_LOADING.
		@Override
		public void onLoadingStateChanged(boolean loading) {
			if (loading) {
				playerHandler.sendEmptyMessage(PlayerHandler.RELOAD_INFO_LOADING);
			}
		}

		@Override
		public void onBuffering() {
			setLoadingVisible(View.VISIBLE);
		}

		@Override
		public void onWindowChanged(boolean atLiveEdge) {
			if (mediaController != null) {
				mediaController.setLived(atLiveEdge);
			}
		}

		@Override
		public void onSeekToStart() {
			if (mediaController != null) {
				mediaController.setIsLiveVideo(false);
			}
		}

		@Override
		public void onQueueUpdated() {
			if (pagerAdapter != null) {
				pagerAdapter.refreshRelated();
				pagerAdapter.refreshQueue();
			}
		}

		// If the application no longer holds a sleep time, the countdown view is hidden and its
		// timer cancelled.
		@Override
		public void onPaused() {
			if (mediaController != null) {
				mediaController.show(-1);
			}

			if (((MyApplication)getApplication()).getSleepTime() == null) {
				countdownView.setVisibility(View.GONE);
				if (sleepTimer != null) {
					sleepTimer.cancel();
				}
			}
		}

		@Override
		public void onDetailsUpdated() {
			playerHandler.sendEmptyMessage(PlayerHandler.RELOAD_INFO);
		}

		// Refreshes the queue, posts RELOAD_INFO through onDetailsUpdated and updates whether a
		// next item can be played.
		@Override
		public void onQueueChanged() {
			if (pagerAdapter != null)
				pagerAdapter.refreshQueue();
			onDetailsUpdated();
			if (mediaController != null) {
				mediaController.setMultipleVideo(playerService.hasQueueNext());
			}
		}

		@Override
		public void onCanceled() {
		}

		@Override
		public void onTracksUpdated() {
			if (playerService != null && mediaController != null) {
				Map<String, String> resolutions = playerService.getResolutions();
				mediaController.setListResolution(resolutions, playerService.getSelectedResolution());
			}
		}

		@Override
		public void onFirstFrame() {
			if (coverArt != null)
				coverArt.setVisibility(View.GONE);
		}
	};

	/**
	 * Reads the service's now-playing item, not the currentItem field, which the local variable
	 * shadows. A missing view count shows as "0" before the views label.
	 */
	private void reloadInfo() {
		Logger.log("reloadInfo");
		if (playerService != null) {
			YoutubeItem currentItem = playerService.getNowPlaying();
			if (currentItem != null) {
				titleView.setText(currentItem.title);
				authorView.setText(currentItem.channelTitle);
				String numberOfViews = getString(R.string.views);
				viewsCountView.setText((currentItem.viewCount != null ? currentItem.viewCount : "0") + " " + numberOfViews);
			}
		}
	}

	/**
	 * Pushes the service's queue, repeat, shuffle and resolution state into the controller, then
	 * its file name and battery text.
	 */
	private void syncControllerState() {
		if (mediaController != null && playerService != null) {
			controllerShown = mediaController.isShowing();
			mediaController.setMultipleVideo(playerService.hasQueueNext());
			mediaController.setAnchorView(videoView.getRootView());
			mediaController.setRepeatState(playerService.getRepeatMode());
			mediaController.setRandom(playerService.isShuffle());
			currentUrl = playerService.getUriString();
			// HLS playlists are treated as live streams
			if (currentUrl != null && currentUrl.endsWith(".m3u8")) {
				mediaController.setIsLiveVideo(true);
			}
			if (playerService != null) {
				Map<String, String> resolutions = playerService.getResolutions();
				mediaController.setListResolution(resolutions, playerService.getSelectedResolution());
			}
			updateFileName();
			updateBatteryLevel();
		}
	}

	private PlaybackLocation playbackLocation;

	/**
	 * Stores the location for onPause and shows it on the controller, which must already exist.
	 */
	private void setPlaybackLocation(PlaybackLocation location) {
		this.playbackLocation = location;
		mediaController.setPlaybackLocation(this.playbackLocation);
	}

	boolean fromFloating;
	/**
	 * Registered only by minimizeToFloating, for BINDING_SUCCESS. When the floating service
	 * reports its bind, this unbinds if still bound and leaves for the last activity.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("VAO KO");
			if (serviceBound) {
				Logger.log("VAO KO 1111111111");
				unbindService(serviceConnection);
				serviceBound = false;
			}
			returnToLastActivity();
		}
	};

	private static final int SUBTITLE_TEXT = 0;
	private static final int SUBTITLE_BITMAP = 1;

	/**
	 * Switches between the text and image views only when the subtitle type changes. The first
	 * type matches the initial 0, so a first text message toggles nothing. The bitmap is reused
	 * while its size holds and reallocated as ARGB_8888 when the size changes.
	 */
	private Handler subtitleHandler = new Handler() {
		Bundle data;
		String text;
		int subWidth = 0, subHeight = 0;
		byte[] subPixels;
		Bitmap bitmap = null;
		int current_type = 0;

		@Override
		public void handleMessage(Message msg) {
			data = msg.getData();
			switch (msg.what) {
				case SUBTITLE_TEXT:
					if (current_type != SUBTITLE_TEXT) {
						subtitleImage.setVisibility(View.GONE);
						subtitleText.setVisibility(View.VISIBLE);
						current_type = SUBTITLE_TEXT;
					}
					text = data.getString("sub_text");
					Logger.log("SUB TXT11111111 " + text);
					// A null text clears the line; other text is shown trimmed.
					subtitleText.setText(text == null ? "" : text.trim());
					break;
				case SUBTITLE_BITMAP:
					Logger.log("SUB BITMAP");
					if (current_type != SUBTITLE_BITMAP) {
						subtitleText.setVisibility(View.GONE);
						subtitleImage.setVisibility(View.VISIBLE);
						current_type = SUBTITLE_BITMAP;
					}
					subPixels = data.getByteArray("sub_pixels");
					if (bitmap == null || subWidth != data.getInt("sub_width") ||
					        subHeight != data.getInt("sub_height")) {
						subWidth = data.getInt("sub_width");
						subHeight = data.getInt("sub_height");
						bitmap =
						        Bitmap.createBitmap(subWidth, subHeight,
						                Bitmap.Config.ARGB_8888);
					}
					// The bytes must fill the bitmap at four per pixel: 640x48 needs 122880 bytes.
					// Null pixels leave the previous image in place.
					if (subPixels != null)
						bitmap.copyPixelsFromBuffer(ByteBuffer
						        .wrap(subPixels));

					subtitleImage.setImageBitmap(bitmap);
					break;
			}
		}
	};
}
