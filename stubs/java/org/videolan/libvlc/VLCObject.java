/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;

/**
 * A reference-counted libVLC object with one event listener. It starts with one reference; the last
 * release calls onReleaseNative. Events from the native side go through onEventNative and reach the
 * listener on the handler's thread, the main looper when no handler is given.
 */
public abstract class VLCObject<T extends AbstractVLCEvent> {
    private final ILibVLC mLibVLC;
    private int mRefCount = 1;
    private AbstractVLCEvent.Listener<T> mEventListener = null;
    private Handler mHandler = null;

    protected VLCObject(ILibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public ILibVLC getLibVLC() {
        return mLibVLC;
    }

    public synchronized boolean isReleased() {
        return mRefCount == 0;
    }

    public synchronized boolean retain() {
        if (mRefCount == 0)
            return false;
        mRefCount++;
        return true;
    }

    public void release() {
        synchronized (this) {
            if (mRefCount == 0)
                return;
            if (--mRefCount > 0)
                return;
            mEventListener = null;
        }
        onReleaseNative();
    }

    public synchronized void setEventListener(AbstractVLCEvent.Listener<T> listener) {
        setEventListener(listener, null);
    }

    public synchronized void setEventListener(AbstractVLCEvent.Listener<T> listener, Handler handler) {
        mEventListener = listener;
        mHandler = handler;
    }

    /**
     * Turns a native event into an event object, or null to drop it.
     */
    protected abstract T onEventNative(int eventType, long arg1, long arg2, float argf1, String args1);

    /**
     * Frees the native side once the last reference is released.
     */
    protected abstract void onReleaseNative();

    /**
     * Called by the native side. The event goes to the listener set when it is delivered, so a
     * listener removed in the meantime hears nothing.
     */
    protected void dispatchEventFromNative(int eventType, long arg1, long arg2, float argf1, String args1) {
        final T event;
        final Handler handler;
        synchronized (this) {
            if (mRefCount == 0)
                return;
            event = onEventNative(eventType, arg1, arg2, argf1, args1);
            handler = (mHandler != null) ? mHandler : new Handler(Looper.getMainLooper());
        }
        if (event == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AbstractVLCEvent.Listener<T> listener;
                synchronized (VLCObject.this) {
                    listener = mEventListener;
                }
                if (listener != null)
                    listener.onEvent(event);
            }
        });
    }
}
