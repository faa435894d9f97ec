package app.plot.touch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.androidplot.Region;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.RectRegion;

import gesture.MultiPointerGestureDetector;

import java.util.Calendar;
import java.util.Map;

import ru.jaldarel.ascmanager.gui.rigs.rig_details.plot.CXYPlot;

//===============================================================================================
////Класс, реализующий тач-события графика
//===============================================================================================
public final class PlotTouchHandler implements View.OnTouchListener
{
  //---
  private static abstract class PercentRange
  {
    /**
     * lower and upper stay null until both are computed; isComplete gates propagation to the other
     * layers.
     */
    private PercentRange() { lower = upper = null; }

    //---
    public Number lower;
    public Number upper;

    //---
    public final boolean isComplete() { return (null != lower) && (null != upper); }
  }//class PercentRange

  //---
  private static class PercentRangeResult extends PercentRange
  {
    private PercentRangeResult() { super(); }
  }//class PercentRangeResult

  ////Класс, реализующий обработку жестов в рамках Android plot
  private class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDoubleTap(MotionEvent aEvent)
    {
      if (null != listener) listener.onDoubleTap();
      return true;
    }//onDoubleTap

    @Override
    public boolean onDown(MotionEvent aEvent) { return true; }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent aEvent)
    {
      if (null != listener) listener.onTap(aEvent);
      return true;
    }//onSingleTapConfirmed
  }//class GestureListener

  //---
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    /**
     * Each scale step stamps lastScaleTime, so onMove can ignore the pan that follows a pinch.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
      //remember last scale event time
      lastScaleTime = Calendar.getInstance().getTimeInMillis();
      zoomAllLayers(detector.getScaleFactor(), new PointF(detector.getFocusX(), detector.getFocusY()));
      return true;
    }//onScale
  }//class ScaleListener

  //---
  private class ChartTouchListener extends MultiPointerGestureDetector.SimpleOnMultiPointerGestureListener
  {
    /**
     * One pointer pans, and before KitKat a count of 0 also pans. Moves within 300 ms of the last
     * scale event are dropped but become the new start point, so lifting one finger after a pinch
     * does not jump the chart.
     */
    @Override
    public boolean onMove(MultiPointerGestureDetector detector, int pointerCount, PointF origin, PointF destination)
    {
      //check pointer count
      if ((pointerCount == 1) || ((pointerCount <= 1) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)))
      {
        //check interval between scale events
        if (((Calendar.getInstance().getTimeInMillis() - lastScaleTime)) <= 300) return true;

        //pan
        panAllLayers(origin, destination);
        return true;
      }//if ...

      return false;
    }//onMove
  }//class ChartTouchListener

  //---
  public PlotTouchHandler(final CXYPlot aPlot)
  {
    // Registers itself as the plot's touch listener, so constructing the handler takes over
    // gestures. The permitting listener is attached later through setGestureListener.
    enabled         = true;
    plot            = aPlot;
    listener        = null;
    gestureDetector = null;
    scaleDetector   = null;

    //create gesture detector
    final GestureListener glistener = new GestureListener();
    gestureDetector = new GestureDetector(plot.getContext(), glistener);
    gestureDetector.setOnDoubleTapListener(glistener);

    //create scale detector
    scaleDetector = new ScaleGestureDetector(plot.getContext(), new ScaleListener());

    //create pan detector
    multiTouchDetector = new MultiPointerGestureDetector(plot.getContext(), new ChartTouchListener());

    //set gesture listener
    plot.setOnTouchListener(this);
  }//constructor PlotTouchHandler

  //---
  private void panRegion(PointF aStart, final PointF aFinish, Region aRegion, boolean bIsXAXis, final CXYPlot.PlotLayer aLayer)
  {
    // Converts a drag in pixels into a data shift across the whole view. Width 1000 px, range
    // 0..50 and start.x - finish.x = 200 give +10, so the range becomes 10..60.
    if (null == aLayer) return;

    //fill region
    float dist, dist2, newDist;
    Number lowest  = 0f;
    Number highest = 0f;

    //get padded bounds
    final RectRegion rr = plot.paddedBounds(aLayer);

    //compute and apply pixel deltas
    if (bIsXAXis)
    {
      aRegion.setMinMax(rr.getxRegion());
      dist  = aStart.x - aFinish.x;
      dist2 = aRegion.getMax().floatValue() - aRegion.getMin().floatValue();
      newDist = dist * (dist2 / plot.getWidth());
      highest = aRegion.getMax().floatValue() + newDist;
      lowest  = aRegion.getMin().floatValue() + newDist;
      aRegion.setMin(lowest);
      aRegion.setMax(highest);

      //make sure we haven't exceeded our set limits
      dist  = aRegion.length().floatValue();
      if (plot.outerLimitsFrom(aLayer).getxRegion().isDefined())
      {
        // Clamping moves the region back inside the outer limits and keeps its length, so a pan at
        // the edge stops rather than shrinks the view.
        if (aRegion.getMin().floatValue() < plot.outerLimitsFrom(aLayer).getMinX().floatValue())
        {
          aRegion.setMin(plot.outerLimitsFrom(aLayer).getMinX());
          aRegion.setMax(aRegion.getMin().floatValue() + dist);
        }//if ...

        if (aRegion.getMax().floatValue() > plot.outerLimitsFrom(aLayer).getMaxX().floatValue())
        {
          aRegion.setMax(plot.outerLimitsFrom(aLayer).getMaxX());
          aRegion.setMin(aRegion.getMax().floatValue() - dist);
        }//if ...
      }//if ...
    }
    else
    {
      aRegion.setMinMax(rr.getyRegion());
      dist  = aStart.y - aFinish.y;
      dist2 = aRegion.getMax().floatValue() - aRegion.getMin().floatValue();
      // Negated because screen y grows downward while data y grows upward.
      newDist = -(dist * (dist2 / plot.getHeight()));
      highest = aRegion.getMax().floatValue() + newDist;
      lowest  = aRegion.getMin().floatValue() + newDist;
      aRegion.setMin(lowest);
      aRegion.setMax(highest);

      //make sure we haven't exceeded our set limits
      dist  = aRegion.length().floatValue();
      if (plot.outerLimitsFrom(aLayer).getyRegion().isDefined())
      {
        if (aRegion.getMin().floatValue() < plot.outerLimitsFrom(aLayer).getMinY().floatValue())
        {
          aRegion.setMin(plot.outerLimitsFrom(aLayer).getMinY());
          aRegion.setMax(aRegion.getMin().floatValue() + dist);
        }//if ...

        if (aRegion.getMax().floatValue() > plot.outerLimitsFrom(aLayer).getMaxY().floatValue())
        {
          aRegion.setMax(plot.outerLimitsFrom(aLayer).getMaxY());
          aRegion.setMin(aRegion.getMax().floatValue() - dist);
        }//if ...
      }//if ...
    }//if ...
  }//panRegion

  //---
  ////As panRegion() but returns region changes in percent (used for y panning)
  ////returns in @aResult percent change
  private void panRegionPercent(PointF aStart, final PointF aFinish, Region aRegion, boolean bIsXAXis,
                                final CXYPlot.PlotLayer aLayer, PercentRangeResult aResult)
  {
    //fill region
    this.panRegion(aStart, aFinish, aRegion, bIsXAXis, aLayer);
    // Percents are produced only for y with defined outer limits. Otherwise aResult keeps null
    // fields and isComplete stays false.
    if (null == aResult) return;

    //if y axis
    if (!bIsXAXis && plot.outerLimitsFrom(aLayer).getyRegion().isDefined())
    {
      //calc percentage
      final Region yrange = plot.outerLimitsFrom(aLayer).getyRegion();
      final float  size   = yrange.getMax().floatValue() - yrange.getMin().floatValue();
      // Position relative to the outer y limits: limits 0..200 and region 50..150 give 25 and 75.
      aResult.lower = (aRegion.getMin().floatValue() - yrange.getMin().floatValue()) * 100.0f / size;
      aResult.upper = (aRegion.getMax().floatValue() - yrange.getMin().floatValue()) * 100.0f / size;
    }//if ...
  }//panRegionPercent

  //---
  private boolean zoomRect(RectF aRect, float aFactor, float aCenter, boolean bIsXAxis, final CXYPlot.PlotLayer aLayer)
  {
    // Zooms around aCenter in data units, keeping that value in place. Range 0..100, center 40 and
    // factor 2 give size 50 and min 40 - 20 = 20, so max is 70. Returns false and leaves aRect
    // unchanged when the new span would not exceed one step.
    if (null == aLayer) return false;

    float distanceLow, newDomainSize, distance;

    //get padded bounds
    final RectRegion rr = plot.paddedBounds(aLayer);

    //distance from center to the min...
    distanceLow = bIsXAxis ? (aCenter - rr.getMinX().floatValue()) : (aCenter - rr.getMinY().floatValue());
    //uncorrected size of the new domain...
    newDomainSize = bIsXAxis ? (rr.getMaxX().floatValue() - rr.getMinX().floatValue()) /
                               aFactor : (rr.getMaxY().floatValue() - rr.getMinY().floatValue()) / aFactor;
    //corrected new min
    distance = aCenter - (distanceLow / aFactor);
    //apply new min/max...
    if (bIsXAxis)
    {
      //check zoom
      if (newDomainSize <= plot.domainStepValueFrom(aLayer)) return false;
      //set
      aRect.left  = distance;
      aRect.right = aRect.left + newDomainSize;
      if (plot.outerLimitsFrom(aLayer).isFullyDefined())
      {
        //check boundaries
        if (aRect.left < plot.outerLimitsFrom(aLayer).getMinX().floatValue())
        aRect.left = plot.outerLimitsFrom(aLayer).getMinX().floatValue();

        //check boundaries
        if (aRect.right > plot.outerLimitsFrom(aLayer).getMaxX().floatValue())
        aRect.right = plot.outerLimitsFrom(aLayer).getMaxX().floatValue();
      }//if ...
    }
    else
    {
      if (newDomainSize <= plot.rangeStepValueFrom(aLayer)) return false;
      // For y, top and bottom hold the data min and max, not screen coordinates.
      aRect.top = distance;
      aRect.bottom = aRect.top + newDomainSize;
      if (plot.outerLimitsFrom(aLayer).isFullyDefined())
      {
        //check boundaries
        if (aRect.top < plot.outerLimitsFrom(aLayer).getMinY().floatValue())
        aRect.top = plot.outerLimitsFrom(aLayer).getMinY().floatValue();

        //check boundaries
        if (aRect.bottom > plot.outerLimitsFrom(aLayer).getMaxY().floatValue())
        aRect.bottom = plot.outerLimitsFrom(aLayer).getMaxY().floatValue();
      }//if ...
    }//if ...

    return true;
  }//zoomRect

  //---
  ////As zoomRect() but returns region changes in percent (used for y zooming);
  ////  returns in @aResult percent change
  private boolean zoomRectPercent(RectF aRect, float aFactor, float aCenter, boolean bIsXAxis,
                                  final CXYPlot.PlotLayer aLayer, PercentRangeResult aResult)
  {
    //fill rect
    boolean result = zoomRect(aRect, aFactor, aCenter, bIsXAxis, aLayer);
    if (null == aResult) return result;

    //calc percentage
    RectRegion rr;

    // Percents are filled even when zoomRect refused, from whatever aRect holds; callers use them
    // only after a true result. aCenter and aFactor are reused below as scratch values.
    if (!bIsXAxis && plot.outerLimitsFrom(aLayer).getyRegion().isDefined())
    {
      rr = plot.outerLimitsFrom(aLayer);
      aCenter = rr.getyRegion().getMax().floatValue() - rr.getyRegion().getMin().floatValue();
      aFactor = aRect.top - rr.getyRegion().getMin().floatValue();
      aFactor = aFactor * 100 / aCenter;
      aResult.lower = aFactor;
      aFactor = aRect.bottom;
      aFactor -= rr.getyRegion().getMin().floatValue();
      aFactor = aFactor * 100;
      aFactor /= aCenter;
      aResult.upper = aFactor;
    }//if ...

    return result;
  }//zoomRectPercent

  //---
  private PointF screenToData(final PointF aPoint, final CXYPlot.PlotLayer aLayer)
  {
    // Maps a screen pixel to data through the padded bounds, with y flipped so pixel 0 is the top
    // (max). Width 500 and x range 0..100: pixel 250 gives 50.
    if (null == aLayer) return new PointF(0, 0);

    PointF result = new PointF();
    final Region region = plot.paddedBounds(aLayer).getxRegion();

    result.x = region.getMin().floatValue() +
              (aPoint.x * ((region.getMax().floatValue() - region.getMin().floatValue()) / plot.getWidth()));
    final Region region1 = plot.paddedBounds(aLayer).getyRegion();

    result.y = region1.getMax().floatValue() - (aPoint.y *
              ((region1.getMax().floatValue() - region1.getMin().floatValue()) / plot.getHeight()));

    return result;
  }//screenToData

  //---
  protected void panAllLayers(final PointF aStartPoint, final PointF aEndPoint)
  {
    // X is panned per layer on its own bounds. Y is panned on one reference layer, the one with
    // the smallest defined outer y range. The others move to the same percents of their own outer
    // y limits, so the layers stay aligned.
    if ((null != listener) && listener.isPanEnabled())
    {
      //check layers
      final Map<Number, CXYPlot.PlotLayer> map = plot.getXYLayers();

      if ((null != map) && (map.size() > 0))
      {
        //define layer with the smallest y data range
        CXYPlot.PlotLayer referenceLayer = null, layer;
        float dmax; //y data range

        //calc pan for x axis
        Region     region;
        Region     limits;

        //---
        for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
        {
          //valid layer?
          layer = entry.getValue();

          //pan for axis x
          region = new Region();

          //update bounds
          panRegion(aStartPoint, aEndPoint, region, true, layer);
          plot.applyDomainBoundaries(region.getMin(), region.getMax(), BoundaryMode.FIXED, layer);

          if (layer.outerLimits.getyRegion().isDefined())
          {
            //check y range
            region  = layer.outerLimits.getyRegion();
            dmax    = region.getMax().floatValue() - region.getMin().floatValue();
            // Strict less-than keeps the first layer met when ranges are equal.
            if (((null == referenceLayer) || (dmax < (referenceLayer.outerLimits.getyRegion().getMax().floatValue() -
                                                referenceLayer.outerLimits.getyRegion().getMin().floatValue()))))
            {
              referenceLayer = layer;
            }//if ...
          }//if ...
        }//for ...

        if (null != referenceLayer)
        {
          //update y axis
          region  = new Region();

          final PercentRangeResult result = new PercentRangeResult();

          panRegionPercent(aStartPoint, aEndPoint, region, false, referenceLayer, result);
          plot.applyRangeBoundaries(region.getMin(), region.getMax(), BoundaryMode.FIXED, referenceLayer);

          if (result.isComplete())
          //check object layers count
          if (map.size() > 1)
          {
            //get percents
            float cmin = result.lower.floatValue();
            float cmax = result.upper.floatValue();

            //apply percents to objects y axis
            for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
            {
              //valid layer?
              layer = entry.getValue();
              if (layer == referenceLayer) continue;

              //get max y axis value
              limits = layer.outerLimits.getyRegion();
              float maxdata = limits.getMax().floatValue() - limits.getMin().floatValue();

              //apply percents
              Float rangeStart = cmin * maxdata / 100F + limits.getMin().floatValue();
              // A reference at 25..75 percent moves a layer with limits 0..1000 to 250..750.
              Float rangeEnd   = cmax * maxdata / 100F + limits.getMin().floatValue();

              plot.applyRangeBoundaries(rangeStart, rangeEnd, BoundaryMode.FIXED, layer);
            }//for ...
          }//if ...
        }
        else
        //for each layer
        for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
        {
          //valid layer?
          layer = entry.getValue();

          //cal y axis
          region = new Region();
          // Reached when no layer has defined y limits, so each layer is panned by pixels on its
          // own.
          panRegion(aStartPoint, aEndPoint, region, false, layer);
          plot.applyRangeBoundaries(region.getMin(), region.getMax(), BoundaryMode.FIXED, layer);
        }//for ...

        //redraw
        plot.redraw();
      }//if ...
    }//if ...
  }//panAllLayers

  //---
  public void setEnabled(boolean aEnabled) { enabled = aEnabled; }

  public final void setGestureListener(final PlotTouchListener aListener) { listener = aListener; }

  //---
  protected void zoomAllLayers(float zoomFactor, PointF aPoint)
  {
    // Same scheme as panAllLayers. X is zoomed per layer around the focus, converted to that
    // layer's data. Y is zoomed on the reference layer and copied to the others by percent. A
    // layer whose zoomRect refuses keeps its bounds.
    if ((null != listener) && listener.allowZoom(zoomFactor))
    {
      //check layers
      final Map<Number, CXYPlot.PlotLayer> map = plot.getXYLayers();

      if ((null != map) && (map.size() > 0))
      {
        //define layer with the smallest y data range
        CXYPlot.PlotLayer referenceLayer = null, layer;
        float dmax; //y data range

        //find x data part
        RectF      newBounds;
        Region     limits;
        PointF     dataPoint;

        //---
        for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
        {
          //valid layer?
          layer = entry.getValue();

          //update bounds
          dataPoint = screenToData(aPoint, layer);
          newBounds = new RectF();

          //calc part x
          if (zoomRect(newBounds, zoomFactor, dataPoint.x, true, layer))
          plot.applyDomainBoundaries(newBounds.left, newBounds.right, BoundaryMode.FIXED, layer);

          if (layer.outerLimits.getyRegion().isDefined())
          {
            //check y range
            limits = layer.outerLimits.getyRegion();
            dmax = limits.getMax().floatValue() - limits.getMin().floatValue();
            if ((null == referenceLayer) || (dmax < (referenceLayer.outerLimits.getyRegion().getMax().floatValue() -
                                              referenceLayer.outerLimits.getyRegion().getMin().floatValue())))
            referenceLayer = layer;
          }//if ...
        }//for ...

        //valid ymax candidat?
        if (null != referenceLayer)
        {
          newBounds = new RectF();
          PercentRangeResult result = new PercentRangeResult();
          dataPoint = screenToData(aPoint, referenceLayer);

          //calc part y
          if (zoomRectPercent(newBounds, zoomFactor, dataPoint.y, false, referenceLayer, result))
          {
            //update maximum layer
            plot.applyRangeBoundaries(newBounds.top, newBounds.bottom, BoundaryMode.FIXED, referenceLayer);

            // Reached only when the reference layer accepted the zoom, so a refused zoom never
            // moves the other layers.
            if (result.isComplete())
            //check object layers count
            if (map.size() > 1)
            {
              //get percents
              float cmin = result.lower.floatValue();
              float cmax = result.upper.floatValue();

              //apply percents to objects y axis
              for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
              {
                //valid layer?
                layer = entry.getValue();
                if (layer == referenceLayer) continue;

                //get max y axis value
                limits = layer.outerLimits.getyRegion();
                float maxdata = limits.getMax().floatValue() - limits.getMin().floatValue();

                //apply percents
                Float rangeStart = cmin * maxdata / 100F + limits.getMin().floatValue();
                Float rangeEnd   = cmax * maxdata / 100F + limits.getMin().floatValue();

                plot.applyRangeBoundaries(rangeStart, rangeEnd, BoundaryMode.FIXED, layer);
              }//for ...
            }//if ...
          }//if ...
        }//if ...
        else
        //for each layer
        for (Map.Entry<Number, CXYPlot.PlotLayer> entry : map.entrySet())
        {
          //valid layer?
          layer = entry.getValue();

          //cal y axis
          dataPoint = screenToData(aPoint, layer);
          newBounds = new RectF();

          // Without any defined y limits, each layer zooms its own y around the focus.
          if (zoomRect(newBounds, zoomFactor, dataPoint.y, false, layer))
          plot.applyRangeBoundaries(newBounds.top, newBounds.bottom, BoundaryMode.FIXED, layer);
        }//for ...

        //redraw
        plot.redraw();
      }//if ...
    }//if ...
  }//zoomAllLayers

  //---
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // A disabled handler returns false and feeds no detector, so gestures in progress are not
    // tracked.
    if (enabled)
    {
      //update gesture detector
      gestureDetector.onTouchEvent(event);

      //update scale detector
      scaleDetector.onTouchEvent(event);

      // The pan detector sees events only while no pinch is in progress, so two-finger scaling
      // never also pans.
      if (!scaleDetector.isInProgress())
      //update multi touch detector
      multiTouchDetector.onTouchEvent(event);

      //gesture has handled
      return true;
    }
    else
    return false;
  }//onTouch

//=======================================================================================
  private MultiPointerGestureDetector  multiTouchDetector;
  private PlotTouchListener            listener;
  private GestureDetector              gestureDetector;
  private ScaleGestureDetector         scaleDetector;
  /**
   * Starts at 0, so the first pan is never blocked by the 300 ms window.
   */
  private long                         lastScaleTime;
  private CXYPlot                      plot;
  private boolean                      enabled;
}//class PlotTouchHandler
