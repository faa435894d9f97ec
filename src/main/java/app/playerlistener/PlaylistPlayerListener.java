package app.playerlistener;

import ru.jaldarel.ascmanager.gui.video.playlist_player.PlaylistVideoPlayer;

/**
 * Events reported by a PlaylistVideoPlayer, each passing the player first. onItemStarted,
 * onItemUnreachable, onTimeChanged and onItemEndReached also carry the playlist index. Extend
 * PlaylistPlayerAdapter to handle only some of them.
 */
public interface PlaylistPlayerListener {

    void onItemStarted(PlaylistVideoPlayer player, int itemIndex, int startTimeSecs);

    void onNextItemSet(PlaylistVideoPlayer player);

    void onPlaying(PlaylistVideoPlayer player);

    void onEncounteredError(PlaylistVideoPlayer player);

    void onBufferingStarted(PlaylistVideoPlayer player);

    void onItemUnreachable(PlaylistVideoPlayer player, String location, int itemIndex);

    void onComplete(PlaylistVideoPlayer player);

    void onTimeChanged(PlaylistVideoPlayer player, int offsetSecs, int itemIndex);

    void onStopped(PlaylistVideoPlayer player);

    void onPaused(PlaylistVideoPlayer player);

    void onVideoOutput(PlaylistVideoPlayer player);

    void onPositionChanged(PlaylistVideoPlayer player);

    void onBufferingEnded(PlaylistVideoPlayer player);

    void onItemEndReached(PlaylistVideoPlayer player, int itemIndex);

}
