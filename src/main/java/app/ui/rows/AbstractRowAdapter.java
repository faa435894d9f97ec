/*
 * Builds and binds the rows of a searchable list of archive records, holding the layout setup and
 * record binding that subclasses share. A subclass's getView calls prepareRow. On first use it
 * inflates the row and caches its child views in a RowHolder kept as the view's tag. It also hooks
 * two callbacks: onRowReady, posted to run after the columns layout has been laid out, and
 * onTextClipped, fired from a pre-draw check when the last line of divisionName is ellipsized. On
 * every call prepareRow then colors the row and status circle, fills the texts, re-renders the
 * video button icon only when its items differ, and shows or hides the archive progress bar.
 * setDetailsCollapsed and trimNumberPrefix are helpers for subclasses, and both hooks are empty
 * here.
 */
package app.ui.rows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.Size2;
import app.ui.icon.IconRenderer;
import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import ui.search.SearchableListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.auxs.views.CCustomImageButton;
import ru.jaldarel.ascmanager.gui.rigs.auxs.views.CSegmentProgressBar;
import ru.jaldarel.ascmanager.gui.rigs.auxs.views.CStatusCircleView;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.auxs.views.CVideoButton;

public abstract class AbstractRowAdapter extends SearchableListAdapter {

    /**
     * Shows or hides the second text line (divisionName) and resizes brigadeName to match.
     * Expanded, brigadeName takes the row_default_element_height dimension; collapsed, it fills
     * the parent height and is centered vertically. Each branch acts only when the visibility
     * actually changes, so repeated calls with the same flag leave the layout params alone and
     * request no extra layout.
     */
    protected void setDetailsCollapsed(RowHolder holder, boolean collapse) {

        if ( !collapse ) {

            if ( holder.divisionName.getVisibility() == View.GONE ) {

                holder.divisionName.setVisibility(View.VISIBLE);
                final ViewGroup.LayoutParams brigadeNameLayoutParams = holder.brigadeName.getLayoutParams();
                brigadeNameLayoutParams.height = (int)getContext().getResources().getDimension(R.dimen.row_default_element_height);
                holder.brigadeName.setLayoutParams(brigadeNameLayoutParams);
            }
        }
        else {

            if ( holder.divisionName.getVisibility() != View.GONE ) {

                holder.divisionName.setVisibility(View.GONE);
                final ViewGroup.LayoutParams brigadeNameLayoutParams = holder.brigadeName.getLayoutParams();
                brigadeNameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.brigadeName.setLayoutParams(brigadeNameLayoutParams);
                holder.brigadeName.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Called from the pre-draw listener on divisionName whenever its last laid-out line has
     * ellipsized characters, which can be on every draw pass while the text stays clipped. It is
     * empty here, so subclasses decide how to shorten the text.
     */
    protected void onTextClipped(final TextView textView) {
    }

    /**
     * Cuts the text so it starts at the first "№", or at the first "#" if there is no "№", then
     * ellipsizes the end. The cut happens only when the marker is not the first character and at
     * least one character follows it. For example, "Site 12 №45" becomes "№45", while "№45" and
     * "Site №" stay as they are. Empty text returns before anything is changed.
     */
    protected void trimNumberPrefix(final TextView textView) {
        final String text = textView.getText().toString();

        if (text.length() == 0)
            return;

        // The untrimmed text goes into the tag. PhoneRowAdapter.getView compares the tag with the
        // record's text and skips setText when they match, so a trimmed display is not reset on
        // rebind.
        textView.setTag(textView.getText().toString());

        if (text.contains("№") || text.contains("#")) {

            // "№" wins whenever both markers occur, even if a "#" comes earlier in the text.
            int pos = text.indexOf("№");

            if (pos < 0)
                pos = text.indexOf("#");

            if (pos > 0 && text.length() - pos > 1) {

                textView.setText(text.substring(pos).trim());
            }
        }

        // End ellipsizing is set even when no cut was made.
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Inflates a new row view or reuses a recycled one, then binds the record at position to it.
     * The holder argument is used only when convertView is null; on reuse the holder is read from
     * the view's tag. Callers therefore pass a fresh holder only for new views, and afterwards
     * read the holder back from the returned view's tag.
     */
    protected View prepareRow(RowHolder holder, View convertView, final int position) {

               if (convertView == null) {

                     final LayoutInflater inflater = LayoutInflater.from(context);
                     convertView = inflater.inflate(resource, null);

                     holder.columnsLayout = convertView.findViewById(R.id.row_columns);
                     holder.column1 = holder.columnsLayout.findViewById(R.id.row_column1);
                     holder.column2 = holder.columnsLayout.findViewById(R.id.row_column2);
                     holder.columnDate = holder.columnsLayout.findViewById(R.id.row_columnDate);

                     // The three columns start at zero width with weight 1, so they split the row
                     // evenly until a subclass's onRowReady replaces these params with computed
                     // weights or widths.
                     LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                     holder.columnsLayout.updateViewLayout(holder.column1, columnParams);

                     columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                     holder.columnsLayout.updateViewLayout(holder.column2, columnParams);

                     columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                     holder.columnsLayout.updateViewLayout(holder.columnDate, columnParams);

                    // column widths are adjusted once the row has been laid out
                    final WeakReference<RowHolder> holderWeakReference = new WeakReference<RowHolder>(holder);
                    // The Runnable runs on the UI thread after the pending layout pass, when the
                    // column widths are known. The holder is held only weakly, so the queued task
                    // does not keep it alive, and the null check skips the call if it has been
                    // collected.
                    holder.columnsLayout.post(new Runnable() {
                        @Override
                        public void run() {

                            if (holderWeakReference.get() == null)
                                return;

                            onRowReady(holderWeakReference.get());
                        }
                    });

                     holder.statusView = convertView.findViewById(R.id.row_circleViewStatus);

                     holder.brigadeName = convertView.findViewById(R.id.row_textViewBrigadeName);

                     holder.divisionName = convertView.findViewById(R.id.row_textViewDivisionName);
                     // Starts empty, so the pre-draw check below finds nothing clipped until a
                     // subclass fills the second line.
                     holder.divisionName.setText("");
                     final TextView divisionName = holder.divisionName;
                     // The listener stays registered for the life of the view and runs before
                     // every draw. It always returns true, so it never cancels a draw. A non-zero
                     // ellipsis count on the last line means the text did not fit, and
                     // onTextClipped is called.
                     divisionName.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                             @Override
                             public boolean onPreDraw() {

                                 final Layout layout = divisionName.getLayout();

                                 // The layout is null until the TextView has been measured; the
                                 // draw goes ahead and the check waits for a later pass.
                                 if (layout == null)
                                     return true;

                                 final int lines = layout.getLineCount();

                                 if (lines > 0) {

                                     if (layout.getEllipsisCount(lines - 1) > 0) {
                                           onTextClipped(divisionName);
                                     }
                                 }

                                 return true;
                             }
                         });

                     holder.geoObjectName = convertView.findViewById(R.id.row_textViewGeoObjectName);

                     holder.workName = convertView.findViewById(R.id.row_textViewWorkName);

                     holder.dateText = convertView.findViewById(R.id.row_textViewDate);
                     holder.timeText = convertView.findViewById(R.id.row_textViewTime);

                     // The video button is optional in the row layout. When it is absent,
                     // holder.videoButton stays null and the binding below skips it.
                     final CVideoButton videoButton = convertView.findViewById(R.id.row_imageButtonVideo);
                     if (videoButton != null) {

                         holder.videoButton = videoButton;
                         holder.videoButton.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {

                                 // Clicks are ignored unless they come from a CCustomImageButton
                                 // and a selection listener is set.
                                 if (!(v instanceof CCustomImageButton))
                                     return;

                                 if (getSelectionListener() == null)
                                     return;

                                 final CCustomImageButton button = (CCustomImageButton) v;

                                 // The item position is the row position set during binding.
                                 // Negative values select nothing.
                                 if (button.getItemPosition() >= 0) {
                                     getSelectionListener().onItemSelected(button.getItemPosition());
                                 }
                             }
                         });
                     }

                     // The alerts button may also be absent from the layout; when present, it is
                     // disabled on every bind.
                     holder.alertsButton = convertView.findViewById(R.id.row_imageButtonAlerts);

                     holder.archiveProgress = convertView.findViewById(R.id.row_segmentProgressBarArchiveLoading);
                     holder.archiveValue = convertView.findViewById(R.id.row_textViewArchiveLoadingValue);

                     // The stored tag is what lets the reuse branch below, and the subclasses'
                     // getView, recover the same holder.
                     convertView.setTag(holder);
                }
                else {
                     holder = (RowHolder) convertView.getTag();
                }

                final ArchiveRecord record = (ArchiveRecord)getItem(position);

                // The default background is replaced in one of two ways. The pressed color is used
                // when the record's bounds match the current selection. Otherwise the even-row
                // color is used at odd zero-based positions, so position 1 (the second row) is
                // striped and positions 0 and 2 are not.
                int rowColor = context.getResources().getColor(R.color.defaultBackgroundColor);

                // Red is the color for any device state other than the three tested below.
                int statusColor = Color.RED;

                if ( record.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateOnline ) {
                    statusColor = context.getResources().getColor(R.color.defaultStatusOnlineColor);
                }
                else if ( record.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateIntermediate ) {
                    statusColor = context.getResources().getColor(R.color.defaultStatusIntermediateColor);
                }
                else if ( record.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateOffline ) {
                    statusColor = context.getResources().getColor(R.color.defaultStatusOfflineColor);
                }

                // Selection takes priority over striping, and it is matched by the record's bounds
                // rather than by row position.
                if ((selection != null) && selection.sameBoundsAs(record.getBounds())) {
                    rowColor = context.getResources().getColor(R.color.defaultListViewItemPressedColor);
                }
                else if (position % 2 != 0) {
                    rowColor = context.getResources().getColor(R.color.defaultEvenRowColor);
                }

                convertView.setBackgroundColor(rowColor);

                // The circle repaints only when its color differs, so rebinding an unchanged row
                // triggers no redraw.
                if (!holder.statusView.matchesColor(statusColor)) {
                    holder.statusView.color = statusColor;
                    holder.statusView.invalidate();
                }

                holder.brigadeName.setText(record.getTitle());

                holder.geoObjectName.setText(record.getDetails());

                holder.workName.setText(record.getSource());

                holder.dateText.setText(record.getDateText());

                holder.timeText.setText(record.getTimeText());

                if (holder.alertsButton != null) {
                    holder.alertsButton.setEnabled(false);
                }

                if (holder.videoButton != null) {

                    // Icon size: the width is the row_extra_container_width dimension truncated to
                    // an int, and the height is that dimension divided by 1.3 and rounded. For
                    // example, 130 px gives 130 × 100.
                    final float imageWidth = context.getResources().getDimension(R.dimen.row_extra_container_width);
                    final int width = (int) imageWidth;
                    final int height = Math.round(imageWidth / 1.3f);

                    holder.videoButton.setEnabled(record.isEnabled());

                    boolean updateData = true;

                    // The button's data holds the item list last rendered into its icon. The
                    // bitmap is rebuilt only when there is no data yet or record.sameItems reports
                    // a difference, so rebinding an unchanged row reuses the existing image.
                    final ArrayList data = (ArrayList) holder.videoButton.getData();

                    if (data != null && record.sameItems(data)) {

                        updateData = false;
                    }

                    if (updateData) {

                        final List items = record.getItems();

                        final Bitmap bitmap = IconRenderer.createSpeakerIcon(context, new Size2(width, height), 3, items);

                        // If rendering returns null, the previous image stays, but the data below
                        // is still replaced.
                        if (bitmap != null) {
                            holder.videoButton.setImageBitmap(bitmap);
                        }

                        // Null items are stored as an empty list, so the next bind always has data
                        // to compare.
                        holder.videoButton.setData(items != null ? items : new ArrayList<>());
                    }

                    // Set on every bind because recycled buttons would otherwise report the
                    // position of the row they were last bound to; the click listener reads this
                    // value.
                    holder.videoButton.setItemPosition(position);
                }

                // The progress bar and percent text are hidden when the bounds have a top above 0
                // and both bottom and right equal to 0, and shown otherwise. For example, top 5
                // with bottom 0 and right 0 hides them, but top 5 with bottom 2 shows them.
                // INVISIBLE keeps their space in the layout, so the columns do not shift.
                if (record.getBounds().getTop() > 0 && record.getBounds().getBottom() == 0 && record.getBounds().getRight() == 0) {

                    if (holder.archiveProgress.getVisibility() != View.INVISIBLE) {
                        holder.archiveProgress.setVisibility(View.INVISIBLE);
                    }

                    if (holder.archiveValue.getVisibility() != View.INVISIBLE) {
                        holder.archiveValue.setVisibility(View.INVISIBLE);
                    }
                }
                else {

                    if (holder.archiveProgress.getVisibility() != View.VISIBLE) {
                        holder.archiveProgress.setVisibility(View.VISIBLE);
                    }

                    if (holder.archiveValue.getVisibility() != View.VISIBLE) {
                        holder.archiveValue.setVisibility(View.VISIBLE);
                    }

                    int progressColor;

                    // The online and pause loading states each have their own color; any other
                    // loading state uses the offline color.
                    if (record.getLoadingState() == ArchiveRecord.LoadingState.eArchiveLoadingStateOnline) {
                        progressColor = context.getResources().getColor(R.color.defaultArchiveLoadingStateOnlineColor);
                    }
                    else if (record.getLoadingState() == ArchiveRecord.LoadingState.eArchiveLoadingStatePause) {
                        progressColor = context.getResources().getColor(R.color.defaultArchiveLoadingStatePauseColor);
                    }
                    else {
                        progressColor = context.getResources().getColor(R.color.defaultArchiveLoadingStateOfflineColor);
                    }

                    // The bar redraws, and the percent text updates, only when the fill color, the
                    // progress or the segment color differs. The segment color is the row
                    // background, so the bar follows the stripe and selection colors.
                    if (!holder.archiveProgress.matches(progressColor, rowColor, record.getProgress())) {

                        holder.archiveProgress.progress = record.getProgress();
                        holder.archiveProgress.fillColor = progressColor;
                        holder.archiveProgress.segmentColor = rowColor;
                        holder.archiveProgress.invalidate();

                        holder.archiveValue.setText(record.getPercentText());
                    }
                }

                return convertView;
    }

    /**
     * Run once per inflated row after its first layout, through the posted Runnable. Subclasses
     * may also call it from getView; it is empty here.
     */
    protected void onRowReady(final RowHolder holder) {
    }

    /**
     * Public fields let the shared binding code and subclasses reach each cached child view. They
     * are filled once, in prepareRow, when the row is inflated. videoButton and alertsButton stay
     * null if the layout lacks those views.
     */
    protected abstract static class RowHolder {
         public LinearLayout columnsLayout;
         public LinearLayout column1;
         public LinearLayout column2;
         public LinearLayout columnDate;
         public CStatusCircleView statusView;
         public TextView brigadeName;
         public TextView divisionName;
         public TextView geoObjectName;
         public TextView workName;
         public TextView dateText;
         public TextView timeText;
         public CVideoButton videoButton;
         public CCustomImageButton alertsButton;
         public CSegmentProgressBar archiveProgress;
         public TextView archiveValue;

         public RowHolder() {

         }
    }

    public AbstractRowAdapter(final Context context, final int resource, final ArchiveList archiveList) {
         super(context, resource, archiveList);
    }
}
