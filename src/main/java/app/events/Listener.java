/*
 * Receives every event that EventDispatcher passes on. Each call runs directly on the thread that
 * ran the dispatcher's handler, after any state lock it took has been released. For the methods
 * taking isEmpty and success, most handlers compute isEmpty as result == null. So success true
 * with isEmpty true means a null result was stored. The Cancelled methods carry no data.
 */
package app.events;

import app.manifest.Manifest;
import model.LabeledRange;

public interface Listener {
    public void onRestart();
    public void onRangeCancelled();

    public void onStreamCancelled();
    public void onStopped();
    /**
     * Called with the archive slot index and the request's startPos, despite the parameter names.
     */
    public void onHistoryItemSet(int position, short readyState);
    public void onTargetInfoChanged(boolean success);

    public void onNodesChanged(boolean isEmpty, boolean success);
    public void onRangeChanged(LabeledRange range, boolean success);
    public void onTargetInfoCancelled();
    public void onTracksCancelled();
    public void onUpdated();

    public void onStateChanged(int position, short readyState);
    public void onCancelled();
    public void onEntriesCancelled();
    public void onAuthChanged(boolean isEmpty, boolean success);

    public void onMarkersCancelled();
    public void onDateTimeChanged(boolean isEmpty, boolean success);
    public void onTracksChanged(boolean isEmpty, boolean success);
    public void onItemsCancelled();
    public void onSourcesCancelled();

    public void onStreamChanged(boolean isEmpty, boolean success);
    public void onArchiveChanged(boolean isEmpty, boolean success);
    public void onResourceChanged(boolean isEmpty, boolean success);
    public void onItemStateChanged(Manifest item, int position, short readyState, boolean ended);
    public void onEntriesChanged(boolean isEmpty, boolean success);

    public void onNodesCancelled();
    /**
     * type is the startPos of the request whose write left the list full.
     */
    public void onStorageEntriesComplete(short type);
    public void onStorageProfileChanged();
    public void onScheduleChanged(boolean isEmpty, boolean success);
    public void onItemsChanged(boolean isEmpty, boolean success);
    public void onHistoryComplete(short type);
    public void onParseResultChanged(boolean isEmpty, boolean success);
    public void onMarkersChanged(boolean isEmpty, boolean success);
    public void onFavoritesComplete();
    public void onArchiveCancelled();
    public void onManifestCancelled();
    public void onRefresh();
    public void onSourcesChanged(boolean isEmpty, boolean success);
}
