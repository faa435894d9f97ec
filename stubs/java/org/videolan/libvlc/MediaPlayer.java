/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Plays a media without decoding it: the clock runs, the events come, no picture is drawn.
 *
 * play() sends Buffering 0 and opens the media on a background thread: an http(s) HEAD (or a GET
 * where HEAD is refused) answered below 400, a TCP connection for rtsp and ftp, an existing file
 * for a path. Then it sends Playing, Vout 1 and Buffering 100 and, every TICK_MS, TimeChanged and
 * PositionChanged. A media that cannot be opened gives Stopped with the state Error. The length of
 * an http(s) media is its X-Content-Duration header (seconds); at that time the player sends
 * EndReached with the state Ended. Without one it plays until stopped, like a live stream.
 * pause() sends Paused, stop() sends Stopped. Every event carries the UUID of the media it is
 * about; all arrive on the main looper. The blank picture measures VIDEO_WIDTH x VIDEO_HEIGHT.
 */
public class MediaPlayer extends VLCObject<MediaPlayer.Event> {
    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;
        public static final int PositionChanged = 8;
        public static final int Vout = 9;

        protected Event(int type, long arg1, float argf1, String mediaUUID) {
            super(type, arg1, 0, argf1, mediaUUID);
        }

        public float getBuffering() {
            return argf1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public String getMediaUUID() {
            return args1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<MediaPlayer.Event> {
    }

    private static final int TICK_MS = 250;
    private static final int OPEN_TIMEOUT_MS = 5000;
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AbstractVLCEvent.Listener<Event>> mNativeListeners = new ArrayList<AbstractVLCEvent.Listener<Event>>();
    private final Vout mVout = new Vout();
    private IMedia mMedia = null;
    private int mState = IMedia.State.NothingSpecial;
    private int mVolume = 100;
    /** Time in ms at mClockStart; mClockStart is -1 while the clock stands. */
    private long mTime = 0;
    private long mClockStart = -1;
    private long mLength = -1;
    private boolean mHasVout = false;
    /** Bumped whenever a pending open or tick must be dropped. */
    private int mGeneration = 0;

    public MediaPlayer(ILibVLC libVLC) {
        super(libVLC);
    }

    public void setEventListener(EventListener listener) {
        super.setEventListener(listener);
    }

    public int setVolume(int volume) {
        // The volume is only kept and 0 is always returned, unlike libVLC, which sets the audio
        // output volume and returns -1 when the value is out of range.
        mVolume = volume;
        return 0;
    }

    /**
     * The media comes retained: the caller releases it.
     */
    public synchronized IMedia getMedia() {
        if (mMedia != null)
            mMedia.retain();
        return mMedia;
    }

    /**
     * Replaces the media without any event; playback of the old one ends.
     */
    public synchronized void setMedia(IMedia media) {
        halt();
        if (media != null)
            media.retain();
        if (mMedia != null)
            mMedia.release();
        mMedia = media;
        mState = IMedia.State.NothingSpecial;
        mTime = 0;
        mLength = -1;
    }

    public synchronized void play() {
        if (mMedia == null || mState == IMedia.State.Opening || mState == IMedia.State.Playing)
            return;
        if (mState == IMedia.State.Paused) {
            mState = IMedia.State.Playing;
            mClockStart = SystemClock.uptimeMillis();
            dispatch(Event.Playing, 0, 0f);
            startTicks();
            return;
        }
        if (mState == IMedia.State.Ended)
            mTime = 0;
        mState = IMedia.State.Opening;
        final int generation = ++mGeneration;
        final Uri uri = mMedia.getUri();
        dispatch(Event.Buffering, 0, 0f);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long length = open(uri);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(generation, length);
                    }
                });
            }
        }, "MediaPlayer-open").start();
    }

    public synchronized void pause() {
        if (mState != IMedia.State.Playing)
            return;
        mTime = getTime();
        mClockStart = -1;
        mGeneration++;
        mState = IMedia.State.Paused;
        dispatch(Event.Paused, 0, 0f);
    }

    public synchronized void stop() {
        final boolean active = (mState == IMedia.State.Opening || mState == IMedia.State.Playing
                || mState == IMedia.State.Paused || mState == IMedia.State.Ended);
        halt();
        mTime = 0;
        if (mState != IMedia.State.Error)
            mState = IMedia.State.Stopped;
        if (active)
            dispatch(Event.Stopped, 0, 0f);
    }

    public synchronized boolean isPlaying() {
        return mState == IMedia.State.Playing;
    }

    public synchronized long getTime() {
        if (mMedia == null)
            return -1;
        if (mClockStart < 0)
            return mTime;
        return mTime + (SystemClock.uptimeMillis() - mClockStart);
    }

    public synchronized long setTime(long time) {
        // Only the clock moves, and no seek happens; libVLC seeks within the media itself.
        mTime = Math.max(0, time);
        if (mClockStart >= 0)
            mClockStart = SystemClock.uptimeMillis();
        return mTime;
    }

    /**
     * "WIDTHxHEIGHT" once the video output exists, else null.
     */
    public synchronized String getVideoSize() {
        return mHasVout ? (VIDEO_WIDTH + "x" + VIDEO_HEIGHT) : null;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
        // Only the layout is kept, and the display manager, subtitle and texture-view arguments
        // are ignored; libVLC builds its video surfaces inside the layout from them and draws the
        // picture there.
        mVout.mLayout = surfaceFrame;
        mVout.attachViews();
    }

    public void detachViews() {
        mVout.detachViews();
        mVout.mLayout = null;
    }

    @Override
    protected Event onEventNative(int eventType, long arg1, long arg2, float argf1, String args1) {
        return new Event(eventType, arg1, argf1, args1);
    }

    @Override
    protected void onReleaseNative() {
        synchronized (this) {
            halt();
            if (mMedia != null)
                mMedia.release();
            mMedia = null;
            mState = IMedia.State.NothingSpecial;
        }
        synchronized (mNativeListeners) {
            mNativeListeners.clear();
        }
    }

    /**
     * For the native side (the list player): hears the same events as the listener, after it.
     */
    void addNativeListener(AbstractVLCEvent.Listener<Event> listener) {
        synchronized (mNativeListeners) {
            mNativeListeners.add(listener);
        }
    }

    void removeNativeListener(AbstractVLCEvent.Listener<Event> listener) {
        synchronized (mNativeListeners) {
            mNativeListeners.remove(listener);
        }
    }

    /**
     * The state in IMedia.State codes.
     */
    synchronized int getPlayerState() {
        return mState;
    }

    private synchronized void onOpened(int generation, long length) {
        if (generation != mGeneration || mState != IMedia.State.Opening)
            return;
        if (length == UNREACHABLE) {
            mState = IMedia.State.Error;
            dispatch(Event.Stopped, 0, 0f);
            return;
        }
        mLength = length;
        mState = IMedia.State.Playing;
        mClockStart = SystemClock.uptimeMillis();
        dispatch(Event.Playing, 0, 0f);
        mHasVout = true;
        dispatch(Event.Vout, 1, 0f);
        dispatch(Event.Buffering, 0, 100f);
        startTicks();
    }

    private void startTicks() {
        final int generation = mGeneration;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (MediaPlayer.this) {
                    if (generation != mGeneration || mState != IMedia.State.Playing)
                        return;
                    final long time = getTime();
                    if (mLength > 0 && time >= mLength) {
                        mTime = mLength;
                        mClockStart = -1;
                        mState = IMedia.State.Ended;
                        dispatch(Event.PositionChanged, 0, 1f);
                        dispatch(Event.EndReached, 0, 0f);
                        return;
                    }
                    dispatch(Event.TimeChanged, time, 0f);
                    dispatch(Event.PositionChanged, 0, (mLength > 0) ? (float) time / mLength : 0f);
                    mHandler.postDelayed(this, TICK_MS);
                }
            }
        }, TICK_MS);
    }

    /**
     * Stops the clock and drops a pending open or tick.
     */
    private void halt() {
        mGeneration++;
        if (mClockStart >= 0)
            mTime = getTime();
        mClockStart = -1;
        mHasVout = false;
    }

    private void dispatch(int type, long arg1, float argf1) {
        final String uuid = (mMedia != null) ? mMedia.getUUID().toString() : null;
        dispatchEventFromNative(type, arg1, 0, argf1, uuid);
        final Event event = new Event(type, arg1, argf1, uuid);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<AbstractVLCEvent.Listener<Event>> listeners;
                synchronized (mNativeListeners) {
                    listeners = new ArrayList<AbstractVLCEvent.Listener<Event>>(mNativeListeners);
                }
                for (AbstractVLCEvent.Listener<Event> listener : listeners)
                    listener.onEvent(event);
            }
        });
    }

    private static final long UNREACHABLE = -2;

    /**
     * Runs off the main thread. Returns the length in ms, -1 when unknown, UNREACHABLE when the media
     * cannot be opened.
     */
    private static long open(Uri uri) {
        final String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase() : "";
        try {
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection con = connect(uri, "HEAD");
                int code = con.getResponseCode();
                if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                    con.disconnect();
                    con = connect(uri, "GET");
                    code = con.getResponseCode();
                }
                final String duration = con.getHeaderField("X-Content-Duration");
                con.disconnect();
                if (code >= 400)
                    return UNREACHABLE;
                return (duration != null) ? (long) (Double.parseDouble(duration.trim()) * 1000) : -1;
            }
            if (scheme.equals("rtsp") || scheme.equals("ftp")) {
                final int port = (uri.getPort() > 0) ? uri.getPort() : (scheme.equals("rtsp") ? 554 : 21);
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(uri.getHost(), port), OPEN_TIMEOUT_MS);
                socket.close();
                return -1;
            }
            if (scheme.equals("") || scheme.equals("file")) {
                return new File(uri.getPath()).exists() ? -1 : UNREACHABLE;
            }
        } catch (Exception e) {
            return UNREACHABLE;
        }
        return UNREACHABLE;
    }

    private static HttpURLConnection connect(Uri uri, String method) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(uri.toString()).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(OPEN_TIMEOUT_MS);
        con.setReadTimeout(OPEN_TIMEOUT_MS);
        return con;
    }

    private static class Vout implements IVLCVout {
        private TextureView mVideoView = null;
        private VLCVideoLayout mLayout = null;
        private boolean mAttached = false;
        private int mWidth = 0;
        private int mHeight = 0;

        @Override
        public synchronized void setVideoView(TextureView videoView) {
            // The view is only stored and nothing is drawn on it, unlike libVLC, which renders the
            // video onto this view's surface.
            mVideoView = videoView;
        }

        @Override
        public synchronized void attachViews() {
            mAttached = true;
        }

        @Override
        public synchronized void detachViews() {
            mAttached = false;
        }

        @Override
        public synchronized void setWindowSize(int width, int height) {
            // The size is only stored and has no effect, unlike libVLC, which uses the window size
            // to fit the picture it renders.
            mWidth = width;
            mHeight = height;
        }
    }
}
