/*
 * Lays out tablet archive rows as three weighted text columns plus a fixed-width date column, all
 * sized from measured text. onContentChanged measures every record's texts at the row text size,
 * stores padded pixel widths in columnWidths and clears columnWeights. getView binds a row and,
 * once the columns layout has a width, calls onRowReady, which turns those widths into percentage
 * weights and applies them to the row. columnWidths and columnWeights are shared by all rows, so
 * weights are recomputed only after content changes. hasSubtitle is set during measuring and
 * decides whether rows collapse their details.
 */
package app.ui.rows;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.util.DateUtils;
import ru.jaldarel.ascmanager.R;

public class TabletRowAdapter extends AbstractRowAdapter
{
	/**
	 * Adds the views this layout has beyond the base holder; they are looked up once, when a row
	 * view is first created.
	 */
	private static class RowHolder extends AbstractRowAdapter.RowHolder
	{
		public TextView firmwareView;
		public TextView numberView;
		public LinearLayout columnThree;
	}
	/**
	 * True when at least one record has a non-empty subtitle; written by onContentChanged and read
	 * by getView.
	 */
	private boolean hasSubtitle = false;
	
	public TabletRowAdapter(Context context, ArchiveList items)
	{
		super(context, R.layout.prototype_tablet_any_orientation_row, items);
	}

	@Override
	protected void onContentChanged()
	{
		int maxWidthColumn1 = 0;
		int maxWidthColumn2 = 0;
		int maxWidthColumn3 = 0;
		int maxWidthColumnDate = 0;
		
		// A fresh Paint set to the row text size measures strings the way the rows will draw them,
		// so the widths match what the TextViews need.
		Paint paint = new Paint();
		Resources resources = context.getResources();
		paint.setTextSize(resources.getDimension(R.dimen.row_default_element_textSize));
		
		// Колонка даты
		maxWidthColumnDate = (int)paint.measureText(DateUtils.formatToday(DateFormat.SHORT));
			
		// Reset before scanning so that a list whose subtitles were all cleared goes back to
		// false; the scan stops at the first non-empty subtitle.
		hasSubtitle = false;
		for(ArchiveRecord item : items)
		{
			if(!item.getSubtitle().isEmpty())
				hasSubtitle = true;
				
			if(hasSubtitle)
				break;
		}
				
		for(ArchiveRecord item : items)
		{
			// Column 1 always holds the title, and the subtitle only widens it when some record
			// has one. Columns 2 and 3 each take the wider of their two stacked texts. The date
			// column keeps the widest of today's short date and every record's date text.
			maxWidthColumn1 = Math.max(maxWidthColumn1, hasSubtitle
				? (int)Math.max(paint.measureText(item.getTitle()), paint.measureText(item.getSubtitle()))
				: (int)paint.measureText(item.getTitle()));
			
			maxWidthColumn2 = Math.max(maxWidthColumn2, (int)Math.max(paint.measureText(item.getDetails()),
					paint.measureText(item.getSource())));
			
			maxWidthColumn3 = Math.max(maxWidthColumn3, (int)Math.max(paint.measureText(item.getComment()),
					paint.measureText(item.getArchiveName())));

			maxWidthColumnDate = Math.max(maxWidthColumnDate, (int)paint.measureText(item.getDateText()));
		}
		
		// Leaves the stored widths and weights untouched when the measurements are unchanged,
		// which skips the weight recalculation.
		if(columnWidths != null && columnWidths.size() > 0
			&& maxWidthColumn1 == columnWidths.get(0)
			&& maxWidthColumn2 == columnWidths.get(1)
			&& maxWidthColumn3 == columnWidths.get(2)
			&& maxWidthColumnDate == columnWidths.get(3))
		{
			return;
		}
		
		// The gap between elements is added to each width so neighbouring columns don't touch; for
		// example, a 180 px title with a 12 px gap stores 192.
		int space = (int)resources.getDimension(R.dimen.row_default_space_between_elements);
		
		// space нужно прибавить к максимальной ширине.
		columnWidths = Arrays.asList(maxWidthColumn1 + space, maxWidthColumn2 + space,
				maxWidthColumn3 + space, maxWidthColumnDate + space);
		
		// Заставить заново посчитать веса
		columnWeights = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new holder is created only when no view is recycled; otherwise the view returned by
		// prepareRow already carries its holder as a tag, which is read back below.
		RowHolder holder = null;
		boolean firstRun = false;
		
		if(convertView == null)
		{
			holder = new RowHolder();
			firstRun = true;
		}
		
		View view = prepareRow(holder, convertView, position);
		
		holder = (RowHolder)view.getTag();
		
		if(firstRun)
		{
			holder.firmwareView = view.findViewById(R.id.row_textViewFirmware);

			final TextView numberView = view.findViewById(R.id.row_textViewNumber);
			holder.numberView = numberView;
			
			// Before each draw, if the number's last laid-out line is ellipsized, trimNumberPrefix
			// is called on it; returning true lets the draw go ahead.
			numberView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				@Override
				public boolean onPreDraw()
				{
					if(numberView.getLayout() != null)
					{
						int linesNumber = numberView.getLayout().getLineCount();
						
						if(linesNumber > 0)
						{
							if(numberView.getLayout().getEllipsisCount(linesNumber - 1) > 0)
							{
								trimNumberPrefix(numberView);
							}
						}
					}
					
					return true;
				}
            });
			
