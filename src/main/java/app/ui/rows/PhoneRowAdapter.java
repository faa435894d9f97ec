/*
 * Lays out phone-sized archive rows in two flexible text columns, each sized in proportion to the
 * widest text it holds. onContentChanged scans every record to decide whether the second line
 * shows subtitles or comments. It then measures the widest text for each column into columnWidths
 * and clears columnWeights. getView binds the row through prepareRow, fills the second line and
 * expands or collapses it, then calls onRowReady once the row has a width. onRowReady turns the
 * widths into percentage weights the first time it runs after a content change, and applies those
 * weights to each row. onTextClipped shortens clipped second lines: comments are trimmed to a
 * number marker and anything else gets a middle ellipsis.
 */
package app.ui.rows;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;

import java.util.Arrays;

import ru.jaldarel.ascmanager.R;

public final class PhoneRowAdapter extends AbstractRowAdapter {

    private static class PhoneRowHolder extends AbstractRowAdapter.RowHolder {

        public PhoneRowHolder() {

        }
    }

    /**
     * Recomputed on each content change. A subtitle in any record puts subtitles on every row's
     * second line; otherwise a comment in any record puts comments there. Subtitles win when both
     * exist.
     */
    private boolean hasSubtitle = false;
    private boolean hasComment = false;

