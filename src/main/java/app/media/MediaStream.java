/*
 * Describes one media stream built from an XML element. The constructor reads the Id, Type, Status
 * and Channel attributes, readInterval reads Interval from a separate attribute set, and label,
 * url and comment grow by appending text over repeated calls. Getters turn null text into empty
 * strings, and the url getter keeps only the part before the first comma. equals and hashCode
 * identify a stream by type and url, checking ids only when both are set, while isSameAs compares
 * every field.
 */
package app.media;

import android.net.Uri;

import org.xml.sax.Attributes;

import java.util.Locale;

import app.util.ConvertUtils;
import streams.MediaStreamStatus;
import streams.MediaStreamType;
import streams.StreamItem;

public final class MediaStream implements StreamItem {

    public MediaStream(Attributes attrs) {
        // Defaults come first, so attributes missing from the element leave id, type, status and
        // channel at their none or zero values.
        initDefaults();

        String attr = attrs.getValue("Id");
        id = attr != null ? ConvertUtils.parseIntSafe(attr) : 0;

        attr = attrs.getValue("Type");
        type = attr != null ? MediaStreamType.fromValue(ConvertUtils.parseIntSafe(attr)) : MediaStreamType.eMediaStreamTypeNone;

        attr = attrs.getValue("Status");
        status = attr != null ? MediaStreamStatus.fromValue(ConvertUtils.parseIntSafe(attr)) : MediaStreamStatus.eMediaStreamStatusNone;

        attr = attrs.getValue("Channel");
        channel = attr != null ? ConvertUtils.parseIntSafe(attr) : 0;
    }

    @Override
    public boolean isSameAs(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaStream model = (MediaStream) o;

        // Unlike equals, this requires every field to match. Text fields compare
        // case-insensitively through the getters, so a null value matches an empty one, and urls
        // that differ only after the first comma also match.
        boolean result = (getId() == model.getId() && getType() == model.getType() &&
                (getStatus() == model.getStatus()) && (getInterval() == model.getInterval()) &&
                (getChannel() == model.getChannel()));
        if (!result) {
            return false;
        }

        return (getLabel().equalsIgnoreCase(model.getLabel())) &&
                (getUrl().equalsIgnoreCase(model.getUrl())) && (getComment().equalsIgnoreCase(model.getComment()));
    }

    @Override
    public void setStatus(MediaStreamStatus status) {
        this.status = status;
    }

    @Override
    public MediaStreamStatus getStatus() {
        return status;
    }

    public final void appendLabel(String v) {
        if (v == null) {
            v = "";
        }
        // label and url start as "" and comment starts as null; in either case the first piece
        // simply becomes the value or is joined to the empty string.
        if (label == null) {
            label = v;
        } else {
            setLabel(label + v);
        }
    }

    public final void appendUrl(String v) {
        if (v == null) {
            v = "";
        }
        if (url == null) {
            url = v;
        } else {
            setUrl(url + v);
        }
    }

    public final void appendComment(String v) {
        if (v == null) {
            v = "";
        }
        if (comment == null) {
            comment = v;
        } else {
            setComment(comment + v);
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public final MediaStreamType getType() {
        return type;
    }

    @Override
    public final float getInterval() {
        return interval;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    public final void readInterval(Attributes attrs) {
        if (attrs == null) {
            return;
        }
        String attr = attrs.getValue("Interval");
        // A missing Interval attribute resets the interval to 0, while a null attribute set leaves
        // it unchanged.
        interval = (attr != null) ? ConvertUtils.parseFloatSafe(attr) : 0;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public final String getComment() {
        return comment == null ? "" : comment;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public final String getLabel() {
        return label == null ? "" : label;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    @Override
    public final String getUrl() {
        if (url == null) {
            return "";
        }

        if (url.contains(",")) {
            return url.split(",")[0];
        }
        return url;
    }

    @Override
    public final String getDisplayUrl() {
        String url = getUrl();
        if (!url.isEmpty()) {
            Uri uri = Uri.parse(url);
            if (uri.getUserInfo() != null && !uri.getUserInfo().isEmpty()) {
                return url.replace(uri.getUserInfo() + "@", "");
            }
        }
        return url;
    }

    /**
     * comment is not reset here and stays null until it is set or appended.
     */
    private void initDefaults() {
        id = 0;
        type = MediaStreamType.eMediaStreamTypeNone;
        status = MediaStreamStatus.eMediaStreamStatusNone;
        label = "";
        url = "";
        interval = 0;
        channel = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaStream model = (MediaStream) o;

        if ((getId() > 0) && (model.getId() > 0)) { // идентификаторы сравниваются, только если оба заданы
            if (getId() != model.getId()) {
                return false;
            }
        }

        return (getType() == model.getType()) && (getUrl().equalsIgnoreCase(model.getUrl()));
    }

    @Override
    public int hashCode() {
        // The id is left out and the url's case ignored, as equals may ignore both.
        int result = 1;
        result = 31 * result + getType().ordinal();

        String url = getUrl();
        result = 31 * result + ((url != null && url.length() > 0) ? url.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    private int id;
    private String url;
    private String label;
    private float interval;
    private String comment;
    private MediaStreamType type;
    private MediaStreamStatus status;
    private int channel;
}
