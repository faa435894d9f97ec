package xmlparse2;

import app.collections2.FirstLastArrayList;

/**
 * The Font spec list.
 * <p>You may encounter multiple font specs in a list.
 */
public final class FontSpecList extends FirstLastArrayList<FontSpec> { }
