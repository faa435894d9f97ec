package app.media;

import app.collections2.FirstLastArrayList;
import streams.StreamEntryList;

/**
 * An ArrayList of stream entries with null-safe first and last access.
 */
public final class StreamCollection extends FirstLastArrayList implements StreamEntryList {
}
