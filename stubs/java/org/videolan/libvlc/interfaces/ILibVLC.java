/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc.interfaces;

/**
 * A libVLC instance, the owner of players and media.
 */
public interface ILibVLC {
    void release();
}
