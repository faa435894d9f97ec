/*
 * Wraps the library date picker dialog around a CalendarModel: the model gives the starting date
 * and the dates to highlight, and a picked date goes back to it through selectMonth. init must
 * run, via newInstance, before showDialog, which shows nothing without a model or when the model
 * has no entries. onCreateView hides the selected-date header and the done bar, sets the
 * background colour, and hooks a scroll listener to the month list. It keeps that list so
 * highlightDates can redraw visible months. While the list scrolls sideways, the listener reports
 * the first and last visible months to the MonthChangeListener and skips repeats of the same pair.
 */
package datepicker;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarModel;

import com.wdullaer.materialdatetimepicker.date.AccessibleDateAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DayPickerGroup;
import com.wdullaer.materialdatetimepicker.date.DayPickerView;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;
import com.wdullaer.materialdatetimepicker.date.MonthView;

import com.wdullaer.materialdatetimepicker.Utils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;

import ru.jaldarel.ascmanager.R;

public final class HighlightedDatePicker extends DatePickerDialog {

    /**
     * Stays null until onCreateView finds the month list, so highlightDates can add days before
     * then but cannot redraw.
     */
    private DayPickerView monthList = null;
    private CalendarModel calendarModel = null;
    /**
     * Packed year/month keys of the last reported first and last visible months; -1 matches no
     * real key, so the first sideways scroll always reports.
     */
    private int lastStartKey = -1;
    private int lastEndKey = -1;
    /**
     * Optional; when null, scroll changes are tracked but reported to no one.
     */
    private MonthChangeListener rangeListener = null;

    // ------------------------------------------------------------------------------------------------

    public static HighlightedDatePicker newInstance(CalendarModel model) {

        HighlightedDatePicker dialog = new HighlightedDatePicker();
        dialog.init(model);

        return dialog;

    }

    // ------------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public void highlightDates(Calendar[] selectedDays) {

