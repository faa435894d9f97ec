/*
 * Applies one finished ChannelDataLoader result to the activity's plot on the UI thread. It first
 * drops results for a collected activity, a cancelled load or a day that is no longer selected. It
 * then derives the y axis from the data range and the channel limits, fixes the x axis to one day,
 * picks the channel's palette color, and either sets up a single plot with title and markers or
 * styles the series as an extra layer. Finally it adds the series, removes its id from
 * pendingPlotIds and enables the controls once nothing is pending.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import android.graphics.Color;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;

import chart.LabeledMarker;
import app.chart.series.DataSeries;
import app.channel.ChannelInfo;
import app.chart.widget.XYPlotGraphWidget;
import app.tasks.Task;
import app.util.ConvertUtils;
import app.util.StringLocalizer;

import chart.format.LineSeriesFormatter;
import chart.format.PrecisionFormat;

import java.util.ArrayList;
import java.util.Iterator;

import ru.jaldarel.ascmanager.gui.rigs.rig_details.plot.CXYPlot;

class ChannelDataUpdater
        extends Task {
    /**
     * The loader carries the activity, the button and the addToExisting mode that this update
     * needs.
     */
    final ChannelDataLoader loader;
    final int dayKey;
    final int number;
    final Integer minValue;
    final Integer maxValue;
    final ChannelInfo channelInfo;
    final Integer lowLimit;
    final Integer highLimit;
    final DataSeries series;
    final ArrayList flaggedTimes;
    final ArrayList markers;

    ChannelDataUpdater(ChannelDataLoader loader, int dayKey, int number, Integer minValue, Integer maxValue,
                       ChannelInfo channelInfo, Integer lowLimit, Integer highLimit,
                       DataSeries series, ArrayList flaggedTimes, ArrayList markers) {
        this.loader = loader;
        this.dayKey = dayKey;
        this.number = number;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.channelInfo = channelInfo;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
        this.series = series;
        this.flaggedTimes = flaggedTimes;
        this.markers = markers;
    }

    @Override
    public void run() {
        super.run();

        // Drops the result when the activity has already been collected, or when the load was
        // cancelled after its last check (during the pause before posting).
        if (loader.activityRef.get() == null || loader.isCancelled()) {
            return;
        }
        // Skip results for a day that is no longer selected
        if (this.dayKey != loader.activity.dataManager.getSelectedDayKey()) {
            return;
        }

        Integer id = this.number;
        int minV = this.minValue;
        // Aims at ten steps over the data range. Example: min 0 and max 95 give ceil(9.5) = 10.
        float range = this.maxValue.intValue() - this.minValue.intValue();
        float tickCount = 10;
        int dataStep = (int) Math.ceil(range / tickCount);
        // A zero or negative range falls back to a step of 10 to the power of the precision, for
        // example 100 for precision 2, or to 1 when the precision is 0.
        if (dataStep < 1) {
            if (this.channelInfo.precision > 0) {
                dataStep = 1;
                for (int i = 0; i < this.channelInfo.precision; i++) {
                    dataStep *= 10;
                }
            } else {
                dataStep = 1;
            }
        }
        CXYPlot.AxisParams primaryAxis = new CXYPlot.AxisParams(loader.activity.plot);
        // The first range covers the data; a second range covering the channel limits is added
        // below.
        primaryAxis.addRange(minV, dataStep, 10);

        int limitedMin = this.lowLimit;
        // Example: low limit 0 and high limit 200 give a step of 20 starting at 0. Limits that
        // give a step under 1 reuse the data step and the data minimum instead.
        int limitedStep = (int) Math.ceil((this.highLimit.intValue() - this.lowLimit.intValue()) / tickCount);
        if (limitedStep >= 1) {
            minV = limitedMin;
        } else {
            limitedStep = dataStep;
        }
        primaryAxis.addRange(minV, limitedStep, 10);

        // The outer limits allow two steps beyond the axis minimum and maximum.
        loader.activity.plot.outerLimitsOf(id)
                .setMinY(primaryAxis.getMinValue().intValue() - primaryAxis.getStepValue().intValue() * 2);
        loader.activity.plot.outerLimitsOf(id)
                .setMaxY(primaryAxis.getMaxValue().intValue() + primaryAxis.getStepValue().intValue() * 2);

        loader.activity.plot.setRangeAxisAt(primaryAxis, id);

        // Domain covers one day in seconds, one tick per hour
        CXYPlot.AxisParams domainAxis = new CXYPlot.AxisParams();
        // One tick per hour for 24 hours, starting at second 0.
        domainAxis.addRange(0, 3600, 24);

        loader.activity.plot.setUserDomainOriginAt(0, id);
        loader.activity.plot.setDomainBoundariesSameMode(
                domainAxis.getMinValue(), domainAxis.getMaxValue(), BoundaryMode.FIXED, id);
        loader.activity.plot.setDomainAxisAt(domainAxis, id);

        // The outer x limits extend half a day (43200 s) on either side of the day.
        loader.activity.plot.outerLimitsOf(id).setMinX(domainAxis.getMinValue().intValue() - 43200);
        loader.activity.plot.outerLimitsOf(id).setMaxX(domainAxis.getMaxValue().intValue() + 43200);

        loader.activity.plot.setCompactDisplayForXYAxes(true);

        // Flagged times are attached only for channel type 1 or titles or units containing the
        // listed strings.
        if (this.channelInfo.type == 1
                || this.channelInfo.title.contains("W\u043a")
                || this.channelInfo.title.contains("HL")
                || this.channelInfo.unit.contains("Hook Load")) {
            // The flagged times from the loader are attached here as the series snapshot.
            this.series.setSnapshot(this.flaggedTimes);
        }

        // The color is stored on the button, where the long-click handler reads it when another
        // layer is added.
        int color = loader.activity.colorPalette.colorFor(id);
        loader.channelView.setPossibleBorderColor(color);

        XYPlotGraphWidget graph = (XYPlotGraphWidget) loader.activity.plot.getGraph();
        XYGraphWidget.LineLabelStyle style = new XYGraphWidget.LineLabelStyle();
        // Axis labels show as many decimal places as the channel's precision.
        style.setFormat(new PrecisionFormat(this.channelInfo.precision));

        if (!loader.addToExisting) {
            String code = CRigDetailsActivity.replaceAsterisks(
                    "" + StringLocalizer.localizeBraces(this.channelInfo.code));
            String unit = StringLocalizer.localizeBraces(this.channelInfo.unit);
            // The title is "unit, code" when a unit exists, otherwise the code alone; for example,
            // unit "bar" and code "P1" give "bar, P1".
            String title = unit != null && unit.length() > 0
                    ? ConvertUtils.concat3(unit, ", ", code) : code;

            loader.activity.plot.setTitle(title);
            loader.activity.plot.getTitle().setVisible(true);
            loader.activity.plot.getLayoutManager().moveToTop(loader.activity.plot.getTitle());
            loader.activity.plot.setRangeLabel("");
            loader.activity.plot.setDomainLabel("");

            style.getPaint().setColor(Color.BLACK);
            loader.activity.plot.removeXMarkers();

            // Earlier markers are already removed; the new ones are drawn only while the marker
            // toggle is checked, and the toggle is hidden when there are no markers.
            if (this.markers.size() > 0) {
                graph.setDrawMarkersEnabled(loader.activity.plot.getMarkerToggle().isChecked());
                Iterator it = this.markers.iterator();
                while (it.hasNext()) {
                    LabeledMarker marker = (LabeledMarker) it.next();
                    loader.activity.plot.addMarker(marker);
                }
            } else {
                graph.setDrawMarkersEnabled(false);
                loader.activity.plot.getMarkerToggle().setVisible(false);
            }
        } else {
            // In layer mode the title and both toggles are hidden, and the labels and the button
            // border take the series color.
            loader.activity.plot.refreshLayers(false);
            loader.activity.plot.getTitle().setVisible(false);
            loader.activity.plot.getAutoscaleToggle().setVisible(false);
            loader.activity.plot.getMarkerToggle().setVisible(false);

            style.getPaint().setColor(color);
            loader.channelView.setBorderColor(color);
        }

        // The label style is keyed by the channel number; the activity looks it up with findStyle
        // when it recolors the first layer.
        graph.addLineLabelStyle(id, style);
        this.series.setLayerKey(id);

        LineSeriesFormatter formatter = new LineSeriesFormatter(Integer.valueOf(color));
        loader.activity.plot.addSeries(this.series, formatter);
        loader.activity.setPlotVisible(true);

        // id is an Integer, so this removes that value from the list rather than the element at
        // that index.
        loader.activity.pendingPlotIds.remove(id);
        if (loader.activity.pendingPlotIds.size() == 0) {
            loader.activity.setChannelButtonsEnabled(true);
            loader.activity.plot.setEnabled(true);
        }

        // Clears the button and screen progress indicators and shows the days list button when the
        // model has selection options.
        loader.channelView.hideProgress();
        loader.activity.hideProgressBar();
        loader.activity.setDaysListButtonVisible(true);
    }
}
