/*
 * Extends the androidplot XYPlot with an ordered map of per-channel layers, which the layered
 * graph widget and StepCalculator read through the accessors below. The axis setters fill in a
 * layer's AxisParams and bounds. resetBounds, toggleZoom and the A toggle rewrite the bounds from
 * those axes, and refreshLayers either clears everything or restores the axes. Touch input reaches
 * the plot through PlotTouchHandler callbacks, and every gesture stops while the view is disabled.
 * Every id-based setter creates a missing layer, so an unknown id quietly adds an empty one.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details.plot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.androidplot.Region;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.Axis;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.Step;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepCalculator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chart.series.DataSeries;
import app.chart.widget.DrawableOrWWidget;
import app.chart.widget.LetterAWidget;
import app.chart.widget.XYPlotGraphWidget;
import app.plot.touch.PlotTouchHandler;
import app.plot.touch.PlotTouchListener;
import chart.format.TimeAxisFormat;
import ru.jaldarel.ascmanager.R;

/**
 * The rig details plot. Every channel is one layer, keyed by the channel's series id, with its own
 * x and y bounds, axes and outer limits; a series finds its layer through DataSeries.getLayerKey().
 * The "A" toggle switches the y axes between the data's own range and the channel limits, the "W"
 * toggle shows or hides the operation markers.
 */
public class CXYPlot extends XYPlot implements PlotTouchListener {

    /**
     * One axis: a start value, a step and a number of steps. addRange may be called twice, first
     * with the data's own range and then with the channel limits. An axis made with the plot
     * answers with the first range while the "A" toggle is checked and with the last one
     * otherwise; an axis made without the plot always answers with the first.
     */
    public static class AxisParams {

        private final CXYPlot plot;
        /**
         * Each entry holds {start, step, count}; current() picks either entry 0 or the last entry.
         */
        private final List<int[]> ranges = new ArrayList<>();

        public AxisParams() {
            this(null);
        }

        public AxisParams(CXYPlot plot) {
            this.plot = plot;
        }

        public void addRange(int min, int step, int count) {
            ranges.add(new int[]{min, step, count});
        }

        /**
         * addRange must be called first, because with no ranges the get call throws
         * IndexOutOfBoundsException.
         */
        private int[] current() {
            // With only one range, both branches pick the same entry, so the toggle has no effect
            // on that axis.
            boolean autoscale = plot == null || plot.getAutoscaleToggle().isChecked();
            return ranges.get(autoscale ? 0 : ranges.size() - 1);
        }

        public Number getMinValue() {
            return current()[0];
        }

        /**
         * The start plus count steps, e.g. start 100, step 25 and 10 steps give 350.
         */
        public Number getMaxValue() {
            int[] range = current();
            return range[0] + range[1] * range[2];
        }

        public Number getStepValue() {
            return current()[1];
        }

        public Number getCountValue() {
            return current()[2];
        }
    }

    /**
     * The state of one layer. bounds is the visible region, outerLimits the region that panning and
     * zooming may not leave.
     */
    public static class PlotLayer {
        public final RectRegion outerLimits = new RectRegion();
        /**
         * Package-private: read through paddedBounds and written only by the apply methods.
         */
        final RectRegion bounds = new RectRegion();
        /**
         * When an axis is null, the layer falls back to the plot-wide step values and step modes.
         */
        AxisParams domainAxis = null;
        AxisParams rangeAxis = null;
        /**
         * Only stored here and handed out by domainOriginFrom.
         */
        Number domainOrigin = null;
    }

    /**
     * The per-layer form of XYStepCalculator: the step of the layer's axis over the layer's own
     * bounds. A layer without an axis uses the plot's step model.
     */
    public static final class StepCalculator {

        private StepCalculator() {
        }

        /**
         * For example, a layer whose domain axis has step 3600 gets an INCREMENT_BY_VAL step of
         * 3600 over its x bounds, mapped onto the pixels from rect.left to rect.right.
         */
        public static Step computeAxisStep(CXYPlot plot, Axis axis, RectF rect, PlotLayer layer) {
            RectRegion bounds = plot.paddedBounds(layer);
            if (axis == Axis.DOMAIN) {
                // A layer axis forces INCREMENT_BY_VAL, so grid lines fall exactly on the axis
                // step values.
                StepMode mode = layer.domainAxis != null ? StepMode.INCREMENT_BY_VAL : plot.getDomainStepMode();
                return XYStepCalculator.getStep(mode, plot.domainStepValueFrom(layer),
                        bounds.getxRegion(), new Region(rect.left, rect.right));
            }
            StepMode mode = layer.rangeAxis != null ? StepMode.INCREMENT_BY_VAL : plot.getRangeStepMode();
            // The y pixel region runs from rect.top to rect.bottom.
            return XYStepCalculator.getStep(mode, plot.rangeStepValueFrom(layer),
                    bounds.getyRegion(), new Region(rect.top, rect.bottom));
        }
    }

