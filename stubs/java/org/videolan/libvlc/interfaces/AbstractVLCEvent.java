/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc.interfaces;

/**
 * An event of a libVLC object: its type and up to two numbers, a float and a string.
 */
public abstract class AbstractVLCEvent {
    public final int type;
    protected final long arg1;
    protected final long arg2;
    protected final float argf1;
    protected final String args1;

    protected AbstractVLCEvent(int type) {
        this(type, 0, 0, 0f, null);
    }

    protected AbstractVLCEvent(int type, long arg1) {
        this(type, arg1, 0, 0f, null);
    }

    protected AbstractVLCEvent(int type, long arg1, String args1) {
        this(type, arg1, 0, 0f, args1);
    }

    protected AbstractVLCEvent(int type, long arg1, long arg2, float argf1, String args1) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.argf1 = argf1;
        this.args1 = args1;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
