/*
 * Its single accessor returns the list of stream entries, and nothing else is exposed.
 */
package streams;

/**
 * The parsed media list: the stream entries of all rigs.
 */
public interface StreamGroup {
    StreamEntryList getStreams();
}
