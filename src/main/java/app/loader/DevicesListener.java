/*
 * onDevicesCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.EntryList;

/**
 * Receives DevicesLoadTask results; onLoaded is skipped after cancellation.
 */
public interface DevicesListener {
	void onDevicesCancelled();
	void onLoaded(EntryList entries, boolean success);
}
