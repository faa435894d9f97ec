package app.loader;

import app.model2.EntryList;

/**
 * Receives DocumentLoadTask results; onLoaded is skipped after cancellation.
 */
public interface DocumentListener {
	void onDocumentCancelled();
	void onLoaded(EntryList entries, boolean success);
}
