package app.loader;

import app.model2.MarkerList;

/**
 * Receives ListLoadTask results; onLoaded is skipped after cancellation.
 */
public interface ListListener {
	void onListCancelled();
	void onLoaded(MarkerList markers, boolean success);
}
