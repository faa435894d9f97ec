/*
 * One storage entry read from a Storage element's Idx and Name attributes; equality and hashing
 * use only id and name, so entries that differ only in kernel are equal.
 */
package app.storage;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;
import storageinfo.KernelInfo;

/**
 * One storage-profile entry, read from a Storage element. id is the storage index that the
 * storage queries send as param1.
 */
public final class BrigadeInfo {

    public int id;
    public String name;
    /**
     * Starts null; equals and hashCode ignore it.
     */
    public KernelInfo kernel;

    /**
     * A missing Idx gives 0 and a missing Name gives "".
     */
    public BrigadeInfo(Attributes attributes) {
        String idAttr = attributes.getValue("Idx");
        String nameAttr = attributes.getValue("Name");
        id = idAttr != null ? ConvertUtils.parseIntSafe(idAttr) : 0;
        name = nameAttr != null ? nameAttr : "";
        kernel = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BrigadeInfo)) {
            return false;
        }
        BrigadeInfo other = (BrigadeInfo) o;
        return id == other.id && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // For id 1 and name "a" this gives 31 + 97 = 128.
        return 31 * id + name.hashCode();
    }
}
