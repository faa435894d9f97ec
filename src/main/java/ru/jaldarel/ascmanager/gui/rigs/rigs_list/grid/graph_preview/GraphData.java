/*
 * Holds integer points built from two parallel coordinate lists, plus an optional label and
 * optional Y overrides, and computes the bounds CGraphPreview scales against. A Y of
 * Integer.MAX_VALUE marks a missing value and is left out of every computed Y bound. The overrides
 * change the bounds only when the range is fixed. isSameAs lets the preview skip data equal to
 * what it already shows.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview;

import java.util.ArrayList;
import java.util.List;

public final class GraphData
{
  /**
   * Equality is by value on x and y, so the list comparison in isSameAs matches points element by
   * element.
   */
  public static final class GraphPoint
  {
    private int x;
    private int y;

    public final int getX() { return this.x; }
    public final int getY() { return this.y; }

    public GraphPoint(int x, int y)
    {
      this.x = x;
      this.y = y;
    }

    @Override
    public boolean equals(Object o)
    {
      if(this == o) return true;
      if((o == null) || (this.getClass() != o.getClass())) return false;
      GraphPoint that = (GraphPoint) o;
      return (this.x == that.getX()) && (this.y == that.getY());
    }

    @Override
    public int hashCode()
    {
      int result = 31 + this.x;
      return 31 * result + this.y;
    }
  }

  private final List<GraphPoint> points;
  private String label;
  private Integer maxOverride;
  private Integer minOverride;
  private boolean fixedRange;

  /**
   * Null lists, or lists of different sizes, leave the data empty with the range not fixed.
   * Elements are cast to Integer, so any other element type fails with ClassCastException.
   */
  public GraphData(List xCoords, List yCoords, boolean useFixedRange)
  {
    this.points = new ArrayList<>();
    this.maxOverride = this.minOverride = null;
    this.fixedRange = false;
    this.label = "";

    if((xCoords == null) || (yCoords == null))
      return;

    if(xCoords.size() != yCoords.size())
      return;

    for(int i = 0; i < xCoords.size(); i++)
      this.points.add(new GraphPoint((Integer) xCoords.get(i), (Integer) yCoords.get(i)));

    this.fixedRange = useFixedRange;
  }

  public final int getCount()
  {
    return this.points.size();
  }

  /**
   * Returns the maximum override, or 1 when it is unset; isSameAs compares this value.
   */
  public final Integer getScaleFactor()
  {
    return this.maxOverride != null? this.maxOverride : 1;
  }

  /**
   * Returns the minimum override, or 0 when it is unset; CGraphPreview draws its baseline at this
   * Y.
   */
  public final Integer getScaleOffset()
  {
    return this.minOverride != null? this.minOverride : 0;
  }

  /**
   * A fixed range with a maximum override returns that override, and a fixed range without one
   * scans Y only. In both fixed cases X is the last point's X, or 1 with fewer than two points.
   * Otherwise both X and Y are scanned. In either scan, with no valid Y the result stays
   * Integer.MIN_VALUE.
   */
  public final GraphPoint getMaxBounds()
  {
    final int sz = this.points.size();

    if((this.fixedRange) && (this.maxOverride != null))
      return new GraphPoint(sz > 1? this.points.get(sz - 1).getX() : 1,
        this.maxOverride);

    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, pX, pY;

    if(this.fixedRange)
    {
      for(int i = 0; i < sz; i++)
      {
        pY = this.points.get(i).getY();

        if((pY != Integer.MAX_VALUE) && (pY > maxY))
          maxY = pY;
      }

      return new GraphPoint(sz > 1? this.points.get(sz - 1).getX() : 1, maxY);
    }

    for(int i = 0; i < sz; i++)
    {
      pX = this.points.get(i).getX();
      pY = this.points.get(i).getY();

      if(pX > maxX) // Y can be equal to Integer.MAX_VALUE (means lack of value).
        maxX = pX;

      if((pY != Integer.MAX_VALUE) && (pY > maxY))
        maxY = pY;
    }

    return new GraphPoint(maxX, maxY);
  }

  /**
   * Mirrors getMaxBounds, using the first point's X, or 0. For example, unfixed points (0,5),
   * (10,MAX_VALUE) and (20,3) give a minimum of (0,3) and a maximum of (20,5).
   */
  public final GraphPoint getMinBounds()
  {
    final int sz = this.points.size();

    if((this.fixedRange) && (this.minOverride != null))
      return new GraphPoint(sz > 1? this.points.get(0).getX() : 0, this.minOverride);

    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, pX, pY;

    if(this.fixedRange)
    {
      for(int i = 0; i < sz; i++)
      {
        pY = this.points.get(i).getY();

        if((pY != Integer.MAX_VALUE) && (pY < minY))
          minY = pY;
      }

      return new GraphPoint(sz > 1? this.points.get(0).getX() : 0, minY);
    }

    for(int i = 0; i < sz; i++)
    {
      pX = this.points.get(i).getX();
      pY = this.points.get(i).getY();

      if(pX < minX) // Y can be equal to Integer.MAX_VALUE (means lack of value).
        minX = pX;

      if((pY != Integer.MAX_VALUE) && (pY < minY))
        minY = pY;
    }

    return new GraphPoint(minX, minY);
  }

  public final GraphPoint getPoint(int index)
  {
    if((index >= 0) && (index < this.points.size()))
      return this.points.get(index);

    return null;
  }

  public final List<GraphPoint> getPoints()
  {
    return this.points;
  }

  public final String getLabel()
  {
    return this.label;
  }

  public final boolean isSameAs(GraphData graphData)
  {
    if(graphData == null)
      return false;

    int scaleFactor = this.getScaleFactor(), scaleOffset = this.getScaleOffset();

    if((scaleFactor != graphData.getScaleFactor().intValue()) ||
      (scaleOffset != graphData.getScaleOffset().intValue()))
      return false;

    String label = this.getLabel(), otherLabel = graphData.getLabel();

    // When both labels are set, they decide the result alone, compared case-insensitively, and the
    // points are not compared.
    if((label.length() > 0) && (otherLabel.length() > 0))
      return label.equalsIgnoreCase(otherLabel);

    return this.points.equals(graphData.getPoints());
  }

  public final void setMaxOverride(Integer max)
  {
    this.maxOverride = max;
  }

  public final void setMinOverride(Integer min)
  {
    this.minOverride = min;
  }

  public final void setLabel(String label)
  {
    // Null becomes empty so that isSameAs can call length() on any label.
    this.label = label != null? label : "";
  }
}
