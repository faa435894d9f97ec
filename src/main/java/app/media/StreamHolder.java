package app.media;

import streams.StreamEntryList;
import streams.StreamGroup;

public final class StreamHolder implements StreamGroup {

    @Override
    public final StreamEntryList getStreams() {
        // Returns the held collection itself, not a copy.
        return streams;
    }

    private StreamCollection streams;

    public StreamHolder(StreamCollection streams) {
        this.streams = streams;
    }
}
