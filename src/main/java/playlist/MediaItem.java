package playlist;

/**
 * A playlist item played from a URL (one archive fragment).
 */
public class MediaItem implements PlaylistItem {
    private final int startTime;
    private final int duration;
    private final String url;

    public MediaItem(int startTime, int duration, String url) {
        this.startTime = startTime;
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
