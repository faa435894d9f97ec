package app.events;

import app.manifest.Manifest;
import model.LabeledRange;

/**
 * Implements every Listener method as a no-op, so a subclass overrides only the events it handles.
 * Any method added to Listener needs a no-op here, or every subclass that relies on this class
 * stops compiling. It is declared abstract even though it has no abstract methods, so it cannot be
 * instantiated directly.
 */
public abstract class ListenerAdapter implements Listener {
    @Override
    public void onRestart() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCancelled2() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onHistoryItemSet(int i, short s) {

    }

    @Override
    public void onTargetInfoChanged(boolean b) {

    }

    @Override
    public void onNodesChanged(boolean b, boolean b1) {

    }

    @Override
    public void onRangeChanged(LabeledRange labeledRange, boolean b) {

    }

    @Override
    public void onTargetInfoLoadCancelled() {

    }

    @Override
    public void onError6() {

    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onStateChanged(int i, short s) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onError5() {

    }

    @Override
    public void onAuthChanged(boolean b, boolean b1) {

    }

    @Override
    public void onError4() {

    }

    @Override
    public void onDateTimeChanged(boolean b, boolean b1) {

    }

    @Override
    public void onTracksChanged(boolean b, boolean b1) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onError2() {

    }

    @Override
    public void onStreamChanged(boolean b, boolean b1) {

    }

    @Override
    public void onArchiveChanged(boolean b, boolean b1) {

    }

    @Override
    public void onResourceChanged(boolean b, boolean b1) {

    }

    @Override
    public void onItemStateChanged(Manifest item, int i, short s, boolean b) {

    }

    @Override
    public void onEntriesChanged(boolean b, boolean b1) {

    }

    @Override
    public void onError3() {

    }

    @Override
    public void onStorageEntriesComplete(short type) {

    }

    @Override
    public void onPlaybackChanged() {
    }

    @Override
    public void onScheduleChanged(boolean b, boolean b1) {

    }

    @Override
    public void onItemsChanged(boolean b, boolean b1) {

    }

    @Override
    public void onHistoryComplete(short type) {

    }

    @Override
    public void onParseResultChanged(boolean b, boolean b1) {

    }

    @Override
    public void onMarkersChanged(boolean b, boolean b1) {

    }

    @Override
    public void onFavoritesComplete() {

    }

    @Override
    public void onArchiveLoadCancelled() {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onRefresh() { }

    @Override
    public void onSourcesChanged(boolean b, boolean b1) {

    }

}
