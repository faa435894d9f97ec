/*
 * onArchiveLoaded arrives on the task's thread, onArchiveLoadCancelled on whichever thread calls
 * cancel.
 */
package app.view;

import app.archive.model.ArchiveList;

/**
 * Receives the TargetInfoTask result; onArchiveLoaded is skipped after cancellation.
 */
public interface ViewListener {
    void onArchiveLoaded(ArchiveList rigs, boolean success);
    void onArchiveLoadCancelled();
    void onStopped();
}
