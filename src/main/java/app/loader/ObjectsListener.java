/*
 * onObjectsCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.NodeSet;

/**
 * Receives ObjectsLoadTask results; onLoaded is skipped after cancellation.
 */
public interface ObjectsListener {
	void onLoaded(NodeSet nodes, boolean success);
	void onObjectsCancelled();
}
