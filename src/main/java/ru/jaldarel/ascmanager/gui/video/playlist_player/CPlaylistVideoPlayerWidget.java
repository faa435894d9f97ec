/*
 * Hosts a zoomable video view with play/pause, skip and item-jump buttons and a time slider, and
 * drives a PlaylistVideoPlayer through a list of PlaylistItems placed on a timeline in seconds
 * that is bounded to one day. setPlaylist copies the items, draws their intervals on the slider,
 * creates a fresh player and starts an item, and appendItems extends that same list. Player
 * callbacks feed onPositionChanged, which saves the current item and offset and moves the slider
 * unless the user is dragging or a seek is pending. Slider releases and the skip buttons are
 * debounced through seekRunnable, which turns an absolute time back into an item and offset with
 * findPosition. requestStop and resumeAfterStop work as a pair that stops playback and later
 * restarts it at the saved position.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.ButtonFeedback;
import app.ui.ScreenLayout;
import app.ui.Size2;
import app.util.DateUtils;
import app.playerlistener.PlaylistPlayerListener;
import app.playerlistener.PlaylistPlayerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.video.common.CZoomableVideoView;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeLabel;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeSlider;
import ru.jaldarel.ascmanager.gui.video.playlist_player.auxs.CTimeSliderHolder;

import playlist.PlaylistItem;
import ru.jaldarel.ascmanager.gui.video.playlist_player.PlaylistPosition;
import playlist.MediaItem;
import model.TimeInterval;
import playlist.VideoQualityMenu;

public final class CPlaylistVideoPlayerWidget extends LinearLayout {
    /**
     * Stored as the play/pause button's tag, so the tag records which icon is showing; the player
     * callbacks and the click handler read it as the widget's idea of whether playback runs.
     */
    private enum ButtonAppearance { eButtonAppearancePlay, eButtonAppearancePause }
    /**
     * Step used by the forward and backward buttons, in the same seconds as the slider.
     */
    private static final int SKIP_SECONDS = 30;
    /**
     * After a seek the player accepts, seekPending is forced back to false after this many
     * milliseconds, so slider updates resume even if nothing else clears it.
     */
    private static final long CLEAR_SEEKING_FATAL_TIMEOUT = 2000;
    /**
     * Delay after setPlaylist, in phone landscape, before hideControlsRunnable toggles the
     * controls.
     */
    private static final int HIDE_CONTROLS_TIMEOUT = 2000;
    /**
     * Debounce for seeks: each new slider release or skip tap cancels the queued seekRunnable and
     * posts it again with this delay, so only the last target within it is sought.
     */
    private static final long SEEK_DELAY_MSEC = 100;
    private CZoomableVideoView videoView;
    private ImageButton playPauseButton, forwardButton, backwardButton, skipNextButton, skipPrevButton, buttonSelectDate;
    private CTimeSlider timeSlider;
    private CTimeSliderHolder timeSliderHolder;
    /**
     * While true, onPositionChanged stores the position but leaves the slider alone, so progress
     * reports cannot drag the thumb back before a seek lands.
     */
    private boolean seekPending;
    /**
     * resumePending is set by requestStop and seekOnStart by setPlaylist; while either is set the
     * saved position is frozen and onPlaying seeks to it.
     */
    private boolean resumePending, controlsHidden, seekOnStart;
    private CTimeLabel timeLabel;
    private TextView textViewTime, textViewDate;
    private VideoQualityMenu videoQualityMenu;
    private ViewGroup mainButtonsHolder, extraSubviewsHolder;
    private ProgressBar loadingIndicator;
    private PlaylistVideoPlayer player;
    /**
     * Holds PlaylistItem objects and is cast element by element; it is null until setPlaylist
     * succeeds and after clear().
     */
    private List playlist;
    /**
     * Last known item index and offset within that item, in seconds.
     */
    PlaylistPosition position;

    /**
     * Every callback first checks that the reporting player is the current one, so late events
     * from a replaced player change nothing.
     */
    private final PlaylistPlayerListener playerListener = new PlaylistPlayerAdapter() {
        @Override
        public void onItemStarted(PlaylistVideoPlayer videoPlayer, int itemIndex, int startTimeSecs) {
            super.onItemStarted(videoPlayer, itemIndex, startTimeSecs);

            if((player != null) && (player == videoPlayer)) {
                CPlaylistVideoPlayerWidget.this.onPositionChanged(itemIndex, startTimeSecs);
            }
        }

        @Override
        public void onPlaying(PlaylistVideoPlayer videoPlayer) {
            super.onPlaying(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                // An icon that already shows pause means this playing event was handled before, so
                // the pending seek and flag clearing happen only on the transition from the play
                // icon.
                if(playPauseButton.getTag() == ButtonAppearance.eButtonAppearancePause)
                    return;

                if(!timeSliderHolder.isEnabled())
                    timeSliderHolder.setEnabled(true);

                setZoomLocked(false);

                if(resumePending || seekOnStart) {
                    // An offset of zero needs no seek because the item was started at its
                    // beginning; a negative index is skipped as well.
                    if((position != null) && (position.index >= 0) && (position.offset > 0))
                        player.playItemFrom(CPlaylistVideoPlayerWidget.this.position.index, position.offset);
                }

                // Clearing both flags lets onPositionChanged update the saved position again.
                resumePending = false;
                seekOnStart = false;
                showPauseButton();
            }
        }

        @Override
        public void onEncounteredError(PlaylistVideoPlayer videoPlayer) {
            super.onEncounteredError(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                // Stops playback instead of leaving it in the error state, so the next play-button
                // press takes the stopped path of playAt and starts an item anew.
                videoPlayer.stopPlayback();
                showPlayButton();
            }
        }

        @Override
        public void onBufferingStarted(PlaylistVideoPlayer videoPlayer) {
            super.onBufferingStarted(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTimeChanged(PlaylistVideoPlayer videoPlayer, int offsetSecs, int itemIndex) {
            super.onTimeChanged(videoPlayer, offsetSecs, itemIndex);
            if((player != null) && (player == videoPlayer)) {
                CPlaylistVideoPlayerWidget.this.onPositionChanged(itemIndex, offsetSecs);
            }
        }

        @Override
        public void onComplete(PlaylistVideoPlayer videoPlayer) {
            super.onComplete(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                if(playPauseButton.getTag() != ButtonAppearance.eButtonAppearancePlay)
                    showPlayButton();

                // At the end of the playlist the slider animates back to its minimum and is
                // disabled, the zoom is reset and locked, and the video view reattaches its media
                // player.
                timeSlider.setProgressAnimated(timeSlider.getMin(), true);
                timeSliderHolder.setEnabled(false);
                loadingIndicator.setVisibility(View.INVISIBLE);
                setZoomLocked(true);
                videoView.reattachMediaPlayer();
            }
        }

        @Override
        public void onStopped(PlaylistVideoPlayer videoPlayer) {
            super.onStopped(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                // Nothing to update when the play icon is already showing.
                if(playPauseButton.getTag() == ButtonAppearance.eButtonAppearancePlay)
                    return;

                showPlayButton();
            }
        }

        @Override
        public void onPaused(PlaylistVideoPlayer videoPlayer) {
            super.onPaused(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                if(playPauseButton.getTag() == ButtonAppearance.eButtonAppearancePlay)
                    return;

                showPlayButton();
            }
        }

        @Override
        public void onBufferingEnded(PlaylistVideoPlayer videoPlayer) {
            super.onBufferingEnded(videoPlayer);
            if((player != null) && (player == videoPlayer)) {
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All buttons do nothing until setPlaylist has created a player; the helpers called
            // below rely on this check.
            if(player == null)
                return;

            if(view == playPauseButton) {
                boolean shouldPauseIfPlaying = true;
                if(view.getTag() == ButtonAppearance.eButtonAppearancePlay) {
                    shouldPauseIfPlaying = false;
                    // Integer.MAX_VALUE - 1 is neither USE_LAST_ITEM nor a valid index, so in the
                    // stopped state playAt falls through to item 0 at time 0; when paused it
                    // resumes, and at the end of the playlist it moves to the next item.
                    playAt(Integer.MAX_VALUE - 1);
                }

                if(shouldPauseIfPlaying)
                    pauseIfPlaying();
            }
            else if(view == forwardButton) {
                skipSeconds(SKIP_SECONDS);
            }
            else if(view == backwardButton) {
                skipSeconds(-SKIP_SECONDS);
            }
            else if(view == skipNextButton) {
                nextItem();
            }
            else if(view == skipPrevButton) {
                previousItem();
            }
        }
    };


    /**
     * Passed to playAt to mean the final playlist item; it is also setPlaylist's choice when no
     * valid start time is given.
     */
    private static final int USE_LAST_ITEM = Integer.MAX_VALUE;

    /**
     * Locking first resets the zoom to the view's minimum and then disables user interaction;
     * unlocking only re-enables interaction and keeps the current zoom.
     */
    private void setZoomLocked(boolean value) {
        if(value)
            videoView.zoomTo(videoView.getMinZoom(), false);

        videoView.setUserInteractionEnabled(!value);
    }

    private void createPlayer() {
        resetState(true);
        player = new PlaylistVideoPlayer(videoView);
        player.listener = playerListener;
    }

    /**
     * Maps an absolute time to an item and an offset inside it, assuming items are sorted by start
     * time. With items starting at 0 for 100 s and at 200 for 50 s: 50 gives (0, 50), 150 falls in
     * the gap and gives (1, 0), 300 is past the end and gives (1, 0), and a time before the first
     * start gives (0, 0). Returns null only for a missing or empty playlist.
     */
    private PlaylistPosition findPosition(int timeToFind) {
        if((playlist == null) || (playlist.size() == 0))
            return null;

        int itemIndex = -1, offset = 0, lastStarted = 0;

        for(int i = 0; i < playlist.size(); ++i) {
            PlaylistItem item = (PlaylistItem)playlist.get(i);
            int startTime = item.getStartTime();
            if(timeToFind < startTime) {
                // The time falls into a gap before this item
                if(i > 0)
                    itemIndex = lastStarted + 1;
                break;
            }

            if(timeToFind < startTime + item.getDuration()) {
                itemIndex = i;
                offset = timeToFind - startTime;
                break;
            }

            lastStarted = i;
        }

        if(itemIndex < 0)
            itemIndex = lastStarted;

        return new PlaylistPosition(itemIndex, offset);
    }

    private void initViews(Context context) {
        // The layout is inflated without a parent and then added as this layout's only child;
        // every field below is looked up in it.
        View v = LayoutInflater.from(context).inflate(R.layout.playlist_video_player_widget, null, false);
        addView(v);

        videoView = (CZoomableVideoView)v.findViewById(R.id.plvpw_video_view);
        videoView.setOnSingleTapListener(new CZoomableVideoView.SingleTapListener() {
            @Override
            public void onSingleTap(MotionEvent event) {
                // Tapping the video toggles the controls only in phone landscape, and it cancels
                // the pending auto-toggle so that the toggle cannot undo the user's choice.
                if(ScreenLayout.getLayoutType(getContext()) != ScreenLayout.LayoutType.ePhoneLandscape)
                    return;

                removeCallbacks(hideControlsRunnable);
                setControlsHidden(!isControlsHidden());
            }
        });

        timeSlider = (CTimeSlider)v.findViewById(R.id.plvpw_timeSlider);

        playPauseButton = (ImageButton)v.findViewById(R.id.plvpw_buttonPlayOrPause);
        playPauseButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        forwardButton = (ImageButton)v.findViewById(R.id.plvpw_buttonForward);
        forwardButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        backwardButton = (ImageButton)v.findViewById(R.id.plvpw_buttonBackward);
        backwardButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        skipNextButton = (ImageButton)v.findViewById(R.id.plvpw_buttonSkipNext);
        skipNextButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        skipPrevButton = (ImageButton)v.findViewById(R.id.plvpw_buttonSkipPrev);
        skipPrevButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        videoQualityMenu = new VideoQualityMenu(getContext(), (Spinner)v.findViewById(R.id.plvpw_videoQualitySpinner));
        textViewTime = (TextView)v.findViewById(R.id.plvpw_textViewTime);
        textViewDate = (TextView)v.findViewById(R.id.plvpw_textViewDate);
        buttonSelectDate = (ImageButton)v.findViewById(R.id.plvpw_buttonSelectDate);
        buttonSelectDate.setOnTouchListener(ButtonFeedback.createTouchFeedback());
        mainButtonsHolder = (ViewGroup)v.findViewById(R.id.plvpw_mainButtonsHolder);
        timeSliderHolder = (CTimeSliderHolder)v.findViewById(R.id.plvpw_timeSliderHolder);

        this.extraSubviewsHolder = (ViewGroup)v.findViewById(R.id.plvpw_extraSubviewsHolder);
        // Returns true for every touch, so touches on this area are consumed here.
        this.extraSubviewsHolder.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        loadingIndicator = (ProgressBar)v.findViewById(R.id.plvpw_activityIndicatorVideoLoading);
        timeLabel = (CTimeLabel)v.findViewById(R.id.plvpw_timeLabel);

        timeSlider.setOnTimeSliderThumbDraggingListener(new CTimeSlider.ThumbDraggingListener() {
            @Override
            public void onThumbPressed(CTimeSlider slider, int value) {
                // While the thumb is pressed, the floating label shows; the moves fill it with the
                // time at the thumb.
                if(timeLabel.getVisibility() == View.INVISIBLE)
                    timeLabel.setVisibility(View.VISIBLE);

                timeLabel.setText("");
                textViewTime.setText(formatTime(value));
            }

            @Override
            public void onThumbReleased(CTimeSlider slider, int value) {
                if(timeLabel.getVisibility() != View.INVISIBLE)
                    timeLabel.setVisibility(View.INVISIBLE);

                timeLabel.setText("");
            }

            @Override
            public void onThumbMoved(CTimeSlider slider, int value, int x) {
                timeLabel.setClampedX(x);
                String timeStr = formatTime(value);
                timeLabel.setText(timeStr);
                textViewTime.setText(timeStr);
            }
        });

        timeSlider.setOnTimeSliderChangeListener(new CTimeSlider.TimeSliderChangeListener() {
            @Override
            public void onStartTracking(CTimeSlider slider, int value) {
                textViewTime.setText(formatTime(value));
            }

            @Override
            public void onProgressChanged(CTimeSlider slider, int value) {
                textViewTime.setText(formatTime(value));
            }

            @Override
            public void onStopTracking(CTimeSlider slider, int value) {
                // A release only queues a seek: the value is parked in pendingValue and
                // seekPending is raised at once, so progress callbacks do not jump the thumb back
                // during the debounce delay.
                removeCallbacks(CPlaylistVideoPlayerWidget.this.seekRunnable);
                slider.pendingValue = value;

                CPlaylistVideoPlayerWidget.this.seekPending = true;
                postDelayed(CPlaylistVideoPlayerWidget.this.seekRunnable, CPlaylistVideoPlayerWidget.SEEK_DELAY_MSEC);
            }
        });

        // Initial state: play icon, slider disabled until playback starts, no pending seek, resume
        // or start seek, and the position at zero.
        showPlayButton();

        playPauseButton.setOnClickListener(clickListener);

        forwardButton.setOnClickListener(clickListener);
        backwardButton.setOnClickListener(clickListener);

        skipNextButton.setOnClickListener(clickListener);
        skipPrevButton.setOnClickListener(clickListener);

        timeSliderHolder.setEnabled(false);

        seekPending = false;
        controlsHidden = false;
        position = PlaylistPosition.zero();
        resumePending = false;
        seekOnStart = false;
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * When pause() reports failure the player is stopped instead, so a press always leaves
     * playback not running.
     */
    private void pauseIfPlaying() {
        if(player == null)
            return;

        if(!player.pause())
            stopPlayer();
    }

    /**
     * seekPending becomes whatever playItemFrom returns; only an accepted seek arms the timeout
     * that clears the flag, and any earlier timeout is cancelled first.
     */
    private void seekTo(int itemIndex, int offset) {
        if(player == null)
            return;

        removeCallbacks(clearSeekRunnable);
        seekPending = player.playItemFrom(itemIndex, offset);
        if(seekPending)
            postDelayed(clearSeekRunnable, CLEAR_SEEKING_FATAL_TIMEOUT);
    }

    /**
     * Callers have already checked that player is non-null. The thumb moves at once and the seek
     * follows after the debounce delay; for example, from 3600 a forward tap sets 3630 and
     * seekRunnable then finds the item containing 3630.
     */
    private void skipSeconds(int seconds) {
        if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped)
            return;

        removeCallbacks(seekRunnable);

        int time = timeSlider.getValue(), newTime = time + seconds;
        timeSlider.setValue(newTime);
        timeSlider.pendingValue = newTime;
        postDelayed(seekRunnable, CPlaylistVideoPlayerWidget.SEEK_DELAY_MSEC);
    }

    /**
     * The listener is detached before release so that callbacks raised during release do not reach
     * this widget.
     */
    private void releasePlayer() {
        if(player == null)
            return;

        player.listener = null;
        player.release();
        player = null;
    }

    /**
     * With true, used when a new player is created, the playlist, slider intervals, saved position
     * and seekOnStart survive; with false, used by clear(), those are wiped too. The player is
     * released and the controls go back to the stopped look either way.
     */
    private void resetState(boolean resetLastPosition) {
        loadingIndicator.setVisibility(View.INVISIBLE);
        timeSlider.setProgressAnimated(timeSlider.getMin(), false);
        timeSliderHolder.setEnabled(false);
        removeCallbacks(clearSeekRunnable);
        seekPending = false;

        // The auto-hide callback is cancelled only in phone landscape, the only layout in which it
        // is posted.
        if(ScreenLayout.getLayoutType(getContext()) == ScreenLayout.LayoutType.ePhoneLandscape)
            removeCallbacks(hideControlsRunnable);

        releasePlayer();
        showPlayButton();
        setZoomLocked(true);
        resumePending = false;

        if(!resetLastPosition) {
            timeSlider.setTimeIntervals(null);
            timeSlider.invalidate();
            position = PlaylistPosition.zero();
            playlist = null;
            seekOnStart = false;
        }
    }

    private void onPositionChanged(int itemIndex, int offset) {
        // While a resume or a start-time seek is pending, the saved position is frozen. Progress
        // reported before playback starts then cannot overwrite the point to seek to.
        if(!resumePending && !seekOnStart)
            position.update(itemIndex, offset);

        // The slider is left alone while the user drags the thumb or a seek is still pending.
        if(timeSlider.tracking || (seekPending))
            return;

        if(itemIndex >= playlist.size())
            return;

        PlaylistItem item = (PlaylistItem)playlist.get(itemIndex);
        // The slider works in absolute time, so the item's start time is added: an item starting
        // at 200 with an offset of 30 puts the thumb at 230; values beyond the slider maximum are
        // dropped.
        int allTime = item.getStartTime() + offset;
        if(allTime > timeSlider.getMax())
            return;

        timeSlider.setProgressAnimated(allTime, true);
    }

    private void showPauseButton() {
        playPauseButton.setImageResource(R.drawable.ic_player_pause_button);
        playPauseButton.setTag(ButtonAppearance.eButtonAppearancePause);
    }

    private void showPlayButton() {
        playPauseButton.setImageResource(R.drawable.ic_player_play_button);
        playPauseButton.setTag(ButtonAppearance.eButtonAppearancePlay);
    }

    /**
     * Needs a non-null player; both callers check it. Position and thumb move before the seek so
     * the display jumps at once; at the last item nothing happens.
     */
    private void nextItem() {
        if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped)
            return;

        int i = position.index + 1;
        if((playlist == null) || (i >= playlist.size()))
            return;

        position.index = i;
        timeSlider.setProgressAnimated(((PlaylistItem)playlist.get(i)).getStartTime(), true);
        seekTo(i, 0);
    }

    /**
     * Needs a non-null player, like nextItem; at the first item nothing happens.
     */
    private void previousItem() {
        if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped)
            return;

        int i = position.index - 1;
        if((playlist == null) || (i < 0))
            return;

        position.index = i;
        timeSlider.setProgressAnimated(((PlaylistItem)playlist.get(i)).getStartTime(), true);
        seekTo(i, 0);
    }

    /**
     * The effect depends on the player state: at the end of the playlist it steps to the next
     * item, when paused it resumes, and when stopped it starts the given item. Playing or any
     * other state is left as it is. In the stopped case an out-of-range index starts item 0 with
     * the thumb at 0.
     */
    private void playAt(int itemIndex) {
        if(player == null)
            return;

        if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateEndReached) {
            nextItem();
            return;
        }

        if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStatePaused) {
            player.resume();
        }
        else if(player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped) {
            if((playlist == null) || (playlist.size() <= 0))
                return;

            PlaylistItem item;
            int startTime = 0, pos = 0;
            if(itemIndex == USE_LAST_ITEM) {
                pos = playlist.size() - 1;
                item = (PlaylistItem)playlist.get(playlist.size() - 1);
                startTime = item.getStartTime();
            }
            else if((itemIndex >= 0) && (itemIndex < playlist.size())) {
                pos = itemIndex;
                item = (PlaylistItem)playlist.get(itemIndex);
                startTime = item.getStartTime();
            }

            player.playItemAt(pos);

            if(position.index != pos)
                position.index = pos;

            // Places the thumb at the item's start without waiting for the player's first progress
            // report.
            timeSlider.setValue(startTime);
        }
    }

    private void stopPlayer() {
        if(player != null)
            player.stopPlayback();
    }

    /**
     * Clamps to one day first, so -5 shows the same as 0 and 90000 the same as 86399, before
     * formatting the hour, minute and second of the Calendar returned by DateUtils.
     */
    private String formatTime(int time) {
        if(time < 0)
            time = 0;
        else if(time >= 86400)
            time = 86399;

        Calendar cal = DateUtils.timeFromSeconds(time);
        Locale loc = Locale.getDefault();
        return String.format(loc, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public final void appendItems(List playlistItems) {
		// Appending needs an existing, non-empty playlist; otherwise the call does nothing.
		if((playlistItems == null) || (playlistItems.size() == 0) || (playlist == null) || (playlist.size() == 0))
            return;

        List urls;
        // Only the first element's type is checked; lists not starting with a MediaItem are
        // ignored entirely.
        if(playlistItems.get(0) instanceof MediaItem) {
            urls = new ArrayList();
            for(int i = 0; i < playlistItems.size(); ++i) {
                MediaItem item = (MediaItem)playlistItems.get(i);
                urls.add(item.getUrl());
            }

            if(urls.size() == 0)
                return;
        }
        else {
            return;
        }

        playlist.addAll(playlistItems);

        // Intervals are rebuilt from the whole playlist, not only from the new items, because
        // setTimeIntervals replaces the slider's set.
        List<TimeInterval> intervals = new ArrayList<TimeInterval>();
        for(Object entry : playlist) {
            PlaylistItem item = (PlaylistItem)entry;
            intervals.add(new TimeInterval(item.getStartTime(), item.getDuration()));
        }

        if(intervals.size() > 0) {
            timeSlider.setTimeIntervals(intervals);
            timeSliderHolder.invalidate();
        }

        if(player == null)
            return;

        // Each new URL is handed to the player in list order, matching the indices the items got
        // in playlist.
        for(Object item : urls)
            player.playUrl((String)item);
    }

    public final int getPlaybackTime() {
        // Integer.MAX_VALUE signals that no player exists; otherwise the thumb's absolute time is
        // returned.
        return (player != null) ? timeSlider.getValue() : Integer.MAX_VALUE;
    }

    public final void setControlsHidden(boolean hidden) {
        // INVISIBLE rather than GONE, so hiding keeps the layout of the video area unchanged.
        int visibility = (hidden) ? View.INVISIBLE : View.VISIBLE;
        timeSliderHolder.setVisibility(visibility);
        mainButtonsHolder.setVisibility(visibility);
        extraSubviewsHolder.setVisibility(visibility);
        controlsHidden = hidden;
    }

    public final void release() {
        releasePlayer();
    }

    public final void clear() {
        // Unlike release(), this also forgets the playlist, the saved position and the slider
        // intervals.
        resetState(false);
    }

    public final boolean resumeAfterStop() {
        // resumePending is true only after requestStop stopped a running player and no playing
        // event has cleared it yet.
        if(!resumePending)
            return false;

        // Restarts at the saved item. The saved offset is used by onPlaying through resumePending.
        playAt(position.index);
        return true;
    }

    /**
     * startTime is an absolute time in seconds; only 0 to 86399 selects a start position, and any
     * other value starts the last item from its beginning. Items that are not MediaItems leave
     * urls empty, and the player is then created with an empty URL list.
     */
    public final void setPlaylist(Size2 preferredSize, List playlistItems, int startTime) {
        if((playlistItems == null) || (playlistItems.size() == 0))
            return;

        releasePlayer();

        List urls = new ArrayList(), intervals;
        int index = USE_LAST_ITEM;
        PlaylistItem item;
        if(playlistItems.get(0) instanceof MediaItem) {
            for(int i = 0; i < playlistItems.size(); ++i) {
                MediaItem media = (MediaItem)playlistItems.get(i);
                urls.add(media.getUrl());
            }

            if(urls.size() == 0)
                return;

            // The list is copied so that appendItems can add to it without touching the caller's
            // list.
            playlist = new ArrayList(playlistItems);

            intervals = new ArrayList<TimeInterval>();
            for(Object entry : playlistItems) {
                item = (PlaylistItem)entry;
                intervals.add(new TimeInterval(item.getStartTime(), item.getDuration()));
            }

            if(intervals.size() > 0) {
                timeSlider.setTimeIntervals(intervals);
                timeSliderHolder.invalidate();
            }

            if((startTime >= 0) && (startTime < 86400)) {
                PlaylistPosition pos = findPosition(startTime);
                if(pos != null) {
                    index = pos.index;
                    position.copyFrom(pos);
                    // The player starts at pos.index, and onPlaying later seeks to pos.offset
                    // because seekOnStart is set.
                    seekOnStart = true;
                }
            }
        }

        // This must follow the position setup: createPlayer calls resetState(true), which keeps
        // position and seekOnStart but releases any player and resets the controls.
        createPlayer();
        player.setPlaylist(urls);

        if(videoView != null)
            videoView.setPreferredSize(preferredSize);

        playAt(index);

        // In phone landscape the controls are shown first, so the delayed toggle then hides them.
        if(ScreenLayout.getLayoutType(getContext()) == ScreenLayout.LayoutType.ePhoneLandscape) {
            if(isControlsHidden())
                setControlsHidden(false);

            postDelayed(hideControlsRunnable, HIDE_CONTROLS_TIMEOUT);
        }
    }

    public final boolean requestStop() {
        // Returns false when there is no player; otherwise it stops a running player, marks a
        // resume as pending, and returns whether a resume is pending.
        if(player == null)
            return false;

        if(player.getState() != PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped) {
            stopPlayer();
            resumePending = true;
        }

        return resumePending;
    }

    private final Runnable clearSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // Timeout fallback armed by seekTo.
            seekPending = false;
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // This toggles rather than hides, so it relies on the controls being visible when it
            // runs, as setPlaylist arranges.
            setControlsHidden(!isControlsHidden());
        }
    };

    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Seeks are dropped when there is no playlist or player, or when the player is
            // stopped.
            if((playlist == null) || (playlist.size() == 0) || (player == null) || (player.getState() == PlaylistVideoPlayer.PlayerState.ePlaylistVideoPlayerStateStopped))
                return;

            int pendingValue = timeSlider.pendingValue;

            // The slider's end values are handled directly: the maximum goes to the start of the
            // last item and the minimum to the start of the first, whatever the gaps.
            if(pendingValue == timeSlider.getMax()) {
                seekTo(playlist.size() - 1, 0);
                return;
            }

            if(pendingValue == timeSlider.getMin()) {
                seekTo(0, 0);
                return;
            }

            PlaylistPosition position = findPosition(pendingValue);
            // findPosition cannot return null here because of the guard above, but a null result
            // would fall back to the first item at offset 0.
            seekTo((position != null) ? position.index : 0, (position != null) ? position.offset : 0);
        }
    };

    public final boolean isControlsHidden() {
        return controlsHidden;
    }

    public final VideoQualityMenu getVideoQualityMenu() {
        return videoQualityMenu;
    }

    public CPlaylistVideoPlayerWidget(Context context, AttributeSet attrs) {
        // initViews sets every view field and the initial state, so it has to run before any other
        // method of the widget is used.
        super(context, attrs);
        initViews(context);
    }

    public final ImageButton getButtonSelectDate() {
        return buttonSelectDate;
    }

    public final LinearLayout getDateTimeArea() {
        // Returns the date label's parent only when that parent is a LinearLayout, and null
        // otherwise.
        if((textViewDate != null) && (textViewDate.getParent() != null)) {
            if(textViewDate.getParent() instanceof LinearLayout)
                return (LinearLayout) textViewDate.getParent();
        }

        return null;
    }

    public final TextView getTextViewDate() {
        return textViewDate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
