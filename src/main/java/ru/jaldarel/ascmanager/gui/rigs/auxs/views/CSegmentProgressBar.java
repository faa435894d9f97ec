/*
 * Draws a bar of equal segments: a substrate across the centred segment span, a fill for progress
 * given as a percentage, and separators between the segments. The public colour and progress
 * fields are read on each onDraw, so changes show on the next redraw. matches lets callers skip an
 * update when all three values are unchanged.
 */
package ru.jaldarel.ascmanager.gui.rigs.auxs.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.ui.DisplayUtils;

import ru.jaldarel.ascmanager.R;

public final class CSegmentProgressBar extends View
{
  private final Paint substratePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect substrateRect = new Rect();
  private final Rect progressRect = new Rect();
  private final Rect segmentRect = new Rect();

  /**
   * Segment and separator widths are in dp, and onDraw converts them to pixels on each draw.
   */
  private int segmentWidth = 6;
  private int separatorWidth = 2;

  public int segmentColor = Color.WHITE;
  public int fillColor = Color.TRANSPARENT;
  public float progress = 0;

  public CSegmentProgressBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public final boolean matches(int fillColor,
                               int segmentColor,
                               float progress)
  {
    return (this.fillColor == fillColor) &&
           (this.segmentColor == segmentColor) &&
           (this.progress == progress);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Progress outside 0..100 draws nothing, not even the substrate.
    if((this.progress < 0) || (this.progress > 100))
      return;

    if(this.getWidth() <= 0)
      return;

    int segWidth = (int) DisplayUtils.dpToPx(this
      .getResources(), this.segmentWidth),
      sepWidth = (int) DisplayUtils.dpToPx(this
        .getResources(), this.separatorWidth),
      segCount = this.getWidth() / segWidth,
      allSegWidth = segCount * segWidth + (segCount - 1) * sepWidth;

    // Example at density 1: width 100 gives segWidth 6, sepWidth 2, 16 segments and a span of 126.
    // Four passes bring it to 12 segments and 94 px, and disp 6 then shifts the span 3 px right.
    while(allSegWidth > this.getWidth()) // In case of too wide separators.
    {
      allSegWidth -= segWidth + sepWidth;
      segCount -= 1;
    }

    int fullB = this.getHeight(),
      fullL = 0,
      fullT = 0,
      fullR = fullL + allSegWidth;

    int disp = Math.abs(allSegWidth - this.getWidth());
    fullL += disp / 2; // Horizontal center.
    fullR += disp / 2; // Horizontal center.

    this.substratePaint.setColor(this.getResources().getColor(R.color.defaultSegmentProgressBarSubstrateColor));
    this.substrateRect.set(fullL, fullT, fullR, fullB);
    canvas.drawRect(this.substrateRect, this.substratePaint);

    this.substratePaint.setColor(this.fillColor);
    int progressW = (int) (allSegWidth * this.progress / 100);

    // Any nonzero progress fills at least one segment, and a fill within one segment of the end
    // snaps to full. For example, 95% of 94 is 89, which is 5 px short, so 94 is used.
    if(this.progress == 0)
      progressW = 0;
    else if(progressW < segWidth)
      progressW = segWidth;
    else if (allSegWidth - progressW < segWidth)
      progressW = allSegWidth;

    this.progressRect.set(fullL, fullT, fullL + progressW, fullB);
    canvas.drawRect(this.progressRect, this.substratePaint);

    // Separators start one segment in, and segCount - 1 of them are drawn. Each is painted with
    // the background colour first, so a translucent segmentColor blends over the background rather
    // than the fill.
    int segL = fullL + segWidth, segR = segL + sepWidth,
      bgColor = this.getResources().getColor(R.color.defaultBackgroundColor);

    for (int i = 0; i < segCount - 1; i++)
    {
      this.segmentRect.set(segL, fullT, segR, fullB);
      this.substratePaint.setColor(bgColor);
      canvas.drawRect(this.segmentRect, this.substratePaint);
      this.substratePaint.setColor(this.segmentColor);
      canvas.drawRect(this.segmentRect, this.substratePaint);
      segL += sepWidth + segWidth;
      segR += sepWidth + segWidth;
    }

    super.onDraw(canvas);
  }

  // ------------------------------
  // Accessors.
  // ------------------------------
  public final void setSegmentWidth(int width)
  {
    this.segmentWidth = width;
  }

  public final void setSeparatorWidth(int width)
  {
    this.separatorWidth = width;
  }
}
