/*
 * Draws a DataSeries as line segments within the value range of its own plot layer. onRender
 * copies the points, lets a ValueGapFiller rework the copies, then walks them: each run of
 * non-null values becomes one subpath of a single Path, and a run of only one value is drawn as a
 * dot. The legend icon is a horizontal line in the formatter's paint.
 */
package chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.series.DataSeries;
import app.series.ValueGapFiller;
import chart.format.LineSeriesFormatter;

import com.androidplot.ui.RenderStack;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

import ru.jaldarel.ascmanager.gui.rigs.rig_details.plot.CXYPlot;

/**
 * <p>
 * Рендерер XY-серии в виде линии
 * </p>
 * Each series is drawn through the bounds of its own layer of the CXYPlot (the layer key is
 * DataSeries.getLayerKey()). Values hold until the next change point, and a null value leaves a gap.
 */
public class LineRenderer extends XYSeriesRenderer<XYSeries, LineSeriesFormatter> {

    public LineRenderer(XYPlot plot) {
        super(plot);
    }

    @Override
    protected void onRender(Canvas canvas, RectF plotArea, XYSeries series, LineSeriesFormatter formatter,
                            RenderStack stack) {
        // A formatter made without a colour draws nothing.
        if (!formatter.hasLinePaint() || !(series instanceof DataSeries)) {
            return;
        }

        CXYPlot plot = (CXYPlot) getPlot();
        CXYPlot.PlotLayer layer = plot.getXYLayers().get(((DataSeries) series).getLayerKey());
        // A missing layer, or one whose bounds are not fully defined, draws nothing.
        if (layer == null || !plot.paddedBounds(layer).isFullyDefined()) {
            return;
        }
        RectRegion bounds = plot.paddedBounds(layer);

        // Copies, because the gap filler inserts the step corners into the lists it is given.
        List xValues = new ArrayList(series.size());
        List yValues = new ArrayList(series.size());
        for (int i = 0; i < series.size(); i++) {
            xValues.add(series.getX(i));
            yValues.add(series.getY(i));
        }
        new ValueGapFiller().onListsChanged(xValues, yValues);

        Paint paint = formatter.getLinePaint();
        Path path = new Path();
        PointF runStart = null;
        int runLength = 0;
        // The extra pass at index size acts as a final gap, so that a lone last value is still
        // drawn as a dot. Example: y values 1, null, 2, 3 give a dot for 1 and one segment from 2
        // to 3.
        for (int i = 0; i <= xValues.size(); i++) {
            Number y = i < xValues.size() ? (Number) yValues.get(i) : null;
            if (y == null) {
                // A lone value between two gaps is drawn as a dot.
                if (runLength == 1) {
                    canvas.drawPoint(runStart.x, runStart.y, paint);
                }
                runLength = 0;
                continue;
            }

            // Flips only the y axis, so larger values sit higher on the screen.
            PointF point = bounds.transform((Number) xValues.get(i), y, plotArea, false, true);
            if (runLength == 0) {
                // moveTo starts a new subpath, so no line crosses a gap.
                path.moveTo(point.x, point.y);
                runStart = point;
            } else {
                path.lineTo(point.x, point.y);
            }
            runLength++;
        }
        // All runs are stroked in one call with the same paint.
        canvas.drawPath(path, paint);
    }

    @Override
    protected void doDrawLegendIcon(Canvas canvas, RectF rect, LineSeriesFormatter formatter) {
        canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), formatter.getLinePaint());
    }
}
