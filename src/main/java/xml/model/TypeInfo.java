/*
 * Holds type and group numbers parsed from the Type and Group attributes, each 0 when missing. Its
 * package-private constructor is called from DeviceInfo.addType.
 */
package xml.model;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class TypeInfo {
    private int type;
    private int group;

    TypeInfo(Attributes attributes) {
        String typeAttribute = attributes.getValue("Type");
        String groupAttribute = attributes.getValue("Group");
        type = typeAttribute != null ? ConvertUtils.parseIntSafe(typeAttribute) : 0;
        group = groupAttribute != null ? ConvertUtils.parseIntSafe(groupAttribute) : 0;
    }
}
