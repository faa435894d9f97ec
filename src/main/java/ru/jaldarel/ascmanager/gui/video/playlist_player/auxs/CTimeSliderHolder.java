/*
 * Draws a 24-hour ruler above a CTimeSlider child: a tick at each hour boundary, hour numbers
 * above the ticks, and a gray line beneath them. The first CTimeSlider added as a child is
 * captured in onViewAdded. The holder then forwards touches, enabled state and invalidations to
 * it. draw measures everything from that child's frame and thumb width, so the ruler appears only
 * once such a child exists.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player.auxs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.DisplayUtils;

import java.util.Locale;

/**
 * May be used to place as a container for timeSlider. To display ruler
 */
public final class CTimeSliderHolder extends RelativeLayout {

    private Paint gridPaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CTimeSlider slider;

    /**
     * Rounds odd values up, so 5 becomes 6 and 6 stays 6, which lets tickWidth / 2 land on a whole
     * pixel.
     */
    private int roundToEven(int aSource) {
        if (aSource % 2 != 0) {
            return aSource + 1;
        } else {
            return aSource;
        }
    }

    private int getTickHeight() {
        return roundToEven((int) DisplayUtils.dpToPx(getResources(), 7));
    }

    /**
     * @return Width in pixels
     */
    private int getTickWidth() {
        return roundToEven((int) DisplayUtils.dpToPx(getResources(), 2));
    }

    public CTimeSliderHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // A ViewGroup skips its own drawing by default, and the overridden draw below would not
        // run without this.
        setWillNotDraw(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DisplayUtils.spToPx(getResources(), 12));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas aCanvas) {
        super.draw(aCanvas);
        if (slider == null) return;

        // The right edge is pulled in by the thumb width, the same amount CTimeSlider subtracts
        // from its width when placing interval marks, so the hour ticks line up with those marks.
        Rect sliderFrame = new Rect(slider.getLeft(), slider.getTop(), slider.getRight() - slider.getThumbWidth(), slider.getBottom());

        int tickWidth = getTickWidth();
        int tickHeight = getTickHeight();
        // This is the width of one hour; a 480 px frame gives 20 px per hour.
        float markerWidth = sliderFrame.width() / (float) (24);

        int lineWidth = (int) DisplayUtils.dpToPx(getResources(), 1);
        int lineOffset = (int) DisplayUtils.dpToPx(getResources(), 2);

        // Counting up from the holder's bottom, this skips past the slider's height, the 1 dp line
        // and the 2 dp gap, and then the tick height. The result places the ticks just above the
        // line.
        int topY = getHeight() - sliderFrame.height() - tickHeight - lineWidth - lineOffset;
        int bottomY = topY + tickHeight;

        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(0);

        boolean leadingZeroedHourTitles;

        // When an hour is narrower than 1.25 times the width of a two-digit number, only even
        // hours are labelled. For example, 20 px against an 18 px "99" gives 1.11, so every other
        // label is left out.
        if ((markerWidth / textPaint.measureText("99")) < 1.25f) {
            leadingZeroedHourTitles = false;
        } else {
            leadingZeroedHourTitles = true;
        }

        // The bound is inclusive, giving 25 ticks, and the tick for hour 24 falls on the frame's
        // right edge.
        for (int i = 0; i <= 24; i++) {
            float leftOffset = i * markerWidth;
            float leftX = sliderFrame.left + leftOffset;
            float rightX = leftX + tickWidth;
            aCanvas.drawRect(leftX, topY, rightX, bottomY, gridPaint);
            String formatString = String.format(Locale.getDefault(), "%02d", i);
            Rect targetBounds = new Rect();
            textPaint.getTextBounds(formatString, 0, formatString.length(), targetBounds);
            boolean render;
            if (leadingZeroedHourTitles) {
                render = true;
            } else {
                render = (i == 0 || i == 24 || (i % 2 == 0));
            }
            if (render) {
                float baseLinePos = topY - targetBounds.height() - lineOffset;
                // The text is centered on the tick. Its baseline works out to half the text height
                // plus lineOffset above the tick tops.
                aCanvas.drawText(formatString,  leftX + (tickWidth / 2), baseLinePos + targetBounds.height() / 2f, textPaint);
            }
        }

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setColor(Color.LTGRAY);

        int lineY = getHeight() - sliderFrame.height() - lineOffset;
        // The gray line spans the holder's full width, not just the slider frame.
        aCanvas.drawLine(0, lineY - lineWidth, getWidth(), lineY - lineWidth, gridPaint);
    }

    @Override
    public void invalidate() {
        // This also redraws the slider, so its interval marks refresh together with the ruler.
        if (!(slider == null)) {
            slider.invalidate();
        }
        super.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Every touch on the holder is also handed to the slider and is always reported as
        // consumed.
        super.onTouchEvent(aEvent);
        if (!(slider == null)) {
            slider.onTouchEvent(aEvent);
        }
        return true;
    }

    @Override
    public void onViewAdded(View aView) {
        super.onViewAdded(aView);
        // Only the first CTimeSlider added is captured; any later ones are ignored.
        if (slider == null && (aView instanceof CTimeSlider)) {
            slider = (CTimeSlider) aView;
        }
    }

    @Override
    public void setEnabled(boolean aEnabled) {
        super.setEnabled(aEnabled);
        if (!(slider == null)) {
            slider.setEnabled(aEnabled);
        }
    }
}
