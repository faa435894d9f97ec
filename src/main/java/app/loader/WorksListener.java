/*
 * onWorksCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.MarkerList;

/**
 * Receives WorksLoadTask results; onLoaded is skipped after cancellation.
 */
public interface WorksListener {
	void onWorksCancelled();
	void onLoaded(MarkerList markers, boolean success);
}
