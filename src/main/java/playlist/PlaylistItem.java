/*
 * Implemented by MediaItem; callers read both values as plain ints.
 */
package playlist;

/**
 * One item of a time-ordered playlist: where it starts on the day's time axis and how long it
 * lasts, both in seconds.
 */
public interface PlaylistItem {
    int getStartTime();

    int getDuration();
}
