/*
 * Messages are delivered on the main looper, whatever thread built the handler. dispatchMessage
 * checks the weak reference before each delivery and silently drops the message once the owner has
 * been collected.
 */
package com.telbetix.floatingtube.zi.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly: pending messages do not keep the owner alive,
 * and once the owner is gone they are dropped.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (owner.get() != null) super.dispatchMessage(msg);
    }
}
