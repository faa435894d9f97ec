/*
 * Draws the grid, data, markers, border and per-layer range labels of a CXYPlot on top of
 * androidplot's XYGraphWidget. Each draw stores grid and label rectangles if none are set,
 * measures and places the label slots, then, for each layer whose padded bounds are fully defined,
 * draws range labels and cursors. Grid lines, data, markers and border are drawn only once, for
 * the first such layer. addLineLabelStyle gives a layer its own label column by assigning a slot
 * that alternates between the left and right of the grid, and removeStyle hides a slot so the next
 * registered layer can take its place. applyStyle creates the border and count paints, so it must
 * run before drawing.
 */
package app.chart.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Insets;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.ui.widget.Widget;
import com.androidplot.util.FontUtils;
import com.androidplot.util.PixelUtils;
import com.androidplot.util.RectFUtils;
import com.androidplot.xy.Axis;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.Step;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesRegistry;
import com.androidplot.xy.YValueMarker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chart.series.DataSeries;
import chart.LabeledMarker;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rig_details.plot.CXYPlot;

/**
 * Graph widget that draws the grid, per-layer range labels and markers of a CXYPlot.
 */
public final class XYPlotGraphWidget extends XYGraphWidget {

    // tolerance used when stepping towards the edges of the grid
    private static final float DRAWING_THRESHOLD = 1e-05F;

    /**
     * Kept with its CXYPlot type so layers, per-layer origins, axis params and the toggle widgets
     * can be reached.
     */
    private CXYPlot plot;
    /**
     * Stroke paint for the grid border; it is null until applyStyle runs, and drawBorder draws
     * nothing while it is null.
     */
    private Paint borderPaint;
    /**
     * Centered gray paint for the interval counts under the domain axis, created in applyStyle.
     * drawCount uses it without a null check, so counts need applyStyle to have run first.
     */
    private Paint labelPaint;
    /**
     * In dp; getExtensionTop converts it on every read, and the result is added to the y of every
     * range label.
     */
    private float extensionTop = 4.0f;
    /**
     * In dp and zero by default; getExtensionBottom shifts the border bottom, the range origin
     * line and the toggle widgets down by it, and applyStyle adds 6dp to it for the bottom line
     * extension.
     */
    private float extensionBottom;
    /**
     * Label styles per layer key. A key with a style gets its own label column, while a key
     * without one gets the default labels on both edges.
     */
    private Map<Number, LineLabelStyle> styles;
    /**
     * One renderer per styled key, added and removed together with styles so drawStyledLabel can
     * look it up without a null check.
     */
    private Map<Number, LineLabelRenderer> renderers;
    /**
     * Insertion order decides the order in which layoutLabelSlots stacks slots outward on each
     * side.
     */
    private SlotMap labelSlots;

    // container class for label slots (left and right)
    private  static class SlotMap extends LinkedHashMap<Number, LabelSlot> {

        /**
         * Exchanges which keys own two slots while keeping map order. For example, with A→s1 and
         * B→s2 in that order, swapKeys(A, B) gives B→s1 then A→s2. When k2 is absent, k1's slot
         * moves to key k2 in k1's position.
         */
        public void swapKeys(Number k1, Number k2) {
            if (k1.equals(k2)) return;
            if (!containsKey(k1)) return;

            // Rebuilding into a new map lets the keys change while each slot keeps its place in
            // iteration order.
            SlotMap temp = new SlotMap();
            for(Map.Entry<Number, LabelSlot> e : entrySet()) {
                Number key = e.getKey();
                LabelSlot slot = e.getValue();

                // The two branches cross over: the slot found under one key is stored under the
                // other.
                if (key.equals(k2)) {
                    temp.put(k1, slot);
                } else if (key.equals(k1)) {
                    temp.put(k2, slot);
                } else {
                    temp.put(key, slot);
                }
            }

            // temp holds at least k1's entry at this point, so the map is always replaced.
            if (temp.size() > 0) {
                this.clear();
                this.putAll(temp);
            }
        }
    }

    /**
     * One label column beside the grid; slots alternate left and right as layers are registered.
     */
    private static abstract class LabelSlot {
        /**
         * Cleared by removeStyle and set again when addLineLabelStyle reuses the slot;
         * addLineLabelStyle is the only code that reads it.
         */
        boolean visible;
        /**
         * 1-based position among the slots on the same side; index 1 is drawn from the label
         * rect's edge with no offset.
         */
        Integer index;
        /**
         * Screen rectangle set by layoutLabelSlots and used by findLabelAt; it is null until the
         * first layout.
         */
        RectF bounds;
        /**
         * Widest measured label text, in pixels, for this slot's layer.
         */
        int labelWidth;

        LabelSlot(Integer index) {
            this.visible = true;
            this.labelWidth = 0;
            this.index = index;
        }
    }

    /**
     * Left and right slots differ only by type, which layoutLabelSlots, drawRangeLabel and
     * addLineLabelStyle test to choose a side.
     */
    private static class LeftLabelSlot extends LabelSlot {
        LeftLabelSlot(Integer index) {
            super(index);
        }
    }

    private static class RightLabelSlot extends LabelSlot {
        RightLabelSlot(Integer index) {
            super(index);
        }
    }

