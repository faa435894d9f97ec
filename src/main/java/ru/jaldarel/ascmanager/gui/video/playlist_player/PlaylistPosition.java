/*
 * A mutable pair of index and offset; zero builds a fresh start position, while update and
 * copyFrom overwrite one in place.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player;

/**
 * A place in a playlist: the item index and the offset into that item, in seconds.
 */
public final class PlaylistPosition {
    public int index;
    public int offset;

    public PlaylistPosition(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    public static PlaylistPosition zero() {
        return new PlaylistPosition(0, 0);
    }

    public void update(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    public void copyFrom(PlaylistPosition other) {
        // Copies the two values, so later changes to other do not affect this position; other must
        // not be null.
        update(other.index, other.offset);
    }
}
