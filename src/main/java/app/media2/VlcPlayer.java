/*
 * Plays network video through LibVLC with audio disabled and forwards the player's playing,
 * time-changed and stopped events to an optional callback. It uses the libVlc and mediaPlayer
 * instances inherited from VideoPlayerBase. play swaps in a new Media for each URL and starts it,
 * and stop halts the current one.
 */
package app.media2;

import android.net.Uri;
import android.view.View;

import app.video.VideoPlayerBase;

import java.util.ArrayList;
import java.util.Iterator;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public final class VlcPlayer extends VideoPlayerBase {

    public interface PlayerCallbacks {

        void onPlaying();

        void onTimeChanged();

        void onStopped();
    }

    public PlayerCallbacks listener;

    public VlcPlayer(final View view) {
        super(view);
        bindEvents();
    }

    //**
    // Binds media player events to application callback handling.
    //**
    private void bindEvents() {
        // The listener field is read when each event arrives, so callbacks assigned after
        // construction still receive events; other event types are ignored.
        final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {

            public void onEvent(final MediaPlayer.Event event) {
                switch (event.type) {
                case MediaPlayer.Event.Playing:
                    if (listener != null) {
                        listener.onPlaying();
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    if (listener != null) {
                        listener.onStopped();
                    }
                    break;
                case MediaPlayer.Event.TimeChanged:
                    if (listener != null) {
                        listener.onTimeChanged();
                    }
                    break;
                }
            }
        };
        // Runs from the constructor right after super(view), so mediaPlayer must already be
        // non-null at that point.
        mediaPlayer.setEventListener(eventListener);
    }

    //**
    // Adds player specific options allowing to mute the sound.
    //**
    protected void addVlcOptions(final ArrayList options) {
        // This override adds only the --no-audio flag to the option list it is given.
        options.add("--no-audio");
    }

    //**
    // Plays media located at the specified source URI with optional media settings.
    //**
    public final void play(final String url, final ArrayList mediaOptions) {
        final Uri uri;
        if (url == null || url.isEmpty()) {
            return;
        }
        uri = Uri.parse(url);
        if (libVlc == null || mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.getMedia() != null) {
            mediaPlayer.getMedia().release();
        }
        final Media media = new Media(libVlc, uri);
        // Network caching of 1000 ms is set on every media before the caller's options. Each
        // caller option must be a String or the cast below throws ClassCastException.
        media.addOption(":network-caching=1000");
        if (mediaOptions != null && !mediaOptions.isEmpty()) {
            for (final Iterator iter = mediaOptions.iterator(); iter.hasNext();) {
                media.addOption((String) iter.next());
            }
        }
        mediaPlayer.setMedia(media);
        // The local reference is released after setMedia, leaving the player's own reference to
        // keep the media alive.
        media.release();
        mediaPlayer.play();
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }
}