    // calculates the width of range labels for each series label slot
    private void layoutLabelSlots() {

        // Measuring pass: for each layer, every range label stepped up from the origin is
        // formatted, and the widest text width is kept in that layer's slot.
        Map<Number, CXYPlot.PlotLayer> layers = plot.getXYLayers();
        if (layers == null || layers.size() == 0) return;

        for (Map.Entry<Number, CXYPlot.PlotLayer> entry : layers.entrySet()) {

            CXYPlot.PlotLayer layer = entry.getValue();

            // grab the plot region of this layer
            RectRegion localPlotRegion = plot.paddedBounds(layer);

            // Layers with any undefined bound are skipped, so their slot keeps the width from an
            // earlier layout.
            if (localPlotRegion.getMinX() != null && localPlotRegion.getMaxX() != null &&
                    localPlotRegion.getMinY() != null && localPlotRegion.getMaxY() != null) {

                Number seriesKey = entry.getKey();

                RectF gridRect = getGridRect();

                // grab origin from *layer*, and transform that into a screen coordinates:
                Number localRangeOrigin = plot.rangeOriginFrom(layer);

                double origin;
                final Number roundedOrigin;
                if (localRangeOrigin != null) {
                    // origin specified in settings, so we simply transform it:
                    origin = plot.paddedBounds(layer).getyRegion().transform(localRangeOrigin.doubleValue(), gridRect.top, gridRect.bottom, true);
                    // Label values start from the origin value itself, the same as in
                    // drawRangeLabels, so the measured texts match the drawn ones.
                    roundedOrigin = localRangeOrigin;
                } else {
                    // otherwise we use the lower left corner:
                    origin = gridRect.bottom;
                    roundedOrigin = plot.paddedBounds(layer).getMinY();
                }

                // calculate the step for this layer:
                Step yStep = CXYPlot.StepCalculator.computeAxisStep(plot, Axis.RANGE, gridRect, layer);
                double stepPix = yStep.getStepPix();

                // The first measured position is one step above the origin; the origin label
                // itself is not measured.
                double pos = origin - yStep.getStepPix();

                // When the origin is off the grid, drawRangeLabels prints nothing for this layer,
                // so nothing is measured either.
                if (origin >= gridRect.top && origin <= gridRect.bottom) {

                    // Measured with the layer's own style when one is registered, otherwise with
                    // the default left-edge style.
                    XYGraphWidget.LineLabelStyle format = findStyle(seriesKey);
                    if (format == null) {
                        format = this.getLineLabelStyle(Edge.LEFT);
                    }

                    // Running maximum written to the slot on every pass, so the slot ends with the
                    // widest label. For example, widths 18, 24 and 21 leave 24.
                    int maxLabelWidth = Integer.MIN_VALUE;
                    int step = 1;
                    // Same stopping rule as the drawing loops; the small tolerance still counts a
                    // line that lands exactly on the top edge.
                    while (pos >= gridRect.top - DRAWING_THRESHOLD) {
                        // grab the text dimensions for the format of the label
                        String text = format.getFormat().format(roundedOrigin.doubleValue() + (step * yStep.getStepVal()));
                        // Each value is recomputed as origin + step × stepVal instead of being
                        // accumulated.
                        Rect textDims = FontUtils.getStringDimensions(text, format.getPaint());

                        if (textDims.width() > maxLabelWidth) {
                            maxLabelWidth = textDims.width();
                        }

                        // Layers without a slot are measured, but the result is dropped.
                        if (labelSlots.containsKey(seriesKey)) {
                            labelSlots.get(seriesKey).labelWidth = maxLabelWidth;
                        }

                        step++;
                        pos = origin - (step * stepPix);
                    }
                }
            }
        }

        // Stacking pass: left slots grow rightward from the label rect's left edge and right slots
        // grow leftward from its right edge, 8dp apart and in map order.
        float leftLabelWidth = getLabelRect().left;
        float rightLabelWidth = getLabelRect().right;

        float top = getGridRect().top;
        float bottom = getGridRect().bottom;

        // determine width for each label slot
        float labelPadding = PixelUtils.dpToPix(8f);
        for (LabelSlot slot : labelSlots.values()) {
            RectF slotRect;
            if (slot instanceof LeftLabelSlot) {
                // Example at 1px per dp: with labelRect.left at 10 and left widths of 30 then 40,
                // the bounds are 10–40 and 48–88.
                slotRect = new RectF(leftLabelWidth, top, leftLabelWidth + slot.labelWidth, bottom);
                leftLabelWidth += slot.labelWidth + labelPadding;
            } else {
                // Mirror of the left case. For example, with labelRect.right at 300 and a width of
                // 30, the slot spans 270–300, and the next right slot ends at 262.
                slotRect = new RectF(rightLabelWidth - slot.labelWidth, top, rightLabelWidth, bottom);
                rightLabelWidth -= slot.labelWidth + labelPadding;
            }
            slot.bounds = slotRect;
        }
    }

