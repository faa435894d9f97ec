/*
 * Holds a chart series as two parallel lists of x and y numbers that the plotting library reads by
 * index and edits through setX, setY and setPoint. addPoint and append add to both lists together,
 * so index i in one list always pairs with index i in the other. A separate snapshot list and its
 * flag are kept beside the points; clear() empties the points, the snapshot and the flag together.
 * removeRedundantPoints thins flat runs of y values and checks a Task for cancellation between
 * steps.
 */
package app.chart.series;

import app.tasks.Task;

import com.androidplot.xy.EditableXYSeries;
import com.androidplot.xy.OrderedXYSeries;

import java.util.ArrayList;

public final class DataSeries implements EditableXYSeries, OrderedXYSeries
{
	/**
	 * xValues and yValues must stay the same length; size() reads only xValues, and getY(i)
	 * assumes the lists match.
	 */
	private ArrayList xValues = new ArrayList();
	private ArrayList yValues = new ArrayList();

	/**
	 * Filled only by copying in setSnapshot; hasSnapshot tells an empty snapshot apart from none
	 * set.
	 */
	private ArrayList snapshot = new ArrayList();
	private boolean hasSnapshot = false;

	private String title = null;
	private XOrder xOrder = XOrder.NONE;
	private Number layerKey;

	public DataSeries(String title)
	{
		this.title = title;
	}

	public void append(Number x, Number y)
	{
		addPoint(x, y);
	}

	public void addPoint(Number x, Number y)
	{
		xValues.add(x);
		yValues.add(y);
	}

	public void clear()
	{
		xValues.clear();
		yValues.clear();

		snapshot.clear();
		hasSnapshot = false;
	}

	public final ArrayList getSnapshot()
	{
		return snapshot;
	}

	public final Number getLayerKey()
	{
		return layerKey;
	}

	public Number getLastX()
	{
		// An empty series yields -1 rather than throwing.
		return ((xValues.size() > 0) ? getX(xValues.size() - 1) : -1);
	}

	public ArrayList getXValues()
	{
		return xValues;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public Number getX(int i)
	{
		return (Number)xValues.get(i);
	}

	@Override
	public XOrder getXOrder()
	{
		return xOrder;
	}

	@Override
	public Number getY(int i)
	{
		return (Number)yValues.get(i);
	}

	public ArrayList getYValues()
	{
		return yValues;
	}

	public final boolean isSnapshotSet()
	{
		return hasSnapshot;
	}

	// Drops the middle point of every three consecutive equal (or all null) y values
	public void removeRedundantPoints(Task task)
	{
		int size = size();
		if(size > 2)
		{
			int i = 0;
			// Example: y = 5,5,5,5 removes index 1 (now 5,5,5), then index 1 again (now 5,5),
			// leaving a run's two end points; i only advances when nothing is removed.
			while((i < (size - 2)) && !task.isCancelled())
			{
				final Number value1 = (Number)yValues.get(i);
				final Number value2 = (Number)yValues.get(i + 1);
				final Number value3 = (Number)yValues.get(i + 2);

				// Number.equals also compares the type, so Integer 5 and Long 5 count as different
				// and are both kept.
				if(((value1 != null) && (value2 != null) && (value3 != null) && value1.equals(value2) && value2.equals(value3))
						|| ((value1 == null) && (value2 == null) && (value3 == null)))
				{
					xValues.remove(i + 1);
					yValues.remove(i + 1);
					--size;
				}
				else
				{
					++i;
				}
			}
		}
	}

	/**
	 * Left empty: the lists grow through addPoint and are never preallocated.
	 */
	@Override
	public void resize(int size)
	{

	}

	public void setPoint(Number x, Number y, int index)
	{
		xValues.set(index, x);
		yValues.set(index, y);
	}

	public final void setSnapshot(ArrayList values)
	{
		// Passing null clears the snapshot and marks it as unset; passing a list, even an empty
		// one, marks it as set.
		hasSnapshot = (values != null);

		snapshot.clear();
		if(values != null)
		{
			snapshot.addAll(values);
		}
	}

	public final void setLayerKey(Number key)
	{
		layerKey = key;
	}

	@Override
	public void setX(Number x, int index)
	{
		xValues.set(index, x);
	}

	@Override
	public void setY(Number y, int index)
	{
		yValues.set(index, y);
	}

	@Override
	public int size()
	{
		return xValues.size();
	}
}
