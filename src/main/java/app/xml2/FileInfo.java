/*
 * Builds a file description from the CRC, IncludeDays and Size attributes of a SAX element. A
 * missing numeric attribute gives 0, the offsets start at 0, group starts null and the properties
 * map starts empty.
 */
package app.xml2;

import app.util.ConvertUtils;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public final class FileInfo {

    public int size;
    public int crc;
    public boolean includeDays;
    public int startOffset;
    public int endOffset;
    public ChannelGroup group;

    public final Map properties;

    public FileInfo(final Attributes attributes) {
        properties = new HashMap();

        final String crcValue = attributes.getValue("CRC");
        final String includeDaysValue = attributes.getValue("IncludeDays");
        final String sizeValue = attributes.getValue("Size");
        crc = crcValue != null ? ConvertUtils.parseIntSafe(crcValue) : 0;
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // value gives false.
        includeDays = includeDaysValue != null && Boolean.parseBoolean(includeDaysValue);
        size = sizeValue != null ? ConvertUtils.parseIntSafe(sizeValue) : 0;
        group = null;
    }
}
