/*
 * Concrete raw-typed list holding a group's stream items, with first and last element access.
 */
package app.media;

import app.collections2.FirstLastArrayList;
import streams.StreamItemList;

public final class ItemCollection extends FirstLastArrayList implements StreamItemList {
}
