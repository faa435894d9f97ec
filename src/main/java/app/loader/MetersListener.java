/*
 * onMetersCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.TrackList;

/**
 * Receives MetersLoadTask results; onLoaded is skipped after cancellation.
 */
public interface MetersListener {
	void onLoaded(TrackList tracks, boolean success);
	void onMetersCancelled();
}
