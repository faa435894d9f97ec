/*
 * Builds one channel's series for the archived day as a queued Task, then hands the result to
 * ChannelDataUpdater through runOnUiThread. While holding AppState's read lock it walks the
 * archive's records, turning the value in the channel's column of each in-day record into a point
 * or a gap, collecting flagged times and work-change markers, and tracking the minimum and
 * maximum. If it is cancelled, it clears the activity's pendingPlotIds and posts nothing.
 * Otherwise it waits a little after a fast load and then posts.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import app.nortadex.ResourceParser;
import app.channel.ChannelInfo;
import app.channel.ChannelView;
import app.chart.series.DataSeries;
import app.helpers.ItemLookup;
import app.state2.AppState;
import app.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

class ChannelDataLoader
        extends Task {
    final CRigDetailsActivity activity;
    final ChannelView channelView;
    /**
     * ChannelDataUpdater checks this weak reference, not the strong activity field, to decide
     * whether to draw.
     */
    final WeakReference activityRef;
    /**
     * False for a fresh single-channel plot, true when the series is added as another layer.
     */
    final boolean addToExisting;

    ChannelDataLoader(CRigDetailsActivity activity, ChannelView channelView, WeakReference activityRef, boolean addToExisting) {
        this.activity = activity;
        this.channelView = channelView;
        this.activityRef = activityRef;
        this.addToExisting = addToExisting;
    }

    @Override
    public void run() {
        boolean hasPoints;
        int dayKey;
        super.run();

        long startedAt = System.currentTimeMillis();
        ChannelInfo channelInfo = this.channelView.getChannelInfo();
        int number = channelInfo.number;

        DataSeries series = new DataSeries("");
        ArrayList flaggedTimes = new ArrayList();
        ArrayList markers = new ArrayList();

        // Sentinels that stay at their extremes when no valid value is read; used below to tell
        // that no points were found.
        Integer minValue = Integer.MAX_VALUE;
        Integer maxValue = Integer.MIN_VALUE;

        AppState state = AppState.getInstance();
        Lock readLock = state.getLock().readLock();
        readLock.lock();
        try {
            ResourceParser archive = state.getStorageData();

            if (archive != null) {
                // The updater compares this day key with the selected day to drop results for a
                // day that is no longer shown.
                dayKey = archive.getHeader().dayKey;

                ResourceParser.RecordList records = archive.getRecords();
                hasPoints = false;
                if (records != null) {
                    // -1 means no work type or parent has been seen yet, so the first valid record
                    // starts a marker.
                    int lastTypeId = -1;
                    int lastParentId = -1;
                    ArrayList items = null;

                    // Stops walking as soon as the task is cancelled.
                    for (int i = 0; i < records.size() && !isCancelled(); i++) {
                        ResourceParser.RecordEntry entry = (ResourceParser.RecordEntry) records.get(i);
                        Object value = entry.getValue();

                        if (value instanceof ResourceParser.Record) {
                            ResourceParser.Record record = (ResourceParser.Record) value;
                            int[] values = entry.getIndices();

                            // Only records within one day (seconds 0..86399)
                            if (record.kindB != 0 || record.row < 0 || record.row > 86399) {
                                continue;
                            }
                            // number is the column index into the record's values. A missing
                            // column becomes a gap at that time.
                            if (number >= values.length) {
                                series.append(record.row, null);
                            } else {
                                int recordValue = values[number];

                                // Flag bit 0x1 fills every whole second between the last x and
                                // this row with null. Example: last x 100 and row 104 append nulls
                                // at 101, 102 and 103.
                                if ((record.flags & 0x1) > 0) {
                                    for (int t = series.getLastX().intValue() + 1; t < record.row; t++) {
                                        series.append(t, null);
                                    }
                                }
                                if ((record.flags & 0x40) > 0) {
                                    // Rows with flag bit 0x40 are collected; ChannelDataUpdater
                                    // attaches them to the series only for some channels.
                                    flaggedTimes.add(Integer.valueOf(record.row));
                                }

                                // Integer.MAX_VALUE marks a missing reading, drawn as a gap and
                                // kept out of the min and max.
                                if (recordValue == Integer.MAX_VALUE) {
                                    series.append(record.row, null);
                                } else {
                                    if (recordValue < minValue) {
                                        minValue = recordValue;
                                    }
                                    if (recordValue > maxValue) {
                                        maxValue = recordValue;
                                    }
                                    series.append(record.row, recordValue);
                                    hasPoints = true;
                                }

                                // A marker is added only when the work type changes. Example: type
                                // ids 5, 5, 8, 5 at rows 10, 20, 30, 40 give markers at 10, 30 and
                                // 40.
                                if (record.typeId >= 0 && lastTypeId != record.typeId) {
                                    // The item list is looked up again only when the parent id
                                    // changes between records.
                                    if (lastParentId != record.parentId) {
                                        items = ItemLookup.collectItems(record.parentId,
                                                state.getRigs(),
                                                state.getDivisions());
                                        lastParentId = record.parentId;
                                    }
                                    String description = ItemLookup.describeItem(
                                            record.typeId, state.getWorks(), items);
                                    if (!description.isEmpty()) {
                                        markers.add(this.activity.createMarker(Integer.valueOf(record.row), description));
                                    }
                                    lastTypeId = record.typeId;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without an archive, -1 is passed on as the day key and no points are made.
                dayKey = -1;
                hasPoints = false;
            }
        } finally {
            readLock.unlock();
        }

        int lowLimit;
        int highLimit;
        if (hasPoints) {
            series.removeRedundantPoints(this);
        } else {
            maxValue = channelInfo.highLimit;
            series.clear();
            flaggedTimes.clear();
        }

        // Example: values 20 to 80 give minV 20 and maxV 80. No points and a high limit of 100
        // give minV 0 and maxV 100. Every value equal to 42 gives minV 42 and maxV set to the high
        // limit.
        int minV = minValue == Integer.MAX_VALUE ? 0 : minValue;
        int maxV = minV == maxValue ? channelInfo.highLimit : maxValue;

        // A cancelled load clears the whole pending list, not only its own id.
        if (isCancelled()) {
            this.activity.pendingPlotIds.clear();
            return;
        }

        long elapsed = System.currentTimeMillis() - startedAt;
        // A load that took under 1000 ms sleeps a further 800 ms before posting; an interrupt only
        // cuts the sleep short.
        if (elapsed < 1000) {
            try {
                Thread.sleep(800L);
            } catch (Exception ignored) {
            }
        }

        highLimit = channelInfo.highLimit;
        lowLimit = channelInfo.lowLimit;

        this.activity.runOnUiThread(new ChannelDataUpdater(
                this, dayKey, number,
                minV, maxV, channelInfo,
                lowLimit, highLimit,
                series, flaggedTimes, markers));
    }
}
