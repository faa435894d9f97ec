package xmlparse2;

import app.collections2.FirstLastArrayList;

/**
 * The type String stack.
 */
public final class StringStack extends FirstLastArrayList<String> { }
