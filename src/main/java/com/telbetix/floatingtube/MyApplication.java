/*
 * Sets up process-wide state at launch and hands out shared networking and media objects. onCreate
 * fills the static context first. The lazily built static HTTP client and its offline interceptor
 * read that context, so getHttpClient must not run before onCreate. The API client caches
 * responses for five minutes and, when offline, serves cached copies up to 28 days old. The media
 * client caches into the cache dir with a size tied to disk capacity, and both clients share one
 * cookie manager. A lifecycle tracker keeps a stack of the main screens so the top one can be
 * queried, and region data and a default language are seeded into preferences when absent.
 */
package com.telbetix.floatingtube;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.media.MediaRouteSelector;
import android.text.TextUtils;

import com.awesome.floatingtube.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.NetworkUtils;
import com.telbetix.floatingtube.utils.suggest.PageFetcher;
import io.fabric.sdk.android.Fabric;
import tube.model.Region;
import tube.model.YoutubeQueries;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyApplication extends Application {
    private static Context appContext;
    /**
     * Sent with every media request built by createHttpDataSourceFactory.
     */
    public static String userAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)";
    public static String videoUserAgent = "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0";
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    static OkHttpClient httpClient = null;
    /**
     * Built on first use and then reused. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain
     * matches the server that sent them.
     */
    public static CookieManager getCookieManager() {
        if(cookieManager==null){
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        }
        return cookieManager;
    }
    static CookieManager cookieManager;
    /** The application context, set at the start of onCreate (null before). */
    public static Context getAppContext() {
        return appContext;
    }
    /**
     * Built on the first createHttpDataSourceFactory call and reused by every later call.
     */
    OkHttpClient dataSourceClient;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(this);
        // Must be set before getHttpClient or anything else reads getAppContext.
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(activityTracker);
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false).build()).build());
        regionPrefs = getSharedPreferences("PREF_REGION", MODE_PRIVATE);
        // Regions are fetched only while no list is stored, so a saved list is never refreshed
        // here.
        if (regionPrefs.getString("REGIONS", null) == null) {
            YoutubeQueries.loadRegions(new YoutubeQueries.RegionCallback() {
                @Override
                public void onRegionsLoaded(List<Region> regionList) {
                    // A null or empty result is not stored, leaving the key absent so the next
                    // launch fetches again.
                    if (regionList != null && regionList.size() > 0)
                    {
                        SharedPreferences.Editor editor = regionPrefs.edit();
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic ArrayList<Region> type for
                        // serialization; code reading REGIONS back must use the same type.
                        editor.putString("REGIONS", gson.toJson(regionList, new TypeToken<ArrayList<Region>>() {}.getType()));
                        editor.apply();
                    }

                }
            });
        }
        // Every launch hands the PageFetcher on, before the language block below may return.
        onStartup();
        org.c.a.a.b_2.a(PageFetcher.getInstance());
        // Set default language
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String preferencelanguage = prefs.getString("pref_language", null);
        // Runs only while no language is stored, so a user's earlier choice is never replaced.
        if (preferencelanguage == null) {
            Locale preferredLocale = Locale.getDefault();
            String lang = preferredLocale.getLanguage();
            Logger.log( "CODE " + lang);
            // For example, a device language of "de" is stored as is if "de" appears in
            // language_values; an unlisted code such as "xx" falls through to "en".
            if (!TextUtils.isEmpty(lang)) {
                String[] languageList = getResources().getStringArray(R.array.language_values);
                for (String language : languageList) {
                    if (language.equals(lang)) {
                        Logger.log( "SET " + lang);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_language", lang).apply();
                        // Returning ends onCreate, which has no later steps.
                        return;
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_language", "en").apply();
            } else
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_language", "en").apply();
        }
    }
    /**
     * Called on every launch from onCreate; it has no body here.
     */
    public void onStartup() {

    }

    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return createHttpDataSourceFactory(bandwidthMeter);
    }
    /**
     * The HTTP client is shared, but each call returns a new factory bound to the given bandwidth
     * meter.
     */
    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        if (dataSourceClient == null) {
            // The cache limit is 2% of the filesystem that holds the cache dir. For example,
            // 4096-byte blocks × 1,000,000 blocks gives about 4 GB, and a limit of about 80 MB.
            long cacheSize = 0;
            StatFs statFs = new StatFs(getCacheDir().getPath());
            // The long getters exist from API 18 on. The older branch casts to long before
            // multiplying, because 4096 × 1,000,000 blocks would overflow an int product.
            if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                cacheSize = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
            } else {
                cacheSize = (long) statFs.getBlockSize() * statFs.getBlockCount();
            }
            cacheSize /= 50;
            // Connects time out after 16 s and reads after 8 s. Redirects that switch between http
            // and https are not followed.
            dataSourceClient = new OkHttpClient.Builder().addInterceptor(new PassthroughInterceptor())
                    .connectTimeout(16000, TimeUnit.MILLISECONDS)
                    .readTimeout(8000, TimeUnit.MILLISECONDS)
                    .followSslRedirects(false)
                    .cache(new Cache(getCacheDir(), cacheSize))
                    .cookieJar(new JavaNetCookieJar(MyApplication.getCookieManager()))
                    .hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to the platform's default verifier, so hostnames are checked the
                    // same way HttpsURLConnection checks them.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            })
                    .build();
        }
        // Every factory wraps the same client, so connection pool, disk cache and cookies are
        // shared across players.
        return new OkHttpDataSourceFactory(dataSourceClient, userAgent, bandwidthMeter
        );
    }
    public void onLowMemory() {
        super.onLowMemory();
        com.a.b.c_2.g();
    }
    SharedPreferences regionPrefs;
    private String selectedRegion = null;
    public void setSelectedRegion(String region) {
        selectedRegion = region;
    }
    private String nowPlaying = null;
    public void setNowPlaying(String nowPlaying) {
        this.nowPlaying = nowPlaying;
    }
    /**
     * Returns the most recently created tracked screen, or null when none is recorded.
     */
    public String getLastActivity() {
        return activityTracker.getTopActivityName();
    }
    ActivityTracker activityTracker = new ActivityTracker();

    /**
     * Reads appContext, so it must run after onCreate; responses are cached in a 5 MB
     * "apiResponses" folder inside the cache dir.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(getCookieManager()))
                    .addNetworkInterceptor(new MaxAgeCacheInterceptor())
                    .addInterceptor(new OfflineCacheInterceptor(appContext))
                    .cache(new Cache(new File(appContext.getCacheDir(), "apiResponses"), 5 * 1024 * 1024));
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Logger.log("SS " + hostname);
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });

            httpClient = builder.build();
        }
        return httpClient;
    }
    private static class OfflineCacheInterceptor implements Interceptor {

        Context context;

        public OfflineCacheInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Connectivity is checked on every request; online requests pass through unchanged.
            if (!NetworkUtils.isOnline(context)) {
                request = request.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 28)
                        .build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Replaces whatever Cache-Control the server sent with a 300-second max-age, so cached API
     * responses count as fresh for five minutes.
     */
    private static class MaxAgeCacheInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            return response.newBuilder()
                    .header("Cache-Control", "public, max-age=" + 60 * 5)
                    .build();
        }
    }

    /**
     * Keeps created screen names in a list used as a stack: creation pushes, destruction pops.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        int activityCount = 0;
        List<String> activityNames = new ArrayList<String>();

        public ActivityTracker() {
        }
        public String getTopActivityName() {
            return activityNames.size() > 0 ? activityNames.get(activityNames.size()-1) : null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String activityName = activity.getLocalClassName();
            // Only these seven screens are tracked; other activities leave the count and list
            // untouched.
            if (activityName.equals(MainActivity.class.getCanonicalName()) ||
                    activityName.equals(HistoryActivity.class.getCanonicalName()) ||
                    activityName.equals(LikedActivity.class.getCanonicalName()) ||
                    activityName.equals(ChannelActivity.class.getCanonicalName()) ||
                    activityName.equals(PlaylistActivity.class.getCanonicalName()) ||
                    activityName.equals(SearchResultsActivity.class.getCanonicalName()) ||
                    activityName.equals(SettingsActivity.class.getCanonicalName()))
            {
                activityCount++;
                activityNames.add(activityName);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            String activityName = activity.getLocalClassName();
            if (activityName.equals(MainActivity.class.getCanonicalName()) ||
                    activityName.equals(HistoryActivity.class.getCanonicalName()) ||
                    activityName.equals(LikedActivity.class.getCanonicalName()) ||
                    activityName.equals(ChannelActivity.class.getCanonicalName()) ||
                    activityName.equals(PlaylistActivity.class.getCanonicalName()) ||
                    activityName.equals(SearchResultsActivity.class.getCanonicalName()) ||
                    activityName.equals(SettingsActivity.class.getCanonicalName()))
            {
                // Removes the last entry, not the destroyed screen's own name, so the stack stays
                // right only while screens close in reverse order. The size check keeps remove
                // from failing on an empty list.
                activityCount--;
                if (activityNames.size()>0) {
                    activityNames.remove(activityNames.size() - 1);
                }
            }
        }

    }

    Calendar sleepTime;

    /**
     * Held on the application object so any component can read or set the same value.
     */
    public Calendar getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(Calendar sleepTime) {
        this.sleepTime = sleepTime;
    }

    MediaRouteSelector routeSelector;

    /**
     * Built once and cached in routeSelector, selecting routes by the cast control category.
     */
    public MediaRouteSelector getRouteSelector() {
        if (routeSelector==null) {
            routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))
                    .build();
        }
        return routeSelector;
    }

}
