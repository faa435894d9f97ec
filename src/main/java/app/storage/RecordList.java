package app.storage;

import app.collections2.FirstLastArrayList;
import app.xml2.FileInfo;

/**
 * Storage lists, one slot per storage-profile entry; a null slot is not received yet.
 */
public class RecordList extends FirstLastArrayList<FileInfo> {
}