    // Insertion order: the first layer is the one drawn with the grid.
    private final Map<Number, PlotLayer> layers = new LinkedHashMap<>();
    /**
     * Its checked state chooses which range every AxisParams made with this plot returns.
     */
    private final LetterAWidget autoscaleToggle;
    /**
     * After each tap, its checked state is copied to the graph's draw-markers switch.
     */
    private final DrawableOrWWidget markerToggle;
    private PlotTouchHandler touchHandler = null;

    public CXYPlot(Context context, AttributeSet attrs) {
        super(context, attrs);

        int backColor = getResources().getColor(R.color.defaultBackgroundColor);
        getBackgroundPaint().setColor(backColor);
        setBorderStyle(BorderStyle.NONE, null, null);
        getTitle().getLabelPaint().setColor(Color.BLACK);
        getLegend().setVisible(false);

        // The stock graph widget gives way to the layered one, which fills the whole plot.
        getLayoutManager().remove(getGraph());
        XYPlotGraphWidget graph = new XYPlotGraphWidget(getLayoutManager(), this,
                new Size(0, SizeMode.FILL, 0, SizeMode.FILL));
        // applyStyle recolours the background paint that XYPlot gives its stock graph.
        graph.setBackgroundPaint(getGraph().getBackgroundPaint());
        graph.applyStyle();
        getLayoutManager().addToTop(graph);
        // setGraph makes getGraph return the layered widget, which the casts in refreshLayers and
        // removeSeries rely on.
        setGraph(graph);
        // The title was added before the graph, so it is moved to the top again to keep the graph
        // from covering it.
        getLayoutManager().moveToTop(getTitle());

        // XYPlotGraphWidget moves both toggles beside the top range label on every draw.
        float side = PixelUtils.dpToPix(24f);
        autoscaleToggle = new LetterAWidget(getLayoutManager(), new Size(side, SizeMode.ABSOLUTE, side, SizeMode.ABSOLUTE));
        autoscaleToggle.position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_MIDDLE);
        markerToggle = new DrawableOrWWidget(getLayoutManager(), new Size(side, SizeMode.ABSOLUTE, side, SizeMode.ABSOLUTE));
        markerToggle.position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_MIDDLE);
    }

    public LetterAWidget getAutoscaleToggle() {
        return autoscaleToggle;
    }

    public DrawableOrWWidget getMarkerToggle() {
        return markerToggle;
    }

    /**
     * The handler installs itself as the plot's touch listener and asks this plot whether to pan
     * and zoom.
     */
    public void setGesturesEnabled(boolean enabled) {
        // A handler is created only when none exists, so repeated true calls do not stack
        // handlers.
        if (enabled && touchHandler == null) {
            touchHandler = new PlotTouchHandler(this);
            touchHandler.setGestureListener(this);
            // Copies the current enabled state, so a plot disabled before gestures were turned on
            // still ignores them.
            touchHandler.setEnabled(isEnabled());
        } else if (!enabled && touchHandler != null) {
            // Clearing the touch listener detaches the handler from the view before the reference
            // is dropped.
            setOnTouchListener(null);
            touchHandler = null;
        }
    }

    /**
     * A disabled plot (while loading) takes no gestures.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The handler is null until setGesturesEnabled(true), and until then the view alone holds
        // the enabled state.
        if (touchHandler != null) {
            touchHandler.setEnabled(enabled);
        }
    }

    //<editor-fold desc="Layers">
    public Map<Number, PlotLayer> getXYLayers() {
        // Returns the live map rather than a copy, so a caller's changes alter the plot's layers
        // directly.
        return layers;
    }

    public int getNumberOfXYLayers() {
        return layers.size();
    }

    /**
     * Creates and records an empty layer for an unseen id, and the new layer goes last in
     * insertion order.
     */
    private PlotLayer layerAt(Number id) {
        PlotLayer layer = layers.get(id);
        if (layer == null) {
            layer = new PlotLayer();
            layers.put(id, layer);
        }
        return layer;
    }

    /**
     * With true everything goes: series, layers, label styles and markers, and both toggles are
     * shown again. With false the layers stay and return to their full axes, so a layer added next
     * starts from the same view as the others.
     */
    public void refreshLayers(boolean removeAll) {
        if (removeAll) {
            clear();
            layers.clear();
            ((XYPlotGraphWidget) getGraph()).clearLabels();
            removeXMarkers();
            autoscaleToggle.setVisible(true);
            markerToggle.setVisible(true);
        } else {
            // Only the bounds change; series, styles, markers and the toggle states stay as they
            // are.
            resetBounds();
        }
    }

    /**
     * Removes the layer of this series id with its series and its label style.
     */
    public void removeSeries(Integer id) {
        // Iterates over a copy because removeSeries(series) changes the registry's list during the
        // loop.
        for (XYSeries series : new ArrayList<>(getRegistry().getSeriesList())) {
            // Integer.equals matches only Integer keys, so a layer key of another Number type,
            // such as Long 5, does not match id 5.
            if (series instanceof DataSeries && id.equals(((DataSeries) series).getLayerKey())) {
                removeSeries(series);
            }
        }
        // Removing an id that has no layer does nothing.
        layers.remove(id);
        ((XYPlotGraphWidget) getGraph()).removeStyle(id);
        redraw();
    }

    /**
     * The bounds of the first layer, or null while there is none.
     */
    public RectRegion getAnyBounds() {
        return layers.isEmpty() ? null : paddedBounds(layers.values().iterator().next());
    }

    /**
     * Returns the live region with no padding added, so any edit to it moves the layer's view.
     */
    public RectRegion paddedBounds(PlotLayer layer) {
        return layer.bounds;
    }

    public RectRegion outerLimitsOf(Integer id) {
        // Creates the layer if the id is new, so outer limits can be set before any axis is.
        return layerAt(id).outerLimits;
    }

    public RectRegion outerLimitsFrom(PlotLayer layer) {
        return layer.outerLimits;
    }

    /**
     * The y bounds follow the axis at once.
     */
    public void setRangeAxisAt(AxisParams axis, Integer id) {
        PlotLayer layer = layerAt(id);
        layer.rangeAxis = axis;
        // Reads the axis through current(), so the y bounds match the A toggle's state at the time
        // of the call.
        applyRangeBoundaries(axis.getMinValue(), axis.getMaxValue(), BoundaryMode.FIXED, layer);
    }

    public void setDomainAxisAt(AxisParams axis, Integer id) {
        // Unlike the range setter, this leaves the x bounds untouched until resetBounds or
        // setDomainBoundariesSameMode sets them.
        layerAt(id).domainAxis = axis;
    }

    public AxisParams domainAxisFrom(PlotLayer layer) {
        return layer.domainAxis;
    }

    public AxisParams rangeAxisFrom(PlotLayer layer) {
        return layer.rangeAxis;
    }

    public void setUserDomainOriginAt(int origin, Integer id) {
        layerAt(id).domainOrigin = origin;
    }

    public Number domainOriginFrom(PlotLayer layer) {
        return layer.domainOrigin;
    }

    /**
     * The lowest line of the layer's y axis that is still in view, so the range labels stay when
     * the view is panned above the axis start. Null without an axis.
     */
    public Number rangeOriginFrom(PlotLayer layer) {
        if (layer.rangeAxis == null) {
            return null;
        }
        double min = layer.rangeAxis.getMinValue().doubleValue();
        double step = layer.rangeAxis.getStepValue().doubleValue();
        Number low = layer.bounds.getMinY();
        // A missing bottom bound or a step that is not positive gives the axis start, which also
        // avoids dividing by zero.
        if (low == null || step <= 0) {
            return min;
        }
        // For example, with start 100 and step 25, a bottom bound of 130 gives ceil(1.2) = 2 and
        // so 150, while a bottom bound of 40 gives ceil(-2.4) = -2 and so 50.
        return min + Math.ceil((low.doubleValue() - min) / step) * step;
    }

    public double domainStepValueFrom(PlotLayer layer) {
        // Without a domain axis, falls back to XYPlot's plot-wide domain step value.
        return layer.domainAxis != null ? layer.domainAxis.getStepValue().doubleValue() : getDomainStepValue();
    }

    public double rangeStepValueFrom(PlotLayer layer) {
        return layer.rangeAxis != null ? layer.rangeAxis.getStepValue().doubleValue() : getRangeStepValue();
    }

    /**
     * Every caller passes BoundaryMode.FIXED: the layer shows exactly min..max.
     */
    public void setDomainBoundariesSameMode(Number min, Number max, BoundaryMode mode, Integer id) {
        // The mode is passed on, but applyDomainBoundaries does not read it and always sets exact
        // bounds.
        applyDomainBoundaries(min, max, mode, layerAt(id));
    }

    public void applyDomainBoundaries(Number min, Number max, BoundaryMode mode, PlotLayer layer) {
        // Only x changes here; the y bounds keep their current values.
        layer.bounds.setMinX(min);
        layer.bounds.setMaxX(max);
    }

    public void applyRangeBoundaries(Number min, Number max, BoundaryMode mode, PlotLayer layer) {
        layer.bounds.setMinY(min);
        layer.bounds.setMaxY(max);
    }

    /**
     * Axes are read through current(), so the restored y range follows the A toggle; a layer
     * without an axis keeps its bounds on that side.
     */
    private void resetBounds() {
        for (PlotLayer layer : layers.values()) {
            if (layer.domainAxis != null) {
                applyDomainBoundaries(layer.domainAxis.getMinValue(), layer.domainAxis.getMaxValue(), BoundaryMode.FIXED, layer);
            }
            if (layer.rangeAxis != null) {
                applyRangeBoundaries(layer.rangeAxis.getMinValue(), layer.rangeAxis.getMaxValue(), BoundaryMode.FIXED, layer);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Axes display">
    /**
     * Compact x labels show the hour only, otherwise the full time.
     */
    public void setCompactDisplayForXYAxes(boolean compact) {
        // Each call installs a new TimeAxisFormat on the bottom edge labels.
        getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new TimeAxisFormat(compact));
    }

    public boolean isRangeLabelCentered() {
        return getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().getTextAlign() == Paint.Align.CENTER;
    }

    /**
     * Double tap and a new layout after rotation: every layer goes back to its full axes.
     */
    public void toggleZoom() {
        resetBounds();
        redraw();
    }
    //</editor-fold>

    //<editor-fold desc="PlotTouchListener">
    @Override
    public void onDoubleTap() {
        toggleZoom();
    }

    @Override
    public boolean isPanEnabled() {
        // Panning and zooming follow setEnabled alone; the zoom factor is never checked.
        return isEnabled();
    }

    @Override
    public boolean allowZoom(float aFactor) {
        return isEnabled();
    }

    /**
     * "A" swaps the y axes of every layer between the data range and the channel limits, with
     * outer limits two steps beyond the new axis as ChannelDataUpdater sets them. "W" shows or
     * hides the markers.
     */
    @Override
    public void onTap(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        // Visibility is tested first, so a hidden toggle ignores taps on its area; if the point
        // lies in both toggles, the A toggle wins.
        if (autoscaleToggle.isVisible() && autoscaleToggle.containsPoint(point)) {
            // The toggle is flipped before the loop, so the axes below already return their newly
            // chosen range.
            autoscaleToggle.setChecked(!autoscaleToggle.isChecked());
            for (PlotLayer layer : layers.values()) {
                AxisParams axis = layer.rangeAxis;
                if (axis == null) {
                    continue;
                }
                applyRangeBoundaries(axis.getMinValue(), axis.getMaxValue(), BoundaryMode.FIXED, layer);
                // Outer limits sit two steps beyond the axis, using intValue; for example, an axis
                // from 0 to 200 with step 20 gives limits from -40 to 240.
                layer.outerLimits.setMinY(axis.getMinValue().intValue() - axis.getStepValue().intValue() * 2);
                layer.outerLimits.setMaxY(axis.getMaxValue().intValue() + axis.getStepValue().intValue() * 2);
            }
            redraw();
        } else if (markerToggle.isVisible() && markerToggle.containsPoint(point)) {
            markerToggle.setChecked(!markerToggle.isChecked());
            // The graph's marker drawing follows the toggle's new state.
            getGraph().setDrawMarkersEnabled(markerToggle.isChecked());
            redraw();
        }
    }
    //</editor-fold>
}