    @Override
    protected void onContentChanged() {

        // Widths are measured with a fresh Paint at the row text-size dimension; no typeface from
        // the row views is applied.
        final Paint textPaint = new Paint();
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.row_default_element_textSize));

        hasSubtitle = false;
        hasComment = false;

        // The scan stops as soon as both kinds have been found.
        for (final ArchiveRecord record : items) {

            if (!record.getSubtitle().isEmpty() && !hasSubtitle)
                hasSubtitle = true;

            if (!record.getComment().isEmpty() && !hasComment)
                hasComment = true;

            if (hasSubtitle && hasComment)
                break;
        }

        int column1 = 0;
        int column2 = 0;

        // column1 is the widest, over all records, of the title and the second-line text; column2
        // is the widest of details and source. For example, titles of 80 px and a subtitle of 120
        // px give 120.
        for (final ArchiveRecord record : items) {

            float secondLineWidth = 0;

            if (hasSubtitle) {
                secondLineWidth = textPaint.measureText(record.getSubtitle());
            } else if (hasComment) {
                secondLineWidth = textPaint.measureText(record.getComment());
            }

            column1 = Math.max(column1, (int) Math.max(textPaint.measureText(record.getTitle()), secondLineWidth));
            column2 = Math.max(column2, (int) Math.max(textPaint.measureText(record.getDetails()), textPaint.measureText(record.getSource())));
        }

        // Returns early and keeps the current weights when the stored list already holds these two
        // widths and a date width of 0.
        if ((columnWidths != null) && (columnWidths.size() > 0) && (column1 == columnWidths.get(0)) && (column2 == columnWidths.get(1)) && columnWidths.get(2) == 0) {
            return;
        }

        // The spacing is added to both columns. For example, widths 120 and 90 with a spacing of 8
        // are stored as [128, 98, 0].
        int space = (int)context.getResources().getDimension(R.dimen.row_default_space_between_elements);

        // Holds the padded widths of column1 and column2 and a date column width of 0. Resetting
        // columnWeights makes onRowReady derive new weights.
        columnWidths = Arrays.asList(column1 + space, column2 + space, 0);
        columnWeights = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A holder is created only for a new row. prepareRow ignores the argument on reuse, and
        // reading the tag afterwards gives the right holder in both cases.
        PhoneRowHolder holder = null;

        if (convertView == null) {

            holder = new PhoneRowHolder();
        }

        convertView = prepareRow(holder, convertView, position);

        holder = (PhoneRowHolder) convertView.getTag();

        final ArchiveRecord record = (ArchiveRecord)getItem(position);

        if (hasSubtitle) {

            // The tag holds the full text saved by trimNumberPrefix. When it already equals the
            // record's text, the view is left alone, so a trimmed display survives rebinding.
            final String tag = (String)holder.divisionName.getTag();

            if (tag == null || !tag.equals(record.getSubtitle()))
                holder.divisionName.setText(record.getSubtitle());
        }
        else if (hasComment) {

            final String tag = (String)holder.divisionName.getTag();

            if (tag == null || !tag.equals(record.getComment()))
                holder.divisionName.setText(record.getComment());
        }

        // The second line is shown only when a kind is active and its text is non-empty; otherwise
        // the row collapses and the title fills the row height.
        boolean collapse = true;

        if ((hasSubtitle || hasComment) && holder.divisionName.getText().length() != 0) {

            collapse = false;

            setDetailsCollapsed(holder, false);
        }

        if (collapse) {
            setDetailsCollapsed(holder, true);
        }

        // Rows that have already been laid out get their weights now; freshly inflated rows still
        // have width 0 and rely on the Runnable posted in prepareRow.
        if (holder.columnsLayout.getWidth() > 0) {

            onRowReady(holder);
        }

        return convertView;
    }

    @Override
    protected void onTextClipped(final TextView textView) {

        super.onTextClipped(textView);

        if (textView.getText().length() == 0)
            return;

        // Comment lines are trimmed to their number marker; subtitle lines get a middle ellipsis.
        if (!hasSubtitle && hasComment) {
            trimNumberPrefix(textView);
        }
        else {
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
    }

    @Override
    protected void onRowReady(final RowHolder holder) {

        super.onRowReady(holder);

        final PhoneRowHolder phoneRowHolder = (PhoneRowHolder)holder;

         // Weights are computed from the first row laid out after a content change and then reused
         // for every row until the next change.
         if (columnWeights == null) {

             if (columnWidths == null)
                 return;

             // The target width is the current width of column1 plus column2. If it exceeds the
             // stored sum, both columns grow by 1 per step; if it is smaller, each column above
             // half the target shrinks by 1 per step. Weights are each column's integer percentage
             // of the final sum. For example, target 300 with widths 128 and 98 grows to 165 and
             // 135, giving weights 55 and 45. Target 200 with widths 150 and 80 (half 100) shrinks
             // only column1 to 120, giving weights 60 and 40.
             int width = phoneRowHolder.column1.getWidth() + phoneRowHolder.column2.getWidth();

             if (width <= 0)
                 return;

             final int half = width / 2;

             int column1Width = columnWidths.get(0);
             int column2Width = columnWidths.get(1);

             int sum = column1Width + column2Width;

             if (sum <= 0)
                 return;

             if (width < sum) {

                 while (width < sum) {

                     if (column1Width > half) column1Width--;
                     if (column2Width > half) column2Width--;

                     sum = column1Width + column2Width;
                 }
             }
             else if (width > sum) {

                 while (width > sum) {

                     column1Width++;
                     column2Width++;

                     sum = column1Width + column2Width;
                 }
             }

             columnWeights = Arrays.asList(column1Width * 100 / sum, column2Width * 100 / sum);
         }

         LinearLayout.LayoutParams layoutParams;

         // The date column gets the fixed width stored in columnWidths instead of a weight, and
         // its params are replaced only when that width differs.
         if (((LinearLayout.LayoutParams)phoneRowHolder.columnDate.getLayoutParams()).width != columnWidths.get(2)) {
             layoutParams = new LinearLayout.LayoutParams(columnWidths.get(2), LinearLayout.LayoutParams.MATCH_PARENT);
             phoneRowHolder.columnsLayout.updateViewLayout(phoneRowHolder.columnDate, layoutParams);
         }

         // Returns without touching the layout when a recycled row already carries these weights.
         if (((LinearLayout.LayoutParams)phoneRowHolder.column1.getLayoutParams()).weight == columnWeights.get(0) && ((LinearLayout.LayoutParams)phoneRowHolder.column2.getLayoutParams()).weight == columnWeights.get(1))
             return;

         layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, columnWeights.get(0));
         phoneRowHolder.columnsLayout.updateViewLayout(phoneRowHolder.column1, layoutParams);

         layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, columnWeights.get(1));
         phoneRowHolder.columnsLayout.updateViewLayout(phoneRowHolder.column2, layoutParams);
    }

    public PhoneRowAdapter(final Context context, final ArchiveList archiveList) {
         // Binds rows with the phone portrait row layout.
         super(context, R.layout.prototype_phone_portrait_row, archiveList);
    }
}
