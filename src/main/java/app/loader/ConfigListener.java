package app.loader;

import app.model2.ItemList;

/**
 * Receives ConfigLoadTask results; onLoaded is skipped after cancellation.
 */
public interface ConfigListener {
	void onLoaded(ItemList items, boolean success);
	void onConfigCancelled();
}
