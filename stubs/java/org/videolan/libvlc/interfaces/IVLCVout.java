/*
 * Plain stand-in for libVLC (the video renderer): its real classes load native libraries that cannot
 * run on a JVM. Only the members this app calls, written from the app's callers.
 */
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

/**
 * The video output of a player: the view it draws into and the size of its window.
 * The stand-in draws no picture; it keeps what it is given.
 */
public interface IVLCVout {
    void setVideoView(TextureView videoView);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
