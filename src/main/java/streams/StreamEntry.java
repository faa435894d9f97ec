/*
 * A read-only view that pairs a rig's id with the list of its stream items.
 */
package streams;

/**
 * The live streams of one rig.
 */
public interface StreamEntry {
    int getId();
    StreamItemList getItems();
}
