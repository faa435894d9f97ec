package xmlparse2;

import app.collections2.FirstLastArrayList;

/**
 * The type String list.
 */
public final class StringList extends FirstLastArrayList<String> { }
