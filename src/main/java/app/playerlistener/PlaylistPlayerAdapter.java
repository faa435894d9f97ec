/*
 * Empty implementations of every PlaylistPlayerListener callback, so a subclass overrides only the
 * events it cares about and the rest are ignored.
 */
package app.playerlistener;

import ru.jaldarel.ascmanager.gui.video.playlist_player.PlaylistVideoPlayer;

/**
 * Abstract only so it is always subclassed; since no method is abstract, an anonymous subclass
 * with no overrides compiles and receives every event without effect.
 */
public abstract class PlaylistPlayerAdapter implements PlaylistPlayerListener {

    /**
     * startTimeSecs is passed through untouched; a subclass decides whether it means an offset
     * within the item.
     */
    @Override public void onItemStarted(PlaylistVideoPlayer player, int itemIndex, int startTimeSecs) { }

    @Override public void onNextItemSet(PlaylistVideoPlayer player) { }

    @Override public void onPlaying(PlaylistVideoPlayer player) { }

    @Override public void onEncounteredError(PlaylistVideoPlayer player) { }

    @Override public void onBufferingStarted(PlaylistVideoPlayer player) { }

    @Override public void onItemUnreachable(PlaylistVideoPlayer player, String location, int itemIndex) { }

    @Override public void onComplete(PlaylistVideoPlayer player) { }

    @Override public void onTimeChanged(PlaylistVideoPlayer player, int offsetSecs, int itemIndex) { }

    @Override public void onStopped(PlaylistVideoPlayer player) { }

    @Override public void onPaused(PlaylistVideoPlayer player) { }

    @Override public void onVideoOutput(PlaylistVideoPlayer player) { }

    @Override public void onPositionChanged(PlaylistVideoPlayer player) { }

    @Override public void onBufferingEnded(PlaylistVideoPlayer player) { }

    @Override public void onItemEndReached(PlaylistVideoPlayer player, int itemIndex) { }

}
