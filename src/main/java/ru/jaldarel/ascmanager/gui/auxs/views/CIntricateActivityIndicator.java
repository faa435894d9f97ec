package ru.jaldarel.ascmanager.gui.auxs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.Date;

/**
 * This activity indicator remembers its start and end times and calculates
 * an extra display duration from them.
 */
public final class CIntricateActivityIndicator extends ProgressBar
{
  private Date startTime;
  private Date endTime;

  public CIntricateActivityIndicator(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  /**
   * @return 1500 ms if the indicator is visible and the marked span lies
   * strictly between 1000 and 2500 ms, otherwise 0
   */
  public final int getDisplayDuration()
  {
    int duration = 0;

    // No extra time is returned unless both marks are set, so calling markEnd alone yields 0.
    if((this.startTime != null) && (this.endTime != null))
    {
      // Example: start at 0 ms and end at 1800 ms gives a span of 1800, so 1500 is returned while
      // visible. A span of exactly 1000 or 2500 returns 0.
      long span = this.endTime.getTime() - this.startTime.getTime();

      if((this.isVisible()) &&
        (span > 1000) && (span < 2500))
        duration = 1500;
    }

    return duration;
  }

  public final void hide()
  {
    this.setVisibility(View.INVISIBLE);
  }

  public final void show()
  {
    this.setVisibility(View.VISIBLE);
  }

  public final boolean isVisible()
  {
    return this.getVisibility() == View.VISIBLE;
  }

  public final void markStart()
  {
    // Marks use wall-clock time, so a clock change between markStart and markEnd shifts the span.
    this.startTime = Calendar.getInstance().getTime();
  }

  public final void markEnd()
  {
    this.endTime = Calendar.getInstance().getTime();
  }
}
