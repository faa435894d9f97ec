/*
 * Shows the rig archive held by AppState either as a list of rows or as a grid of cards with small
 * graph previews, and lets the user open a rig's details or video, search, hide unnamed rigs,
 * switch view and pick a data period. Loading is gated: nothing is read from the archive until the
 * first onHistoryComplete event or a 5-second timeout has fired. After that, list reloads rebuild
 * the row adapter from a deep copy taken under AppState's read lock. Grid reloads either replace
 * the cards outright or run a DiffUtil diff on a background TaskExecutor and apply it on the UI
 * thread. The rigEventObserver listener, registered in onCreate and removed in onDestroy, drives
 * reloads, failure messages and preview data, while displayMode, hasPendingUpdate, loadTimedOut
 * and detailsOpening gate most callbacks. Menu choices are saved to AppPreferences and posted as
 * ConnectionManager events.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.DiffUtil.DiffResult;
import app.colors.ColorStateLoader;
import app.events.EventDispatcher;
import app.events.Listener;
import app.events.ListenerAdapter;
import app.xml2.FileInfo;
import rig.grid.RigGridAdapter;
import model.LabeledRange;
import app.model.BrigadesRequest;
import app.model.IdWrapper;
import app.state.AuthorizationState;
import app.storage.preview.PreviewManager;
import app.storage.RecordList;
import app.ui.rows.PhoneRowAdapter;
import app.ui.rows.StandardRowAdapter;
import app.ui.rows.TabletRowAdapter;
import app.ui.ScreenLayout;
import ui.search.SearchableListAdapter;
import app.settings.AppPreferences;
import app.sorting.NaturalOrderComparator;
import app.state2.AppState;
import app.tasks.Task;
import app.tasks.TaskExecutor;
import app.ui2.ToolbarActivity;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rig_details.CRigDetailsActivity;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.auxs.views.CVideoButton;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview.CGraphPreview;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview.GraphData;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.grid_view.CRigGridView;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoTabletActivity;

public final class CRigsListActivity extends ToolbarActivity {
    /**
     * Two display modes, each with an integer code that is saved to and read back from
     * AppPreferences: 0 for grid, 1 for list.
     */
    enum RigDisplayMode {
        eRigDisplayModeGrid (0),
        eRigDisplayModeList (1);
        /**
         * Filled once by the static block below from each constant's code, so fromValue is a
         * single SparseArray lookup rather than a scan.
         */
        private final static SparseArray<RigDisplayMode> valuesByCode =
                new SparseArray<>();

        static {
            for (RigDisplayMode item : RigDisplayMode.values()) {
                CRigsListActivity.RigDisplayMode.valuesByCode.put(item.value, item);
            }
        }

        /**
         * An unknown saved code, for example 7, finds no entry and falls back to the list mode
         * instead of returning null.
         */
        public static RigDisplayMode fromValue(int value) {
            RigDisplayMode result = valuesByCode.get(value);
            return (result == null) ?
                    RigDisplayMode.eRigDisplayModeList : result;
        }

        private final int value;

        public int getValue() {return value;}

        RigDisplayMode(final int value) {this.value = value;}
    }

    /**
     * A run of consecutive adapter positions described as a first position and a count, so one
     * notifyItemRangeChanged call can cover a whole block of grid cells.
     */
    private static class VisibleRange {
        public int start;
        public int length;

        public VisibleRange(final int start, final int length) {
            this.start = start;
            this.length = length;
        }

        /**
         * Merges positions into runs in the order given, with no sorting: [3, 4, 5, 9, 10] becomes
         * (3, 3) and (9, 2), and [5, 4] becomes (5, 1) and (4, 1). Null or empty input returns
         * null rather than an empty list.
         */
        public static List<CRigsListActivity.VisibleRange> toRanges(
                final List<Integer> visibleIndices
        ) {
            if (visibleIndices == null || visibleIndices.size() == 0) return null;
            List<CRigsListActivity.VisibleRange> result = new ArrayList<>();

            if (visibleIndices.size() == 1) {
                result.add(
                        new CRigsListActivity.VisibleRange(visibleIndices.get(0), 1)
                );
            } else if (visibleIndices.size() > 1) {
                int start = visibleIndices.get(0), size = 1;

                for (int index = 1; index < visibleIndices.size(); ++index) {
                    int current = visibleIndices.get(index);

                    // Only a step of exactly +1 extends the current run; a gap, a repeat or a step
                    // backwards closes it and starts a new run at the current position.
                    if (current - visibleIndices.get(index - 1) == 1) {
                        size += 1;
                    } else {
                        result.add(
                                new CRigsListActivity.VisibleRange(start, size)
                        );
                        start = current;
                        size = 1;
                    }
                }

                // The loop only closes a run when it meets a gap, so the run still open when the
                // loop ends is added here.
                result.add(
                        new CRigsListActivity.VisibleRange(start, size)
                );
            }

            return result;
        }
    }

    private ListView                rigListView = null;
    private ProgressBar             progressBar = null;
    private TextView                infoText = null;

    /**
     * Replaced with a new instance by the global layout listener after a configuration change, so
     * code must read this field each time and not keep its own reference to the adapter.
     */
    private SearchableListAdapter   rigListAdapter = null;
    /**
     * Set in onConfigurationChanged and consumed by the next global layout pass, which rebuilds
     * the row adapter for the new screen layout.
     */
    private boolean                 configurationChanged = false;
    private CRigGridView            rigGridView = null;
    private PreviewManager          previewManager;

    /**
     * Shared by list sorting, grid sorting and DiffTask, so both views and the diff agree on one
     * rig order.
     */
    private final NaturalOrderComparator rigComparator =
            new NaturalOrderComparator();
    /**
     * Set once by the first onHistoryComplete. Together with loadTimedOut it decides whether mode
     * switches, menu toggles and archive events may load data.
     */
    private boolean             hasPendingUpdate = false;
    private boolean             loadTimedOut = false;
    /**
     * Runs DiffTask instances for the grid. loadGridRigs only adds a task when the executor
     * reports none, and mode switches, empty archives and load failures cancel whatever is
     * pending.
     */
    private final TaskExecutor  taskQueue = new TaskExecutor();
    private RigDisplayMode      displayMode = RigDisplayMode.eRigDisplayModeList;
    private boolean             hideRigsWithoutName = false;
    /**
     * Period in days chosen from the menu. It is read with a default of 30, and the menu offers
     * 30, 60 and 90.
     */
    private int                 periodDays;

    /**
     * Bound to the main looper, so the load timeout runs on the UI thread, the same thread that
     * touches the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Setting the flag before the archive check lets later mode switches and archive
            // events load data, even when this run finds no archive yet.
            loadTimedOut = true;
            // Rigs that came before the gate opened are shown now; without any the spinner stays.
            if (AppState.getInstance().getArchive() == null) return;
            // Only the view that is currently shown is filled; the other one stays empty until a
            // mode switch loads it.
            if (displayMode == RigDisplayMode.eRigDisplayModeList) loadListRigs(); else loadGridRigs();
        }
    };

    /**
     * Declares no methods; the listCallback field holds an instance of it built with this
     * activity.
     */
    interface ListCallback {

    }

    /**
     * Scans the grid adapter for the first rig whose bounds top equals rigId and rebinds only that
     * cell, so its graph preview picks up new request state or data. This does nothing in list
     * mode, while details or video are opening, or when the grid has no adapter. The cost is
     * linear in the number of grid items.
     */
    private void refreshGridRigById(final int rigId) {
        if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
            if (!detailsOpening) {
                RigGridAdapter adapter = (RigGridAdapter)rigGridView.getAdapter();
                if (adapter == null) return;
                ArchiveRecord rig;
                int top;

                for (int index = 0, count = adapter.getItemCount(); index < count; ++index) {
                    rig = adapter.getItem(index);

                    if (rig != null) {
                        top = rig.getBounds().getTop();

                        if (top == rigId) {
                            adapter.notifyItemChanged(index);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds every grid cell that is currently attached. For example, children at adapter
     * positions 4, 5 and 6 give one notifyItemRangeChanged(4, 3) call. It is used when the preview
     * cache limit changes, because that limit is the upper y bound of each drawn graph.
     */
    private void notifyVisibleRangesChanged() {
        if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
            if (!detailsOpening) {
                RecyclerView.Adapter adapter = rigGridView.getAdapter();
                if (adapter == null) return;
                final int count = rigGridView.getChildCount();
                List<Integer> indices = new ArrayList<>();
                int index;

                for (int i = 0; i < count; ++i) {
                    View view = rigGridView.getChildAt(i);
                    index = rigGridView.getChildAdapterPosition(view);

                    // getChildAdapterPosition returns a negative value for a view that is being
                    // removed or not yet bound, and such views are skipped.
                    if (index >= 0) {
                        indices.add(index);
                    }
                }

                List<VisibleRange> ranges = VisibleRange.toRanges(indices);

                if (ranges != null && ranges.size() > 0) {
                    for (int i = 0; i < ranges.size(); ++i) {
                        VisibleRange range = ranges.get(i);
                        adapter.notifyItemRangeChanged(range.start, range.length);
                    }
                }
            }
        }
    }

    /**
     * Used together with isDisplayModeEmpty: an empty view that shows a message still counts as
     * loaded, so menu changes may still trigger a reload.
     */
    private boolean isInfoTextShown() {
        return (infoText.getVisibility() == View.VISIBLE);
    }

    /**
     * A grid without an adapter counts as empty. The list check reads rigListAdapter directly, so
     * it needs the adapter that onCreate creates.
     */
    private boolean isDisplayModeEmpty(final RigDisplayMode mode) {
        switch (mode) {
            case eRigDisplayModeList:
                return (rigListAdapter.getCount() <= 0);

            case eRigDisplayModeGrid: {
                RigGridAdapter adapter = (RigGridAdapter) rigGridView.getAdapter();
                if (adapter == null) return true;
                return (adapter.getItemCount() == 0);
            }

            default:
                return true;
        }
    }

    /**
     * INVISIBLE keeps the view's place in the layout. The text is cleared even when the view is
     * already hidden.
     */
    private void hideInfoText() {
        if (infoText.getVisibility() == View.VISIBLE) {
            infoText.setVisibility(View.INVISIBLE);
        }

        infoText.setText("");
    }

    /**
     * Passed to a DiffTask through Task.setResult and read back with getResult. The arguments are
     * the sorted new list, the old snapshot and the diff between them.
     */
    private interface ResultCallback {
        void onResult(ArchiveList freshRigs, ArchiveList staleRigs, DiffResult result);
    }

    /**
     * Adapts two rig lists to DiffUtil. A null list is treated as empty, so a diff from null to a
     * list reports every item as inserted.
     */
    private static class RigDiffCallback extends DiffUtil.Callback {
        private final ArchiveList oldRigs, newRigs;

        public RigDiffCallback(final ArchiveList oldRigs,
                               final ArchiveList newRigs) {
            this.oldRigs = (oldRigs == null) ? new ArchiveList() : oldRigs;
            this.newRigs = (newRigs == null) ? new ArchiveList() : newRigs;
        }

        @Override
        public int getOldListSize() {return oldRigs.size();}

        @Override
        public int getNewListSize() {return newRigs.size();}

        /**
         * Item identity uses ArchiveRecord.equals; whether a matched item needs rebinding is
         * decided separately by areContentsTheSame.
         */
        @Override
        public boolean areItemsTheSame(int oldItemIndex, int newItemIndex) {
            return oldRigs.get(oldItemIndex).equals(newRigs.get(newItemIndex));
        }

        /**
         * Content is equal when device state, progress, loading state, title ignoring case and
         * enabled flag all match and sameItems accepts the other's items. A title that changes
         * only in letter case therefore does not rebind the card.
         */
        private boolean areRigPropertiesSame(final ArchiveRecord left,
                                             final ArchiveRecord right) {
            return !(
                    left.getDeviceState().ordinal() != right.getDeviceState().ordinal() ||
                    left.getProgress() != right.getProgress() ||
                    left.getLoadingState().ordinal() != right.getLoadingState().ordinal() ||
                    !left.getTitle().equalsIgnoreCase(right.getTitle()) ||
                    left.isEnabled() != right.isEnabled()
            ) && left.sameItems(right.getItems());
        }

        @Override
        public boolean areContentsTheSame(
                int oldItemIndex,
                int newItemIndex
        ) {
            return areRigPropertiesSame(
                    oldRigs.get(oldItemIndex), newRigs.get(newItemIndex)
            );
        }
    }

    /**
     * Sorts the new list in place with the shared comparator, diffs it against the old snapshot
     * and hands the result to the ResultCallback stored as the task's result. It runs on the
     * TaskExecutor, which is why the callback posts the result to the UI thread.
     */
    private static class DiffTask extends Task {
        private final ArchiveList oldRigs, newRigs;
        private final Comparator comparator;

        public DiffTask(final ArchiveList oldRigs,
                        final ArchiveList newRigs,
                        final Comparator comparator) {
            this.oldRigs = oldRigs;
            this.newRigs = newRigs;
            this.comparator = comparator;
        }

        @Override
        public void run() {
            super.run();

            // If either list is null, nothing is computed and no callback is made, so the grid
            // keeps its current content.
            if (oldRigs != null && newRigs != null) {
                if (this.comparator != null) {
                    // Sorting first puts the new list in the same order that showGridRigs uses, so
                    // a pure order difference from the archive does not show up as removals and
                    // insertions.
                    Collections.sort(newRigs, this.comparator);
                }

                // Moves are not detected, which keeps the diff cheaper; a rig that changes
                // position is reported as a removal plus an insertion.
                DiffResult result = DiffUtil.calculateDiff(
                        new RigDiffCallback(oldRigs, newRigs),
                        false
                );

                // Checked after the diff so that a cancelAll during the computation drops the
                // result instead of applying it to a grid that has since been cleared or hidden.
                if (!isCancelled()) {
                    ResultCallback callback = (ResultCallback)getResult();
                    callback.onResult(newRigs, oldRigs, result);
                }
            }
        }
    }

    /**
     * Bridges the task's callback to the UI thread and swaps the arguments back into the
     * new-then-old order that applyDiffResult expects.
     */
    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(
                final ArchiveList freshRigs,
                final ArchiveList staleRigs,
                final DiffResult result
        ) {
            applyDiffOnUiThread(freshRigs, staleRigs, result);
        }
    };

    /**
     * Applies a background diff on the UI thread. The result is dropped when the grid is no longer
     * shown or has no adapter. While a search filter is active, the adapter only takes the new
     * list and the diff is not dispatched.
     */
    private void applyDiffResult(
            final ArchiveList newRigs,
            final ArchiveList oldRigs,
            DiffResult result
    ) {
        if (displayMode != RigDisplayMode.eRigDisplayModeGrid) return;
        final RigGridAdapter adapter = (RigGridAdapter)rigGridView.getAdapter();
        if (adapter == null) return;

        if (adapter.hasFilter()) {
            adapter.setRigs(newRigs);
        } else {
            // If the adapter's size no longer matches the snapshot the diff was built from (for
            // example a snapshot of 10 and an adapter now holding 12), the diff's positions are
            // stale. The result is dropped without even calling setRigs, and the next reload
            // computes a fresh one.
            if (oldRigs.size() != adapter.getItemCount()) return;
            adapter.setRigs(newRigs);
            // setRigs runs before dispatch so that the rebinds triggered by the diff already see
            // the new items.
            if (result != null) result.dispatchUpdatesTo(adapter);
        }
    }

    private void applyDiffOnUiThread(
            ArchiveList newRigs,
            ArchiveList oldRigs,
            DiffResult result
    ) {
        runOnUiThread(
                () -> applyDiffResult(newRigs, oldRigs, result)
        );
    }

    /**
     * Target of the row adapter's selection listener; the position indexes the list adapter's
     * current, possibly filtered, items.
     */
    private void openVideoAtPosition(final int position) {
        openRigVideo((ArchiveRecord) rigListAdapter.getItem(position), null);
    }

    private void openDetailsFromGrid(final View view) {
        openRigDetails((ArchiveRecord)rigGridView.getItemForView(view), null);
    }

    /**
     * Only clicks that come from a CVideoButton inside a card open the video. Other child clicks
     * are ignored here, and card clicks go to openDetailsFromGrid.
     */
    private void onGridVideoButtonClick(final View parent, final View child) {
        if (child instanceof CVideoButton) {
            openRigVideo((ArchiveRecord)rigGridView.getItemForView(parent), null);
        }
    }

    /**
     * Bind hook for grid cards. It picks one of three preview contents from the PreviewManager
     * request for this rig, keyed by the rig's bounds top: loading text, a no-data title with an
     * hours subtitle, or the graph itself.
     */
    private void bindGraphPreview(
            final RigGridAdapter.RigViewHolder holder,
            final ArchiveRecord rig,
            final int position
    ) {
        final int rigId = rig.getBounds().getTop();
        final CGraphPreview preview = holder.getGraphPreview();
        final PreviewManager.RequestEntry request = previewManager.getRequest(rigId);

        // A rig that has no request yet is treated the same as one whose first request is still in
        // flight, so a card never stays blank while it waits.
        if (request == null || request.state ==
                PreviewManager.RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime) {
            preview.setText(getResources().getString(R.string.graph_preview_loading));
        } else if (request.state == PreviewManager.RequestState.ePreviewDataRequestResultNoData) {
            String title = getResources().getString(R.string.graph_preview_no_data);
            String subtitle = "";

            // Hours other than 8, 12 or 24 leave the subtitle empty.
            switch (request.hours) {
                case 8:
                    subtitle = getResources().getString(R.string.graph_preview_for_the_last_8_hours);
                    break;

                case 12:
                    subtitle = getResources().getString(R.string.graph_preview_for_the_last_12_hours);
                    break;

                case 24:
                    subtitle = getResources().getString(R.string.graph_preview_for_the_last_24_hours);
                    break;
            }

            preview.setTexts(title, subtitle);
        } else {
            // Any other request state means data may exist. The graph is drawn only when the
            // cached range has labels; otherwise the no-data text is shown.
            LabeledRange info = previewManager.getInfo(rigId);

            if (info != null && info.hasLabels()) {
                GraphData data =
                        new GraphData(info.segments, info.labels, true);

                data.setLabel(info.title);
                // Every preview uses the same y range, from 0 to the manager's cache limit, so
                // cards can be compared by eye; this is why a cache limit change rebinds all
                // visible cards.
                data.setMinOverride(0);
                data.setMaxOverride(previewManager.getCacheLimit());

                preview.setGraphData(data, true);
            } else {
                preview.setText(getResources().getString(R.string.graph_preview_no_data));
            }
        }
    }

    /**
     * Installed through setOnAdapterSetListener, so each adapter the grid receives gets the click,
     * child-click and bind hooks.
     */
    private void setupGridAdapterListeners(final RigGridAdapter adapter) {
        adapter.setItemClickListener(this::openDetailsFromGrid);
        adapter.setChildClickListener(this::onGridVideoButtonClick);
        adapter.setBindListener(this::bindGraphPreview);
    }

    /**
     * Disables the overflow item while search is open. When the current view is empty, the search
     * is collapsed again at once because there is nothing to filter. In list mode with items, the
     * list scrolls to the top and the row selection is cleared.
     */
    private void onSearchOpened(MenuItem item,
                                SearchView view,
                                View container) {
        if (item != null) {
            item.setEnabled(false);
        }

        switch (displayMode) {
            case eRigDisplayModeList:
                if (isDisplayModeEmpty(RigDisplayMode.eRigDisplayModeList)) {
                    view.setIconified(true);
                } else {
                    rigListView.setSelection(0);
                    rigListAdapter.clearSelection();
                }

                break;

            case eRigDisplayModeGrid:
                if (isDisplayModeEmpty(RigDisplayMode.eRigDisplayModeGrid)) {
                    view.setIconified(true);
                }

                break;
        }
    }

    /**
     * Restores the overflow item and resets the list's scroll and selection. Returning false lets
     * SearchView carry out its own close handling.
     */
    private boolean onSearchClosed(MenuItem item) {
        if (item != null) {
            item.setEnabled(true);
        }

        if (displayMode == RigDisplayMode.eRigDisplayModeList) {
            rigListView.setSelection(0);
            rigListAdapter.clearSelection();
        }

        return false;
    }

    /**
     * Target of the 300 ms delayed reload posted when the hide-unnamed option changes in grid
     * mode.
     */
    private void reloadGridDeferred() {
        loadGridRigs();
    }

    private void reloadListDeferred() {
        loadListRigs();
    }

    /**
     * Shows exactly one of the two views and empties the other. Leaving the grid cancels pending
     * diffs and stops previews, and entering it starts previews. In onCreate this runs before
     * rigListAdapter exists while both load flags are still false, so no load runs then, and the
     * null check in the grid branch covers the same moment.
     */
    private void setDisplayMode(final RigDisplayMode mode) {
        displayMode = mode;

        rigListView.setVisibility(
                (mode == RigDisplayMode.eRigDisplayModeList) ?
                        View.VISIBLE : View.INVISIBLE
        );

        rigGridView.setVisibility(
                (mode == RigDisplayMode.eRigDisplayModeGrid) ?
                        View.VISIBLE : View.INVISIBLE
        );

        // Nothing is loaded until data has been announced through onHistoryComplete or the 5-second
        // timeout has passed. Until then the newly shown view stays empty under the progress bar.
        boolean shouldLoad = hasPendingUpdate || loadTimedOut;

        switch (mode) {
            case eRigDisplayModeList:
                // Cancelling first keeps a diff that is still running from writing into the grid
                // adapter after it has been cleared.
                taskQueue.cancelAll();
                previewManager.stop();

                RigGridAdapter adapter = (RigGridAdapter) rigGridView.getAdapter();

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

                if (shouldLoad) {
                    loadListRigs();
                }

                break;

            case eRigDisplayModeGrid:
                previewManager.start();

                if (rigListAdapter != null) {
                    rigListView.setSelection(0);
                    rigListAdapter.clearSelection();
                    rigListAdapter.clear();
                    rigListAdapter.notifyDataSetChanged();
                }

                if (shouldLoad) {
                    loadGridRigs();
                }

                break;
        }
    }

    // Keeps only flagged rigs whose title is not purely numeric.
    private void removeRigsWithoutName(final ArchiveList rigs) {
        // Edits the given list in place. Both loaders pass a deep copy, so the shared archive in
        // AppState is left unchanged.
        if (rigs == null || rigs.size() == 0) return;

        for (final Iterator<ArchiveRecord> iterator = rigs.iterator();
             iterator.hasNext();) {
            final ArchiveRecord rig = iterator.next();

            // For example, a flagged rig titled "0042" is removed and a flagged rig titled "Rig 7"
            // is kept; a rig without the flag is removed whatever its title.
            if (!rig.isFlagged() || rig.getTitle().matches("^[0-9]+$")) {
                iterator.remove();
            }
        }
    }

    /**
     * Full replacement of the grid content: the list is sorted in place with the shared comparator
     * and handed to the adapter. When updateLayout reports no layout change, a full notify is
     * needed to redraw the cards.
     */
    private void showGridRigs(final RigGridAdapter adapter,
                              final ArchiveList rigs) {
        Collections.sort(rigs, rigComparator);
        adapter.setRigs(rigs);
        if (!rigGridView.updateLayout()) adapter.notifyDataSetChanged();
        hideProgress();
        hideInfoText();
    }

    /**
     * Hides the progress bar as well, so a message never appears under the spinner.
     */
    private void showInfoMessage(final String text) {
        if (infoText.getVisibility() == View.INVISIBLE) {
            infoText.setVisibility(View.VISIBLE);
        }

        hideProgress();
        infoText.setText(text);
    }

    /**
     * Called in onCreate so that the spinner shows until the first load or message replaces it.
     */
    private void showLoadingState() {
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (infoText.getVisibility() == View.VISIBLE) {
            infoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * detailsOpening blocks a second launch from a quick double tap until onResume clears it. The
     * optional action runs before the activity starts; the list uses it to mark the tapped row.
     * The left toolbar image is disabled until the user comes back.
     */
    private void openRigDetails(final ArchiveRecord rig, final Runnable actionOnDetailsOpened) {
        if (rig != null && !detailsOpening && !finishing) {
            detailsOpening = true;

            if (actionOnDetailsOpened != null) {
                actionOnDetailsOpened.run();
            }

            Intent intent = new Intent(getApplicationContext(), CRigDetailsActivity.class);

            intent.putExtra("gui_rig_info", rig);
            startActivity(intent);
            getLeftImageView().setEnabled(false);
        }
    }

    private void openRigVideo(final ArchiveRecord rig, final Runnable actionOnVideoOpened) {
        // Unlike details, a video opens only for an enabled rig. Phones get CVideoActivity and
        // every other device type gets CVideoTabletActivity.
        if (rig != null && rig.isEnabled() && !detailsOpening && !finishing) {
            detailsOpening = true;

            if (actionOnVideoOpened != null) {
                actionOnVideoOpened.run();
            }

            Class cls = (ScreenLayout.getDeviceType(this) == ScreenLayout.DeviceType.ePhone) ?
                    CVideoActivity.class : CVideoTabletActivity.class;
            Intent intent = new Intent(getApplicationContext(), cls);

            intent.putExtra("gui_rig_info", rig);
            startActivity(intent);
            getLeftImageView().setEnabled(false);
        }
    }

    private void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the archive under AppState's read lock and either replaces the grid content or queues
     * a background diff. Any exception inside is swallowed, and the finally block always releases
     * the lock, including on the early returns.
     */
    private void loadGridRigs() {
        final AppState appState = AppState.getInstance();
        final Lock readLock = appState.getLock().readLock();
        readLock.lock();

        try {
            final ArchiveList archive = appState.getArchive();
            final RigGridAdapter adapter = (RigGridAdapter)rigGridView.getAdapter();

            // An empty or missing archive clears the grid, cancels pending diffs and shows the
            // empty message. This happens before the adapter null check, so the message appears
            // even when the grid has no adapter.
            if (archive == null || archive.size() == 0) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    taskQueue.cancelAll();
                }

                showInfoMessage(getResources().getString(R.string.rigs_list_is_empty));
                return;
            }

            if (adapter == null) return;
            // The deep copy can be sorted, filtered and handed to a background task without
            // holding the lock and without changing the shared archive.
            final ArchiveList archiveCopy = archive.deepCopy();

            if (hideRigsWithoutName) {
                removeRigsWithoutName(archiveCopy);

                if (archiveCopy.size() == 0) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    taskQueue.cancelAll();
                    showInfoMessage(getResources().getString(R.string.rigs_list_is_empty));
                    return;
                }
            }

            // Content is replaced when no filter is active and the grid is empty, or when no
            // filter is active, the size changed and the new size would change the grid layout.
            // For example, 12 shown rigs against 15 new ones replace the content only if
            // wouldChangeLayout(15) is true; otherwise, and whenever a filter is active, a diff is
            // used.
            boolean shouldReplaceContent =
                    (!adapter.hasFilter() && adapter.getItemCount() == 0) ||
                    (!adapter.hasFilter() && adapter.getItemCount() != archiveCopy.size() ?
                            (rigGridView.wouldChangeLayout(archiveCopy.size())) : false);

            if (shouldReplaceContent) {
                showGridRigs(adapter, archiveCopy);
            } else {
                // Otherwise the grid is updated by a background diff.
                if (taskQueue.getTaskCount() == 0) {
                    // copyRigs gives the diff its own snapshot of the current grid items, which
                    // applyDiffResult later compares against the adapter's size.
                    Task diffTask = new DiffTask(adapter.copyRigs(),
                            archiveCopy, rigComparator);
                    diffTask.setResult(resultCallback);
                    taskQueue.execute(diffTask);
                }
            }
        } catch (Exception ignored) {
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Rebuilds the row adapter from a filtered, sorted deep copy of the archive under the read
     * lock. reloadCounter counts every call and controls when auto-notify is turned on. Exceptions
     * are swallowed and the lock is always released.
     */
    private void loadListRigs() {
        ++reloadCounter;
        final AppState appState = AppState.getInstance();
        final Lock readLock = appState.getLock().readLock();
        readLock.lock();

        try {
            // Measured before clear: an adapter that was empty before this call is a first fill,
            // which always gets auto-notify.
            boolean wholeSet = (rigListAdapter.getCount() == 0);

            // The adapter is cleared before the archive is checked, so a missing or empty archive
            // leaves an empty list with the empty message.
            rigListAdapter.clear();

            final ArchiveList archive = appState.getArchive();

            if (archive == null || archive.size() == 0) {
                rigListAdapter.notifyDataSetChanged();
                showInfoMessage(getResources().getString(R.string.rigs_list_is_empty));
                return;
            }

            // Auto-notify on the first fill and on every fifth reload.
            if (!wholeSet && reloadCounter % 5 != 0) {
                rigListAdapter.setAutoNotify(false);
            } else {
                rigListAdapter.setAutoNotify(true);
            }

            hideProgress();
            hideInfoText();
            final ArchiveList archiveCopy = archive.deepCopy();

            if (hideRigsWithoutName) {
                removeRigsWithoutName(archiveCopy);

                if (archiveCopy.size() == 0) {
                    rigListAdapter.notifyDataSetChanged();
                    showInfoMessage(getResources().getString(R.string.rigs_list_is_empty));
                    return;
                }
            }

            // Items are set, then sorted with the shared comparator, then one explicit notify
            // refreshes the list whatever the auto-notify setting is.
            rigListAdapter.setItems(archiveCopy, false);
            rigListAdapter.sort(rigComparator);
            rigListAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Posts ACTIVATE_ASC_REQUESTS with payload 29 in every mode, and with payload 32 only in list
     * mode; finish, onStop and the mode switch post the matching deactivations. In grid mode,
     * previews are refreshed when cards are already attached.
     */
    @Override
    public void onViewsReady() {
        super.onViewsReady();

        ConnectionManager connectionManager = ConnectionManager.getInstance();

        connectionManager.postEventWithPayload(ConnectionEvent.ACTIVATE_ASC_REQUESTS,
                new IdWrapper(29));

        if (displayMode == RigDisplayMode.eRigDisplayModeList) {
            connectionManager.postEventWithPayload(ConnectionEvent.ACTIVATE_ASC_REQUESTS,
                    new IdWrapper(32));
        }

        if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
            if (rigGridView.getChildCount() > 0) {
                previewManager.refresh();
            }
        }
    }

    /**
     * Mirrors the activations from onViewsReady and then posts DISCONNECT, so leaving this screen
     * ends the connection. The payload-32 deactivation follows the current display mode.
     */
    @Override
    public void finish() {
        super.finish();

        ConnectionManager connectionManager = ConnectionManager.getInstance();

        connectionManager.postEventWithPayload(ConnectionEvent.DEACTIVATE_ASC_REQUESTS,
                new IdWrapper(29));

        if (displayMode == RigDisplayMode.eRigDisplayModeList) {
            connectionManager.postEventWithPayload(ConnectionEvent.DEACTIVATE_ASC_REQUESTS,
                    new IdWrapper(32));
        }

        connectionManager.postEvent(ConnectionEvent.DISCONNECT);
    }

    /**
     * Routes the back key through finish so that back also posts the deactivations and the
     * disconnect.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configurationChanged = true;
    }

    /**
     * Incremented by every loadListRigs call; only its value modulo 5 is used.
     */
    private int reloadCounter = 0;

    /**
     * True from the moment details or a video is launched until onResume. While it is set, preview
     * ids, card refreshes and new launches are suppressed.
     */
    private boolean detailsOpening = false;

    private final ListCallback listCallback = new RigsListActivityHolder(this);

    /**
     * Kept in a field so that the same listener can be attached to each row adapter built after a
     * configuration change.
     */
    private final SearchableListAdapter.ItemSelectedListener videoButtonListener =
            this::openVideoAtPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rigs_list);
        initToolbar(R.id.rigs_list_tool_bar);
        // The user and server names are read under the authorization state's read lock. An empty
        // user name shows the default subtitle, and an empty server name leaves the left title
        // empty.
        AuthorizationState authState = AuthorizationState.getInstance();
        Lock readLock = authState.getLock().readLock();
        readLock.lock();

        try {
            String userName = authState.getUserName();
            setToolbarTitle((userName.length() <= 0) ?
                    getResources().getString(R.string.rigs_default_left_subtitle) : userName);
            String serverName = authState.getServer();
            setLeftTitle((serverName.length() <= 0) ? "" : serverName);
        } finally {
            readLock.unlock();
        }

        getLeftImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.rigs_list_progressBarActivity);
        infoText = findViewById(R.id.rigs_list_textViewInfo);
        showLoadingState();
        rigListView = findViewById(R.id.rigs_list_listViewRigs);
        rigGridView = findViewById(R.id.rigs_list_gridViewRigs);
        // Connects PreviewManager to the grid. It reports which rig ids (bounds tops) are on
        // screen and rebinds cards when request states, cached data or the cache limit change.
        PreviewManager.PreviewListener previewListener =
                new PreviewManager.PreviewListener() {
                    @Override
                    public List<Integer> getRequestedIds() {
                        // Returning null in list mode or while details are opening tells the
                        // manager that no previews are wanted right now.
                        if (displayMode != RigDisplayMode.eRigDisplayModeGrid) return null;
                        if (detailsOpening) return null;
                        List<Integer> ids = new ArrayList<>();
                        View view;
                        ArchiveRecord rig;
                        final int childCount = rigGridView.getChildCount();

                        for (int i = 0; i < childCount; ++i) {
                            view = rigGridView.getChildAt(i);
                            rig = (ArchiveRecord) rigGridView.getItemForView(view);

                            if (rig != null) {
                                ids.add(rig.getBounds().getTop());
                            }
                        }

                        return ids;
                    }

                    @Override
                    public void onRequestStateChanged(int id, PreviewManager.RequestState state) {
                        // Only the loading and no-data states need a rebind here. Actual graph
                        // data arrives through onInfoAdded and onInfoChanged. PreviewManager's timer
                        // calls this on its own thread, so the rebind is posted to the UI thread.
                        if (state == PreviewManager.RequestState.ePreviewDataRequestResultNoData ||
                                state == PreviewManager.RequestState.ePreviewDataRequestStatusDataRequestedForTheFirstTime)
                            runOnUiThread(() -> refreshGridRigById(id));
                    }

                    @Override
                    public void onCacheLimitChanged(int cacheLimit) {
                        // The cache limit is the upper y bound used in bindGraphPreview, so every
                        // visible card has to be redrawn to the new scale.
                        notifyVisibleRangesChanged();
                    }

                    @Override
                    public void onInfoAdded(LabeledRange info) {
                        // Ranges without labels cannot be drawn, so no rebind is requested for
                        // them; info.left is matched against each rig's bounds top.
                        if (!info.hasLabels()) return;
                        refreshGridRigById(info.left);
                    }

                    @Override
                    public void onInfoChanged(LabeledRange info) {
                        if (!info.hasLabels()) return;
                        refreshGridRigById(info.left);
                    }
                };

        // Both preferences are read before setDisplayMode so that the first load already applies
        // the name filter and the menu shows the right period.
        hideRigsWithoutName = AppPreferences.getInstance().
                isShouldHideRigsWithoutName(this);
        periodDays = AppPreferences.getInstance()
                .getPeriodRelatedToRigSet(this, 30);
        // Created before setDisplayMode, which calls start or stop on it.
        previewManager = new PreviewManager(previewListener);
        setDisplayMode(RigDisplayMode.fromValue(
                AppPreferences.getInstance().getRigDisplayMode(this)
        ));
        // Requests a preview for each grid card as it is attached to the window, with a width hint
        // and a window of 24 hours.
        rigGridView.addOnChildAttachStateChangeListener(
                new RecyclerView.OnChildAttachStateChangeListener() {
                    private void requestPreview(final View child) {
                        if (displayMode != RigDisplayMode.eRigDisplayModeGrid) return;

                        ArchiveRecord rig =
                                (ArchiveRecord)rigGridView.getItemForView(child);
                        if (rig == null) return;
                        int id = rig.getBounds().getTop();

                        int preferredWidth = 0;
                        CGraphPreview preview = child.findViewById(R.id.gi_graphPreview);
                        // Before the first layout the preview's width is still 0, so the estimate
                        // below is used.
                        if (preview != null) preferredWidth = preview.getWidth();

                        // Before layout, estimate the width from the span count.
                        if (preferredWidth <= 0) {
                            RecyclerView.LayoutManager manager = rigGridView.getLayoutManager();

                            if (manager instanceof GridLayoutManager) {
                                int decorViewWidth = getWindow().getDecorView().getWidth();
                                GridLayoutManager gridLayoutManager = (GridLayoutManager)manager;
                                int spanCount = gridLayoutManager.getSpanCount();
                                if (spanCount > 0) {
                                    // For example, a decor view 1080 pixels wide with 3 spans
                                    // gives a width of 360; a span count of 0 leaves the width at
                                    // 0.
                                    preferredWidth =
                                            decorViewWidth / spanCount;
                                }
                            }
                        }

                        previewManager.requestPreview(id, preferredWidth, 24);
                    }

                    @Override
                    public void onChildViewAttachedToWindow(View child) {
                        // Posted to the child so that the request runs after the pending layout
                        // pass, when the real preview width is more likely to be known.
                        child.post(() -> requestPreview(child));
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View child) {}
                }
        );
        // Resizes are allowed whenever there is no adapter or no filter is active.
        rigGridView.setOnSizeChangedListener(new CRigGridView.SizeChangeGuard() {
            @Override
            public boolean isResizeAllowed() {
                RigGridAdapter adapter = (RigGridAdapter)rigGridView.getAdapter();
                if (adapter != null) return !adapter.hasFilter();
                return true;
            }
        });
        rigGridView.setOnAdapterSetListener(this::setupGridAdapterListeners);
        ScreenLayout.LayoutType layoutType = ScreenLayout.getLayoutType(this);
        // Portrait phones get PhoneRowAdapter, landscape phones StandardRowAdapter, and every
        // other layout TabletRowAdapter. Each starts empty until a load fills it.
        rigListAdapter = ((layoutType == ScreenLayout.LayoutType.ePhonePortrait) ?
                new PhoneRowAdapter(this, new ArchiveList()) :
                (layoutType == ScreenLayout.LayoutType.ePhoneLandscape) ?
                new StandardRowAdapter(this, new ArchiveList()) :
                new TabletRowAdapter(this, new ArchiveList()));
        rigListAdapter.setSelectionListener(videoButtonListener);
        rigListView.setAdapter(rigListAdapter);
        rigListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        rigListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row is selected only if details actually open, because openRigDetails runs
                // the action after its guard checks.
                final ArchiveRecord rig = (ArchiveRecord)rigListAdapter.getItem(position);
                openRigDetails(rig, new Runnable() {
                    @Override
                    public void run() {
                        rigListAdapter.selectItem(rig);
                    }
                });
            }
        });

        // The layout listener reaches the activity through a weak reference, and the rebuild is
        // skipped once that reference has been cleared.
        final WeakReference<Context> contextWeakReference =
                new WeakReference<>(this);
        // Rebuilds the list adapter for the new layout after a configuration change.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (configurationChanged) {
                            if (contextWeakReference.get() != null) {
                                ScreenLayout.LayoutType layoutType = ScreenLayout.getLayoutType(contextWeakReference.get());
                                // The first visible row and its pixel offset below the padding are
                                // saved so that setSelectionFromTop can restore the exact scroll
                                // position on the new adapter.
                                int topPosition = rigListView.getFirstVisiblePosition();
                                View topChildView = rigListView.getChildAt(0);
                                int topOffset = (topChildView == null) ?
                                        0 : (topChildView.getTop() - rigListView.getPaddingTop());

                                ArchiveRecord.Bounds selection;
                                try {
                                    // A null selection or a failed clone both end up as null, and
                                    // that case falls back to a full notify instead of restoring a
                                    // selection.
                                    selection = rigListAdapter.getSelection().clone();
                                } catch (Exception e) {
                                    selection = null;
                                }

                                Object state = rigListAdapter.saveState();

                                // The new adapter for the current layout type is built on the old
                                // adapter's items, and saveState/restoreState carry the rest of
                                // its state across.
                                rigListAdapter = ((layoutType == ScreenLayout.LayoutType.ePhonePortrait) ?
                                        new PhoneRowAdapter(contextWeakReference.get(), rigListAdapter.getItems()) :
                                        ((layoutType == ScreenLayout.LayoutType.ePhoneLandscape) ?
                                                new StandardRowAdapter(contextWeakReference.get(), rigListAdapter.getItems()) :
                                                new TabletRowAdapter(contextWeakReference.get(), rigListAdapter.getItems())));
                                rigListAdapter.restoreState(state);
                                rigListAdapter.setSelectionListener(videoButtonListener);
                                rigListView.setAdapter(rigListAdapter);
                                rigListAdapter.setAutoNotify(true);
                                if (selection != null) {
                                    rigListAdapter.setSelection(selection);
                                } else {
                                    rigListAdapter.notifyDataSetChanged();
                                }

                                rigListView.setSelectionFromTop(topPosition, topOffset);
                            }

                            // Cleared even when the context is gone, so each configuration change
                            // triggers at most one rebuild.
                            configurationChanged = false;
                        }
                    }
                }
        );

        // Opens the load gate after 5000 ms if no onHistoryComplete has arrived by then;
        // markPendingUpdate removes this callback and runs it at once.
        handler.postDelayed(loadTimeoutRunnable, 5000);
        // Registered here and removed in onDestroy; most of the listener's callbacks hop to the UI
        // thread before they touch views.
        EventDispatcher.getInstance().addListener(rigEventObserver);
        onContentReady();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_for_rig_list, menu);
        MenuItem searchItem = menu.findItem(R.id.rl_action_search);
        MenuItem moreItem = menu.findItem(R.id.rl_action_more);

        // These three header items are enlarged to 1.05 times and given the action menu text
        // color.
        List<MenuItem> items = Arrays.asList(
                menu.findItem(R.id.rl_action_rig_list_hide_rigs_without_name),
                menu.findItem(R.id.rl_header_display_mode),
                menu.findItem(R.id.rl_header_rig_list_data_for_the_last_n_days)
        );

        for (MenuItem item : items) {
            SpannableString span = new SpannableString(item.getTitle());
            span.setSpan(new RelativeSizeSpan(1.05f), 0, span.length(), 0);
            span.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.actionMenuTextColor)), 0, span.length(), 0
            );
            item.setTitle(span);
        }

        SearchView searchView = (SearchView) searchItem.getActionView();

        // Swapping the search icon is cosmetic, so any failure here is ignored and the default
        // icon stays.
        try {
            ImageView icon = searchView.findViewById(R.id.search_button);

            if (icon != null) {
                icon.setImageDrawable(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                ColorStateLoader.getDrawable(this, R.drawable.ic_menu_search) :
                                getResources().getDrawable(R.drawable.ic_menu_search)
                );
            }
        } catch (Exception exc) {}

        searchView.setQueryHint(
                getString(R.string.rigs_list_search_bar_placeholder_text)
        );
        // Without this cap the SearchView would keep its default maximum width and not stretch
        // across the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnSearchClickListener((c) -> onSearchOpened(moreItem, searchView, c));
        searchView.setOnCloseListener(() -> onSearchClosed(moreItem));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // The list filters, re-sorts, refreshes and scrolls to the top in this activity,
                // while the grid adapter handles filtering itself in setFilter. Returning false
                // leaves the default query handling in place.
                switch (displayMode) {
                    case eRigDisplayModeList:
                        rigListAdapter.filter(s);
                        rigListAdapter.sort(rigComparator);
                        rigListAdapter.notifyDataSetChanged();
                        rigListView.setSelection(0);
                        break;

                    case eRigDisplayModeGrid: {
                        RigGridAdapter adapter = (RigGridAdapter) rigGridView.getAdapter();
                        if (adapter != null) adapter.setFilter(s);
                        break;
                    }
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        menu.findItem(
                (displayMode == RigDisplayMode.eRigDisplayModeGrid) ?
                        R.id.rl_action_display_mode_grid : R.id.rl_action_display_mode_list
        ).setChecked(true);
        menu.findItem(R.id.rl_action_rig_list_hide_rigs_without_name)
                .setChecked(hideRigsWithoutName);
        // Any period other than 60 or 90 checks the 30-day item.
        menu.findItem(
                periodDays == 60 ? R.id.rl_action_rig_list_60days :
                (periodDays == 90 ? R.id.rl_action_rig_list_90days :
                        R.id.rl_action_rig_list_30days)
        ).setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undoes onCreate's registrations: the event listener and the pending timeout are removed,
     * cached previews are cleared, and the diff executor is cancelled and then shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventDispatcher.getInstance().removeListener(rigEventObserver);
        handler.removeCallbacks(loadTimeoutRunnable);
        previewManager.clear();
        taskQueue.cancelAll();
        taskQueue.shutdown();
        onCleanup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RigDisplayMode mode = null;
        // Shadows the field; -1 marks an item that is not a period choice.
        int periodDays = -1;
        final int id = item.getItemId();

        if (id == R.id.rl_action_rig_list_hide_rigs_without_name) {
            // Checkable items do not toggle themselves, so the new state is computed, shown and
            // saved here.
            final boolean checked = !item.isChecked();
            item.setChecked(checked);
            AppPreferences.getInstance().setShouldHideRigsWithoutName(this, checked);
            hideRigsWithoutName = checked;

            // A reload is scheduled only once the load gate is open, and only if the current view
            // has content or shows a message. The 300 ms delay lets the menu close first.
            if (hasPendingUpdate || loadTimedOut) {
                switch (displayMode) {
                    case eRigDisplayModeList:
                        if (!isDisplayModeEmpty(RigDisplayMode.eRigDisplayModeList) || isInfoTextShown()) {
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    this::reloadListDeferred, 300
                            );
                        }

                        break;

                    case eRigDisplayModeGrid:
                        // Pending diffs are cancelled right away so that a diff built on the old
                        // filter setting cannot apply during the delay.
                        taskQueue.cancelAll();

                        if (!isDisplayModeEmpty(RigDisplayMode.eRigDisplayModeGrid) || isInfoTextShown()) {
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    this::reloadGridDeferred, 300
                            );
                        }

                        break;
                }
            }

            return true;
        }

        if (id == R.id.rl_action_display_mode_grid) {
            mode = RigDisplayMode.eRigDisplayModeGrid;
        } else if (id == R.id.rl_action_display_mode_list) {
            mode = RigDisplayMode.eRigDisplayModeList;
        } else if (id == R.id.rl_action_rig_list_30days) {
            periodDays = 30;
        } else if (id == R.id.rl_action_rig_list_60days) {
            periodDays = 60;
        } else if (id == R.id.rl_action_rig_list_90days) {
            periodDays = 90;
        } else {
            return super.onOptionsItemSelected(item);
        }

        if (mode != null) {
            // Switching is refused when the current view is empty, and then the item is not
            // checked. After a switch, payload 32 is activated for list mode and deactivated for
            // grid mode, matching onViewsReady and onStop.
            if (mode != displayMode && !isDisplayModeEmpty(displayMode)) {
                item.setChecked(true);
                AppPreferences.getInstance().setRigDisplayMode(this, mode.getValue());
                setDisplayMode(mode);
                ConnectionEvent connectionEvent = mode == RigDisplayMode.eRigDisplayModeList ?
                        ConnectionEvent.ACTIVATE_ASC_REQUESTS : ConnectionEvent.DEACTIVATE_ASC_REQUESTS;
                ConnectionManager.getInstance().postEventWithPayload(
                        connectionEvent, new IdWrapper(32)
                );
            }
        } else {
            if (periodDays > 0) {
                // The new period is sent only if it differs and the current view has content or a
                // message. The request carries the period-change cause, which onHistoryItemSet
                // checks later.
                if (periodDays != this.periodDays
                        && (!isDisplayModeEmpty(displayMode) || isInfoTextShown())) {
                    item.setChecked(true);
                    AppPreferences.getInstance().setPeriodRelatedToRigSet(this,
                            periodDays);
                    this.periodDays = periodDays;
                    BrigadesRequest payload = new BrigadesRequest(
                            this.periodDays,
                            BrigadesRequest.BrigadesRequestCause.
                                    eStorageListsForAllBrigadesRequestCauseUpateBecauseOfPeriodChange
                    );
                    ConnectionManager.getInstance().postEventWithPayload(
                            ConnectionEvent.GET_STORAGE_LISTS_FOR_ALL_BRIGADES_FOR_PERIOD_IN_DAYS,
                            payload
                    );
                }
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        onCleanup();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from details or video: the back image is enabled again, grid previews are
        // refreshed, and the launch guard is cleared.
        if (detailsOpening) {
            getLeftImageView().setEnabled(true);

            if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
                if (rigGridView.getChildCount() > 0) {
                    previewManager.refresh();
                }
            }

            detailsOpening = false;
        }

        // When AppFlags.asyncRequests is set, the request activations are repeated on every resume
        // and undone in onStop.
        if (AppFlags.asyncRequests) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();

            connectionManager.postEventWithPayload(ConnectionEvent.ACTIVATE_ASC_REQUESTS,
                    new IdWrapper(29));

            if (displayMode == RigDisplayMode.eRigDisplayModeList) {
                connectionManager.postEventWithPayload(ConnectionEvent.ACTIVATE_ASC_REQUESTS,
                        new IdWrapper(32));
            }
        }

        // Previews run only while the activity is resumed in grid mode; onStop stops them.
        if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
            previewManager.start();
        }

        onPrepareContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (AppFlags.asyncRequests) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();

            connectionManager.postEventWithPayload(ConnectionEvent.DEACTIVATE_ASC_REQUESTS,
                    new IdWrapper(29));

            if (displayMode == RigDisplayMode.eRigDisplayModeList) {
                connectionManager.postEventWithPayload(ConnectionEvent.DEACTIVATE_ASC_REQUESTS,
                        new IdWrapper(32));
            }
        }

        if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
            previewManager.stop();
        }
    }

    /**
     * Reacts to application events. Archive changes reload the shown view or report a failure, the
     * first history completion opens the load gate, and fetched ranges feed the preview cache.
     */
    private final Listener rigEventObserver =
            new ListenerAdapter() {
                private void updatePreviewInfo(final LabeledRange info) {
                    previewManager.onInfoUpdated(info);
                }

                // Empties whichever view is shown, cancels grid diffs in grid mode, and replaces
                // the content with the failure message.
                private void showLoadFailed() {
                    switch (displayMode) {
                        case eRigDisplayModeList:
                            if (rigListAdapter.getCount() > 0) {
                                rigListAdapter.clear();
                                rigListAdapter.notifyDataSetChanged();
                            }
                            break;

                        case eRigDisplayModeGrid: {
                            RigGridAdapter adapter = (RigGridAdapter) rigGridView.getAdapter();

                            if (adapter != null) {
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }

                            taskQueue.cancelAll();
                            break;
                        }
                    }

                    showInfoMessage(getResources().
                            getString(R.string.rigs_list_failed_to_load_list));
                }

                // Reloads only the view that is shown, and only after the load gate has opened.
                private void reloadIfPending() {
                    if (hasPendingUpdate || loadTimedOut) {
                        switch (displayMode) {
                            case eRigDisplayModeList:
                                loadListRigs();
                                break;

                            case eRigDisplayModeGrid:
                                loadGridRigs();
                                break;
                        }
                    }
                }

                // Only the first announcement sets the flag and runs the timeout's work at once. The
                // flag is never cleared afterwards.
                private void markPendingUpdate() {
                    if (!hasPendingUpdate) {
                        hasPendingUpdate = true;
                        handler.removeCallbacks(loadTimeoutRunnable);
                        // Runs the timeout's work directly on the UI thread, because this method
                        // is itself posted through runOnUiThread.
                        loadTimeoutRunnable.run();
                    }
                }

                private void refreshPreviews() {
                    if (displayMode == RigDisplayMode.eRigDisplayModeGrid) {
                        previewManager.refresh();
                    }
                }

                @Override
                public void onHistoryComplete(short level) {
                    super.onHistoryComplete(level);

                    runOnUiThread(this::markPendingUpdate);
                }

                @Override
                public void onFavoritesComplete() {
                    super.onFavoritesComplete();

                    runOnUiThread(this::refreshPreviews);
                }

                // Runs on the caller's thread under the read lock. It reacts only to the
                // period-change cause: a single record requests the connections profile, and
                // several records request it only when each has a numeric groupId and all are
                // equal as short. For example, groupIds 3, 3 and 3 request the profile, while 3
                // and 4, or one record without groupId, return without a request.
                @Override
                public void onHistoryItemSet(final int position, final short value) {
                    super.onHistoryItemSet(position, value);
                    final AppState appState = AppState.getInstance();
                    final Lock readLock = appState.getLock().readLock();
                    readLock.lock();

                    try {
                        final RecordList records = appState.getHistory();
                        BrigadesRequest.BrigadesRequestCause cause =
                                BrigadesRequest.BrigadesRequestCause.fromCode(value);

                        if (cause == BrigadesRequest.BrigadesRequestCause.
                                eStorageListsForAllBrigadesRequestCauseUpateBecauseOfPeriodChange) {
                            if (records.size() == 1) {
                                ConnectionManager.getInstance().postEvent(ConnectionEvent.GET_CONNECTIONS_PROFILE);
                            } else if (records.size() > 1) {
                                // The profile is requested only when all records share one group.
                                Short groupId = null;

                                for (int i = 0; i < records.size(); ++i) {
                                    FileInfo info = records.get(i);

                                    // These early returns are still inside the try block, so the
                                    // finally block releases the read lock.
                                    if (info == null || info.properties.size() == 0) return;
                                    Object nodeId = info.properties.get("groupId");
                                    if (!(nodeId instanceof Number)) return;

                                    if (groupId == null) {
                                        groupId = ((Number) nodeId).shortValue();
                                    } else {
                                        if (!groupId.equals(((Number) nodeId).shortValue())) return;
                                    }
                                }

                                ConnectionManager.getInstance().
                                        postEvent(ConnectionEvent.GET_CONNECTIONS_PROFILE);
                            }
                        }
                    } finally {
                        readLock.unlock();
                    }
                }

                @Override
                public void onRangeChanged(LabeledRange info, boolean fetched) {
                    super.onRangeChanged(info, fetched);

                    // Only fetched ranges that are not null reach PreviewManager, and always on
                    // the UI thread.
                    if (fetched && info != null) {
                        runOnUiThread(() -> updatePreviewInfo(info));
                    }
                }

                @Override
                public void onRefresh() {
                    super.onRefresh();
                }

                @Override
                public void onArchiveChanged(boolean connected, boolean expired) {
                    super.onArchiveChanged(connected, expired);

                    // A connected state with no archive is reported as a load failure; every other
                    // combination, disconnected included, reloads only if the load gate is open.
                    runOnUiThread(
                            (connected && AppState.getInstance().getArchive() == null) ?
                                    this::showLoadFailed : this::reloadIfPending
                    );
                }
            };

}
