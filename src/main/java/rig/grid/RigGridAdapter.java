/*
 * Shows archive records as cards in a RecyclerView grid, with an optional case-insensitive title
 * filter. The adapter keeps the full list in rigs and the matches in filteredRigs. hasFilter
 * decides which of the two getItemCount, getItem and bindItem read, so all three always agree on
 * what is shown. onCreateViewHolder inflates a card and hands it to RigViewHolder, which installs
 * a StrokeColorDrawable background. bindItem later casts that background back and recolours its
 * border and fill from the record's device state. setFilter rebuilds filteredRigs and notifies the
 * view, and setRigs replaces the full list and applies the current filter again.
 */
package rig.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.ui.DisplayUtils;
import app.ui.Size2;
import app.ui.icon.IconRenderer;
import app.util.ConvertUtils;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.auxs.views.CCustomImageButton;
import ru.jaldarel.ascmanager.gui.rigs.auxs.views.CSegmentProgressBar;
import ru.jaldarel.ascmanager.gui.rigs.auxs.views.CStatusCircleView;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.auxs.views.CVideoButton;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview.CGraphPreview;

//=================================================================================================================================
public final class RigGridAdapter
extends RecyclerView.Adapter {
//=================================================================================================================================
    public interface OnItemBoundListener {
        //=========================================================================================================================
        public void onBind(RigViewHolder holder, ArchiveRecord rig, int iPosition);
    }

    /**
     * Receives clicks on the card's inner buttons (video and alerts). It gets both the whole card
     * view and the button that was pressed.
     */
    public interface OnChildClickListener {
        //=========================================================================================================================
        public void onChildClick(View item, View child);
    }

    //=================================================================================================================================
    private static class StrokeColorDrawable
    extends GradientDrawable {
        //=============================================================================================================================
        private int fillColor;
        /**
         * Last stroke colour passed through a setStroke override. For a ColorStateList it is that
         * list's default colour.
         */
        private int strokeColor;
        /**
         * Last stroke width passed through a setStroke override. bindItem reuses it when it
         * changes only the border colour.
         */
        private int strokeWidth;

        //=============================================================================================================================
        public final int getFillColor() {
            return this.fillColor;
        }

        public final int getStrokeColor() {
            return this.strokeColor;
        }

        public final int getStrokeWidth() {
            return this.strokeWidth;
        }

        //=============================================================================================================================
        @Override
        public void setColor(int color) {
            // Remembers the fill so bindItem can compare it before calling setColor again.
            this.fillColor = color;
            super.setColor(color);
        }

        @Override
        public void setColor(ColorStateList colorStateList) {
            // A null list is recorded as 0, and only the default colour of a non-null list is
            // kept. A comparison made later therefore sees only the default state.
            this.fillColor = (colorStateList != null ? colorStateList.getDefaultColor() : 0);

            super.setColor(colorStateList);
        }

        //=============================================================================================================================
        @Override
        public void setStroke(int width, int color) {
            // Width and colour are recorded before they are handed to the platform drawable, so
            // the getters always reflect the last call.
            this.strokeWidth = width;
            this.strokeColor = color;

            super.setStroke(width, color);
        }

        @Override
        public void setStroke(int width, int color, float dashWidth, float dashGap) {
            this.strokeWidth = width;
            this.strokeColor = color;

            super.setStroke(width, color, dashWidth, dashGap);
        }

        @Override
        public void setStroke(int width, ColorStateList colorStateList) {
            this.strokeWidth = width;
            // Only the default colour is kept, so colour changes for other states are not seen by
            // getStrokeColor.
            this.strokeColor = colorStateList.getDefaultColor();

            super.setStroke(width, colorStateList);
        }

        @Override
        public void setStroke(int width, ColorStateList colorStateList, float dashWidth, float dashGap) {
            this.strokeWidth = width;
            this.strokeColor = colorStateList.getDefaultColor();

            super.setStroke(width, colorStateList, dashWidth, dashGap);
        }
    }

    //=============================================================================================================================
    public static class RigViewHolder
    extends RecyclerView.ViewHolder {
        //=========================================================================================================================
        private final CCustomImageButton alertsButton;
        private final CSegmentProgressBar archiveProgress;
        private final TextView brigadeName;
        private final CGraphPreview graphPreview;
        private final CStatusCircleView statusCircle;
        private final CVideoButton videoButton;

        //=========================================================================================================================
        public final CCustomImageButton getAlertsButton() {
            return this.alertsButton;
        }

        public final CSegmentProgressBar getArchiveProgress() {
            return this.archiveProgress;
        }

        public final TextView getBrigadeName() {
            return this.brigadeName;
        }

        public final CGraphPreview getGraphPreview() {
            return this.graphPreview;
        }

        public final CStatusCircleView getStatusCircle() {
            return this.statusCircle;
        }

        public final CVideoButton getVideoButton() {
            return this.videoButton;
        }

        //=========================================================================================================================
        public RigViewHolder(View item) {
            super(item);

            final Context context = item.getContext();

            // The 1 dp stroke is rounded to whole pixels because setStroke takes an int width. The
            // 3 dp corner radius stays a float.
            final int strokeWidth = Math.round(DisplayUtils.dpToPx(context, 1));
            final float cornerRadius = DisplayUtils.dpToPx(context, 3);
            final StrokeColorDrawable cardBackground = new StrokeColorDrawable();

            cardBackground.setShape(StrokeColorDrawable.RECTANGLE);
            cardBackground.setCornerRadius(cornerRadius);
            // Border and fill both start transparent. The first bindItem call then finds a
            // different colour and sets the real ones.
            cardBackground.setStroke(strokeWidth, Color.TRANSPARENT);
            cardBackground.setColor(Color.TRANSPARENT);

            // bindItem casts this background back to StrokeColorDrawable, so it must stay the
            // drawable installed here.
            item.setBackground(cardBackground);

            this.statusCircle = item.findViewById(R.id.gi_circleViewStatus);
            this.brigadeName = item.findViewById(R.id.gi_textViewBrigadeName);
            this.graphPreview = item.findViewById(R.id.gi_graphPreview);
            this.archiveProgress = item.findViewById(R.id.gi_segmentProgressBarArchiveLoading);

            this.archiveProgress.setSegmentWidth(3);
            this.archiveProgress.setSeparatorWidth(1);

            this.videoButton = item.findViewById(R.id.gi_imageButtonVideo);
            this.alertsButton = item.findViewById(R.id.gi_imageButtonAlerts);
        }
    }

    //=================================================================================================================================
    private final ArchiveList rigs;
    private final ArchiveList filteredRigs;
    private Context context;
    private String filter;
    /**
     * Height in pixels that bindItem forces on every card. 0 or less leaves the height from the
     * layout.
     */
    private int fixedHeight;

    private OnItemBoundListener bindListener;
    private View.OnClickListener itemClickListener;
    private OnChildClickListener childClickListener;

    //=============================================================================================================================
    @Override
    public int getItemCount() {
        // Counts the filtered list when a filter is set, even if that list is empty. A filter that
        // matches nothing therefore shows no items rather than all of them.
        return (this.hasFilter() ? this.filteredRigs : this.rigs).size();
    }

    //=============================================================================================================================
    public RigGridAdapter(Context context) {
        super();

        this.rigs = new ArchiveList();
        this.filteredRigs = new ArchiveList();
        this.filter = "";
        // 0 means no height override until setFixedHeight is called.
        this.fixedHeight = 0;

        this.context = context;
    }

    //=================================================================================================================================
    public ArchiveRecord getItem(int index) {
        final ArchiveList shownRigs = (this.hasFilter() ? this.filteredRigs : this.rigs);

        // Returns null for any index outside the shown list, instead of letting the list throw.
        return (index < 0 || index >= shownRigs.size() ? null : shownRigs.get(index));
    }

    //=================================================================================================================================
    public void clear() {
        this.rigs.clear();
        // Empties both lists but sends no change notification.
        this.filteredRigs.clear();
    }

    //=================================================================================================================================
    public final ArchiveList copyRigs() {
        // Returns a deep copy, or a new empty list when there are no records. Either way the
        // caller never gets the adapter's own list.
        return (this.rigs.size() > 0 ? this.rigs.deepCopy() : new ArchiveList());
    }

    //=================================================================================================================================
    public void bindItem(RigViewHolder holder, int index) {
        int customHeight;

        final ViewGroup.LayoutParams itemParams = holder.itemView.getLayoutParams();

        // Layout params are changed only when a fixed height is set and the current height
        // differs. This avoids calling setLayoutParams, and the layout pass it requests, on every
        // bind.
        if (itemParams != null && (customHeight = this.fixedHeight) > 0 && itemParams.height != customHeight) {
            itemParams.height = customHeight;

            holder.itemView.setLayoutParams(itemParams);
        }

        final ArchiveList shownRigs = (this.hasFilter() ? this.filteredRigs : this.rigs);
        final ArchiveRecord rig = shownRigs.get(index);

        final Resources resources = this.context.getResources();
        // Default card fill. The online branch below replaces it with a tinted colour, and the
        // archive progress bar later uses the same value as its segment colour.
        int backgroundColor = (resources != null ? resources.getColor(R.color.defaultBackgroundColor) : Color.WHITE);
        //  ...............................................................................................................................................................
        holder.getAlertsButton().setEnabled(false);
        //  ...............................................................................................................................................................
        final CVideoButton videoButton = holder.getVideoButton();
        final float originWidth = videoButton.getLayoutParams().width;
        // The icon keeps a width-to-height ratio of 1.3. For example, a 130 px wide button gets a
        // 100 px tall icon.
        final float originHeight = originWidth / 1.3f;

        videoButton.setEnabled(rig.isEnabled());

        final ArrayList cachedItems = (ArrayList)videoButton.getData();

        // The icon is rendered again only when the record's items differ from the list stored on
        // the button, so rebinding an unchanged card does no drawing.
        if (cachedItems == null || !rig.sameItems(cachedItems)) {
            final List items = rig.getItems();
            final Size2 iconSize = new Size2((int)originWidth, Math.round(originHeight));
            final Bitmap icon = IconRenderer.createSpeakerIcon(this.context, iconSize, 1.9f, items);

            if (icon != null) {
                // If rendering returns null, the button keeps the bitmap it showed before.
                videoButton.setImageBitmap(icon);
            }

            // A null item list is stored as an empty list. The next bind then compares against a
            // stored value instead of rendering again.
            videoButton.setData(items != null ? items : new ArrayList());
        }

        // The button carries the adapter position for child-click handling.
        videoButton.setItemPosition(index);
        //  ...............................................................................................................................................................
        int borderColor;
        int circleColor;

        if (rig.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateOnline) {
            circleColor = resources.getColor(R.color.defaultStatusOnlineColor);
            borderColor = Color.parseColor("#228b22");
            // Alpha 26 of 255 gives the online card a fill of about 10% of the border colour.
            backgroundColor = ColorUtils.setAlphaComponent(borderColor, 26);
        }
        else if (rig.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateIntermediate) {
            circleColor = resources.getColor(R.color.defaultStatusIntermediateColor);
            borderColor = Color.GRAY;
        }
        else if (rig.getDeviceState() == ArchiveRecord.DeviceState.eDeviceStateOffline) {
            circleColor = resources.getColor(R.color.defaultStatusOfflineColor);
            borderColor = Color.GRAY;
        }
        else {
            // Any state other than online, intermediate or offline gets a red status circle and a
            // grey border.
            circleColor = Color.RED;
            borderColor = Color.GRAY;
        }

        final StrokeColorDrawable borderedBackground = (StrokeColorDrawable)holder.itemView.getBackground();

        if (borderedBackground != null) {
            // Border and fill are set only when they differ from what the drawable recorded,
            // because each set call makes the drawable redraw.
            if (borderedBackground.getStrokeColor() != borderColor) {
                borderedBackground.setStroke(borderedBackground.getStrokeWidth(), borderColor);
            }

            if (borderedBackground.getFillColor() != backgroundColor) {
                borderedBackground.setColor(backgroundColor);
            }
        }
        //  ...............................................................................................................................................................
        if (!holder.getStatusCircle().matchesColor(circleColor)) {
            holder.getStatusCircle().color = circleColor;
            holder.getStatusCircle().invalidate();
        }
        //  ...............................................................................................................................................................
        holder.getBrigadeName().setText(rig.getTitle());
        //  ...............................................................................................................................................................
        if (rig.getBounds().getTop() > 0 && rig.getBounds().getBottom() == 0 && rig.getBounds().getRight() == 0) {
            // Visibility is checked first so a setVisibility call is made only when the bar
            // actually changes state.
            if (holder.getArchiveProgress().getVisibility() != View.INVISIBLE) {
                holder.getArchiveProgress().setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (holder.getArchiveProgress().getVisibility() != View.VISIBLE) {
                holder.getArchiveProgress().setVisibility(View.VISIBLE);
            }

            int progressColor;

            if (rig.getLoadingState() == ArchiveRecord.LoadingState.eArchiveLoadingStateOnline) {
                progressColor = resources.getColor(R.color.defaultArchiveLoadingStateOnlineColor);
            }
            else if (rig.getLoadingState() == ArchiveRecord.LoadingState.eArchiveLoadingStatePause) {
                progressColor = resources.getColor(R.color.defaultArchiveLoadingStatePauseColor);
            }
            else {
                // Any loading state other than online or pause uses the offline colour.
                progressColor = resources.getColor(R.color.defaultArchiveLoadingStateOfflineColor);
            }

            // Segments are drawn in the card's fill colour, so a change in device state also
            // repaints the bar. The bar is redrawn only when progress or either colour differs.
            if (!holder.getArchiveProgress().matches(progressColor, backgroundColor, rig.getProgress())) {
                holder.getArchiveProgress().progress = rig.getProgress();
                holder.getArchiveProgress().fillColor = progressColor;
                holder.getArchiveProgress().segmentColor = backgroundColor;

                holder.getArchiveProgress().invalidate();
            }
        }
        //  ...............................................................................................................................................................
        if (this.bindListener != null) {
            // The listener runs last, after all built-in styling, so anything it changes on the
            // holder stays in place.
            this.bindListener.onBind(holder, rig, index);
        }
    }

    //=================================================================================================================================
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int i) {
        // The cast holds because onCreateViewHolder only ever creates RigViewHolder instances.
        this.bindItem((RigViewHolder)itemHolder, i);
    }

    //=================================================================================================================================
    @Override
    public RigViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rig_grid_item, parent, false);
        // The item click listener is read when the view is created. Cards already created keep the
        // listener that was set at that time, so setItemClickListener should be called before the
        // grid fills.
        itemView.setOnClickListener(this.itemClickListener);

        final RigViewHolder result = new RigViewHolder(itemView);

        // Both the video and alerts buttons report through the child listener together with their
        // parent card view.
        final View[] subButtons ={ result.getVideoButton(), result.getAlertsButton() };

        for (View button : Arrays.asList(subButtons)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the item listener, the child listener is read when the click happens,
                    // so it can be set or changed after the cards exist.
                    if (childClickListener != null) {
                        childClickListener.onChildClick(itemView, v);
                    }
                }
            });
        }

        return result;
    }

    //=================================================================================================================================
    public void setRigs(Collection<ArchiveRecord> rigs) {
        // A null or empty collection leaves the current records as they are.
        if (rigs != null && rigs.size() != 0) {
            this.rigs.clear();
            this.rigs.addAll(rigs);

            if (this.hasFilter()) {
                // Applying the stored filter again rebuilds filteredRigs from the new records.
                // This step also notifies the view.
                this.setFilter(this.filter);

                this.notifyDataSetChanged();
            }
        }
    }

    //=================================================================================================================================
    public final void setFilter(String value) {
        //  ...............................................................................................................................................................
        //  сохраняем новый фильтр...
        this.filter = value;

        //  ...............................................................................................................................................................
        this.filteredRigs.clear();
        //  ...............................................................................................................................................................
        //  если не пусто - заполняем...
        if (!value.isEmpty()) {
            // With no records the filtered list stays empty and the method returns before calling
            // notifyDataSetChanged.
            if (this.rigs.size() == 0) {
                return;
            }

            // Filter and titles are both lower-cased, so matching ignores case. A null value fails
            // at the isEmpty check above, so callers must pass a string, and an empty string
            // clears the filter.
            final String lowerCased = value.toLowerCase();
            final boolean isNumber = ConvertUtils.isNumeric(lowerCased);

            // Records are checked in list order, so matches keep the order of the full list.
            for (ArchiveRecord rig : this.rigs) {
                final String loweredTitle = rig.getTitle().toLowerCase();

                if (loweredTitle.contains(lowerCased)) {
                    //  числовой фильтр не должен совпадать с серединой другого числа...
                    if (isNumber) {
                        // A numeric filter matches only if an occurrence starts the title or
                        // follows a non-digit. Filter "12" matches "Rig 12", "Rig 123" and "112 and
                        // 12" but not "Rig 112". Occurrences after a digit are passed over.
                        int eqPos = loweredTitle.indexOf(lowerCased);
                        while (eqPos > 0 && ConvertUtils.isNumeric(loweredTitle.substring(eqPos - 1, eqPos))) {
                            eqPos = loweredTitle.indexOf(lowerCased, eqPos + 1);
                        }

                        // An eqPos of -1 means every occurrence came right after a digit, so the
                        // record is skipped.
                        if (eqPos != 0) {
                            if (eqPos > 0) {
                                if (ConvertUtils.isNumeric(loweredTitle.substring(eqPos - 1, eqPos))) {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }
                        }
                    }

                    this.filteredRigs.add(rig);
                }
            }
        }

        // Runs for an empty filter too, so the grid goes back to showing the full list.
        this.notifyDataSetChanged();

    }

    //=================================================================================================================================
    public final void setFixedHeight(int value) {
        this.fixedHeight = value;
    }

    //=================================================================================================================================
    public final void setBindListener(OnItemBoundListener value) {
        this.bindListener = value;
    }

    //=================================================================================================================================
    public final void setChildClickListener(OnChildClickListener value) {
        this.childClickListener = value;
    }

    //=================================================================================================================================
    public final void setItemClickListener(View.OnClickListener value) {
        this.itemClickListener = value;
    }

    //=================================================================================================================================
    public final boolean hasFilter() {
        // Any non-empty string, even one made only of spaces, counts as a filter.
        return !this.filter.isEmpty();
    }
}
