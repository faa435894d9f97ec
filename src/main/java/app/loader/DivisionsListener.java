/*
 * onDivisionsCancelled comes from cancel at most once, and onLoaded from run at most once.
 */
package app.loader;

import app.model2.SourceList;

/**
 * Receives DivisionsLoadTask results; onLoaded is skipped after cancellation.
 */
public interface DivisionsListener {
	void onLoaded(SourceList sources, boolean success);
	void onDivisionsCancelled();
}