        // Adds days to the superclass's private highlightedDays set through reflection, then
        // redraws the visible months so they show at once. Any exception, including a missing
        // field or a failed cast, ends the method quietly.
        try {
            Class aClass = DatePickerDialog.class;
            Field declaredField;

            // auto highlight days
            declaredField = aClass.getDeclaredField("highlightedDays");
            if (!declaredField.isAccessible()) {
                declaredField.setAccessible(true);
            }

            // A null set means there is nowhere to add, so nothing is highlighted or redrawn.
            HashSet autoHighlightDays = (HashSet) declaredField.get(this);
            if (autoHighlightDays == null) {
                return;
            }

            // Each day is cloned before trimming to midnight, so the caller's Calendars keep their
            // time while the set gets day-only values.
            for (Calendar day : selectedDays) {
                autoHighlightDays.add(Utils.trimToMidnight((Calendar) day.clone()));
            }

            // Before onCreateView or after the dialog is detached, the set is updated but there is
            // no list to redraw.
            if (getActivity() == null || monthList == null)
                return;

            LinearLayoutManager layoutManager;
            if (monthList.getLayoutManager() instanceof LinearLayoutManager) {
                layoutManager = (LinearLayoutManager) monthList.getLayoutManager();
            } else {
                layoutManager = null;
            }

            if (layoutManager == null)
                return;

            // Only positions on screen are redrawn; a first position past the last, as when
            // nothing is laid out, means there is nothing to redraw.
            int firstVis = layoutManager.findFirstVisibleItemPosition(), lastVis = layoutManager.findLastVisibleItemPosition();
            if (firstVis > lastVis)
                return;

            MonthView child;

            for (int i = firstVis; i <= lastVis; i++) {
                child = (MonthView) layoutManager.findViewByPosition(i);
                if (child != null)
                    child.invalidate();
            }

        } catch (Exception ignored) {
        }

    }

    // ------------------------------------------------------------------------------------------------

    public void init(CalendarModel model) {

        // model must not be null, because it is read here before any check.
        super.initialize(null, model.getSelectedDate());
        // The model is stored after initialize, so the getSelectedDay override falls back to the
        // superclass during that call.
        calendarModel = model;

        setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
        autoDismiss(true);
        vibrate(false);
        setVersion(DatePickerDialog.Version.VERSION_1);
        // The month list starts at the start year, so it must agree with getMinYear below.
        setYearRange(getMinYear(), getMaxYear());
        // The picked day is given back as a Calendar from getInstance, so its hour and minute are
        // those of the moment of picking.
        setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);

                calendarModel.selectMonth(calendar);
            }
        });

        // Entry dates go through the library's own setHighlightedDays here; highlightDates is for
        // adding dates later.
        if (calendarModel != null) {
            Calendar[] selectedDays = calendarModel.getEntryDates();
            if (selectedDays != null)
                setHighlightedDays(selectedDays);
        }

    }

    public void setRangeListener(MonthChangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    public interface MonthChangeListener {
        void onMonthChanged(int month, int year);
    }

    public void showDialog(FragmentManager fm) {

        // Both checks keep the dialog closed when there would be nothing to show.
        if (calendarModel == null) {
            return;
        }

        // The dialog is never shown without a model or when the model has no dates.
        if (calendarModel.getEntryCount() == 0) {
            return;
        }

        super.show(fm, "DatePickerDialog");
    }

    @Override
    public int getMinYear() {
        return 2000;
    }

    // ------------------------------------------------------------------------------------------------

    @Override
    public MonthAdapter.CalendarDay getSelectedDay() {
        if (calendarModel != null) {
            // Built fresh from the model on each call, so the dialog always marks the model's
            // current date rather than one it stored.
            return new MonthAdapter.CalendarDay(calendarModel.getSelectedDate(), getTimeZone());
        }

        return super.getSelectedDay();
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout dayPickerSelectedDateLayout = (LinearLayout) view.findViewById(R.id.mdtp_day_picker_selected_date_layout);
        TextView datePickerHeader = (TextView) view.findViewById(R.id.mdtp_date_picker_header);

        if (dayPickerSelectedDateLayout != null && dayPickerSelectedDateLayout.getParent() != null) {
            ViewParent parent = dayPickerSelectedDateLayout.getParent();

            if (parent != null && parent instanceof LinearLayout)
            {
                LinearLayout parentLayout = (LinearLayout)parent;

                // When the header's parent holds just the selected-date layout and the header, the
                // whole parent is hidden; otherwise only those two views are, leaving any other
                // children visible.
                if (parentLayout.getChildCount() == 2 && datePickerHeader != null) {
                    parentLayout.setVisibility(View.GONE);
                } else {
                    dayPickerSelectedDateLayout.setVisibility(View.GONE);

                    if (datePickerHeader != null)
                        datePickerHeader.setVisibility(View.GONE);
                }
            }
        }

        // Hiding the done bar leaves picking a day, with auto-dismiss, as the only way to close
        // with a result.
        LinearLayout doneBackground = (LinearLayout) view.findViewById(R.id.mdtp_done_background);

        if (doneBackground != null) {
            doneBackground.setVisibility(View.GONE);
        }

        // The root and the animator both get the colour, so no library background shows around the
        // month pages.
        int bgColor = getResources().getColor(R.color.defaultBackgroundColor);

        AccessibleDateAnimator animator = (AccessibleDateAnimator) view.findViewById(R.id.mdtp_animator);
        view.setBackgroundColor(bgColor);
        animator.setBackgroundColor(bgColor);

        // Stops at the first DayPickerView found, directly or as the first child of a
        // DayPickerGroup.
        for (int i = 0; i < animator.getChildCount(); i++)
        {
            View child = animator.getChildAt(i);
            // The day list sits inside a DayPickerGroup, as its first child.
            if (child instanceof DayPickerGroup)
                child = ((DayPickerGroup) child).getChildAt(0);
            if (!(child instanceof DayPickerView))
                continue;

            // Only the first DayPickerView child gets the listener, and it is also the list that
            // highlightDates redraws.
            monthList = (DayPickerView)child;
            monthList.addOnScrollListener(scrollListener);
            break;
        }

        return view;
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public int getMaxYear() {
        return 2100;
    }

    //--------------------------------------------------------------------------------------------

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only sideways movement can change the visible months, as the list is set to scroll
            // horizontally.
            if (dx == 0)
                return;

            if (!(recyclerView instanceof DayPickerView))
                return;

            LinearLayoutManager layoutManager;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            } else {
                layoutManager = null;
            }

            if (layoutManager == null)
                return;

            // The first and last visible positions give the range of months, partly or fully on
            // screen.
            int firstVis = layoutManager.findFirstVisibleItemPosition(), lastVis = layoutManager.findLastVisibleItemPosition();

            MonthView child1 = (MonthView) layoutManager.findViewByPosition(firstVis);
            MonthView child2 = (MonthView) layoutManager.findViewByPosition(lastVis);

            // Either view can be missing while items are laid out; then the scroll is not
            // reported.
            if (child1 == null || child2 == null)
                return;

            // Listeners get MonthView's month plus one, together with its year.
            int month1 = child1.getMonth() + 1;
            int year1 = child1.getYear();
            int month2 = child2.getMonth() + 1;
            int year2 = child2.getYear();

            // year and month packed into one key
            int key1 = (year1 << 4) | month1,
                    key2 = (year2 << 4) | month2;

            // Small scrolls inside the same pair of months call this often; the stored keys
            // suppress repeat reports.
            if (key1 == lastStartKey && key2 == lastEndKey)
                return; //nothing is changing

            lastStartKey = key1;
            lastEndKey = key2;

            if (rangeListener != null) {
                rangeListener.onMonthChanged(month1, year1);
                // lastEndKey now equals key2, so the second month is reported only when two
                // different months are visible; one fully shown month yields one call.
                if (key1 != lastEndKey) {
                    rangeListener.onMonthChanged(month2, year2);
                }
            }
        }
    };
}
