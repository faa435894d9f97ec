package ru.jaldarel.ascmanager.gui.video.playlist_player.auxs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import app.ui.DisplayUtils;
import gesture.MultiPointerGestureDetector;
import model.TimeInterval;

/**
 * Day timeline slider whose progress is seconds from 0 to 86400. Covered intervals are drawn as
 * vertical lines under the thumb.
 */
public final class CTimeSlider extends AppCompatSeekBar {
    public boolean tracking;
    public int pendingValue;
    private MultiPointerGestureDetector dragDetector;
    private TimeSliderChangeListener timeChangeListener;
    private ThumbDraggingListener thumbListener;
    private List timeIntervals;
    private Paint linePaint;
    private List intervalMarks = new ArrayList();

    /**
     * Rounds an odd value up by one, e.g. 5 becomes 6, so half the thumb width is a whole pixel.
     */
    private int makeEven(int value) {
        if (value % 2 != 0) {
            return value + 1;
        } else {
            return value;
        }
    }

    public final void setTimeIntervals(List<TimeInterval> intervals) {
        timeIntervals = intervals;
    }

    public CTimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        initSlider();
    }

    /**
     * @return width in pixels
     */
    public final int getThumbWidth() {
        return makeEven((int) DisplayUtils.dpToPx(getResources(), 2));
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (oldHeight != newHeight) {
            // The thumb is rebuilt only when the height changes, so it always spans the full view
            // height.
            setThumbWithHeight(newHeight);
        }
    }

    private void setThumbWithHeight(int targetHeight) {
        // Skips a zero height, which is reported before the first layout.
        if (targetHeight <= 0) return;
        ShapeDrawable thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(Color.parseColor("#f9bb5e"));
        thumb.setIntrinsicWidth(getThumbWidth());
        thumb.setIntrinsicHeight(targetHeight);
        setThumb(thumb);
        // A zero offset pairs with the zero padding set in initSlider.
        setThumbOffset(0);
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        aCanvas.save();
        if (timeIntervals != null && timeIntervals.size() > 0) {
            /* 1. Calculate points corresponding to intervals */
            final int NUM_POINTS = getWidth() - getThumbWidth();
            for (int i = 0; i < NUM_POINTS; i++) {
                intervalMarks.add(0);
            }
            for (int i = 0; i < timeIntervals.size(); i++) {
                TimeInterval interval = ((TimeInterval) timeIntervals.get(i));
                int intervalStart = interval.start;
                if (intervalStart < 86400) {
                    // Maps seconds to points. With 720 points, start 3600 and duration 1800 give
                    // 30 and 45, so points 30 to 44 are marked. The int product fits only while
                    // NUM_POINTS stays below about 24,800.
                    int startInt = (intervalStart * NUM_POINTS) / 86400;
                    int endInt = ((intervalStart + interval.duration) * NUM_POINTS) / 86400;
                    // An interval running past midnight is cut at the last point.
                    if (endInt > NUM_POINTS) {
                        endInt = NUM_POINTS;
                    }
                    // The start point is marked even for a zero-length interval, so it still shows
                    // one line.
                    intervalMarks.set(startInt, 1);
                    for (int j = startInt + 1; j < endInt; j++) {
                        intervalMarks.set(j, 1);
                    }
                }
            }

            /* 2. Draw lines with marked positions
            *  Now intervalMarks stores {1/0/ ...} sequence: 1 -> position is covered by an interval
            */

            int linePaddingPx = (int) DisplayUtils.dpToPx(getResources(), 3);
            // Shifts lines by half the thumb width so point i lines up with the thumb's center.
            int leftAdditionalPadding = getThumbWidth() / 2;
            for (int i = 0; i < intervalMarks.size(); i++) {
                if (((Integer) intervalMarks.get(i)).equals(1)) {
                    aCanvas.drawLine(i + leftAdditionalPadding, linePaddingPx, i + leftAdditionalPadding, getHeight() - linePaddingPx, linePaint);
                }
            }
        }
        // Cleared on every frame so the next draw rebuilds the list for the current width.
        intervalMarks.clear();
        aCanvas.restore();
        // Drawing the seek bar after the lines keeps the thumb on top.
        super.onDraw(aCanvas);
    }

    private void initSlider() {
        // Progress is counted in seconds: 86400 is one day.
        setMax(86400);
        setValue(0);
        // setMin exists only from API 26. On older releases the minimum stays 0, matching getMin
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setMin(0);
        }
        // Transparent background
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        setPadding(0, 0, 0, 0);

        // Lines paint
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(Color.parseColor("#2672CF"));
        linePaint.setStrokeWidth(1);

        /*
            Gesture detector reporting thumb dragging
        */
        dragDetector = new MultiPointerGestureDetector(getContext(), new MultiPointerGestureDetector.OnMultiPointerGestureListener() {

            @Override
            public boolean onMove(MultiPointerGestureDetector aDetector, int pointersCount, PointF focusPoint, PointF aTransDelta) {
                if (thumbListener != null && isEnabled()) {
                    // The horizontal translation delta is truncated to whole pixels.
                    thumbListener.onThumbMoved(CTimeSlider.this, getValue(), (int) aTransDelta.x);
                }
                return true;
            }

            @Override
            public boolean onBegin(MultiPointerGestureDetector aDetector) {
                if (thumbListener != null && isEnabled()) {
                    thumbListener.onThumbPressed(CTimeSlider.this, getValue());
                }
                return true;
            }

            @Override
            public void onEnd(MultiPointerGestureDetector aDetector) {
                if (thumbListener != null && isEnabled()) {
                    thumbListener.onThumbReleased(CTimeSlider.this, getValue());
                }
            }
        });
        // Calls super directly because the override below discards listeners. Progress reports
        // come only from setProgressAnimated and the end of a drag.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                if (timeChangeListener != null) {
                    timeChangeListener.onStartTracking(CTimeSlider.this, getValue());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                if (timeChangeListener != null) {
                    timeChangeListener.onStopTracking(CTimeSlider.this, getValue());
                }
                // The value the drag ended at is then reported as progress.
                if (timeChangeListener != null) {
                    timeChangeListener.onProgressChanged(CTimeSlider.this, getValue());
                }
            }
        });
    }

    public final void setValue(int value) {
        setProgressAnimated(value, false);
    }

    /**
     * Animation is available only from API 24. The listener is told of every call, even when the
     * value is unchanged.
     */
    public final void setProgressAnimated(int progress, boolean animate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.setProgress(progress, animate);
        } else {
            super.setProgress(progress);
        }
        if (timeChangeListener != null) {
            timeChangeListener.onProgressChanged(this, progress);
        }
    }

    public final int getValue() {
        return (getProgress());
    }

    @Override
    public synchronized int getMin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return super.getMin();
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both the seek bar and the gesture detector see every event. Returning true keeps the
        // rest of the gesture coming here.
        super.onTouchEvent(event);
        if (dragDetector != null) {
            dragDetector.onTouchEvent(event);
        }
        return true;
    }

    /* ====================================================
     * Time slider change listener
     * ====================================================
     */
    // The standard seek bar listener is ignored; use setOnTimeSliderChangeListener instead
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {

    }

    public interface TimeSliderChangeListener {
        /**
         * Notification that the time dragging has started.
         *
         * @param aSlider The TimeSlider in which dragging has started
         */
        public void onStartTracking(CTimeSlider aSlider, int progressSeconds);

        /**
         * Notification that the time dragging has finished.
         *
         * @param aSlider The TimeSlider in which dragging has finished
         */
        public void onStopTracking(CTimeSlider aSlider, int progressSeconds);

        /**
         * Notification that time progress value has been changed.
         *
         * @param aSlider The TimeSlider whose progress has changed
         * @param aProgressSeconds The current progress value location in seconds
         */
        public void onProgressChanged(CTimeSlider aSlider, int aProgressSeconds);
    }

    public final void setOnTimeSliderChangeListener(TimeSliderChangeListener aListener) {
        timeChangeListener = aListener;
    }

    /* ===================================================
     * Thumb Dragging Listener
     * ===================================================
     */
    public interface ThumbDraggingListener {
        /**
         * Notification that the time dragging has started.
         *
         * @param aSlider The TimeSlider in which dragging has started
         */
        public void onThumbPressed(CTimeSlider aSlider, int progressSeconds);

        /**
         * Notification that the time dragging has finished.
         *
         * @param aSlider The TimeSlider in which dragging has finished
         */
        public void onThumbReleased(CTimeSlider aSlider, int progressSeconds);

        /**
         * Notification that time progress value has been changed.
         *
         * @param aSlider The TimeSlider whose progress has changed
         * @param aProgressSeconds The current progress value location in seconds
         */
        public void onThumbMoved(CTimeSlider aSlider, int aProgressSeconds, int aXOffset);
    }

    public final void setOnTimeSliderThumbDraggingListener(ThumbDraggingListener aListener) {
        thumbListener = aListener;
    }
}
