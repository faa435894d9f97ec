package streams;

import app.collections2.FirstLastList;

/**
 * The streams of one rig.
 */
public interface StreamItemList extends FirstLastList {
}
