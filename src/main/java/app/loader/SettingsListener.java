package app.loader;

import app.model2.NodeSet;

/**
 * Receives SettingsLoadTask results; onLoaded is skipped after cancellation.
 */
public interface SettingsListener {
	void onLoaded(NodeSet nodes, boolean success);
	void onSettingsCancelled();
}
