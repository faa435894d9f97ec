/*
 * Draws a vertical marker at an x value on an androidplot XYPlot, optionally with a text label in
 * a half-transparent boxed background. Both draw methods map the marker value to a pixel x through
 * the plot's x region, and return null when the bounds or value is missing or the x falls outside
 * the plot area. Each draw method that has text places its label with layoutLabel. layoutLabel
 * moves a label down until it clears the rectangles in the list it is given, so a caller that adds
 * each returned rectangle to that list gets labels that avoid each other. The text position is
 * fixed at an absolute offset of 3 from the top and cannot be changed.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.androidplot.ui.VerticalPosition;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.FontUtils;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;

import java.util.ArrayList;

public class LabeledMarker extends XValueMarker {

    /**
     * Shared fixed position; the overridden setTextPosition always applies this value, whatever it
     * is passed.
     */
    private static final VerticalPosition TEXT_POSITION =
            new VerticalPosition(3, VerticalPositioning.ABSOLUTE_FROM_TOP);

    /**
     * linePaint outlines label boxes in drawLabeledMarker, while the marker line itself is drawn
     * with the superclass getLinePaint(); backgroundPaint fills label boxes.
     */
    private final Paint linePaint = new Paint(), backgroundPaint;

    public LabeledMarker(Number value, String label) {
        super(value, label);

        linePaint.setStrokeWidth(1);
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // Alpha 127 of 255 makes the white fill about half transparent, so plot content shows
        // through the label box.
        backgroundPaint.setAlpha(127);

        // Goes through the overridden setter, which ignores its argument and applies
        // TEXT_POSITION.
        setTextPosition(TEXT_POSITION);
    }

    /**
     * Returns null for null or empty text, which callers treat as a height of 0.
     */
    private Rect measureText(final String text, final Paint paint) {
        if (text == null || text.length() == 0) {
            return null;
        }

        final Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        // The bottom is reset to top plus the full font height, so the height depends on the font
        // rather than on which glyphs the text contains.
        rect.bottom = rect.top + (int) FontUtils.getFontHeight(paint);

        return rect;
    }

    /**
     * Draws only the line and never paints the label. With text, the line starts below the label's
     * laid-out rectangle and that rectangle is returned for overlap tracking. Without text, the
     * line spans the whole plot height and null is returned.
     */
    public RectF drawLineMarker(Canvas canvas, XYPlot xyPlot, RectF plotArea,
                                ArrayList previousRectangles, RectRegion plotBounds) {
        if (plotBounds == null) {
            return null;
        }

        if (getValue() == null) {
            return null;
        }

        final float xpix = (float) plotBounds.getxRegion()
                .transform(getValue().doubleValue(), plotArea.left, plotArea.right, false);

        // Values that map outside the plot area draw nothing.
        if (xpix < plotArea.left || xpix > plotArea.right) {
            return null;
        }

        final RectF textRect;

        if (getText() != null) {
            final float top = getTextPosition().getPixelValue(plotArea.height()) + plotArea.top;

            // The plot title's height is added as a downward offset so labels sit below the title;
            // with no title text the offset is 0.
            final Rect rect = measureText(xyPlot.getTitle().getText(),
                    xyPlot.getTitle().getLabelPaint());

            textRect = layoutLabel(getText(), plotArea, xpix, top, previousRectangles,
                    rect != null ? rect.height() : 0);

            canvas.drawLine(xpix, textRect.bottom, xpix, plotArea.bottom, getLinePaint());
        } else {
            canvas.drawLine(xpix, plotArea.top, xpix, plotArea.bottom, getLinePaint());

            return null;
        }

        return textRect;
    }

    /**
     * Paints only the label box and text, with no line. Without text it returns null, so nothing
     * is added for overlap tracking.
     */
    public RectF drawLabeledMarker(Canvas canvas, XYPlot xyPlot, RectF plotArea,
                                   ArrayList previousRectangles, RectRegion plotBounds) {
        if (plotBounds == null) {
            return null;
        }

        if (getValue() == null) {
            return null;
        }

        final float xpix = (float) plotBounds.getxRegion()
                .transform(getValue().doubleValue(), plotArea.left, plotArea.right, false);

        if (xpix < plotArea.left || xpix > plotArea.right) {
            return null;
        }

        final RectF textRect;

        if (getText() != null) {
            final float top = getTextPosition().getPixelValue(plotArea.height()) + plotArea.top;

            final Rect rect = measureText(xyPlot.getTitle().getText(),
                    xyPlot.getTitle().getLabelPaint());

            textRect = layoutLabel(getText(), plotArea, xpix, top, previousRectangles,
                    rect != null ? rect.height() : 0);

            // Fill first, then the border, so the outline stays visible on top of the translucent
            // fill.
            canvas.drawRect(textRect, backgroundPaint);
            canvas.drawRect(textRect, linePaint);

            // Moves the baseline so the span from ascent to descent is centered on the box.
            // Example: ascent -12 and descent 4 give 16 / 2 - 4 = 4, so the baseline sits 4 pixels
            // below centerY.
            final float verticalOffset = (getTextPaint().descent()
                    - getTextPaint().ascent()) / 2 - getTextPaint().descent();

            canvas.drawText(getText(), textRect.centerX(),
                    textRect.centerY() + verticalOffset, getTextPaint());
        } else {
            return null;
        }

        return textRect;
    }

    /**
     * Returns the label rectangle for the given marker x and row top, moved down past overlapping
     * earlier rectangles and pulled left if it passes the plot's right edge.
     */
    protected RectF layoutLabel(final String text, final RectF plotArea,
                                final float xpix, final float top,
                                final ArrayList previousRectangles, final int titleHeight) {
        if (getText() == null) {
            return null;
        }

        // first layout the label in its desired position
        final RectF textRect = new RectF(measureText(text, getTextPaint()));

        // The left edge sits on the marker x, so the label extends to the right of the line; the
        // top is pushed down by the title height.
        textRect.offsetTo(xpix, top + titleHeight);

        // Adds 6 dp of width as horizontal padding.
        textRect.right += PixelUtils.dpToPix(6);

        // Keeps the box at least square: a 10-wide, 20-high rectangle becomes 20 wide.
        if (textRect.width() < textRect.height()) {
            textRect.right = textRect.left + textRect.height();
        }

        if (previousRectangles != null && previousRectangles.size() > 0) {
            boolean overlap = false;
            // Scans the newest rectangles first. An overlap counts only against a rectangle with
            // the same top, and that rectangle is widened by 2 pixels on the right so labels with
            // a gap under 2 pixels also count as overlapping.
            for (int i = previousRectangles.size() - 1; i > -1; i--) {
                final RectF previousRect = (RectF) previousRectangles.get(i);

                final RectF adjustedRect = new RectF(previousRect);

                adjustedRect.right += 2;

                if (textRect.top == previousRect.top && RectF.intersects(adjustedRect, textRect)) {
                    overlap = true;
                    break;
                }
            }

            if (overlap) {
                // Restarts 4 pixels below the most recently added rectangle, not below the one
                // that overlapped.
                final RectF previousRect =
                        (RectF) previousRectangles.get(previousRectangles.size() - 1);

                final float height = textRect.height();

                textRect.top = previousRect.bottom + 4;
                textRect.bottom = textRect.top + height;

                boolean stillOverlaps = true;

                // move the label down until it no longer intersects any previous label
                while (stillOverlaps) {
                    stillOverlaps = false;

                    // Each hit moves the label down by its own height and starts a new pass; the
                    // loop ends when a full pass finds no intersection.
                    for (int i = previousRectangles.size() - 1; i > -1 && !stillOverlaps; i--) {
                        final RectF earlierRect = (RectF) previousRectangles.get(i);
                        if (RectF.intersects(earlierRect, textRect)) {
                            stillOverlaps = true;
                            textRect.offset(0, height);
                        }
                    }
                }
            }
        }

        // offset textRect so it fits in the plotArea
        if (textRect.right > plotArea.right) {
            // Shifts the box left by the overflow: a right edge of 510 against a plot edge of 500
            // moves it 10 pixels left. The left and bottom edges are not adjusted.
            final float overflow = textRect.right - plotArea.right;

            textRect.offset(- overflow, 0);
        }

        return textRect;
    }

    /**
     * Paint.setColor also replaces the alpha, so the default 127 transparency is lost unless the
     * new color carries its own alpha.
     */
    public final void setBackgroundColor(final int color) {
        backgroundPaint.setColor(color);
    }

    @Override
    public void setTextPosition(VerticalPosition textPosition) {
        super.setTextPosition(TEXT_POSITION);
    }
}
