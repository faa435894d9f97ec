package app.loader;

import app.model2.TrackList;

/**
 * Receives StatusLoadTask results; onLoaded is skipped after cancellation.
 */
public interface StatusListener {
	void onLoaded(TrackList tracks, boolean success);
	void onStatusCancelled();
}
