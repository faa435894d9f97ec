/*
 * onTargetInfoLoaded arrives on the task's thread, onTargetInfoLoadCancelled on whichever thread
 * calls cancel.
 */
package app.view;

import xml.model.TargetInfoList;

/**
 * Receives the ResponseTask result; onTargetInfoLoaded is skipped after cancellation.
 */
public interface ViewCallback {
    void onTargetInfoLoaded(TargetInfoList targets, boolean success);
    void onTargetInfoLoadCancelled();
    void onUpdated();
}
