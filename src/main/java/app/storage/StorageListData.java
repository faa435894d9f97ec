/*
 * Plain holder; with no constructor its fields start at 0 and null until a caller sets them.
 */
package app.storage;

import app.xml2.FileInfo;

import java.util.List;

/**
 * The storage lists of one brigade: brigadeId is -1 when none is set, files has one slot per
 * storage-profile entry.
 */
public final class StorageListData {
    public int brigadeId;
    public List<FileInfo> files;
}
