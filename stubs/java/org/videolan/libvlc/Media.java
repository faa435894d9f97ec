/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * A media made from a URI or a plain path (whose getUri() reads back as the file:// URI of that
 * path, as libVLC makes it). Each media has its own UUID and keeps its options and one object the
 * caller attaches.
 */
public class Media extends VLCObject<Media.Event> implements IMedia {
    public static class Event extends AbstractVLCEvent {
        protected Event(int type) {
            super(type);
        }
    }

    private final Uri mUri;
    private final UUID mUUID = UUID.randomUUID();
    private final List<String> mOptions = new ArrayList<String>();
    private Object mObject = null;

    public Media(ILibVLC libVLC, Uri uri) {
        super(libVLC);
        mUri = uri;
    }

    public Media(ILibVLC libVLC, String path) {
        super(libVLC);
        mUri = Uri.fromFile(new File(path));
    }

    @Override
    public synchronized void addOption(String option) {
        // Options are only stored and never change playback here, unlike libVLC, where an option
        // on a media changes how it is opened and played.
        mOptions.add(option);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public UUID getUUID() {
        return mUUID;
    }

    public synchronized void setObject(Object object) {
        mObject = object;
    }

    @Override
    public synchronized Object getObject() {
        return mObject;
    }

    @Override
    protected Event onEventNative(int eventType, long arg1, long arg2, float argf1, String args1) {
        return null;
    }

    @Override
    protected void onReleaseNative() {
    }
}
