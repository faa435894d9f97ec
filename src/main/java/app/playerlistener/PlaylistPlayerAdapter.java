package app.playerlistener;

import ru.jaldarel.ascmanager.gui.video.playlist_player.PlaylistVideoPlayer;

/**
 * Empty implementations of every PlaylistPlayerListener callback, so a listener extends this and
 * overrides only the events it needs. A method added to the interface needs a no-op here, or
 * concrete subclasses must implement it.
 */
public abstract class PlaylistPlayerAdapter implements PlaylistPlayerListener {

    @Override public void onProgress(PlaylistVideoPlayer player, int progress, int playlistIndex) { }

    @Override public void onStart(PlaylistVideoPlayer player) { }

    @Override public void onPause(PlaylistVideoPlayer player) { }

    @Override public void onResume(PlaylistVideoPlayer player) { }

    @Override public void onStop(PlaylistVideoPlayer player) { }

    @Override public void onError(PlaylistVideoPlayer player, String message, int playlistIndex) { }

    @Override public void onComplete(PlaylistVideoPlayer player) { }

    @Override public void onSeek(PlaylistVideoPlayer player, int value, int playlistIndex) { }

    @Override public void onPrevious(PlaylistVideoPlayer player) { }

    @Override public void onNext(PlaylistVideoPlayer player) { }

    @Override public void onShuffleChanged(PlaylistVideoPlayer player) { }

    @Override public void onRepeatChanged(PlaylistVideoPlayer player) { }

    @Override public void onPlaylistChanged(PlaylistVideoPlayer player) { }

    @Override public void onVolumeChanged(PlaylistVideoPlayer player, int value) { }

}