			// Column three starts with zero width and weight 1 until onRowReady assigns the
			// computed weight.
			holder.columnThree = holder.columnsLayout.findViewById(R.id.row_column3);
			LayoutParams columnLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			holder.columnsLayout.updateViewLayout(holder.columnThree, columnLayout);
		}
		
		ArchiveRecord item = (ArchiveRecord)getItem(position);
        holder.divisionName.setText(item.getSubtitle());
        holder.firmwareView.setText(item.getComment());
        
        String cached = (String)holder.numberView.getTag();
        boolean numberChanged = cached == null || !cached.equals(item.getArchiveName());
        if(numberChanged)
        	holder.numberView.setText(item.getArchiveName());
        
		// Details collapse when no record in the list has a subtitle or when this row's own
		// subtitle is empty.
		boolean collapse = !hasSubtitle || holder.divisionName.getText().length() == 0;
		if(!collapse)
			setDetailsCollapsed(holder, false);
		
		if(collapse)
        	setDetailsCollapsed(holder, true);
		
		// Column sizes are known only after layout, so rows that have not been measured yet are
		// skipped here.
		if(holder.columnsLayout.getWidth() > 0)
			onRowReady(holder);
		
		return view;
	}
	
	@Override
	protected void onRowReady(AbstractRowAdapter.RowHolder rowHolder)
	{
		super.onRowReady(rowHolder);
		
		RowHolder holder = (RowHolder)rowHolder;
		
		// Weights come from the first row that is ready after a content change and are reused for
		// all later rows.
		if(columnWeights == null)
		{
			if(columnWidths == null)
				return;

			// The three flexible columns together give the width to share out; the fixed-width
			// date column is not included.
			int viewportWidth = holder.column1.getWidth() + holder.column2.getWidth() + holder.columnThree.getWidth();
			
			if(viewportWidth <= 0)
				return;
			
			// A third of the width is the floor for shrinking: a column already at or below it is
			// not narrowed further.
			int widthPerColumn = viewportWidth / 3;
			
			int column1Width = columnWidths.get(0);
			int column2Width = columnWidths.get(1);
			int column3Width = columnWidths.get(2);
			
			int requiredWidth = column1Width + column2Width + column3Width;
			
			if(requiredWidth <= 0)
				return;
	
			// Example: viewport 600, widths 400, 300 and 100, third 200. Columns 1 and 2 lose one
			// pixel per pass and reach 300, 200 and 100 after 100 passes, giving weights 50, 33
			// and 16. The loop ends because three thirds never exceed the viewport.
			if(viewportWidth < requiredWidth)
			{
				// Поджать колонки, но ни одну не уже трети ширины ряда
				while(viewportWidth < requiredWidth)
				{
					if(column1Width > widthPerColumn)
						column1Width--;
					if(column2Width > widthPerColumn)
						column2Width--;
					if(column3Width > widthPerColumn)
						column3Width--;
	
					requiredWidth = column1Width + column2Width + column3Width;
				}
			}
			else
			{
				// Растянуть колонки на всю ширину ряда
				while(viewportWidth > requiredWidth)
				{
					// Each pass adds one pixel to all three columns, so widths 200, 300 and 100 in
					// a 900 viewport become 300, 400 and 200, giving weights 33, 44 and 22. The
					// total can overshoot the viewport by up to two pixels.
					column1Width++;
					column2Width++;
					column3Width++;
		
					requiredWidth = column1Width + column2Width + column3Width;
				}
			}
	
			// Weights are integer percentages of the adjusted total, so they may sum to slightly
			// under 100; LinearLayout divides the space by their ratio.
			columnWeights = Arrays.asList(
					column1Width * 100 / requiredWidth,
					column2Width * 100 / requiredWidth,
					column3Width * 100 / requiredWidth);
		}
		
		// 4-я колонка
		{
			View column = holder.columnDate;
			LayoutParams layoutParams = (LayoutParams)column.getLayoutParams();
			
			// The date column keeps the fixed pixel width stored at index 3 of columnWidths; its
			// params are replaced only when that width changes, which avoids extra layout passes.
			if(layoutParams.width != columnWidths.get(3))
			{
				layoutParams = new LayoutParams(columnWidths.get(3), LayoutParams.MATCH_PARENT);
				holder.columnsLayout.updateViewLayout(column, layoutParams);
			}
		}
		
		// Первые три колонки
		View column1 = holder.column1;
		View column2 = holder.column2;
		View column3 = holder.columnThree;
		LayoutParams layoutParams1 = (LayoutParams)column1.getLayoutParams();
		LayoutParams layoutParams2 = (LayoutParams)column2.getLayoutParams();
		LayoutParams layoutParams3 = (LayoutParams)column3.getLayoutParams();

		// A row's columns are updated only when their weights differ from the shared ones, for
		// example on new or recycled rows after a content change.
		if(layoutParams1.weight != columnWeights.get(0)
			|| layoutParams2.weight != columnWeights.get(1)
			|| layoutParams3.weight != columnWeights.get(2))
		{
			LayoutParams columnLayout1 = new LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights.get(0));
			holder.columnsLayout.updateViewLayout(column1, columnLayout1);

			LayoutParams columnLayout2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights.get(1));
			holder.columnsLayout.updateViewLayout(column2, columnLayout2);

			LayoutParams columnLayout3 = new LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights.get(2));
			holder.columnsLayout.updateViewLayout(column3, columnLayout3);
		}
	}

}
