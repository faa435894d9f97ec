/*
 * Pins down small rules the rig details screen relies on, calling each helper directly with no
 * login or server: day keys in DateUtils, the query XML built by DayQuery and DayRangeQuery, step
 * insertion by ValueGapFiller, the layer colour palette, DataSeries snapshots, the colour of the
 * LetterAWidget toggle, and CalendarModel selection before any data arrives. The tests share no
 * state. The Robolectric runner supplies the Android classes several of them touch, such as Color,
 * the activity and the default locale.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.calendar.CalendarModel;
import app.chart.series.DataSeries;
import app.chart.widget.LetterAWidget;
import app.query.DayQuery;
import app.query.DayRangeQuery;
import app.series.ValueGapFiller;
import app.util.DateUtils;

/** The rules the rig details jobs rest on (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class RigDetailsRulesTest {

    /** Day keys survive a round trip over month and year ends; a month's range covers its days. */
    @Test
    public void dayAndMonthKeys() {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so both the packed key and the unpacked Calendar
        // stand at midnight with zero milliseconds. Without it the two getTimeInMillis values
        // would differ by the time the test ran.
        day.clear();
        day.set(2024, Calendar.DECEMBER, 31);
        int key = DateUtils.packCalendar(day);
        assertEquals(day.getTimeInMillis(), DateUtils.unpackDate(key).getTimeInMillis());
        // One day past the last day of a year must roll both the month and the year.
        // packDateChecked takes the day, the 1-based month and the year.
        assertEquals(DateUtils.packDateChecked(1, 1, 2025), DateUtils.packCalendarOffset(day, 1));
        assertEquals(2025, DateUtils.unpackDate(DateUtils.packDateChecked(1, 1, 2025)).get(Calendar.YEAR));

        // dayRangeOfMonth takes a 1-based month and returns the first and last day keys. Keys of
        // consecutive days differ by one, so in a leap year February's 29 days give a difference
        // of 28.
        int[] february = DateUtils.dayRangeOfMonth(2, 2024);
        assertEquals(28, february[1] - february[0]);
        assertEquals(DateUtils.packDateChecked(1, 2, 2024), february[0]);
        assertEquals(DateUtils.packDateChecked(29, 2, 2024), february[1]);
    }

    /** The storage queries keep ASCII digits whatever the user's locale. */
    @Test
    public void queriesUseAsciiDigitsInEveryLocale() {
        Locale before = Locale.getDefault();
        try {
            // Arabic (Egypt) formats numbers with Arabic-Indic digits by default, so any
            // locale-dependent formatting inside build() would change the digits in the XML.
            Locale.setDefault(new Locale("ar", "EG"));
            assertEquals("<Query Brigade=\"101\" DataType=\"2\" CRC=\"0\" Day=\"13711\" />",
                    new DayQuery(101, 13711, 2, 0).build());
            assertEquals("<Query Brigade=\"101\" DataType=\"0\" CRC=\"0\" Day1=\"13700\" Day2=\"13711\" IncludeDays=\"True\" />",
                    new DayRangeQuery(13700, 13711, 101, 0, 0, true).build());
        } finally {
            // Restoring the default in finally keeps the Arabic locale from leaking into later
            // tests that run in the same JVM.
            Locale.setDefault(before);
        }
    }

    /** A change of value between two recorded points is drawn as a step; gaps (nulls) stay gaps. */
    @Test
    public void stepsBetweenValuesAndGapsKept() {
        List<Number> x = new ArrayList<>(Arrays.asList(0, 60, 120, 180, 240));
        List<Number> y = new ArrayList<>(Arrays.asList(10, 10, 20, null, 30));
        // The filler edits both lists in place, so they must be mutable ArrayLists. The value
        // changes from 10 at x=60 to 20 at x=120, so the point (120, 10) is inserted before (120,
        // 20), making a vertical step. The null at 180 and the 30 after it get no step, because
        // one side of each pair is a gap. The lists grow from five entries to six.
        new ValueGapFiller().onListsChanged(x, y);
        assertEquals(Arrays.asList(0, 60, 120, 120, 180, 240), x);
        assertEquals(Arrays.asList(10, 10, 10, 20, null, 30), y);
    }

    /** Each layer gets its own of the four colours; a fifth shares the first; a released colour is given again. */
    @Test
    public void layerColours() {
        // get() without setup() only constructs the activity, which is enough to reach the palette
        // field directly from this package.
        CRigDetailsActivity.ColorPalette palette =
                Robolectric.buildActivity(CRigDetailsActivity.class).get().colorPalette;
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            colours[i] = palette.colorFor(i);
            for (int j = 0; j < i; j++)
                assertNotEquals(colours[j], colours[i]);
        }
        // With all four colours taken, layer 9 is the fifth layer asked for and gets the first
        // colour. Asking again for layer 2 returns the colour it already holds, not a new one.
        assertEquals(colours[0], palette.colorFor(9));
        assertEquals(colours[2], palette.colorFor(2));
        palette.release(2);
        // Once layer 2 is released, its colour is free again and goes to the next new layer.
        assertEquals(colours[2], palette.colorFor(7));
    }

    /** An hour-count snapshot set empty after one with points holds no points, not the old ones. */
    @Test
    public void anEmptySnapshotReplacesTheEarlierOne() {
        DataSeries series = new DataSeries("");
        series.setSnapshot(new ArrayList<>(Arrays.asList(3600, 7200)));
        // An empty list still counts as a set snapshot: isSnapshotSet stays true and the two
        // earlier points are gone.
        series.setSnapshot(new ArrayList<>());
        assertTrue(series.isSnapshotSet());
        assertTrue(series.getSnapshot().isEmpty());
    }

    /** The "A" toggle shows its highlight colour while checked and grey while not. */
    @Test
    public void theAToggleShowsItsHighlightColourWhenChecked() {
        // PixelUtils needs a context before the widget converts sizes, so it is initialised first.
        PixelUtils.init(RuntimeEnvironment.getApplication());
        LetterAWidget a = new LetterAWidget(new LayoutManager(), new Size(24, SizeMode.ABSOLUTE, 24, SizeMode.ABSOLUTE));
        a.setHighlightColor(Color.YELLOW);
        a.setChecked(true);
        // Masking with 0xFFFFFF compares only the RGB part, so any alpha the widget applies to its
        // paint does not matter.
        assertEquals(Color.YELLOW & 0xFFFFFF, a.getBackgroundPaint().getColor() & 0xFFFFFF);
        a.setChecked(false);
        assertEquals(0xCCCCCC, a.getBackgroundPaint().getColor() & 0xFFFFFF);
    }

    /** A day picked before the first lists have come is shown as a day without data. */
    @Test
    public void aDayPickedBeforeTheListsIsADayWithoutData() {
        CalendarModel model = new CalendarModel(101);
        try {
            Calendar day = Calendar.getInstance();
            // No lists have arrived yet, so the model settles at once with today as the selected
            // day.
            model.selectMonth(day);
            assertTrue(model.isSettled());
            assertEquals(DateUtils.packCalendar(day), model.getSelectedDayKey());
        } finally {
            // Unregistering in finally keeps the model's observer from outliving the test, even
            // when an assertion fails.
            model.unregisterObserver();
        }
    }
}
