package app.playerlistener;

import ru.jaldarel.ascmanager.gui.video.playlist_player.PlaylistVideoPlayer;

/**
 * Events reported by a PlaylistVideoPlayer, each passing the player first. onProgress, onError and
 * onSeek also carry the playlist index. Extend PlaylistPlayerAdapter to handle only some of them.
 */
public interface PlaylistPlayerListener {

    void onProgress(PlaylistVideoPlayer player, int progress, int playlistIndex);

    void onStart(PlaylistVideoPlayer player);

    void onPause(PlaylistVideoPlayer player);

    void onResume(PlaylistVideoPlayer player);

    void onStop(PlaylistVideoPlayer player);

    void onError(PlaylistVideoPlayer player, String message, int playlistIndex);

    void onComplete(PlaylistVideoPlayer player);

    void onSeek(PlaylistVideoPlayer player, int value, int playlistIndex);

    void onPrevious(PlaylistVideoPlayer player);

    void onNext(PlaylistVideoPlayer player);

    void onShuffleChanged(PlaylistVideoPlayer player);

    void onRepeatChanged(PlaylistVideoPlayer player);

    void onPlaylistChanged(PlaylistVideoPlayer player);

    void onVolumeChanged(PlaylistVideoPlayer player, int value);

}
