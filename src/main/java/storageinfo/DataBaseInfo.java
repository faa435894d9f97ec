/*
 * Holds a DataBase element's Name and Version as strings that start empty and are filled in by
 * parse from SAX attributes.
 */
package storageinfo;

import org.xml.sax.Attributes;

/**
 * The DataBase element of a storage-profile entry.
 */
public final class DataBaseInfo {
    public String name = "";
    public String version = "";

    /**
     * Only attributes present are taken, so a repeated DataBase element adds to the earlier one.
     */
    public final void parse(Attributes attributes) {
        // getValue returns null for an absent attribute, and the null checks below keep the
        // earlier value in that case.
        String nameAttr = attributes.getValue("Name");
        String versionAttr = attributes.getValue("Version");
        if (nameAttr != null) {
            name = nameAttr;
        }
        if (versionAttr != null) {
            version = versionAttr;
        }
    }
}
