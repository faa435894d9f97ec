/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

/**
 * A libVLC instance made with its command-line options. The stand-in keeps them; none changes what
 * it does.
 */
public class LibVLC implements ILibVLC {
    private final Context mAppContext;
    private final List<String> mOptions;
    private boolean mReleased = false;

    public LibVLC(Context context, List<String> options) {
        mAppContext = context.getApplicationContext();
        mOptions = (options != null) ? new ArrayList<String>(options) : new ArrayList<String>();
    }

    @Override
    public synchronized void release() {
        // Only a flag is set and nothing else changes here, unlike libVLC, which frees its native
        // instance once the last reference is released.
        mReleased = true;
    }
}
