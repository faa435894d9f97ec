/*
 * Shows a live camera feed, either as bitmaps fetched by BitmapLoader at an interval or as a
 * VlcPlayer stream. It also shows a delayed loading indicator, plus an offline message with a
 * retry button. playImages and playVideo each call reset, start one source with this widget as its
 * callback target, and then call showLoading. The first frame, or onPlaying, ends the loading
 * phase through runAfterLoading. setPlayerState reports online/offline changes to stateListener,
 * but only when the state actually changes.
 */
package ru.jaldarel.ascmanager.gui.video.realtime_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.media2.BitmapLoader;
import app.media2.VlcPlayer;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.auxs.views.CIntricateActivityIndicator;
import ru.jaldarel.ascmanager.gui.video.common.CZoomableVideoView;
import ru.jaldarel.ascmanager.thirdparty.touchview.TouchImageView;

/**
 * Shows live frames from BitmapLoader in imageView or live video from VlcPlayer in videoView.
 * Reports online and offline changes to stateListener.
 */
public final class CRealtimePlayerWidget extends LinearLayout implements BitmapLoader.BitmapConsumer, VlcPlayer.PlayerCallbacks {
    private CZoomableVideoView videoView = null;
    private TouchImageView imageView = null;
    private TextView offlineText = null;
    private Button tryConnectButton = null;
    private CIntricateActivityIndicator loadingIndicator = null;
    private VlcPlayer videoPlayer = null;
    private BitmapLoader imageLoader = null;
    /**
     * This is set in showLoading and cleared by the first runAfterLoading call, so only the first
     * result after a play call waits for the indicator.
     */
    private boolean loadingPending = false;

    /**
     * Starting at None means the first online or offline result always reaches the listener;
     * release and reset return the state to None without notifying it.
     */
    private PlayerState playerState = PlayerState.ePlayerStateNone;
    public PlayerStateListener stateListener;

    public enum PlayerState {
        ePlayerStateNone,
        ePlayerStateOnline,
        ePlayerStateOffline
    }

    public interface PlayerStateListener {
        void onPlayerStateChanged(CRealtimePlayerWidget playerWidget, boolean isOnline);
    }

    public CRealtimePlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    /**
     * Returns true only when it has scheduled the block, and the caller must then not act on its
     * own. The delay is the indicator's display duration, taken after markEnd.
     */
    private boolean runAfterLoading(Runnable alternativeBlock) {
        if (!loadingPending) {
            return false;
        }
        loadingPending = false;
        if (loadingIndicator == null) {
            return false;
        }
        loadingIndicator.markEnd();
        new Handler(Looper.getMainLooper()).postDelayed(alternativeBlock, loadingIndicator.getDisplayDuration());
        return true;
    }

    private void hideLoading() {
        if (loadingIndicator != null) {
            loadingIndicator.hide();
            loadingIndicator = null;
        }
    }

