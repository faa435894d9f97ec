/*
 * An immutable playlist item. Its start is stored as an offset into the local day, while its
 * duration and URL are kept as given.
 */
package playlist;

import app.util.DateUtils;

/**
 * A playlist item played from a URL (one archive fragment). The fragment's start comes as an epoch
 * second; the playlist axis is the day, so the item starts at the seconds into its local day.
 */
public class MediaItem implements PlaylistItem {
    private final int startTime;
    private final int duration;
    private final String url;

    public MediaItem(int startEpochSeconds, int duration, String url) {
        // Multiplying by 1000L widens to long before the multiplication, so large epoch seconds
        // cannot overflow int; the calendar's millis are then turned back into whole seconds.
        long dayStart = DateUtils.toMidnightCalendarFromMillis(startEpochSeconds * 1000L).getTimeInMillis() / 1000L;
        // For example, a fragment that starts at 09:30:00 local time gives 34200.
        this.startTime = (int) (startEpochSeconds - dayStart);
        this.duration = duration;
        this.url = url;
    }

    @Override
    public int getStartTime() {
        return startTime;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }
}
