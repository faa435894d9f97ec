/*
 * Holds a Kernel element's name and version, both empty until parse reads them, plus a DataBase
 * link that parse never sets.
 */
package storageinfo;

import org.xml.sax.Attributes;

/**
 * The Kernel element of a storage-profile entry; dataBase stays null until a DataBase element
 * follows it.
 */
public final class KernelInfo {
    public String name = "";
    public String version = "";
    /**
     * Assigned from outside this class; parse leaves it untouched.
     */
    public DataBaseInfo dataBase = null;

    /**
     * Only attributes present are taken, so a repeated Kernel element adds to the earlier one.
     */
    public final void parse(Attributes attributes) {
        // An absent attribute returns null and keeps the earlier value, so a Kernel element
        // carrying only Version keeps the old name.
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
