/*
 * Holds a channel number parsed from text, 0 when the text is null, and its parameter groups.
 */
package app.xml2;

import app.util.ConvertUtils;

public final class Channel {

    public int number;
    public ParamList groups;

    public Channel(final String value) {
        number = value != null ? ConvertUtils.parseIntSafe(value) : 0;
    }
}
