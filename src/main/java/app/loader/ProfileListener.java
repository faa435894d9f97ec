package app.loader;

import app.model2.SourceList;

/**
 * Receives ProfileLoadTask results; onLoaded is skipped after cancellation.
 */
public interface ProfileListener {
	void onLoaded(SourceList sources, boolean success);
	void onProfileCancelled();
}
