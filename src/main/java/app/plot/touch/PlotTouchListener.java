/*
 * Callbacks through which a plot touch handler reports taps and double taps and asks whether
 * panning is on and whether a zoom factor is allowed.
 */
package app.plot.touch;

import android.view.MotionEvent;

//===============================================================================================
////Интерфейс для работы с тач-событиями графика
//===============================================================================================
public interface PlotTouchListener
{
  void    onDoubleTap();
  boolean isPanEnabled();
  boolean allowZoom(float aFactor);
  void    onTap(MotionEvent event);
}//interface PlotTouchListener
