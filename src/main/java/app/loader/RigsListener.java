/*
 * onRigsCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.ItemList;

/**
 * Receives RigsLoadTask results; onLoaded is skipped after cancellation.
 */
public interface RigsListener {
	void onLoaded(ItemList items, boolean success);
	void onRigsCancelled();
}
