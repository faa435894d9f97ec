/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

import java.util.UUID;

/**
 * A media (a stream or a file) with its options, its own UUID and an object the caller attaches.
 */
public interface IMedia {
    /**
     * Playback states, shared by the player and the list player.
     */
    class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        /**
         * Value 2 has no constant here, though libVLC's state list has a buffering state between
         * Opening and Playing.
         */
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    void addOption(String option);

    Uri getUri();

    UUID getUUID();

    Object getObject();

    boolean retain();

    void release();

    boolean isReleased();
}
