package streams;

import app.collections2.FirstLastList;

/**
 * The stream entries of all rigs.
 */
public interface StreamEntryList extends FirstLastList {
}