    private void inflateViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.realtime_player_widget, null, false);
        addView(rootView);
        videoView = (CZoomableVideoView) rootView.findViewById(R.id.rtpw_video_view);
        imageView = (TouchImageView) rootView.findViewById(R.id.rtpw_image_view);
        offlineText = (TextView) rootView.findViewById(R.id.rtpw_textViewCameraIsNA);
        tryConnectButton = (Button) rootView.findViewById(R.id.rtpw_buttonTryToConnect);
    }

    private void showLoading() {
        loadingPending = true;

        // The indicator is looked up again on every call because hideLoading sets the field to
        // null.
        loadingIndicator = (CIntricateActivityIndicator) CRealtimePlayerWidget.this.findViewById(R.id.rtpw_activityIndicatorCameraDataLoading);
        loadingIndicator.hide();
        loadingIndicator.markStart();

        // The indicator appears only after 1000 ms. If hideLoading has run by then, the field is
        // null and nothing is shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingIndicator != null) {
                    loadingIndicator.show();
                }
            }
        }, 1000);
    }

    @Override
    public void onPlaying() {
        runAfterLoading(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
        // Touch on the video is disabled by playVideo until playback actually starts.
        videoView.setUserInteractionEnabled(true);
        setPlayerState(PlayerState.ePlayerStateOnline);
    }

    @Override
    public void onTimeChanged() {

    }

    @Override
    public void onStopped() {
        // A stop is treated as offline: video is hidden and the retry button shown.
        hideLoading();
        if (offlineText.getVisibility() == INVISIBLE) {
            offlineText.setVisibility(VISIBLE);
        }
        setPlayerState(PlayerState.ePlayerStateOffline);

        // The video view is hidden, and the next playVideo call makes it visible again.
        videoView.setVisibility(INVISIBLE);
        tryConnectButton.setVisibility(VISIBLE);
        videoView.setUserInteractionEnabled(false);
    }

    @Override
    public void accept(final Bitmap aBitmap) {
        // The frame is shown either after the indicator's display duration, when this is the first
        // result after a play call, or at once.
        boolean delayed = runAfterLoading(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                setImage(aBitmap);
            }
        });
        if (!delayed) {
            setImage(aBitmap);
        }
    }

    private void setImage(Bitmap aBitmap) {
        PlayerState newState = null;
        if (aBitmap == null) {
            // stream unreachable or frame not accepted
            if (offlineText.getVisibility() == INVISIBLE) {
                offlineText.setVisibility(VISIBLE);
                tryConnectButton.setVisibility(VISIBLE);
            }
            // If a null frame arrives before any image has been shown, the loader is stopped and
            // dropped, so no further frames come. If an image is already shown, it is dimmed to
            // 30% and the loader keeps running. A later good frame then restores full opacity.
            if (imageView.getDrawable() == null) {
                if (imageLoader != null) {
                    imageLoader.stop();
                    imageLoader.consumer = null;
                    imageLoader = null;
                }
            } else {
                imageView.setAlpha(0.30f);
            }
            newState = PlayerState.ePlayerStateOffline;
        } else {
            // got image successfully
            if (offlineText.getVisibility() != INVISIBLE) {
                offlineText.setVisibility(INVISIBLE);
                tryConnectButton.setVisibility(INVISIBLE);
            }
            if (imageView != null) {
                if (imageView.getAlpha() != 1) {
                    imageView.setAlpha(1);
                }
                if (imageView.getVisibility() == INVISIBLE) {
                    imageView.setVisibility(VISIBLE);
                }
                imageView.setImageBitmap(aBitmap);
            }
            newState = PlayerState.ePlayerStateOnline;
        }
        setPlayerState(newState);
    }

    public void release() {
        // The source is stopped and released before the callback link is cleared, and then the
        // field is dropped so a later play call starts fresh.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer.listener = null;
            videoPlayer = null;
        }
        if (imageLoader != null) {
            imageView.setImageDrawable(null);
            imageLoader.stop();
            imageLoader.consumer = null;
            imageLoader = null;
        }
        playerState = PlayerState.ePlayerStateNone;
    }

    public void reset() {
        release();
        videoView.setVisibility(INVISIBLE);

        imageView.setVisibility(INVISIBLE);
        imageView.setAlpha(1f);
        offlineText.setVisibility(INVISIBLE);

        loadingPending = false;
        hideLoading();

        // GONE removes the button from the layout, unlike the INVISIBLE used when a frame arrives.
        tryConnectButton.setVisibility(GONE);
    }

    public final void showOfflineState() {
        hideLoading();
        offlineText.setVisibility(VISIBLE);
        tryConnectButton.setVisibility(VISIBLE);
    }

    public final void playImages(String aAddress, int aIntervalMsec) {
        // Any earlier loader or player is torn down and all views are hidden before the new source
        // starts.
        reset();

        imageView.setVisibility(VISIBLE);
        imageView.setMinZoom(1f);
        imageView.setMaxZoom(4f);
        imageView.setZoom(imageView.getMinZoom());
        this.imageLoader = new BitmapLoader(aAddress, aIntervalMsec);
        imageLoader.start();
        imageLoader.consumer = this;

        showLoading();
    }

    public final void playVideo(String aAddress, ArrayList aOptionsArray) {
        reset();

        videoView.setVisibility(VISIBLE);
        videoPlayer = new VlcPlayer(videoView);
        videoPlayer.play(aAddress, aOptionsArray);
        videoPlayer.listener = this;

        showLoading();
        videoView.setUserInteractionEnabled(false);
    }

    private void setPlayerState(PlayerState aState) {
        // Repeated states are ignored. Every state other than Online, including None, would be
        // reported as offline.
        if (playerState == aState) return;
        playerState = aState;
        if (stateListener != null) {
            boolean isOnline;
            if (aState == PlayerState.ePlayerStateOnline) {
                isOnline = true;
            } else {
                isOnline = false;
            }
            stateListener.onPlayerStateChanged(this, isOnline);
        }
    }

    /**
     * The widget sets no click handler on the retry button itself; callers attach one through this
     * getter.
     */
    public final Button getButtonTryToConnect() {
        return tryConnectButton;
    }
}
