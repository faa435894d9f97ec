/*
 * Sets up an androidplot XY series to be drawn by LineRenderer with an antialiased stroke paint
 * one dp wide. The constructor builds that paint from the given color, and a null color leaves it
 * absent until getLinePaint fills it in.
 */
package chart.format;

import android.graphics.Paint;

import chart.renderer.LineRenderer;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;

/**
 * <p>
 * Форматтер XY-серии для отрисовки линии
 * </p>
 */
public final class LineSeriesFormatter extends XYSeriesFormatter {

    protected Paint linePaint;

    public LineSeriesFormatter(Integer color) {
        super();
        initLinePaint(color);
    }

    @Override
    public Class getRendererClass() {
        return LineRenderer.class;
    }

    /**
     * When the constructor got a null color, the first call here builds a paint with color 0, and
     * hasLinePaint then reports true from that point on.
     */
    public Paint getLinePaint() {
        if (linePaint == null) {
            initLinePaint(0);
        }
        return linePaint;
    }

    public boolean hasLinePaint() {
        return linePaint != null;
    }

    @Override
    public SeriesRenderer doGetRendererInstance(Plot plot) {
        // The cast throws ClassCastException if the plot is not an XYPlot.
        return doGetRendererInstance((XYPlot) plot);
    }

    public SeriesRenderer doGetRendererInstance(final XYPlot plot) {
        return new LineRenderer(plot);
    }

    protected void initLinePaint(Integer pathColor) {
        if (pathColor == null) {
            linePaint = null;
        } else {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(PixelUtils.dpToPix(1.0f));
            linePaint.setColor(pathColor);
            linePaint.setStyle(Paint.Style.STROKE);
        }
    }

}
