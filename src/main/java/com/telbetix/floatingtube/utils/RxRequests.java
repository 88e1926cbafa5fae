/*
 * Holds reactive request helpers and throwable checks. fetchList wraps a blocking lookup for a
 * service id, query and language in an Observable. isCausedBy looks for exact throwable classes
 * along the cause chain, and isInterruption applies it to the two interruption types.
 */
package com.telbetix.floatingtube.utils;

import io.reactivex.Observable;

import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.Callable;

public final class RxRequests
{
    private static final String TAG = RxRequests.class.getSimpleName();
    private static final AppCache instance = AppCache.getInstance();

    private RxRequests()
    {
    }

    /**
     * fromCallable runs the lookup only on subscription, on the subscriber's scheduler, and emits
     * the returned list once. A thrown exception arrives as onError.
     */
    public static Observable<List<String>> fetchList(int serviceId, String query, String language) {
                return Observable.fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        return org.c.a.a.b_2.a(serviceId).c().a(query, language);
                    }
                });
            }

    /**
     * Matches exact classes, not subclasses. A RuntimeException wrapping an InterruptedIOException
     * returns true, but a SocketTimeoutException, which is a subclass of InterruptedIOException,
     * does not count.
     */
    public static boolean isCausedBy(Throwable ex, Class<?>... causes)
    {
        for (Class<?> cause : causes)
        {
            if (ex.getClass().equals(cause))
            {
                return true;
            }
        }
        Throwable previous = ex;
        // walk the cause chain, stopping at a throwable that is its own cause
        while ((previous = previous.getCause()) != null)
        {
            for (Class<?> cause : causes)
            {
                if (previous.getClass().equals(cause))
                {
                    return true;
                }
            }
            if (ex == previous)
            {
                return false;
            }
            ex = previous;
        }
        return false;
    }

    public static boolean isInterruption(Throwable ex)
    {
        // True when the throwable or any cause is exactly InterruptedIOException or
        // InterruptedException.
        return isCausedBy(ex, InterruptedIOException.class, InterruptedException.class);
    }
}
