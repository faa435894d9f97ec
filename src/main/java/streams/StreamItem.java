/*
 * Gives mostly read access to a stream's fields. The status is the only value that can be changed,
 * through setStatus, and isSameAs accepts any object.
 */
package streams;

/**
 * One live stream (camera) of a rig, as the media list answer describes it.
 */
public interface StreamItem {
    int getId();
    boolean isSameAs(Object o);
    void setStatus(MediaStreamStatus status);
    MediaStreamStatus getStatus();
    MediaStreamType getType();
    float getInterval();
    int getChannel();
    String getComment();
    String getLabel();
    String getUrl();
    String getDisplayUrl();
}
