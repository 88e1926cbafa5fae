/*
 * Serves as the Application for the tests. Before MyApplication's own onCreate runs, it points the
 * host setting at the server, which is started lazily, gives the cache dir StatFs figures, and
 * sends every AsyncTask through one counting daemon thread. idle and waitFor then pump the main
 * looper until that count is zero or a condition holds; this is how tests wait for network answers
 * and the onPostExecute steps that follow them. server is synchronized, so the process creates the
 * server once and every test shares it.
 */
package com.telbetix.floatingtube;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

import com.telbetix.floatingtube.utils.HostSetting;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The application of every test (robolectric.properties): the stand-in server is started once and
 * pref_server points the app's three hosts at it before MyApplication.onCreate fetches the regions.
 */
public class TestApp extends MyApplication {
    private static StandInServer server;
    /**
     * Counts tasks submitted and not yet finished; it goes up before the task is queued, so idle
     * never sees zero between submit and start.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * One thread runs tasks in submit order; it is a daemon so it does not keep the JVM alive
     * after the tests end.
     */
    private static final ExecutorService taskThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "async-task");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer();
            } catch (Exception e) {
                // Turns a failed start into an unchecked error, which fails whichever test asked
                // for the server first.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        // Written before super.onCreate, so the region fetch there already goes to the test
        // server.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(HostSetting.KEY, server().url()).commit();
        // The data source cache is sized from StatFs, which reports no blocks unless told.
        ShadowStatFs.registerStats(getCacheDir(), 4096, 4096, 4096);
        // AsyncTask.execute runs one task at a time, as its serial executor does, and is counted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still lowers the count and
                    // idle does not wait out its 30 s.
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // A fresh API client (and cache) for each test's application.
        httpClient = null;
        super.onCreate();
    }

    /**
     * Idles the main looper until no AsyncTask is left. In Robolectric's paused looper mode,
     * doInBackground runs on the task thread above and onPostExecute only when the test idles the
     * main looper; onPostExecute may start further tasks, so this repeats until both are quiet.
     */
    public static void idle() {
        // Both must hold at once: a finished task may post onPostExecute, and that may start
        // another task.
        waitFor(() -> pendingTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Idles the main looper until the condition holds (at most 30 s), for work on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The limit is on the wall clock because the awaited work runs on real threads, not on
        // looper time.
        long end = System.currentTimeMillis() + 30000;
        // Idles once before the first check, so work already posted counts toward the condition.
        main.idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after 30 s");
            try {
                // The short sleep gives the other threads time to progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            main.idle();
        }
    }

    /** The title text of each row the list shows, top to bottom. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view add null, so each index still matches the list's child at
            // that position.
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }
}
