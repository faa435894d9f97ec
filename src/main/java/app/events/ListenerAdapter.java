/*
 * Gives every Listener method an empty body, so a subclass overrides only the events it needs and
 * all other events are dropped. The class is abstract although it declares no abstract method, so
 * it is only used through subclasses. If a method is added to Listener without an empty body here,
 * concrete subclasses that do not override it stop compiling.
 */
package app.events;

import app.manifest.Manifest;
import model.LabeledRange;

public abstract class ListenerAdapter implements Listener {
    /**
     * Sent by enqueueRestart before the new decode is queued, so an override still sees the
     * earlier storage data in AppState.
     */
    @Override
    public void onRestart() {

    }

    @Override
    public void onRangeCancelled() {

    }

    @Override
    public void onStreamCancelled() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onHistoryItemSet(int position, short readyState) {

    }

    @Override
    public void onTargetInfoChanged(boolean success) {

    }

    @Override
    public void onNodesChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onRangeChanged(LabeledRange range, boolean success) {

    }

    @Override
    public void onTargetInfoCancelled() {

    }

    @Override
    public void onTracksCancelled() {

    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onStateChanged(int position, short readyState) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onEntriesCancelled() {

    }

    @Override
    public void onAuthChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onMarkersCancelled() {

    }

    @Override
    public void onDateTimeChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onTracksChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onItemsCancelled() {

    }

    @Override
    public void onSourcesCancelled() {

    }

    @Override
    public void onStreamChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onArchiveChanged(boolean isEmpty, boolean success) {

    }

    /**
     * Follows onDecoded: a failed decode arrives as isEmpty true while success is always true.
     */
    @Override
    public void onResourceChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onItemStateChanged(Manifest item, int position, short readyState, boolean ended) {

    }

    @Override
    public void onEntriesChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onNodesCancelled() {

    }

    @Override
    public void onStorageEntriesComplete(short type) {

    }

    /**
     * Fires only when a successful profile differs from a non-null stored one. Subclasses that
     * derive data from the profile override this to refresh it.
     */
    @Override
    public void onStorageProfileChanged() {
    }

    @Override
    public void onScheduleChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onItemsChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onHistoryComplete(short type) {

    }

    @Override
    public void onParseResultChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onMarkersChanged(boolean isEmpty, boolean success) {

    }

    @Override
    public void onFavoritesComplete() {

    }

    @Override
    public void onArchiveCancelled() {

    }

    @Override
    public void onManifestCancelled() {

    }

    /**
     * Reached only through notifyRefresh, which callers invoke directly rather than through a task
     * callback.
     */
    @Override
    public void onRefresh() { }

    @Override
    public void onSourcesChanged(boolean isEmpty, boolean success) {

    }

}
