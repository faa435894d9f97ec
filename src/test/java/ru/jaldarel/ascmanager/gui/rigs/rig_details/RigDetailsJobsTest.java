/*
 * Drives the rig details screen through whole user jobs under Robolectric: AppHarness starts a
 * server and a session, open logs in, lets the rigs list load, clicks the rig's row and builds the
 * details activity from the intent that click started. Tests shape the server's DataSet (channels,
 * archive days, user rights, rig names) before opening or in the afterLogin hook, then act on
 * buttons, menus, dialogs and raw touch events on the plot. Results are read from the views, from
 * the AppState singleton's storage header (rig, day and data type last loaded) and from
 * AppPreferences; setUp and tearDown give each test its own harness.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XYSeries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import app.archive.model.ArchiveRecord;
import app.channel.ChannelView;
import app.chart.series.DataSeries;
import app.settings.AppPreferences;
import app.state2.AppState;
import app.ui4.DateSelection;
import app.util.DateUtils;
import datepicker.HighlightedDatePicker;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import server.DataSet;
import testsupport.AppHarness;
import testsupport.VideoScreen;

/** Jobs of the rig details screen (issue 10), from a login to the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RigDetailsJobsTest {

    /**
     * h is the per-test harness; the controllers are kept so lifecycle steps can be driven later,
     * as autoscaleAndMarkerTogglesAreSaved does when it destroys the details screen.
     */
    private AppHarness h;
    private ActivityController<CRigsListActivity> rigsList;
    private ActivityController<CRigDetailsActivity> details;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Logs in, opens the rigs list (list mode, as its menu stores it), taps the rig's row and starts the details it opens. */
    private CRigDetailsActivity open(int rigId) {
        // An empty hook leaves the server data as it was at login.
        return open(rigId, () -> { });
    }

    /** As open(rigId), with a change of the stand-in made after the login. */
    private CRigDetailsActivity open(int rigId, Runnable afterLogin) {
        AppPreferences.getInstance().setRigDisplayMode(h.manager, 1);
        rigsList = Robolectric.buildActivity(CRigsListActivity.class, h.login("demo", "demo")).setup();
        // Runs after the login has succeeded but before the list's load gate is idled through, so
        // changes made here reach the data requests and not the login itself.
        afterLogin.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the rigs list's load gate
        ListView list = rigsList.get().findViewById(R.id.rigs_list_listViewRigs);
        // A one-element array because the lambda cannot assign a local; -1 means no matching row
        // yet.
        int[] row = {-1};
        // Polls until the adapter holds a row whose bounds top equals rigId, the field that
        // carries the rig id in an ArchiveRecord; if several rows match, the last one wins.
        VideoScreen.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((ArchiveRecord) list.getAdapter().getItem(i)).getBounds().getTop() == rigId)
                    row[0] = i;
            return row[0] >= 0;
        });
        // performItemClick needs a row view, so one is made from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], 0);
        Intent intent = AppHarness.awaitStarted(rigsList.get(), CRigDetailsActivity.class);
        // The list is paused and stopped as the platform would when the details screen covers it.
        rigsList.pause().stop();
        // The details screen is built from the exact intent the list started, extras included.
        details = Robolectric.buildActivity(CRigDetailsActivity.class, intent).setup();
        return details.get();
    }

    /** Opens the rig and waits until a day's plot is shown. */
    private CRigDetailsActivity openLoaded(int rigId) {
        CRigDetailsActivity a = open(rigId);
        awaitPlot(a);
        return a;
    }

    private static void awaitPlot(CRigDetailsActivity a) {
        // Waits up to 20 seconds for a settled plot: visible with at least one layer, no plot
        // request pending, the first channel button enabled and the plot's progress bar gone; a
        // weaker check could catch the plot between a request and its data.
        VideoScreen.waitFor(() -> a.plot.getVisibility() == View.VISIBLE && a.plot.getNumberOfXYLayers() > 0
                && a.pendingPlotIds.isEmpty() && button(a, 0).isEnabled()
                && a.findViewById(R.id.rig_details_progressBarActivityForPlot).getVisibility() != View.VISIBLE, 20000);
    }

    private static ViewGroup buttons(CRigDetailsActivity a) {
        return a.findViewById(R.id.rig_details_graphChannelButtons);
    }

    private static ChannelView button(CRigDetailsActivity a, int i) {
        return (ChannelView) buttons(a).getChildAt(i);
    }

    private static int archiveType() {
        // The header's descriptorId is the data type id of the archive last loaded, which dataType
        // matches against DataSet.DataType.id.
        return AppState.getInstance().getStorageData().getHeader().descriptorId;
    }

    private DataSet.DataType dataType(int id) {
        // Linear search over the server's types; returns null when none has that id.
        for (DataSet.DataType t : h.server.getData().dataTypes)
            if (t.id == id)
                return t;
        return null;
    }

    private static String info(CRigDetailsActivity a) {
        return ((TextView) a.findViewById(R.id.rig_details_textViewInfo)).getText().toString();
    }

    /** The series ids shown on the plot, in layer order. */
    private static Integer[] layerIds(CRigDetailsActivity a) {
        return a.plot.getXYLayers().keySet().toArray(new Integer[0]);
    }

    private static java.util.List<?> markers(CRigDetailsActivity a) {
        // The method is called by reflection with setAccessible, which reaches it whatever its
        // access; checked reflection failures are rethrown as AssertionError so callers need no
        // throws clause and the test fails on them.
        try {
            java.lang.reflect.Method m = com.androidplot.xy.XYPlot.class.getDeclaredMethod("getXValueMarkers");
            m.setAccessible(true);
            return (java.util.List<?>) m.invoke(a.plot);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Job 1: the lists, today's day, its archive parsed, one button per channel, the first plotted over 0-24 h with markers. */
    @Test
    public void openShowsTodayWithItsChannels() {
        CRigDetailsActivity a = openLoaded(101);

        // Today in the packed day-key form that the data manager and the storage header both use.
        int today = DateUtils.packCalendar(Calendar.getInstance());
        assertTrue(a.dataManager.getEntryCount() > 30);
        assertEquals(today, a.dataManager.getSelectedDayKey());
        assertEquals(DateUtils.formatPackedDate(today, 1),
                ((TextView) a.findViewById(R.id.rig_details_buttonSelectedDate)).getText().toString());
        // The storage header shows that the archive actually requested was rig 101's for today.
        assertEquals(101, AppState.getInstance().getStorageData().getHeader().rigId);
        assertEquals(today, AppState.getInstance().getStorageData().getHeader().dayKey);

        DataSet.DataType type = dataType(archiveType());
        // One button per channel of the loaded data type; only the first is checked and plotted,
        // and layer keys are channel numbers.
        assertEquals(type.channels.size(), buttons(a).getChildCount());
        assertEquals(type.channels.get(0).name, button(a, 0).getText().toString());
        assertTrue(button(a, 0).isChecked());
        assertEquals(1, a.plot.getNumberOfXYLayers());
        assertEquals(Integer.valueOf(type.channels.get(0).number), layerIds(a)[0]);
        RectRegion x = a.plot.getAnyBounds();
        // The x axis spans a whole day in seconds, 0 to 86400, stepped by 3600, one label per
        // hour.
        assertEquals(0, x.getMinX().intValue());
        assertEquals(86400, x.getMaxX().intValue());
        assertEquals(3600, (int) a.plot.domainStepValueFrom(a.plot.getXYLayers().get(layerIds(a)[0])));
        assertTrue(a.plot.getTitle().getText().startsWith(type.channels.get(0).measure + ", "));
        assertFalse(markers(a).isEmpty());
        // the value labels keep the channel's one decimal and the values' size
        java.util.List<Float> labels = new java.util.ArrayList<>();
        // The plot is drawn into a bitmap-backed Canvas whose drawText only collects texts shaped
        // like a number with one decimal, such as -3.5 or 120.0.
        a.plot.draw(new Canvas(Bitmap.createBitmap(a.plot.getWidth(), a.plot.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                if (text.matches("-?\\d+\\.\\d"))
                    labels.add(Float.parseFloat(text));
            }
        });
        assertFalse(labels.isEmpty());
        // The largest such label must exceed half the top of the y range; with a top of 200 some
        // label above 100 is needed, so labels drawn at a reduced scale would fail.
        assertTrue(labels.toString(), java.util.Collections.max(labels) > a.plot.getAnyBounds().getMaxY().floatValue() / 2);
    }

    /** Job 2: a tap plots that channel alone; long presses add layers up to four, a fifth gets the toast. */
    @Test
    public void tapPlotsAloneAndLongPressAddsLayersUpToTheLimit() {
        // Every data type is padded to at least five channels by copying its last channel under
        // the next number; a type whose channels are 1 to 3, the third named X, gains 4 named "X
        // B" and 5 named "X B B", since each copy is made from the one just added.
        for (DataSet.DataType t : h.server.getData().dataTypes)
            while (t.channels.size() < 5) {
                DataSet.Channel c = t.channels.get(t.channels.size() - 1), n = new DataSet.Channel();
                n.number = c.number + 1; n.name = c.name + " B"; n.description = c.description; n.measure = c.measure;
                n.color = c.color; n.point = c.point; n.min = c.min; n.max = c.max; n.base = c.base; n.amp = c.amp;
                n.period = c.period; n.high = c.high; n.low = c.low;
                t.channels.add(n);
            }
        // The padding comes before opening, so the screen builds its buttons with five channels.
        CRigDetailsActivity a = openLoaded(101);

        button(a, 1).performClick();
        awaitPlot(a);
        // A button's tag is the layer key it plots; a plain tap replaces the plot with that
        // channel alone.
        assertEquals(button(a, 1).getTag(), layerIds(a)[0]);
        assertEquals(1, a.plot.getNumberOfXYLayers());
        assertTrue(button(a, 1).isChecked());
        assertFalse(button(a, 0).isChecked());

        // Long presses on buttons 2 to 4 add one layer each; layers is copied because the lambda
        // needs an effectively final value, and each wait also needs button 0 enabled again before
        // the next press.
        for (int i = 2; i <= 4; i++) {
            button(a, i).performLongClick();
            int layers = i;
            VideoScreen.waitFor(() -> a.plot.getNumberOfXYLayers() == layers && button(a, 0).isEnabled());
        }
        assertEquals(4, a.plot.getNumberOfXYLayers());
        // Layers get different border colours, and the title is hidden once several layers share
        // the plot.
        assertNotEquals(button(a, 1).getPossibleBorderColor(), button(a, 2).getPossibleBorderColor());
        assertFalse(a.plot.getTitle().isVisible());

        // A fifth layer is refused: the limit toast appears, the layer count stays four and the
        // pressed button stays unchecked.
        button(a, 0).performLongClick();
        AppHarness.idle();
        assertEquals(a.getString(R.string.rig_details_limit_plots), ShadowToast.getTextOfLatestToast());
        assertEquals(4, a.plot.getNumberOfXYLayers());
        assertFalse(button(a, 0).isChecked());

        // Long-pressing a layered button takes its layer off again.
        button(a, 4).performLongClick();
        AppHarness.idle();
        assertEquals(3, a.plot.getNumberOfXYLayers());
    }

    /**
     * Dispatches one MotionEvent with a pointer per x,y pair in xy, so four floats make two
     * pointers with ids 0 and 1. All events of one gesture must share down, the time of its first
     * ACTION_DOWN, while the event time is taken fresh; the event is recycled after dispatch and
     * 30 ms pass so successive events are spaced in time.
     */
    private static void touch(View v, long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        VideoScreen.pass(30);
    }

    /** Job 3: one finger pans the day, a pinch zooms in, a double tap goes back to the whole day. */
    @Test
    public void panPinchAndDoubleTapOnThePlot() {
        CRigDetailsActivity a = openLoaded(101);
        View p = a.plot;
        float w = p.getWidth(), y = p.getHeight() / 2f;
        assertTrue(w > 0);

        // One finger goes down at 60% of the width and moves left in five steps of 5% to 35%, a
        // drag of a quarter of the width.
        long down = SystemClock.uptimeMillis();
        touch(p, down, MotionEvent.ACTION_DOWN, w * 0.6f, y);
        for (int i = 1; i <= 5; i++)
            touch(p, down, MotionEvent.ACTION_MOVE, w * 0.6f - i * w * 0.05f, y);
        touch(p, down, MotionEvent.ACTION_UP, w * 0.35f, y);
        RectRegion panned = a.plot.getAnyBounds();
        // Dragging left brings later time into view, so the start leaves 0 while the shown range
        // stays one day wide, within one second.
        assertTrue(panned.getMinX().doubleValue() > 0);
        assertEquals(86400, panned.getMaxX().doubleValue() - panned.getMinX().doubleValue(), 1);

        // 400 ms, longer than the platform's default double-tap timeout of 300 ms, keep this
        // gesture apart from the previous one.
        VideoScreen.pass(400);
        down = SystemClock.uptimeMillis();
        float c = w / 2;
        // Two fingers start 25% of the width either side of the centre and spread to 48% in six
        // moves, a span growing from 0.5 to 0.96 of the width.
        float s0 = w * 0.25f, s1 = w * 0.48f;
        touch(p, down, MotionEvent.ACTION_DOWN, c - s0, y);
        // The pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, marking
        // the second finger as the one going down; the later ACTION_POINTER_UP is built the same
        // way.
        touch(p, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - s0, y, c + s0, y);
        for (int i = 1; i <= 6; i++) {
            float s = s0 + (s1 - s0) * i / 6;
            touch(p, down, MotionEvent.ACTION_MOVE, c - s, y, c + s, y);
        }
        touch(p, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - s1, y, c + s1, y);
        touch(p, down, MotionEvent.ACTION_UP, c - s1, y);
        RectRegion zoomed = a.plot.getAnyBounds();
        // The shown range must shrink below 70% of a day, 60480 s; a zoom following the span's
        // growth by 1.92 would leave about 45000 s.
        assertTrue(zoomed.getMaxX().doubleValue() - zoomed.getMinX().doubleValue() < 86400 * 0.7);

        VideoScreen.pass(400);
        // Two quick taps at the centre, each its own gesture with its own down time, form the
        // double tap.
        for (int i = 0; i < 2; i++) {
            down = SystemClock.uptimeMillis();
            touch(p, down, MotionEvent.ACTION_DOWN, c, y);
            touch(p, down, MotionEvent.ACTION_UP, c, y);
        }
        VideoScreen.pass(400);
        // After the double tap the range is back to exactly 0 to 86400.
        RectRegion whole = a.plot.getAnyBounds();
        assertEquals(0, whole.getMinX().intValue());
        assertEquals(86400, whole.getMaxX().intValue());
    }

    /** A tap in the middle of a widget of the plot, as a finger would give it. */
    private static void tapWidget(CRigDetailsActivity a, com.androidplot.ui.widget.Widget wd) {
        // The tap lands at the centre of the widget's padded rectangle in plot coordinates, and
        // 500 ms pass so it is handled before the caller checks.
        android.graphics.RectF r = wd.getWidgetDimensions().paddedRect;
        long down = SystemClock.uptimeMillis();
        touch(a.plot, down, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(a.plot, down, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        VideoScreen.pass(500);
    }

    /** Job 4: "A" switches the y axis between the data range and the channel limits, "W" the markers; both kept in preferences. */
    @Test
    public void autoscaleAndMarkerTogglesAreSaved() {
        CRigDetailsActivity a = openLoaded(101);
        // A draw before tapping lays out the toggle widgets, whose dimensions tapWidget aims at.
        a.plot.draw(new Canvas(Bitmap.createBitmap(a.plot.getWidth(), a.plot.getHeight(), Bitmap.Config.ARGB_8888)));
        boolean autoscale = a.plot.getAutoscaleToggle().isChecked();
        boolean markers = a.plot.getMarkerToggle().isChecked();
        // The y range before the toggle; switching between the data range and the channel limits
        // must change its min or its max.
        RectRegion before = a.plot.getAnyBounds();
        double min = before.getMinY().doubleValue(), max = before.getMaxY().doubleValue();

        tapWidget(a, a.plot.getAutoscaleToggle());
        assertEquals(!autoscale, a.plot.getAutoscaleToggle().isChecked());
        RectRegion after = a.plot.getAnyBounds();
        assertTrue(min != after.getMinY().doubleValue() || max != after.getMaxY().doubleValue());

        tapWidget(a, a.plot.getMarkerToggle());
        assertEquals(!markers, a.plot.getMarkerToggle().isChecked());
        assertEquals(!markers, ((app.chart.widget.XYPlotGraphWidget) a.plot.getGraph()).isDrawMarkersEnabled());

        // Destroying the screen is the step after which both toggles are expected in preferences
        // with their flipped values.
        details.pause().stop().destroy();
        assertEquals(!autoscale, AppPreferences.getInstance().isAutoscaleForGraphEnabled(a));
        assertEquals(!markers, AppPreferences.getInstance().isWorkDisplayForGraphEnabled(a));
    }

    /** Job 5: the channels of data type 1 count their flagged records per hour under the x axis. */
    @Test
    public void hourlyCountsUnderTheXAxis() {
        CRigDetailsActivity a = openLoaded(101);
        // Data type 1 is the one with hourly counts; if today's first archive is another type, the
        // second entry of the days list is picked and the wait requires type 1 with its four
        // channel buttons.
        if (archiveType() != 1) {
            a.findViewById(R.id.rig_details_buttonDaysList).performClick();
            AppHarness.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            VideoScreen.waitFor(() -> archiveType() == 1 && buttons(a).getChildCount() == 4);
            awaitPlot(a);
        }
        // Takes the last series in the registry; its snapshot holds x times in seconds, counted
        // per hour of the day, so x = 7300 falls in hour 2.
        DataSeries series = null;
        for (XYSeries s : a.plot.getRegistry().getSeriesList())
            series = (DataSeries) s;
        assertTrue(series.isSnapshotSet());
        assertFalse(series.getSnapshot().isEmpty());
        int[] perHour = new int[24];
        for (Object t : series.getSnapshot())
            perHour[((Number) t).intValue() / 3600]++;

        java.util.List<String> drawn = new java.util.ArrayList<>();
        a.plot.draw(new Canvas(Bitmap.createBitmap(a.plot.getWidth(), a.plot.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.add(text);
            }
        });
        // Starts at the current hour and moves to any hour with a strictly larger count, so on a
        // tie the current or earlier hour is kept; that hour's count must appear among the drawn
        // texts.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < 24; i++)
            if (perHour[i] > perHour[hour])
                hour = i;
        assertTrue(perHour[hour] > 0);
        assertTrue(drawn.toString(), drawn.contains(String.valueOf(perHour[hour])));
        // A plain "-" must also be among the drawn texts.
        assertTrue(drawn.contains("-"));
    }

    private DataSet.Rig rig(int id) {
        for (DataSet.Rig r : h.server.getData().rigs)
            if (r.id == id)
                return r;
        return null;
    }

    /**
     * Packed key of today shifted by whole calendar days, for example -1 for yesterday.
     */
    private static int dayKey(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return DateUtils.packCalendar(c);
    }

    /** The number of different days with data the model knows. */
    private static int days(CRigDetailsActivity a) {
        // Entry dates are collapsed to distinct packed days, so several archives on one day count
        // once.
        java.util.Set<Integer> keys = new java.util.HashSet<>();
        for (Calendar d : a.dataManager.getEntryDates())
            keys.add(DateUtils.packCalendar(d));
        return keys.size();
    }

    /** Job 6: previous/next day, the calendar with the data days asking for more months, the archives of one day. */
    @Test
    public void dayChoiceCalendarAndArchivesOfADay() {
        // 150 archive days spread data over several months, so the calendar has older months to
        // fetch.
        rig(101).archiveDays = 150;
        CRigDetailsActivity a = openLoaded(101);

        // Two days back and two forward end on today again; a day with data must load into the
        // storage header, a day without shows the no-data text instead of a plot.
        for (int step : new int[]{-1, -1, 1, 1}) {
            a.findViewById(step < 0 ? R.id.rig_details_buttonPreviousDate : R.id.rig_details_buttonNextDate).performClick();
            int key = a.dataManager.getSelectedDayKey();
            boolean hasData = false;
            for (Calendar d : a.dataManager.getEntryDates())
                hasData |= DateUtils.packCalendar(d) == key;
            if (hasData) {
                awaitPlot(a);
                assertEquals(key, AppState.getInstance().getStorageData().getHeader().dayKey);
            } else {
                assertEquals(a.getString(R.string.rig_details_no_data_select_another_day), info(a));
            }
        }
        assertEquals(dayKey(0), a.dataManager.getSelectedDayKey());

        // Today holds both data types: the days list offers the other archive.
        awaitPlot(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rig_details_buttonDaysList).getVisibility());
        int type = archiveType();
        a.findViewById(R.id.rig_details_buttonDaysList).performClick();
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the days list is today's other archive; the wait ends when the header's type
        // changes and the buttons match the new type's channels.
        VideoScreen.waitFor(() -> archiveType() != type && buttons(a).getChildCount() == dataType(archiveType()).channels.size());
        awaitPlot(a);

        // The calendar highlights the days with data; scrolling back asks for the older months.
        a.findViewById(R.id.rig_details_buttonSelectedDate).performClick();
        AppHarness.idle();
        HighlightedDatePicker picker = (HighlightedDatePicker) a.getFragmentManager().findFragmentByTag("DatePickerDialog");
        assertNotNull(picker);
        // Before any scrolling the calendar highlights exactly the distinct days the model knows.
        int known = days(a);
        assertEquals(known, picker.getHighlightedDays().length);
        com.wdullaer.materialdatetimepicker.date.DayPickerView months =
                AppHarness.find(picker.getDialog().getWindow().getDecorView(), com.wdullaer.materialdatetimepicker.date.DayPickerView.class);
        // Scrolls three pages back, one view width each; the highlighted count must then grow and
        // end equal to the model's distinct days again, so the newly fetched days are highlighted.
        for (int i = 0; i < 3; i++) {
            months.scrollBy(-months.getWidth(), 0);
            VideoScreen.pass(100);
        }
        VideoScreen.waitFor(() -> picker.getHighlightedDays().length > known);
        assertEquals(days(a), picker.getHighlightedDays().length);

        // A highlighted day of an older month is opened from the calendar.
        Calendar old = a.dataManager.getEntryDates()[a.dataManager.getEntryDates().length - 1];
        int oldKey = DateUtils.packCalendar(old);
        // Calls the picker's day handler directly with the entry's year, month and day, as a tap
        // on that day would.
        picker.onDayOfMonthSelected(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        VideoScreen.waitFor(() -> a.dataManager.getSelectedDayKey() == oldKey);
        awaitPlot(a);
        assertEquals(oldKey, AppState.getInstance().getStorageData().getHeader().dayKey);
    }

    /**
     * Depth-first search of the view tree for the first TextView whose whole text equals text, or
     * null; it finds snackbar texts without knowing their view ids.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Job 7: when the storage server does not answer in time the snackbar offers to try again, and that requests the data. */
    @Test
    public void retryFromTheSnackbar() {
        // The first user's rights are saved so they can be restored before the retry.
        DataSet.User demo = h.server.getData().users.get(0);
        int rights = demo.rights;
        // After the login the stand-in no longer answers storage queries.
        CRigDetailsActivity a = open(101, () -> demo.rights = rights & ~0x800);
        View root = a.getWindow().getDecorView();
        String again = a.getString(R.string.action_text_try_again);
        // Up to 25 s for the storage request to give up and offer try again, next to the
        // load-failure text, with no entries loaded.
        VideoScreen.waitFor(() -> findText(root, again) != null, 25000);
        assertNotNull(findText(root, a.getString(R.string.rig_details_failed_to_load_archive_data)));
        assertEquals(0, a.dataManager.getEntryCount());

        // Rights are restored before the retry, so the request made from the snackbar succeeds and
        // today's archive loads.
        demo.rights = rights;
        findText(root, again).performClick();
        awaitPlot(a);
        assertEquals(dayKey(0), AppState.getInstance().getStorageData().getHeader().dayKey);
    }

    /** Job 8: share sends a screenshot and the rig's text through the FileProvider; video opens at the plot's centre. */
    @Test
    public void shareAndVideoFromTheMenu() {
        // The slash in the name reaches the record title that leads the shared text.
        rig(101).name = "Rig 101/North";
        CRigDetailsActivity a = openLoaded(101);
        ArchiveRecord record = (ArchiveRecord) a.getIntent().getSerializableExtra("gui_rig_info");
        assertTrue(record.getTitle().contains("/"));

        // Share starts a chooser wrapping a send intent whose text begins with the title and a
        // newline and whose stream is a content URI under the app's FileProvider authority.
        shadowOf(a).clickMenuItem(R.id.rd_action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(record.getTitle() + "\n"));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.jaldarel.ascmanager.provider", uri.getAuthority());
        // Exactly one non-empty PNG is written to screenshots in the cache directory, and it is
        // the file the URI names.
        File[] shots = new File(a.getCacheDir(), "screenshots").listFiles();
        assertEquals(1, shots.length);
        assertEquals(shots[0].getName(), uri.getLastPathSegment());
        assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);

        shadowOf(a).clickMenuItem(R.id.rd_action_video);
        Intent video = shadowOf(a).getNextStartedActivity();
        assertTrue(video.getComponent().getClassName().startsWith(CVideoActivity.class.getName()));
        assertEquals(101, ((ArchiveRecord) video.getSerializableExtra("gui_rig_info")).getBounds().getTop());
        DateSelection at = (DateSelection) video.getSerializableExtra("rigs_video_archive_show_info");
        // 43200 s is the middle of the 0 to 86400 day shown after opening, the plot's centre; the
        // date carries today at hour 0.
        assertEquals(43200, at.selection);
        assertEquals(dayKey(0), DateUtils.packCalendar(at.date));
        assertEquals(0, at.date.get(Calendar.HOUR_OF_DAY));

        // A record without a subtitle (the toolbar shows it empty) shares its other lines.
        record.setSubtitle(null);
        // A second screen built from a copy of the intent with the subtitle-less record; its
        // shared text must go straight from the title to the details.
        ActivityController<CRigDetailsActivity> bare = Robolectric.buildActivity(CRigDetailsActivity.class,
                new Intent(a.getIntent()).putExtra("gui_rig_info", record)).setup();
        shadowOf(bare.get()).clickMenuItem(R.id.rd_action_share);
        Intent bareSend = shadowOf(bare.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(bareSend.getStringExtra(Intent.EXTRA_TEXT).startsWith(record.getTitle() + "\n" + record.getDetails()));
        bare.pause().stop().destroy();
    }

    /** Rule: each record's entry of the channel becomes a point; the daily pause is a gap; each work change is a marker. */
    @Test
    public void recordsBecomeValuesGapsAndMarkers() {
        CRigDetailsActivity a = openLoaded(101);
        DataSet.Rig rig = rig(101);
        DataSet.Channel channel = dataType(archiveType()).channels.get(0);
        // Start of the selected day in seconds; each x offset is added to it to get the sample
        // time.
        long dayStart = DataSet.unpackDate(a.dataManager.getSelectedDayKey());
        DataSeries series = (DataSeries) a.plot.getRegistry().getSeriesList().get(0);
        int points = 0, gaps = 0;
        // Non-null values must equal the server's sample at that time and lie outside the pause
        // window; null values strictly inside the window count as gaps.
        for (int i = 0; i < series.size(); i++) {
            int x = series.getX(i).intValue();
            Number y = series.getY(i);
            if (y != null) {
                points++;
                assertEquals(DataSet.sample(rig, channel, dayStart + x), y.intValue());
                assertTrue(x < rig.pauseFrom || x >= rig.pauseTo);
            } else if (x > rig.pauseFrom && x < rig.pauseTo) {
                gaps++;
            }
        }
        assertTrue(points > 0);
        int last = series.getX(series.size() - 1).intValue();
        // A gap is required only when the series reaches past the pause's end.
        if (last >= rig.pauseTo)
            assertTrue(gaps > 0);

        java.util.List<?> markers = markers(a);
        // Markers fall every 7200 s from 0 through the last x: a last x of 50000 gives 50000 /
        // 7200 + 1 = 7 markers, at 0 up to 43200.
        assertEquals(last / 7200 + 1, markers.size());
        for (Object m : markers) {
            com.androidplot.xy.XValueMarker marker = (com.androidplot.xy.XValueMarker) m;
            // Each marker's text must be the name of the work the server gives for that time; a
            // code with no listed work keeps name null.
            int code = h.server.getData().workAt(rig, dayStart + marker.getValue().intValue());
            String name = null;
            for (DataSet.Work w : h.server.getData().works)
                if (w.code == code)
                    name = w.name;
            assertEquals(0, marker.getValue().intValue() % 7200);
            assertEquals(name, marker.getText());
        }
    }

    /** Job 17: signed in again, the screen asks for the days since the newest it knows and adds them to the calendar. */
    @Test
    public void afterSigningInAgainTheNewDaysAreAdded() {
        // today is the current day's start in seconds; setting idleEvery to its day number is the
        // setting under which withoutDataTodayTheNewestDayIsChosen finds yesterday newest.
        long today = DataSet.dayStart(System.currentTimeMillis() / 1000);
        rig(101).idleEvery = (int) Math.round(today / 86400.0);
        CRigDetailsActivity a = openLoaded(101);
        int known = days(a);

        // Today's data has come meanwhile; the login screen tells the screen in front it is signed in again.
        rig(101).idleEvery = 0;
        // With idleEvery 0 today has data; onViewsReady is called directly, as after a new
        // sign-in, and exactly one more day must appear, today.
        a.onViewsReady();
        VideoScreen.waitFor(() -> days(a) == known + 1);
        boolean hasToday = false;
        for (Calendar d : a.dataManager.getEntryDates())
            hasToday |= DateUtils.packCalendar(d) == dayKey(0);
        assertTrue(hasToday);
    }

    /** Rule: with no data today the newest day with data is chosen. */
    @Test
    public void withoutDataTodayTheNewestDayIsChosen() {
        long today = DataSet.dayStart(System.currentTimeMillis() / 1000);
        // Under the same setting the newest day is yesterday, and it is both selected and loaded
        // into the storage header.
        rig(101).idleEvery = (int) Math.round(today / 86400.0);
        CRigDetailsActivity a = openLoaded(101);
        assertEquals(dayKey(-1), a.dataManager.getSelectedDayKey());
        assertEquals(dayKey(-1), AppState.getInstance().getStorageData().getHeader().dayKey);
    }

    /** Rule: an archive that cannot be read shows the load error (not a spinner until the retry). */
    @Test
    public void unreadableArchiveShowsTheLoadError() {
        // Clearing the data types after login leaves the archive unreadable; within 12 s the error
        // shows in the info text while the days are already known and the plot stays invisible.
        CRigDetailsActivity a = open(101, () -> h.server.getData().dataTypes.clear());
        String error = a.getString(R.string.rig_details_failed_to_load_archive_data);
        VideoScreen.waitFor(() -> error.equals(info(a)), 12000);
        assertTrue(a.dataManager.getEntryCount() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rig_details_textViewInfo).getVisibility());
        assertEquals(View.INVISIBLE, a.plot.getVisibility());
    }

    /** Job 7 with a day's second archive: trying again requests the archive picked in the days list, not the first. */
    @Test
    public void retryKeepsTheArchivePickedFromTheDaysList() {
        CRigDetailsActivity a = openLoaded(101);
        DataSet.User demo = h.server.getData().users.get(0);
        int rights = demo.rights;
        int first = archiveType();
        // Storage answers are cut off only after the first archive has loaded, so the failure hits
        // the request for item 1 of the days list.
        demo.rights = rights & ~0x800;
        a.findViewById(R.id.rig_details_buttonDaysList).performClick();
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        View root = a.getWindow().getDecorView();
        String again = a.getString(R.string.action_text_try_again);
        VideoScreen.waitFor(() -> findText(root, again) != null, 25000);

        demo.rights = rights;
        // After the retry the header's type must differ from the first archive's and the selected
        // index stay 1, so the retry repeats the picked archive.
        findText(root, again).performClick();
        VideoScreen.waitFor(() -> archiveType() != first && buttons(a).getChildCount() == dataType(archiveType()).channels.size());
        awaitPlot(a);
        assertEquals(1, a.dataManager.getSelectedIndex());
    }
}
