package app.events;

import app.manifest.Manifest;
import model.LabeledRange;

/**
 * Called by EventDispatcher on the thread that invoked the dispatcher method, after any state lock
 * has been released. Events are not deduplicated: a listener added twice is called twice.
 */
public interface Listener {
    public void onRestart();
    public void onFinished();

    public void onCancelled2();
    public void onStopped();
    public void onHistoryItemSet(int position, short readyState);
    public void onTargetInfoChanged(boolean isError);

    /**
     * For the two-boolean change events, the first argument is true when the loaded result was
     * null, and the second is the flag the dispatcher received.
     */
    public void onNodesChanged(boolean b, boolean b1);
    public void onRangeChanged(LabeledRange labeledRange, boolean b);
    public void onTargetInfoLoadCancelled();
    public void onError6();
    public void onUpdated();

    public void onStateChanged(int position, short readyState);
    public void onCancelled();
    public void onError5();
    public void onAuthChanged(boolean b, boolean b1);

    public void onError4();
    public void onDateTimeChanged(boolean b, boolean b1);
    public void onTracksChanged(boolean b, boolean b1);
    public void onError();
    public void onError2();

    public void onStreamChanged(boolean b, boolean b1);
    public void onArchiveChanged(boolean b, boolean b1);
    /**
     * The second argument is always true when this comes from EventDispatcher.
     */
    public void onResourceChanged(boolean b, boolean b1);
    public void onItemStateChanged(Manifest item, int i, short s, boolean b);
    public void onEntriesChanged(boolean b, boolean b1);

    public void onError3();
    public void onStorageEntriesComplete(short type);
    public void onPlaybackChanged();
    public void onScheduleChanged(boolean b, boolean b1);
    public void onItemsChanged(boolean b, boolean b1);
    public void onHistoryComplete(short type);
    public void onParseResultChanged(boolean b, boolean b1);
    public void onMarkersChanged(boolean b, boolean b1);
    public void onFavoritesComplete();
    public void onArchiveLoadCancelled();
    public void onFinished2();
    public void onRefresh();
    public void onSourcesChanged(boolean b, boolean b1);
}
