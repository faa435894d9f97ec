/*
 * Shows one rig's archived readings for a chosen day as a plot, with a row of channel buttons, day
 * navigation, sharing and a link to the video archive. A CalendarModel picks the day. When an
 * entry is applied, dataLoadPending is set, and once the shared AppState archive matches this rig
 * and day, loadArchiveData turns it into channel buttons. Each button press queues a
 * ChannelDataLoader on taskQueue, and its ChannelDataUpdater later draws the series on the UI
 * thread and removes its id from pendingPlotIds; the buttons are enabled again only when that list
 * is empty. Long clicks stack up to four channels as layers, each colored from ColorPalette. A 15
 * second retry timer is restarted with data requests and cancelled by the dispatcher's restart
 * event or a no-data result; if it fires, it offers a retry snackbar.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.model.ArchiveRecord;
import app.nortadex.ResourceParser;
import app.calendar.CalendarListener;
import app.calendar.CalendarModel;
import app.calendar.DayEntry;
import streams.MediaStreamStatus;
import app.channel.ChannelInfo;
import app.channel.ChannelView;
import chart.LabeledMarker;
import app.chart.widget.XYPlotGraphWidget;
import datepicker.HighlightedDatePicker;
import app.events.EventDispatcher;
import app.events.Listener;
import app.events.ListenerAdapter;
import app.helpers.ItemLookup;
import app.helpers.StreamLevels;
import app.model2.DataField;
import app.model2.TypedRecord;
import app.settings.AppPreferences;
import app.state2.AppState;
import app.tasks.TaskExecutor;
import app.ui.DisplayUtils;
import app.ui.MessageUtils;
import app.ui.ScreenLayout;
import app.ui.Size2;
import app.ui2.ToolbarActivity;
import app.ui3.ItemPickerDialog;
import app.ui4.DateSelection;
import app.util.BitmapUtils;
import app.util.ConvertUtils;
import app.util.DateUtils;
import app.util.StringLocalizer;
import app.ui.icon.IconRenderer;
import model.measure.Measurement;
import xmlparse2.AlarmAttributes;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.RectRegion;

import java.io.File;
import java.text.DateFormat;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rig_details.graph_channel_buttons.CGraphChannelButtonsHolder;
import ru.jaldarel.ascmanager.gui.rigs.rig_details.plot.CXYPlot;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoTabletActivity;

public class CRigDetailsActivity extends ToolbarActivity {

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, and updateVideoMenuIcon returns
     * early while it is null.
     */
    private MenuItem videoMenuItem = null;
    /**
     * Package-visible so ChannelDataUpdater can set axes, title, markers and series on it
     * directly.
     */
    CXYPlot plot = null;
    private ProgressBar progressBar = null;
    private TextView infoText = null;
    private ImageButton previousDateButton = null;
    private Button selectedDateButton = null;
    private ImageButton nextDateButton = null;
    private ImageButton daysListButton = null;
    private CGraphChannelButtonsHolder graphChannelButtons = null;

    /**
     * Set in onEntryApplied and cleared by the first loadArchiveData call that accepts the
     * archive, so further archive notifications for the same day do not rebuild the buttons and
     * restart the plots.
     */
    private boolean dataLoadPending = false;
    /**
     * Set by onConfigurationChanged; the global layout listener registered in onCreate toggles the
     * plot zoom once on the next layout pass and then clears it.
     */
    private boolean needsPlotRelayout = false;
    private ArchiveRecord rigInfo = null;
    /**
     * Taken from the record's bounds top in onCreate and left at 0 when no record was passed;
     * loadArchiveData ignores an archive whose header names another rig.
     */
    private int rigId = 0;

    /**
     * Package-visible because ChannelDataUpdater compares its selected day key with the key the
     * loader read from the archive.
     */
    CalendarModel dataManager = null;
    private HighlightedDatePicker calendarFragment = null;

    /**
     * Buttons whose series are on the plot, in the order they were added. The long-click handler
     * treats index 0 as the channel to recolor when a second layer is added, and as the one to
     * reload alone when only one remains.
     */
    private final List selectedChannelButtons = new ArrayList<>();
    /**
     * Channel numbers of loads still in flight; ChannelDataUpdater removes its own number and
     * re-enables the buttons and the plot only once the list is empty.
     */
    final List pendingPlotIds = new ArrayList<>();
    final ColorPalette colorPalette = new ColorPalette();

    /**
     * Queue for ChannelDataLoader tasks; cancelAll is called before each fresh single-channel
     * load, on a day change and in onDestroy, so stale results are dropped.
     */
    TaskExecutor taskQueue = new TaskExecutor(true);
    /**
     * Null when no retry countdown is running; only startRetryTimer creates it and only
     * cancelRetryTimer clears it.
     */
    private Timer retryTimer = null;

    /**
     * Reacts to EventDispatcher events; every handler hands its work to runOnUiThread because each
     * one ends up changing views.
     */
    private final Listener archiveListener = new ListenerAdapter() {
        private void cancelRetryTimerOnLoad() {
            CRigDetailsActivity.this.cancelRetryTimer();
        }

        private void showLoadError() {
            CRigDetailsActivity.this.showInfoMessage(
                    CRigDetailsActivity.this.getResources().getString(R.string.rig_details_failed_to_load_archive_data));
        }

        private void handleArchiveReady() {
            CRigDetailsActivity.this.onArchiveReady();
        }

        @Override
        public void onRestart() {
            super.onRestart();
            // A restart event stops the pending retry countdown so the retry snackbar is not
            // offered.
            CRigDetailsActivity.this.runOnUiThread(() -> cancelRetryTimerOnLoad());
        }

        @Override
        public void onStreamChanged(boolean hasVideo, boolean changed) {
            super.onStreamChanged(hasVideo, changed);
            CRigDetailsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CRigDetailsActivity.this.updateVideoMenuIcon();
                }
            });
        }

        @Override
        public void onResourceChanged(boolean newState, boolean prevState) {
            super.onResourceChanged(newState, prevState);
            // A true newState shows the load-error text; false runs loadArchiveData, which itself
            // ignores an archive for another rig or day or one that arrives when no load is
            // pending.
            CRigDetailsActivity.this.runOnUiThread(newState
                    ? () -> showLoadError()
                    : () -> handleArchiveReady());
        }
    };

    private final View.OnClickListener previousDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CRigDetailsActivity.this.dataManager.previousDay();
        }
    };

    private final View.OnClickListener selectedDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker exists only after onEntriesLoaded has run, and it is not shown again
            // while its getActivity() already returns this activity.
            if (CRigDetailsActivity.this.calendarFragment != null
                    && CRigDetailsActivity.this.calendarFragment.getActivity() != CRigDetailsActivity.this) {
                CRigDetailsActivity.this.calendarFragment.showDialog(CRigDetailsActivity.this.getFragmentManager());
            }
        }
    };

    private final View.OnClickListener nextDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CRigDetailsActivity.this.dataManager.nextDay();
        }
    };

    private final View.OnClickListener daysListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getSelectionOptions may be null, in which case showDaysListDialog returns without
            // showing anything.
            CRigDetailsActivity.this.showDaysListDialog(CRigDetailsActivity.this.dataManager.getSelectionOptions());
        }
    };

    private Uri createScreenshotUri() {
        // Deletes every earlier screenshot first, so the cache folder holds only the image for the
        // current share.
        File screenDir = new File(getCacheDir(), "screenshots");
        screenDir.mkdirs();
        String[] files = screenDir.list();
        for (int i = 0; i < files.length; i++) {
            new File(screenDir, files[i]).delete();
        }

        Bitmap screenshot = BitmapUtils.captureView(getWindow().getDecorView().getRootView());
        // The name is the screenshot prefix, the rig title and the current date and time at medium
        // length; any path separator character in it becomes '-' so the name stays one file inside
        // the screenshots folder.
        File file = new File(screenDir.getAbsolutePath() + File.separator + (getString(R.string.screenshot_prefix)
                + " " + rigInfo.getTitle() + " "
                + DateUtils.formatDateTime(Calendar.getInstance(), DateFormat.MEDIUM) + ".png").replace(File.separatorChar, '-'));
        BitmapUtils.saveBitmap(screenshot, file);

        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, "ru.jaldarel.ascmanager.provider", file);
    }

    /**
     * Builds the vertical work marker that ChannelDataLoader adds at each change of work type: a
     * dotted black line, made by stamping a circle of radius 1 every 10 px along the path, and a
     * centered 13 sp black label drawn on the default background color.
     */
    final LabeledMarker createMarker(Number x, String label) {
        LabeledMarker marker = new LabeledMarker(x, label);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(1.0f);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        Path dashPath = new Path();
        dashPath.addCircle(0, 0, 1, Path.Direction.CCW);
        linePaint.setPathEffect(new PathDashPathEffect(dashPath, 10, 0, PathDashPathEffect.Style.ROTATE));
        marker.setLinePaint(linePaint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        textPaint.setTextSize(PixelUtils.spToPix(13));
        textPaint.setTextAlign(Paint.Align.CENTER);
        marker.setTextPaint(textPaint);

        marker.setBackgroundColor(getResources().getColor(R.color.defaultBackgroundColor));

        return marker;
    }

    /**
     * Shows the new day's label and empties the plot, cancelling queued loads so no result for the
     * previous day is drawn; the new day's channels arrive later through loadArchiveData.
     */
    private void showSelectedDay(DayEntry dayEntry) {
        selectedDateButton.setText(dayEntry.getDateLabel());
        taskQueue.cancelAll();
        setPlotVisible(false);
        resetPlot();
    }

    /**
     * Rebuilds the buttons for a new channel list and keeps the old selection where a new button
     * has the same tag (channel number). With one kept channel it is loaded as a single plot.
     * With several, each is added as a layer. With none, the first button is loaded.
     */
    private void updateChannelButtons(List channels) {
        // Cancels loads queued for the previous channel set before its buttons are replaced.
        taskQueue.cancelAll();
        // Loads dropped from the queue never remove their ids.
        pendingPlotIds.clear();

        // A null or empty channel list leaves the current buttons and plot untouched.
        if (!populateChannelButtons(channels)) {
            return;
        }
        resetPlot();

        List preserved = new ArrayList();

        int size = selectedChannelButtons.size();
        if (size > 0) {
            // Walks backwards so remove(i) never shifts an entry still to be visited, while add(0,
            // ...) puts preserved buttons and ids back in their original order. Example: old tags
            // [3, 7] with only 3 present in the new list drops 7, leaves one preserved button, and
            // channel 3 is loaded alone.
            for (int i = size - 1; i >= 0; i--) {
                ChannelView oldButton = (ChannelView) selectedChannelButtons.get(i);
                ChannelView newButton = (ChannelView) graphChannelButtons.findViewWithTag(oldButton.getTag());
                if (newButton != null) {
                    newButton.applyState(oldButton.isChecked(), oldButton.isCheckedAfterLongClick());
                    selectedChannelButtons.set(i, newButton);
                    preserved.add(0, newButton);
                    pendingPlotIds.add(0, newButton.getChannelInfo().number);
                } else {
                    selectedChannelButtons.remove(i);
                }
            }
        }

        ChannelView selected;
        if (preserved.size() == 1) {
            selected = (ChannelView) preserved.get(0);
        } else if (preserved.size() > 1) {
            Iterator it = preserved.iterator();
            while (it.hasNext()) {
                loadChannelPlot((ChannelView) it.next(), true);
            }
            return;
        } else {
            // With nothing preserved, the first button in sorted order becomes the single plot.
            selected = (ChannelView) graphChannelButtons.getChildAt(0);
        }
        loadChannelPlot(selected, false);
    }

    private void setDaysListHidden(boolean hidden) {
        setDaysListButtonVisible(!hidden);
    }

    /**
     * Accepts the shared archive under AppState's read lock only when it belongs to this rig and
     * the selected day and a load is pending, then builds the channel list from the document's
     * alarms or, without alarms, from the device descriptor's fields.
     */
    private void loadArchiveData() {
        AppState state = AppState.getInstance();
        Lock lock = state.getLock().readLock();
        lock.lock();
        try {
            ResourceParser archive = state.getStorageData();
            if (archive == null || archive.getHeader().rigId != rigId
                    || archive.getHeader().dayKey != dataManager.getSelectedDayKey()
                    || !dataLoadPending) {
                return;
            }

            // Marks the model settled, so a later refreshArchiveData does not request another
            // refresh for this day.
            dataManager.setSettled(true);
            // The retry snackbar is shown with this same string as its tag in RetryTimerTask, so
            // this removes it once data has arrived.
            MessageUtils.dismissByTag(getString(R.string.rig_details_failed_to_load_archive_data));
            dataLoadPending = false;

            if (infoText.getVisibility() == View.VISIBLE) {
                infoText.setVisibility(View.INVISIBLE);
            }

            List measurements;
            // A null or empty alarm list falls back to the descriptor found by the archive
            // header's descriptorId; with no descriptor, the no-data text is shown and the retry
            // countdown stops.
            if (archive.getDocument().getAlarms() == null || archive.getDocument().getAlarms().size() == 0) {
                TypedRecord typedRecord = ItemLookup.findDescriptor(archive.getHeader().descriptorId, state.getDevices());
                if (typedRecord == null) {
                    showInfoMessage(getResources().getString(R.string.rig_details_no_data));
                    cancelRetryTimer();
                    return;
                }

                // Finds the highest field number to size the slot list below.
                int maxNumber = 0;
                for (int i = 0; i < typedRecord.getFields().size(); i++) {
                    int number = ((DataField) typedRecord.getFields().get(i)).getNumber();
                    if (number > maxNumber) {
                        maxNumber = number;
                    }
                }

                // One slot per field number, filled by position
                List fieldList = new ArrayList();
                // Example: field numbers 0, 2 and 5 give maxNumber 5 and six slots; slots 1, 3 and
                // 4 keep their blank DataField objects.
                for (int i = 0; i < maxNumber + 1; i++) {
                    fieldList.add(new DataField());
                }
                for (int i = 0; i < typedRecord.getFields().size(); i++) {
                    Measurement field = (DataField) typedRecord.getFields().get(i);
                    if (field.getNumber() >= 0) {
                        // Replaces the blank at position getNumber() with the real field; fields
                        // with a negative number are left out.
                        fieldList.remove(field.getNumber());
                        fieldList.add(field.getNumber(), field);
                    }
                }
                measurements = fieldList;
            } else {
                measurements = archive.getDocument().getAlarms();
            }

            // Runs while the read lock is still held, so the archive does not change while the
            // buttons are rebuilt.
            updateChannelButtons(measurements);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Turns each '*' into the character with code 8226; ChannelDataUpdater applies it to channel
     * codes shown in the plot title.
     */
    public static String replaceAsterisks(String text) {
        return text.replace('*', (char) 8226);
    }

    /**
     * Disables and redraws an emptied plot and clears the palette, so the next series starts again
     * with the first palette color.
     */
    private void resetPlot() {
        plot.setEnabled(false);
        plot.refreshLayers(true);
        colorPalette.clear();
        plot.redraw();
    }

    /**
     * Enables or disables every channel button together; loadChannelPlot disables them and
     * ChannelDataUpdater enables them again once pendingPlotIds is empty.
     */
    final void setChannelButtonsEnabled(boolean enabled) {
        for (int i = 0; i < graphChannelButtons.getChildCount(); i++) {
            graphChannelButtons.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * A fresh load (addToExisting false) cancels queued work, clears the plot, shows the spinner
     * and makes channelView the only selection, while an added layer only shows progress on its
     * own button. In both cases all buttons and the plot stay disabled until ChannelDataUpdater
     * finds pendingPlotIds empty.
     */
    private void loadChannelPlot(ChannelView channelView, boolean addToExisting) {
        if (!addToExisting) {
            taskQueue.cancelAll();
            resetPlot();
            showLoadingIndicator();
            plot.setVisibility(View.INVISIBLE);
            selectChannelButton(channelView);
        } else {
            channelView.showProgress();
        }

        setChannelButtonsEnabled(false);
        plot.setEnabled(false);

        // ChannelDataUpdater checks this reference before it touches any views.
        WeakReference activityRef = new WeakReference(this);
        taskQueue.execute(new ChannelDataLoader(this, channelView, activityRef, addToExisting));
    }

    /**
     * Shows the button only when the model has selection options; hiding uses GONE, so the button
     * gives up its space in the layout.
     */
    final void setDaysListButtonVisible(boolean visible) {
        if (visible && dataManager.getSelectionOptions() != null
                && daysListButton.getVisibility() != View.VISIBLE) {
            daysListButton.setVisibility(View.VISIBLE);
        } else if (!visible && daysListButton.getVisibility() != View.GONE) {
            daysListButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null list; otherwise it preselects the model's current index.
     */
    private void showDaysListDialog(List selections) {
        if (selections == null) {
            return;
        }

        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.listener = new ItemPickerDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(DayEntry item, int index) {
                // The index is stored before selectEntry, so the model knows which item is
                // selected when it applies the entry.
                CRigDetailsActivity.this.dataManager.setSelectedIndex(index);
                CRigDetailsActivity.this.dataManager.selectEntry(item);
            }
        };
        dialog.setItems(selections, getString(R.string.rig_details_days_list_element_postfix));
        dialog.setSelectedIndex(dataManager.getSelectedIndex());

        // Skipped while the activity is finishing, so no fragment is attached to an activity that
        // is going away.
        if (!isFinishing()) {
            dialog.show(getSupportFragmentManager(), "DaysListDialog");
        }
    }

    private void onArchiveReady() {
        loadArchiveData();
    }

    /**
     * Replaces the spinner with the message and hides the plot and the button row together.
     */
    private void showInfoMessage(String message) {
        if (infoText.getVisibility() == View.INVISIBLE) {
            infoText.setVisibility(View.VISIBLE);
        }
        hideProgressBar();
        infoText.setText(message);
        setPlotVisible(false);
    }

    /**
     * Plot and channel buttons always share one visibility; INVISIBLE keeps their layout space, so
     * the screen does not shift when they return.
     */
    final void setPlotVisible(boolean visible) {
        int newVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (plot.getVisibility() != newVisibility) {
            plot.setVisibility(newVisibility);
        }
        if (graphChannelButtons.getVisibility() != newVisibility) {
            graphChannelButtons.setVisibility(newVisibility);
        }
    }

    /**
     * Shows the spinner and hides any info text; the plot itself is hidden by the callers.
     */
    private void showLoadingIndicator() {
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (infoText.getVisibility() == View.VISIBLE) {
            infoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The text is the title, then each non-empty subtitle, details and source on its own line.
     * Intent.FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the screenshot URI.
     */
    private void shareRigInfo() {
        ArchiveRecord info = rigInfo;
        StringBuilder sb = new StringBuilder(info.getTitle());
        if (info.getSubtitle() != null && !info.getSubtitle().isEmpty()) {
            sb.append(String.format("\n%s", info.getSubtitle()));
        }
        if (!info.getDetails().isEmpty()) {
            sb.append(String.format("\n%s", info.getDetails()));
        }
        if (!info.getSource().isEmpty()) {
            sb.append(String.format("\n%s", info.getSource()));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // The screenshot is taken here, capturing the screen as it looks when Share is chosen.
        intent.putExtra(Intent.EXTRA_STREAM, createScreenshotUri());
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent,
                getResources().getText(R.string.rig_details_share_chooser_text)));
    }

    /**
     * Replaces any running countdown; RetryTimerTask runs once after 15000 ms on the Timer's own
     * thread and then posts to the UI thread.
     */
    private void startRetryTimer() {
        cancelRetryTimer();
        retryTimer = new Timer();
        retryTimer.schedule(new RetryTimerTask(this), 15000L);
    }

    private void openVideoArchive() {
        ArchiveRecord record = rigInfo;
        // Phones get CVideoActivity and every other device type gets CVideoTabletActivity.
        Class videoClass = ScreenLayout.getDeviceType(this) == ScreenLayout.DeviceType.ePhone
                ? CVideoActivity.class : CVideoTabletActivity.class;
        Intent intent = new Intent(getApplicationContext(), videoClass);
        intent.putExtra("gui_rig_info", record);

        if (dataManager != null && dataManager.getSelectedDate() != null && plot != null) {
            try {
                // The center of the plot's x range, in seconds of the day, picks where the video
                // archive starts; for example, bounds 0 to 86400 give 43200. A center of 0 or less
                // adds no start time.
                RectRegion bounds = plot.getAnyBounds();
                Number center = null;
                if (bounds != null && bounds.getxRegion() != null) {
                    center = bounds.getxRegion().center();
                }
                if (center != null && center.intValue() > 0) {
                    DateSelection selection = new DateSelection(
                            DateUtils.toMidnightCalendar(dataManager.getSelectedDate().getTime()),
                            center.intValue());
                    intent.putExtra("rigs_video_archive_show_info", selection);
                }
            } catch (Exception ignored) {
            }
        }

        startActivity(intent);
        // Disabled until onStart enables it again when this activity returns to the foreground.
        getLeftImageView().setEnabled(false);
    }

    final void hideProgressBar() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared after cancel, so a later start creates a new
     * Timer.
     */
    private void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Used at start-up and by the retry snackbar. With no entries yet, it requests the storage
     * lists. Otherwise it asks for a refresh only while the model is not marked settled. The retry
     * timer restarts only when one of these requests was made.
     */
    final void refreshArchiveData() {
        if (dataManager == null) {
            return;
        }

        boolean startTimer = false;
        if (dataManager.getEntryCount() == 0) {
            dataManager.requestStorageLists();
            startTimer = true;
        } else if (!dataManager.isSettled()) {
            dataManager.refreshIfStale();
            startTimer = true;
        }
        if (startTimer) {
            startRetryTimer();
        }
    }

    /**
     * Draws the video menu icon from the rig's media stream status, reading the shared stream data
     * under AppState's read lock.
     */
    private void updateVideoMenuIcon() {
        if (videoMenuItem == null) {
            return;
        }

        // Without a record, or for a disabled one, the video action is hidden.
        if (rigInfo == null || !rigInfo.isEnabled()) {
            videoMenuItem.setVisible(false);
            return;
        }

        AppState state = AppState.getInstance();
        Lock lock = state.getLock().readLock();
        lock.lock();
        try {
            // Stream levels are found by the rig id (bounds top), the same key used for rigId in
            // onCreate.
            List levels = StreamLevels.buildLevels(
                    StreamLevels.findStreamEntry(rigInfo.getBounds().getTop(), state.getMediaStreams()));
            List colors = new ArrayList();
            if (levels != null && levels.size() > 0) {
                // At most the first two entries are shown on the icon
                for (int i = 0; i < levels.size() && i != 2; i++) {
                    int color = IconRenderer.getStatusColor((MediaStreamStatus) levels.get(i));
                    // A status color of 0 is skipped; if no color is left, null is passed so the
                    // renderer draws without status colors.
                    if (color != 0) {
                        colors.add(color);
                    }
                }
            }

            // The icon is 44 dp wide and 44 / 1.6 = 27.5 dp tall, with a stroke of 3 and an extra
            // size of one eighth of the height passed to the renderer.
            int width = (int) DisplayUtils.dpToPx(this, 44);
            int height = (int) DisplayUtils.dpToPx(this, 44 / 1.6f);
            Size2 size = new Size2(width, height);
            Bitmap icon = IconRenderer.renderSpeakerIcon(this, size, 3.0f,
                    colors.isEmpty() ? null : colors,
                    getResources().getColor(R.color.actionMenuTextColor),
                    size.getHeight() / 8.0f);

            videoMenuItem.setVisible(true);
            videoMenuItem.setIcon(new BitmapDrawable(getResources(), icon));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unchecks every button and resets its border, checks the one whose tag equals the selection,
     * and makes that button the only entry in selectedChannelButtons.
     */
    private void selectChannelButton(ChannelView selected) {
        if (selected == null) {
            return;
        }
        selectedChannelButtons.clear();
        for (int i = 0; i < graphChannelButtons.getChildCount(); i++) {
            ChannelView button = (ChannelView) graphChannelButtons.getChildAt(i);
            button.setChecked(false);
            button.resetBorderColor();
            // Tags are Integer channel numbers, so equals compares values, not identity.
            if (button.getTag().equals(selected.getTag())) {
                button.setChecked(true);
            }
        }
        selectedChannelButtons.add(selected);
    }

    /**
     * Rebuilds the button row from the channel list and returns false, leaving the old buttons,
     * when the list is null or empty.
     */
    private boolean populateChannelButtons(List channels) {
        if (channels == null || channels.size() == 0) {
            return false;
        }

        graphChannelButtons.removeAllViews();

        // Sorts the given list in place by ascending getOrder(); Collections.sort is stable, so
        // equal orders keep their list order.
        Collections.sort(channels, new Comparator<Measurement>() {
            @Override
            public int compare(Measurement m1, Measurement m2) {
                int order = m1.getOrder();
                int otherOrder = m2.getOrder();
                if (order > otherOrder) {
                    return 1;
                } else if (order < otherOrder) {
                    return -1;
                }
                return 0;
            }
        });

        String lastTitle = "";
        String buttonTitle = "";
        int counter = 2;

        Iterator it = channels.iterator();
        while (it.hasNext()) {
            Measurement channel = (Measurement) it.next();
            // Default or invisible entries get no button.
            if (channel.isDefault() || !channel.isVisible()) {
                continue;
            }

            ChannelInfo info;
            // Only DataField and AlarmAttributes entries become buttons; other Measurement types
            // are skipped.
            if (channel instanceof DataField) {
                info = new ChannelInfo((DataField) channel);
            } else if (channel instanceof AlarmAttributes) {
                info = new ChannelInfo((AlarmAttributes) channel);
            } else {
                continue;
            }

            ChannelView channelView = new ChannelView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) DisplayUtils.dpToPx(this, 52), LinearLayout.LayoutParams.MATCH_PARENT);
            // Each button gets a 3 px right margin unless it is the last entry of the list.
            if (it.hasNext()) {
                params.setMargins(0, 0, 3, 0);
            }
            channelView.setLayoutParams(params);

            // A plain click always starts a fresh single-channel plot for the clicked button.
            channelView.setOnClickEventListener(new ChannelView.OnChannelClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelView cv = (ChannelView) v;
                    CRigDetailsActivity.this.loadChannelPlot(cv, false);
                }

                @Override
                public void onLongClick(View v) {
                    ChannelView cv = (ChannelView) v;
                    // A true isCheckedAfterLongClick asks to add this channel as a layer; false
                    // asks to remove its layer.
                    if (cv.isCheckedAfterLongClick()) {
                        // At most four layers, matching the four palette colors; the fifth request
                        // is refused with a toast and the button is unchecked.
                        if (CRigDetailsActivity.this.plot.getNumberOfXYLayers() >= 4) {
                            MessageUtils.showToast(CRigDetailsActivity.this,
                                    CRigDetailsActivity.this.getString(R.string.rig_details_limit_plots));
                            cv.setChecked(false);
                            return;
                        }

                        if (cv.isChecked()) {
                            // When this becomes the second layer, the first channel changes from
                            // its black single-plot labels and plain border to its palette color,
                            // so the two layers can be told apart.
                            if (CRigDetailsActivity.this.plot.getNumberOfXYLayers() == 1) {
                                ChannelView first = (ChannelView) CRigDetailsActivity.this.selectedChannelButtons.get(0);
                                first.setBorderColor(first.getPossibleBorderColor());
                                first.setIsCheckedAfterLongClick(true);

                                ((XYPlotGraphWidget) CRigDetailsActivity.this.plot.getGraph())
                                        .findStyle(first.getChannelInfo().number)
                                        .getPaint().setColor(first.getPossibleBorderColor());
                                CRigDetailsActivity.this.plot.redraw();
                            }

                            // Not added to pendingPlotIds, so the updater's remove finds nothing
                            // and the buttons are enabled again as soon as this layer is drawn.
                            CRigDetailsActivity.this.selectedChannelButtons.add(cv);
                            CRigDetailsActivity.this.loadChannelPlot(cv, true);
                            return;
                        }

                        // An unchecked button here only takes its border color; no series is
                        // loaded.
                        cv.setBorderColor(cv.getPossibleBorderColor());
                    } else {
                        // The last remaining layer cannot be removed; the button is checked again
                        // and nothing changes.
                        if (CRigDetailsActivity.this.plot.getNumberOfXYLayers() <= 1) {
                            cv.setChecked(true);
                            return;
                        }

                        if (cv.isChecked()) {
                            return;
                        }

                        Integer number = cv.getChannelInfo().number;
                        // Removes the series and frees its color so the next added layer can reuse
                        // it.
                        CRigDetailsActivity.this.plot.removeSeries(number);
                        CRigDetailsActivity.this.colorPalette.release(number);
                        cv.resetBorderColor();
                        CRigDetailsActivity.this.selectedChannelButtons.remove(cv);

                        // With one channel left, it is reloaded as a single plot, which brings
                        // back the title, black labels and markers.
                        if (CRigDetailsActivity.this.selectedChannelButtons.size() == 1) {
                            ChannelView first = (ChannelView) CRigDetailsActivity.this.selectedChannelButtons.get(0);
                            first.setIsCheckedAfterLongClick(false);
                            CRigDetailsActivity.this.loadChannelPlot(first, false);
                        }
                    }
                }
            });

            // Repeated titles get numbered: the first one gets "1", later ones 2, 3, ...
            String title = StringLocalizer.localizeBraces(info.title);
            // Example: consecutive localized titles A, A, A, B produce buttons A1, A2, A3 and B;
            // only repeats next to each other after sorting are counted.
            if (title.equals(lastTitle)) {
                if (counter == 2) {
                    // The earlier button is found by the text it was given, before the "1" is
                    // appended.
                    ChannelView previous = graphChannelButtons.findButtonByText(buttonTitle);
                    if (previous != null) {
                        previous.setText(ConvertUtils.concat(previous.getText(), "1"));
                    }
                }
                buttonTitle = ConvertUtils.concat(title, ConvertUtils.intToString(counter++));
            } else {
                buttonTitle = title;
                counter = 2;
            }
            channelView.setText(buttonTitle);

            // The channel number is the tag that updateChannelButtons and selectChannelButton use
            // to match buttons across rebuilds.
            channelView.setTag(info.number);
            channelView.setChannelInfo(info);
            graphChannelButtons.addView(channelView);

            lastTitle = title;
        }

        return true;
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        // When entries already exist, the months since the first one are requested before the
        // refresh check.
        if (dataManager != null) {
            if (dataManager.getEntryCount() != 0) {
                dataManager.requestMonthsSinceFirst();
            }
            refreshArchiveData();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only sets the flag; the zoom toggle waits for the next global layout, when the new size
        // is known.
        needsPlotRelayout = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rig_details);
        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(R.color.defaultBackgroundColor));

        // Registered before any data request and removed in onDestroy.
        EventDispatcher.getInstance().addListener(archiveListener);

        initToolbar(R.id.rig_details_tool_bar);

        ArchiveRecord record = null;
        // A fresh start reads the record from the launching intent; a recreated activity reads the
        // copy saved in onSaveInstanceState under "RigInfoKey".
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                record = (ArchiveRecord) intent.getSerializableExtra("gui_rig_info");
            }
        } else {
            record = (ArchiveRecord) savedInstanceState.get("RigInfoKey");
        }

        if (record != null) {
            setLeftTitle(record.getDisplayTitle());
            setLeftSubtitle(record.getSubtitle() != null ? record.getSubtitle() : "");
            rigId = record.getBounds().getTop();
            rigInfo = record;
        }

        getLeftImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CRigDetailsActivity.this.finish();
            }
        });

        plot = (CXYPlot) findViewById(R.id.rig_details_plot);
        plot.setGesturesEnabled(true);
        plot.getAutoscaleToggle().setChecked(
                AppPreferences.getInstance().isAutoscaleForGraphEnabled(this));
        plot.getMarkerToggle().setChecked(
                AppPreferences.getInstance().isWorkDisplayForGraphEnabled(this));

        // Runs on every layout pass but acts only after a configuration change.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (CRigDetailsActivity.this.needsPlotRelayout) {
                            CRigDetailsActivity.this.plot.toggleZoom();
                            CRigDetailsActivity.this.needsPlotRelayout = false;
                        }
                    }
                });

        progressBar = (ProgressBar) findViewById(R.id.rig_details_progressBarActivityForPlot);
        progressBar.setVisibility(View.INVISIBLE);

        infoText = (TextView) findViewById(R.id.rig_details_textViewInfo);
        infoText.setVisibility(View.INVISIBLE);

        previousDateButton = (ImageButton) findViewById(R.id.rig_details_buttonPreviousDate);
        selectedDateButton = (Button) findViewById(R.id.rig_details_buttonSelectedDate);
        nextDateButton = (ImageButton) findViewById(R.id.rig_details_buttonNextDate);
        daysListButton = (ImageButton) findViewById(R.id.rig_details_buttonDaysList);
        previousDateButton.setOnClickListener(previousDateListener);
        selectedDateButton.setOnClickListener(selectedDateListener);
        nextDateButton.setOnClickListener(nextDateListener);
        daysListButton.setOnClickListener(daysListListener);
        selectedDateButton.setText(DateUtils.formatDate(Calendar.getInstance(), DateFormat.LONG));

        graphChannelButtons = (CGraphChannelButtonsHolder) findViewById(R.id.rig_details_graphChannelButtons);

        setPlotVisible(false);
        showLoadingIndicator();

        // The model is created for rigId, which stays 0 without a record, and the first retry
        // countdown starts before its listener is attached.
        dataManager = new CalendarModel(rigId);
        startRetryTimer();
        dataManager.listener = new CalendarListener() {
            @Override
            public void onEntriesLoaded(List entries) {
                // An empty entry list shows the no-data text and stops the countdown, but the date
                // picker below is still created.
                if (entries == null || entries.size() == 0) {
                    CRigDetailsActivity.this.showInfoMessage(
                            CRigDetailsActivity.this.getResources().getString(R.string.rig_details_no_data));
                    CRigDetailsActivity.this.cancelRetryTimer();
                }

                CRigDetailsActivity.this.calendarFragment = HighlightedDatePicker.newInstance(CRigDetailsActivity.this.dataManager);
                // Month changes in the picker ask the model for that month's entries.
                CRigDetailsActivity.this.calendarFragment.setRangeListener(
                        (month, year) -> requestPickerMonth(month, year));
            }

            @Override
            public void onSelectionOptions(List options) {
            }

            @Override
            public void onNoEntry(DayEntry entry) {
                CRigDetailsActivity.this.showInfoMessage(
                        CRigDetailsActivity.this.getResources().getString(R.string.rig_details_no_data_select_another_day));
                // A day with no entry also clears the dispatcher's tertiary queue before the date
                // label and empty plot are shown.
                EventDispatcher.getInstance().clearTertiaryQueue();
                CRigDetailsActivity.this.showSelectedDay(entry);
            }

            @Override
            public void onEntryApplied(DayEntry entry) {
                if (entry != null) {
                    CRigDetailsActivity.this.showLoadingIndicator();
                    CRigDetailsActivity.this.setDaysListHidden(true);
                    CRigDetailsActivity.this.showSelectedDay(entry);
                    CRigDetailsActivity.this.startRetryTimer();
                    // Lets the next archive matching this rig and day pass the guard in
                    // loadArchiveData.
                    CRigDetailsActivity.this.dataLoadPending = true;
                } else {
                    CRigDetailsActivity.this.showInfoMessage(
                            CRigDetailsActivity.this.getResources().getString(R.string.rig_details_failed_to_load_archive_data));
                }
            }

            @Override
            public void onEntriesAdded(List selectedEntries, List updatedDates) {
                if (updatedDates != null && updatedDates.size() > 0) {
                    // Dates reported as updated are highlighted in the picker created by
                    // onEntriesLoaded.
                    CRigDetailsActivity.this.calendarFragment.highlightDates(
                            (Calendar[]) updatedDates.toArray(new Calendar[0]));
                }
            }

            private void requestPickerMonth(int month, int year) {
                CRigDetailsActivity.this.dataManager.requestMonth(month, year, true);
            }
        };

        onContentReady();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_for_rig_details, menu);
        videoMenuItem = menu.findItem(R.id.rd_action_video);
        // The icon is drawn here as well because the menu item exists only after inflation.
        updateVideoMenuIcon();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves the autoscale and marker toggle states so the next onCreate restores them.
        if (plot != null) {
            if (plot.getAutoscaleToggle() != null) {
                AppPreferences.getInstance().setAutoscaleForGraphEnabled(this,
                        plot.getAutoscaleToggle().isChecked());
            }
            if (plot.getMarkerToggle() != null) {
                AppPreferences.getInstance().setWorkDisplayForGraphEnabled(this,
                        plot.getMarkerToggle().isChecked());
            }
        }

        // Stops the countdown and queued loads and detaches from the dispatcher and the model, so
        // no callback reaches the destroyed activity.
        cancelRetryTimer();
        taskQueue.cancelAll();
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        dispatcher.clearTertiaryQueue();
        dispatcher.removeListener(archiveListener);
        if (dataManager != null) {
            dataManager.unregisterObserver();
        }
        onCleanup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rd_action_share) {
            shareRigInfo();
        } else if (id == R.id.rd_action_video) {
            openVideoArchive();
        } else {
            return super.onOptionsItemSelected(item);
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
        onPrepareContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the record so onCreate can restore title, subtitle and rigId after recreation.
        outState.putSerializable("RigInfoKey", rigInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Enables the back image disabled by openVideoArchive and refreshes the video icon before
        // the superclass start.
        getLeftImageView().setEnabled(true);
        updateVideoMenuIcon();
        super.onStart();
    }

    /**
     * Hands out four colors to channel numbers, always the first free one in list order. Example:
     * channels 3 and 7 get the first two colors; after release(3), channel 9 gets the first color
     * again. With all four taken, colorFor returns the first color without recording it.
     */
    static class ColorPalette {

        private final List palette = Arrays.asList(
                new HexColor("#265CCF"),
                new HexColor("#FF5151"),
                new HexColor("#22B14C"),
                new HexColor("#8B4513")
        );

        private final Map assignments = new HashMap();

        private ColorPalette() {
        }

        public final int colorFor(Number id) {
            int defaultColor = ((HexColor) palette.get(0)).argbColor;
            if (id == null) {
                // A null id gets the first color and is never recorded.
                return defaultColor;
            }

            HexColor color = (HexColor) assignments.get(id);
            if (color != null) {
                return color.argbColor;
            }

            // With every color assigned, the new id shares the first color and is not stored.
            if (assignments.size() == palette.size()) {
                return defaultColor;
            }

            HexColor next = null;
            Iterator it = palette.iterator();
            while (it.hasNext()) {
                HexColor c = (HexColor) it.next();
                // Equality is by object identity, since HexColor does not override equals; this
                // works because the same four instances are always reused.
                if (!assignments.containsValue(c)) {
                    next = c;
                    assignments.put(id, next);
                    break;
                }
            }

            return next != null ? next.argbColor : defaultColor;
        }

        public final void clear() {
            assignments.clear();
        }

        /**
         * A null id is ignored; releasing an unknown id leaves the map unchanged.
         */
        public final void release(Number id) {
            if (id == null) {
                return;
            }
            assignments.remove(id);
        }
    }

    private static class HexColor {

        /**
         * Opaque black. The constructor always overwrites it.
         */
        public int argbColor = Color.BLACK;

        public HexColor(String hex) {
            // Color.parseColor throws IllegalArgumentException for a malformed string.
            argbColor = Color.parseColor(hex);
        }
    }
}