    /**
     * Forgets every style, renderer and slot together, so the next registered layer starts again
     * at left slot 1.
     */
    public void clearLabels(){
        if (styles == null) return;
        styles.clear();
        renderers.clear();
        labelSlots.clear();

    }
    /**
     * The style and slot maps exist from construction on; paints and insets still come from
     * applyStyle.
     */
    public XYPlotGraphWidget(LayoutManager layoutManager, CXYPlot plot, Size size) {
        super(layoutManager, plot, size);
        this.plot = plot;
        styles = new HashMap<>();
        renderers = new HashMap<>();
        labelSlots = new SlotMap();

    }
    /**
     * Sets insets, margins, fill size, paints and text styles, and also creates borderPaint and
     * labelPaint, which the drawing code relies on.
     */
    public void applyStyle() {
        setGridInsets(new Insets(PixelUtils.dpToPix(8f), PixelUtils.dpToPix(24f), PixelUtils.dpToPix(8f), PixelUtils.dpToPix(8f)));
        setMargins(0, 0, 0, PixelUtils.dpToPix(4f));
        setHeight(0, SizeMode.FILL);
        setWidth(0, SizeMode.FILL);
        setPositionMetrics(new PositionMetrics(
                0, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP));
        setLineLabelInsets(new Insets(0, PixelUtils.dpToPix(4), PixelUtils.dpToPix(16), PixelUtils.dpToPix(16)));
        // Default line labels are shown on the left and bottom edges.
        setLineLabelEdges(Edge.LEFT, Edge.BOTTOM);

        // The widget and grid backgrounds use the same color resource as the label halo in
        // drawStyledLabel.
        int backColor = plot.getResources().getColor(R.color.defaultBackgroundColor);
        Paint bgPaint = getBackgroundPaint();
        bgPaint.setColor(backColor);


        bgPaint = getGridBackgroundPaint();
        bgPaint.setColor(backColor);

        bgPaint = getDomainGridLinePaint();
        bgPaint.setColor(Color.LTGRAY);

        bgPaint = getRangeGridLinePaint();
        bgPaint.setColor(Color.LTGRAY);

        // With a null range origin line paint, drawRangeLabel draws only the origin label and no
        // extra origin line.
        setRangeOriginLinePaint(null);

        // setup label styles and paints:
        LineLabelStyle style = getLineLabelStyle(Edge.LEFT);
        // This local hides the labelPaint field; it is the left-edge style's own paint, not the
        // count paint created at the end.
        Paint labelPaint = style.getPaint();
        labelPaint.setTextSize(PixelUtils.dpToPix(12f));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setColor(Color.BLACK);

        style = getLineLabelStyle(Edge.BOTTOM);
        Paint domainPaint = style.getPaint();
        domainPaint.setTextSize(PixelUtils.dpToPix(12f));
        domainPaint.setTypeface(Typeface.DEFAULT_BOLD);
        domainPaint.setColor(Color.BLACK);

        // apply defaults:
        style = getLineLabelStyle(Edge.LEFT);
        // The same paint objects are set back on their styles.
        style.setPaint(labelPaint);
        style = getLineLabelStyle(Edge.BOTTOM);
        style.setPaint(domainPaint);
        // extensionBottom is in dp and 6dp is added for the domain label text, so with
        // extensionBottom at its default 0 the extension is 6dp.
        setLineExtensionBottom(PixelUtils.dpToPix(extensionBottom + 6 /* +space for text */));

        // apply default plot border:
        getRangeGridLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));

        getDomainGridLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));

        // The domain origin line takes the range grid line color and a 1dp width.
        getDomainOriginLinePaint().setColor(getRangeGridLinePaint().getColor());
        getDomainOriginLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));

        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        // Must come after the domain origin line width is set above, because the border copies
        // that width.
        borderPaint.setStrokeWidth(getDomainOriginLinePaint().getStrokeWidth());

        this.labelPaint = new Paint();
        this.labelPaint.setColor(Color.GRAY);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        // Count text is 2px smaller than the domain label text.
        this.labelPaint.setTextSize(domainPaint.getTextSize() - 2f);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // returns the key of the label slot containing the given point, or null if none was found.
    public Number findLabelAt(PointF point) {
        // Uses the bounds from the latest layoutLabelSlots. Slots not yet laid out are skipped,
        // and the first match in map order wins.
        for (Map.Entry<Number, LabelSlot> entry : labelSlots.entrySet()) {
            RectF slotBounds = entry.getValue().bounds;
            if (slotBounds != null && slotBounds.contains(point.x, point.y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    protected void doOnDraw(Canvas canvas, RectF widgetFrame) {

        RectF gridRect = getGridRect();
        Insets gridInsets = getGridInsets();
        RectF labelRect = getLabelRect();
        Insets labelInsets = getLineLabelInsets();

        // When no grid rect is stored yet, it falls back to the widget frame minus the grid insets
        // and stores it, so later frames reuse it.
        if (gridRect == null) {

            gridRect = RectFUtils.applyInsets(widgetFrame, gridInsets);
            setGridRect(gridRect);
        }

        if (labelRect == null) {
            setLabelRect(RectFUtils.applyInsets(widgetFrame, labelInsets));
        }

        // no point in proceeding if we can't do any drawing:
        if (gridRect.height() <= 0 || gridRect.width() <= 0) {
            return;
        }

        // calculate widths of series label slots
        layoutLabelSlots();

        // layoutLabelSlots has already run, so drawRangeLabel sees this frame's slot widths.
        Map<Number, CXYPlot.PlotLayer> layers = plot.getXYLayers();
        if (layers != null && layers.size() > 0) {

            // Grid, data, markers and border are shared by all layers, so drawOk lets them be
            // drawn once, for the first layer with fully defined bounds.
            boolean drawOk = true;
            for(Map.Entry<Number, CXYPlot.PlotLayer> entry : layers.entrySet()) {

                CXYPlot.PlotLayer layer = entry.getValue();

                // grab the plot region of this layer
                RectRegion localPlotRegion = plot.paddedBounds(layer);

                if (localPlotRegion.getMinX() != null && localPlotRegion.getMaxX() != null &&
                        localPlotRegion.getMinY() != null && localPlotRegion.getMaxY() != null) {

                    // With the grid on top, data is drawn first so the grid lines cover it;
                    // otherwise the grid and border go under the data.
                    if (isDrawGridOnTop()) {
                        if (drawOk) {
                            drawData(canvas);
                            drawDomainLines(canvas, layer);
                            drawRangeLines(canvas, layer);
                            if (isDrawMarkersEnabled()) {
                                // Markers are drawn against the padded bounds of that first layer
                                // only.
                                drawMarkers(canvas, localPlotRegion);
                            }
                            drawBorder(canvas);
                            drawOk = false;
                        }
                    } else {
                        if (drawOk) {
                            drawDomainLines(canvas, layer);
                            drawRangeLines(canvas, layer);
                            drawBorder(canvas);
                            drawData(canvas);
                            if (isDrawMarkersEnabled()) {
                                drawMarkers(canvas, localPlotRegion);
                            }
                            drawOk = false;
                        }
                    }
                    // Range labels depend on each layer's own origin and step, so they run for
                    // every qualifying layer; drawCursors also runs once per such layer.
                    drawRangeLabels(canvas, layer, entry.getKey());
                    drawCursors(canvas);
                }
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        super.drawData(canvas);
    }

    @Override
    protected void drawLineLabel(Canvas canvas, Edge edge, Number x, float tickX, float tickY, boolean isOrigin) {
        super.drawLineLabel(canvas, edge, x, tickX, tickY, isOrigin);
    }

    /**
     * Draws on a copy so the shared grid rect is left unchanged; the copy's bottom is extended by
     * getExtensionBottom pixels.
     */
    protected void drawBorder(Canvas canvas) {
        if (borderPaint != null) {
            // adjust gridRect dimensions to contain our bounds in its entirety
            RectF r = new RectF(getGridRect());
            r.bottom += getExtensionBottom();
            canvas.drawRect(r, borderPaint);
        }
    }

    // draws the number of sorted snapshot values in [x1, x2) below the domain axis
    protected void drawCount(Canvas canvas, List<? extends Number> snapshot, double x1, double x2, double labelPos) {
        int count = 0;
        if (snapshot != null) {
            for (int l = 0; l < snapshot.size(); l++) {
                double val = snapshot.get(l).doubleValue();

                // The interval is half-open, [x1, x2), so a value lying exactly on a grid line
                // counts toward the interval to its right.
                if (val >= x1 && val < x2) {

                    count++;
                } else if (val > x2) {
                    // The snapshot must be sorted ascending, because the scan stops at the first
                    // value above x2. For example, [1, 2, 2, 5] with x1 = 2 and x2 = 4 counts both
                    // 2s and stops at 5.
                    break;
                }
            }
        }

        // An empty interval shows a dash instead of 0.
        String valText = "-";
        if (count > 0) {
            valText = String.valueOf(count);
        }

        // Drawn half a text height below the label rect's bottom; labelPaint's center alignment
        // centers the text on labelPos.
        canvas.drawText(valText, (float) labelPos, getLabelRect().bottom + labelPaint.getTextSize() / 2f, labelPaint);
    }

    protected void drawDomainLines(Canvas canvas, CXYPlot.PlotLayer layer) {
        if (layer == null) return;
        // When the grid is drawn under the data, the grid background is painted here first so the
        // lines and data land on it.
        if (!isDrawGridOnTop()) {
            drawGridBackground(canvas);
        }

        RectF gridRect = getGridRect();
        Paint originLinePaint = getDomainOriginLinePaint();
        Paint gridLinePaint = getDomainGridLinePaint();
        Paint subLinePaint = getDomainSubGridLinePaint();

        // originPix is the origin's screen x. With no configured origin, the left grid edge and
        // the layer's minimum x are used.
        double originPix;
        Number origin;
        Number o = plot.domainOriginFrom(layer);
        if (o != null) {
            origin = o;
            originPix = plot.paddedBounds(layer).getxRegion().transform(plot.domainOriginFrom(layer).doubleValue(), gridRect.left, gridRect.right, false);
        } else {
            originPix = gridRect.left;
            origin = plot.paddedBounds(layer).getMinX();
        }

        // calculate the step for this layer:
        Step domainStep = CXYPlot.StepCalculator.computeAxisStep(plot, Axis.DOMAIN, gridRect, layer);

        // Picks the first DataSeries with a non-empty snapshot and sorts that list ascending in
        // place for drawCount. showCount turns on if any DataSeries examined up to that point
        // reports a set snapshot.
        boolean showCount = false;
        List<? extends Number> snapshot = null;
        XYSeriesRegistry registry = plot.getRegistry();
        List<XYSeries> series = registry.getSeriesList();
        if (series != null && series.size() > 0) {
            for (int k = 0; k < series.size(); k++) {
                Object s = series.get(k);
                if (s == null || !(s instanceof DataSeries)) continue;
                DataSeries ds = (DataSeries) s;
                snapshot = ds.getSnapshot();

                // Checked before the empty-snapshot skip, so a series with an empty snapshot can
                // still turn counting on.
                if (!showCount) showCount = ds.isSnapshotSet();

                if (snapshot == null || snapshot.size() <= 0) continue;

                Collections.sort(snapshot, new Comparator<Number>() {
                    @Override
                    public int compare(Number dub1, Number dub2) {
                        return Double.compare(dub1.doubleValue(), dub2.doubleValue());
                    }
                });

                // Stops at the first usable snapshot. If none is found, snapshot keeps the last
                // DataSeries's value, possibly null or empty, which drawCount counts as zero.
                break;
            }

        }

        // The origin line is drawn only when it falls inside the grid; the stepping below still
        // starts from it either way.
        if (originPix >= gridRect.left && originPix <= gridRect.right) {
            // draw origin line:
            drawDomainLine(canvas, (float) originPix, origin, originLinePaint, true);
        }

        // Without axis params these defaults filter nothing; they serve only as the trailing
        // count's interval when no line right of the origin is drawn.
        double start = 0;
        double end = DRAWING_THRESHOLD;
        boolean limitToAxis = false;
        CXYPlot.AxisParams layerSettings = plot.domainAxisFrom(layer);
        if (layerSettings != null) {
            start = layerSettings.getMinValue().doubleValue();
            // The tolerance lets a value exactly at the axis maximum pass despite rounding.
            end = layerSettings.getMaxValue().doubleValue() + DRAWING_THRESHOLD;
            limitToAxis = true;
        }

        double x = originPix - domainStep.getStepPix();

        // step from origin->left edge and draw lines:
        int step = 1;
        while (x >= gridRect.left - DRAWING_THRESHOLD) {
            // since currentX will continue to be unboundedly generated,
            // we have to recompute it in terms of the step size each
            // iteration to prevent rounding errors from compromising the
            // positioning precision.

            double val = origin.doubleValue() - (step * domainStep.getStepVal());
            // With axis params, only values within [min, max + tolerance] get a line.
            boolean valid = false;

            if (limitToAxis) {
                if (val >= start && val <= end) {
                    valid = true;
                }
            } else {
                valid = true;
            }

            // The right-edge check matters when the origin lies right of the grid and the lines
            // step back into it.
            if (valid && x <= gridRect.right) {

                // Every getLinesPerDomainLabel-th line uses the main paint and the rest use the
                // sub-grid paint. For example, with 2, steps 2, 4 and 6 are main lines.
                Paint gridLinePaintToUse = (step % getLinesPerDomainLabel() == 0) ? gridLinePaint : subLinePaint;
                drawDomainLine(canvas, (float) x, val, gridLinePaintToUse, false);
            }

            step++;
            x = originPix - (step * domainStep.getStepPix());
        }

        // prevXVal is the left end of the next count interval; it advances on every step, whether
        // or not a line is drawn.
        double prevXVal = origin.doubleValue();
        // lastXPixVal, lastXVal and nextXVal describe the last drawn line right of the origin and
        // feed the trailing count.
        double lastXPixVal = domainStep.getStepPix() + originPix;
        double nextXVal = end;
        double lastXVal = start;

        x = lastXPixVal;

        // step from origin->right edge and draw lines:
        step = 1;
        while (x <= gridRect.right + DRAWING_THRESHOLD) {

            // Recomputed from the step count, like x, to keep value and pixel in step.
            double val = origin.doubleValue() + (step * domainStep.getStepVal());

            boolean valid = false;
            if (limitToAxis) {
                if (val >= start && val <= end) {
                    valid = true;
                }
            } else {
                valid = true;
            }


            if (x >= gridRect.left && valid) {
                // The count for [previous value, this value) is centered half a step left of this
                // line. For example, with origin 0 and stepVal 10, the step-1 line counts values
                // in [0, 10).
                if (showCount) {
                    drawCount(canvas, snapshot, prevXVal, val, x - domainStep.getStepPix() / 2f);
                }

                Paint gridLinePaintToUse = (step % getLinesPerDomainLabel() == 0) ? gridLinePaint : subLinePaint;
                drawDomainLine(canvas, (float) x, val, gridLinePaintToUse, false);

                // Remembers the interval that starts at this line, in case it turns out to be the
                // last one drawn.
                nextXVal = origin.doubleValue() + ((step + 1) * domainStep.getStepVal());
                lastXPixVal = x;
                lastXVal = val;
            }

            step++;
            x = originPix + (step * domainStep.getStepPix());
            // prevXVal also advances after a skipped line, so the next interval begins at the last
            // stepped value.
            prevXVal = val;
        }


        if (showCount) {
            // count for the interval after the last drawn line
            double labelPos = lastXPixVal + domainStep.getStepPix() / 2.0;
            // Drawn only when its center is inside the grid. For example, a last line at 300px
            // with 40px steps gives 320, which is kept when the right edge is at least 320.
            if (labelPos <= gridRect.right) {
                drawCount(canvas, snapshot, lastXVal, nextXVal, labelPos);
            }
        }
    }

    protected void drawRangeLines(Canvas canvas, CXYPlot.PlotLayer layer) {
        if(layer == null) return;

        RectF gridRect = getGridRect();

        //get range origin of given layer:
        Number origin = plot.rangeOriginFrom(layer);
        double originPix = 0;

        if (origin != null) {
            originPix = plot.paddedBounds(layer).getyRegion().transform(origin.doubleValue(), gridRect.top, gridRect.bottom, true);
        } else {
            originPix = gridRect.bottom;
        }

        Step yStep = CXYPlot.StepCalculator.computeAxisStep(plot, Axis.RANGE, gridRect, layer);
        Paint linePaint = getRangeGridLinePaint();
        Paint subLinePaint = getRangeSubGridLinePaint();

        // No range lines at all are drawn when this layer's origin falls outside the grid.
        if (originPix >= gridRect.top && originPix <= gridRect.bottom) {

            double stepPix = yStep.getStepPix();
            // The origin line uses the regular range grid paint; the range origin paint is used
            // only through drawRangeLabels.
            drawHorizontalLine(canvas, (float) originPix, linePaint, true);

            // Upward pass: y = originPix − step × stepPix is recomputed from the step count, and
            // every getLinesPerRangeLabel-th line gets the main paint.
            double y = originPix - yStep.getStepPix();
            int step = 1;
            while (y >= gridRect.top - DRAWING_THRESHOLD) {
                if(y <= gridRect.bottom) {
                    Paint linePaintToUse = (step % getLinesPerRangeLabel() == 0) ? linePaint : subLinePaint;
                    drawHorizontalLine(canvas, (float) y, linePaintToUse, false);
                }

                step++;
                y = originPix - (step * stepPix);
            }

            // The downward pass mirrors the upward one below the origin and stops at the grid
            // bottom plus the tolerance.
            y = originPix + yStep.getStepPix();
            step = 1;
            while (y <= gridRect.bottom + DRAWING_THRESHOLD) {
                if(y >= gridRect.top) {
                    Paint linePaintToUse = (step % getLinesPerRangeLabel() == 0) ? linePaint : subLinePaint;
                    drawHorizontalLine(canvas, (float) y, linePaintToUse, false);
                }
                step++;
                y = originPix + (step * stepPix);
            }
        }

    }

    protected void drawStyledLabel(Canvas canvas, Number y, float x, float outerPos, boolean isOrigin, Number layerKey) {
        LineLabelStyle style = findStyle(layerKey);
        // Only layers with a registered style are drawn here; others go through drawLineLabel in
        // drawRangeLabel.
        if (layerKey != null && style != null) {
            // Saving and restoring around the halo keeps it from leaving canvas state behind for
            // the renderer.
            int state = canvas.save();
            try {

                String text = style.getFormat().format(y);

                // draw a translucent background-colored outline behind the label
                Paint outlinePaint = new Paint(style.getPaint());
                // The halo copies the style paint so size, typeface and alignment match, then
                // becomes a 3dp fill-and-stroke in the background color at alpha 150 of 255.
                outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                outlinePaint.setColor(plot.getResources().getColor(R.color.defaultBackgroundColor));
                outlinePaint.setAlpha(150);
                outlinePaint.setStrokeWidth(PixelUtils.dpToPix(3f));
                canvas.drawText(text, x, outerPos, outlinePaint);
            } finally {
                canvas.restoreToCount(state);
            }

            // The renderer then draws the actual label over the halo at the same point.
            LineLabelRenderer renderer = renderers.get(layerKey);
            renderer.drawLabel(canvas, style, y, x, outerPos, isOrigin);
        }
    }

    protected void drawMarkers(Canvas canvas, RectRegion plotBounds) {
        // Marker lists are read from XYPlot's private fields by reflection; a null result counts
        // as no markers.
        List<YValueMarker> yMarkers = (List<YValueMarker>) getPlotField("yValueMarkers");
        if (yMarkers != null && yMarkers.size() > 0) {
            for (YValueMarker marker : yMarkers) {
                marker.draw(canvas, plot, getGridRect());
            }
        }

        List<XValueMarker> xMarkers = (List<XValueMarker>) getPlotField("xValueMarkers");
        if (xMarkers != null && xMarkers.size() > 0) {

            // X markers are drawn in two passes: all lines first, then all labels, so labels sit
            // above every line. Each LabeledMarker call receives the bounds collected so far in
            // the current pass.
            ArrayList<RectF> lineMarkers = new ArrayList<>();
            for (XValueMarker marker : xMarkers) {
                if (marker instanceof LabeledMarker) {
                    RectF bounds = ((LabeledMarker) marker).drawLineMarker(canvas, plot, this.getGridRect(), lineMarkers, plotBounds);
                    if (bounds != null)
                        lineMarkers.add(bounds);
                } else {
                    marker.draw(canvas, plot, getGridRect());
                }
            }

            // Cleared so that label placement sees only the label bounds from the second pass.
            lineMarkers.clear();
            for (XValueMarker marker : xMarkers) {

                if (marker instanceof LabeledMarker) {
                    RectF bounds = ((LabeledMarker) marker).drawLabeledMarker(canvas, plot, this.getGridRect(), lineMarkers, plotBounds);
                    if (bounds != null) {
                        lineMarkers.add(bounds);
                    }
                }
            }
        }
    }

    protected void drawRangeLabels(Canvas canvas, CXYPlot.PlotLayer layer, Number layerKey) {
        if(layer == null) return;

        // draw labels for the range lines

        RectF gridRect = getGridRect();
        Number origin = plot.rangeOriginFrom(layer);

        // Same origin rule as drawRangeLines, so the labels line up with the lines.
        double originPix;
        Number roundedOrigin;
        if (origin != null) {
            originPix = plot.paddedBounds(layer).getyRegion().transform(origin.doubleValue(), gridRect.top, gridRect.bottom, true);
            roundedOrigin = origin;
        } else {
            originPix = gridRect.bottom;
            roundedOrigin = plot.paddedBounds(layer).getMinY();
        }

        Step yStep = CXYPlot.StepCalculator.computeAxisStep(plot, Axis.RANGE, gridRect, layer);
        Paint originLinePaint = getRangeOriginLinePaint();

        // Nothing is labeled when the origin lies outside the grid.
        if (originPix >= gridRect.top && originPix <= gridRect.bottom) {

            float yCorrection = 0.0f;
            // When labels are not centered on their lines, the origin label is raised by 3dp.
            if (!plot.isRangeLabelCentered()) {
                yCorrection = PixelUtils.dpToPix(3f);
            }

            CXYPlot.AxisParams layerSettings = plot.rangeAxisFrom(layer);

            // number of labels to draw above the origin
            int labelCount = 10;
            // labelCount caps the labels above the origin. It is 10 without axis params, and a
            // value of 0 or less removes the cap, leaving only the grid-bottom check.
            if (layerSettings != null) {
                labelCount = layerSettings.getCountValue().intValue();
            }

            // draw range origin:
            drawRangeLabel(canvas, ((float) originPix - yCorrection), getExtensionTop(), roundedOrigin, originLinePaint, true, layerKey);

            // step from origin->top edge and label the lines:
            double y = originPix - yStep.getStepPix();
            int step = 1;
            while (y >= gridRect.top - DRAWING_THRESHOLD) {

                // value of current y position:
                double rho = roundedOrigin.doubleValue() + (step * yStep.getStepVal());

                boolean ok = true;
                if (labelCount > 0) {

                    // labelIndex is 0-based, so steps 1 through labelCount get labels. For
                    // example, labelCount 10 labels steps 1–10 and none from step 11 on.
                    int labelIndex = step - 1;
                    ok = labelIndex < labelCount;
                    int lastLabelIndex = labelCount - 1;
                    // The toggles are placed beside the labelCount-th label, but only for the first
                    // left slot or when no slots exist, so they are positioned once per draw.
                    if (labelIndex == lastLabelIndex) {
                        // place the toggle widgets next to the last label
                        LabelSlot slot = labelSlots.get(layerKey);
                        // Toggles are placed when no slots exist at all, or for the layer in left
                        // slot 1. A layer without a slot gets null here and never places them.
                        boolean canSet = labelSlots.size() == 0 || (slot instanceof LeftLabelSlot && slot.index == 1);
                        Widget autoscaleToggle = plot.getAutoscaleToggle();
                        Widget markerToggle = plot.getMarkerToggle();

                        if (canSet) {
                            if (autoscaleToggle != null || markerToggle != null) {
                                // find style and calculate x position:
                                LineLabelStyle format = null;
                                // The x offset is measured on this last label's text, using the
                                // layer's style when it has one.
                                if (layerKey != null && styles.containsKey(layerKey)) {
                                    format = findStyle(layerKey);
                                } else {
                                    format = getLineLabelStyle(Edge.LEFT);
                                }

                                String text = format.getFormat().format(rho);
                                Rect textDims = FontUtils.getStringDimensions(text, format.getPaint());
                                // The toggles start 8dp right of this label's text. The marker
                                // toggle follows the autoscale toggle's width plus 16dp.
                                float x = getLabelRect().left + textDims.width();

                                float labelPadding = PixelUtils.dpToPix(8f);
                                x += labelPadding;

                                // autoscale toggle:
                                if (autoscaleToggle != null) {
                                    // Each toggle is vertically centered on this label's line,
                                    // shifted down by getExtensionBottom.
                                    autoscaleToggle.setPositionMetrics(new PositionMetrics(x, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                                            (float) y + getExtensionBottom(), VerticalPositioning.ABSOLUTE_FROM_TOP,
                                            Anchor.LEFT_MIDDLE));
                                    autoscaleToggle.refreshLayout();
                                    x += autoscaleToggle.getSize().getWidth().getValue() + PixelUtils.dpToPix(16f);
                                }

                                if (markerToggle != null) {
                                    markerToggle.setPositionMetrics(new PositionMetrics(x, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                                            (float) y + getExtensionBottom(), VerticalPositioning.ABSOLUTE_FROM_TOP,
                                            Anchor.LEFT_MIDDLE));
                                    markerToggle.refreshLayout();
                                }
                            }
                        }
                    }
                } else {
                    // Without a cap, a label is drawn as long as its line is not below the grid
                    // bottom.
                    ok = y <= gridRect.bottom;
                }

                if (ok)
                    drawRangeLabel(canvas, (float) y, getExtensionTop(), rho, null, false, layerKey);
                step++;
                y = originPix - (step * yStep.getStepPix());
            }

            // start below the origin (don't label it twice) and label the bottom
            // of the plot:
            y = originPix + yStep.getStepPix();
            step = 1;
            // Values below the origin are origin − step × stepVal. For example, origin 0 and
            // stepVal 5 give −5, −10, … downward and 5, 10, … above.
            while (y <= gridRect.bottom + DRAWING_THRESHOLD) {
                // value of current y position:

                double rho = roundedOrigin.doubleValue() - (step * yStep.getStepVal());

                if (y >= gridRect.top)
                    drawRangeLabel(canvas, (float) y, getExtensionTop(), rho, null, false, layerKey);

                step++;
                y = originPix + (step * yStep.getStepPix());
            }
        }
    }

    /**
     * Draws across the grid plus the left and right line extensions; a null paint draws nothing.
     */
    protected void drawHorizontalLine(Canvas canvas, float y, Paint paint, boolean onTop) {
        if(paint != null) {
            RectF gridRect = getGridRect();
            float start = gridRect.left - getLineExtensionLeft();
            float end = gridRect.right + getLineExtensionRight();
            canvas.drawLine(start, y, end, y, paint);
        }
    }

    protected void drawRangeLabel(Canvas canvas, float y, float yOffset, Number val, Paint originLinePaint, boolean isOrigin, Number layerKey) {

        // The optional line is drawn getExtensionBottom below y, the same shift the border bottom
        // gets.
        if(originLinePaint != null) {
            // draw horizontal axis lines:
            canvas.drawLine(getGridRect().left - getLineExtensionLeft(), y + getExtensionBottom(),
                    getGridRect().right + getLineExtensionRight(), y + getExtensionBottom(), originLinePaint);
        }

        float labelLeft;
        // Layers with a style are drawn at their slot's x; others get default labels on both
        // edges.
        if(layerKey != null && styles.containsKey(layerKey)) {
            labelLeft = getLabelRect().left;
            float offsetX = 0;

            LabelSlot slot = labelSlots.get(layerKey);
            if (slot != null) {

                // A slot past the first on its side starts after the widths of lower-indexed slots
                // on that side, plus 8dp each. For example, left index 2 after a 30px index-1 slot
                // starts 30px + 8dp right of the label rect's left edge.
                int slotIndex = slot.index - 1;
                if (slotIndex != 0) {
                    for (LabelSlot s : labelSlots.values()) {
                        if (s.getClass().equals(slot.getClass()) && s.index < slot.index) {
                            offsetX += s.labelWidth + PixelUtils.dpToPix(8f);
                        }
                    }

                    // A 50dp fallback is used when the earlier slots have zero width, for example
                    // before anything has been measured.
                    if (offsetX == 0) offsetX = PixelUtils.dpToPix(50f);
                }

                // Left slots are offset rightward from the label rect's left edge and right slots
                // leftward from its right edge, matching the text alignment set in
                // addLineLabelStyle.
                if (slot instanceof LeftLabelSlot) {
                    labelLeft = getLabelRect().left + offsetX;
                } else {
                    labelLeft = getLabelRect().right - offsetX;
                }
            }

            // draw series slot labels
            drawStyledLabel(canvas, val, labelLeft, y + yOffset, isOrigin, layerKey);
        } else {
            // draw values on both sides
            drawLineLabel(canvas, Edge.LEFT, val, labelLeft = getLabelRect().left, y + yOffset, isOrigin);
            drawLineLabel(canvas, Edge.RIGHT, val, labelLeft = getLabelRect().right, y + yOffset, isOrigin);

        }
    }

    /**
     * Returns null for a null or unregistered key; layoutLabelSlots then falls back to the
     * left-edge style, and drawStyledLabel draws nothing.
     */
    public LineLabelStyle findStyle(Number key) {
        if (styles == null || key == null) {
            return null;
        } else {
            return styles.get(key);
        }
    }

    /**
     * Looks the field up only among fields declared on XYPlot itself. Any failure, such as a
     * missing field, is swallowed and yields null.
     */
    Object getPlotField(String name) {
        Object result = null;
        try {
            Field field = XYPlot.class.getDeclaredField(name);
            if(!field.isAccessible()) {
                // Needed to read a private field.
                field.setAccessible(true);
            }
            result = field.get(plot);
        } catch(Exception ignore) {

        }
        return result;
    }

    /**
     * extensionTop stays in dp and is converted on each call; for example, 4dp at density 2 gives
     * 8px.
     */
    public float getExtensionTop() {
        return PixelUtils.dpToPix(extensionTop);
    }

    public float getExtensionBottom() {
        return PixelUtils.dpToPix(extensionBottom);
    }

    /**
     * Returns the border paint created in applyStyle, or null before that.
     */
    @Override
    public Paint getBorderPaint() {
        return borderPaint;
    }

    public void removeStyle(Number layerKey) {
        if (styles == null || layerKey == null) return;

        if (styles.containsKey(layerKey)) {
            styles.remove(layerKey);
            renderers.remove(layerKey);
            if (labelSlots.containsKey(layerKey)) {
                LabelSlot slot = labelSlots.get(layerKey);
                // The slot is kept but marked hidden so its side and index can go to the next
                // layer added with addLineLabelStyle. Until then it still takes part in layout and
                // hit tests.
                slot.visible = false;
            }
        }
    }

    @Override
    protected void recalculateSizes(RectF widgetFrame) {
        super.recalculateSizes(widgetFrame);
    }

    public void addLineLabelStyle(Number layerKey, LineLabelStyle style) {
        if (styles == null || style == null || layerKey == null) return;

        // Registered styles are forced to 12dp bold text, the same as the default labels set in
        // applyStyle.
        style.getPaint().setTextSize(PixelUtils.dpToPix(12f));
        style.getPaint().setTypeface(Typeface.DEFAULT_BOLD);

        // Adding an existing key again replaces its style and renderer.
        styles.put(layerKey, style);
        renderers.put(layerKey, new XYGraphWidget.LineLabelRenderer());

        boolean ok = false;
        // A hidden slot is reused first, in map order, and swapKeys moves it to layerKey without
        // changing its position.
        for(Map.Entry<Number, LabelSlot> e : labelSlots.entrySet()) {
            LabelSlot slot = e.getValue();
            if (!slot.visible) {
                slot.visible = true;
                labelSlots.swapKeys(e.getKey(), layerKey);
                if (slot instanceof LeftLabelSlot) {
                    style.getPaint().setTextAlign(Paint.Align.LEFT);
                } else {
                    style.getPaint().setTextAlign(Paint.Align.RIGHT);
                }
                ok = true;
                // The loop must stop right after swapKeys, because swapKeys rebuilds the map being
                // iterated.
                break;
            }
        }

        if (!ok) {
            // allocate the next available slot for this series
            int count = labelSlots.size();
            // New slots alternate sides by the current count: 0 gives left 1, 1 gives right 1, 2
            // gives left 2 and 3 gives right 2.
            if (count % 2 == 0) {
                labelSlots.put(layerKey, new LeftLabelSlot((count + 2) / 2));
                // The alignment matches the edge the slot's x is measured from: the left edge for
                // left slots, the right edge for right slots.
                style.getPaint().setTextAlign(Paint.Align.LEFT);
            } else {
                labelSlots.put(layerKey, new RightLabelSlot((count + 1) / 2));
                style.getPaint().setTextAlign(Paint.Align.RIGHT);
            }
        }
    }
}
