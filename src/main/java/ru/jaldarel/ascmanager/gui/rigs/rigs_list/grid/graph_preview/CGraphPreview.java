/*
 * Shows either a centred value text, optionally with a label below it, or a GraphData graph drawn
 * as vertical strokes from a baseline. setText and setTexts clear the graph, and setGraphData
 * clears the texts; each then requests a redraw. onDraw shrinks the text until it fits the width
 * and collects one graph stroke per pixel column in fillPath.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.graph_preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.ui.DisplayUtils;

public final class CGraphPreview extends View
{
  private static final int LINE_COLOR = Color.parseColor("#265ccf");

  private final Paint linePaint;
  private final Path linePath;

  private final TextPaint valuePaint;
  private final TextPaint labelPaint;

  public CGraphPreview(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);

    this.linePaint = new Paint();
    this.linePaint.setAntiAlias(false);
    this.linePaint.setStyle(Paint.Style.STROKE);
    this.linePaint.setColor(LINE_COLOR);
    this.linePaint.setStrokeWidth(1);

    this.linePath = new Path();
    this.fillPath = new Path();

    this.valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.valuePaint.setColor(Color.DKGRAY);
    this.valuePaint.setTextAlign(Paint.Align.CENTER);
    this.valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

    this.labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.labelPaint.setColor(Color.DKGRAY);
    this.labelPaint.setTextAlign(Paint.Align.CENTER);
    this.labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

    this.valueText = "";
    this.labelText = "";
  }

  private static float getFontHeight(Paint paint)
  {
    Paint.FontMetrics fm = paint.getFontMetrics();
    return -fm.ascent + fm.descent;
  }

  /**
   * Width comes from the actual glyphs, but the height becomes the full font height, so the label
   * offset does not depend on which letters the text contains.
   */
  private Rect getTextBounds(String text, Paint paint)
  {
    Rect rect = new Rect();
    paint.getTextBounds(text, 0, text.length(), rect);
    rect.bottom = rect.top + (int) getFontHeight(paint);
    return rect;
  }

  private final Path fillPath;

  private String valueText;
  private String labelText;

  public final void setText(String text)
  {
    this.valueText = text;
    this.labelText = "";
    this.graphData = null;
    this.invalidate();
  }

  public final void setTexts(String text, String label)
  {
    this.valueText = text;
    this.labelText = label;
    this.graphData = null;
    this.invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    int w = this.getWidth(), h = this.getHeight();

    if((this.valueText != null) && (!this.valueText.isEmpty()))
    {
      // Picks a starting size in sp from the view size, clamped to 7..15. For example, w + h of
      // 300 px with 15 dp at 30 px gives 10.
      int textSize = (w + h) / (int) DisplayUtils.dpToPx(this.getContext(), 15.0F);

      if(textSize > 15)
        textSize = 15;
      else if(textSize <= 7)
        textSize = Math.max(textSize, 7);

      Rect valueBounds;

      // Shrinks the text one sp at a time until it fits. The loop stops after trying 7, and text
      // still too wide at 7 sp is cut with an ellipsis below.
      do
      {
        this.valuePaint.setTextSize(DisplayUtils.spToPx(this.getResources(), textSize));
        valueBounds = this.getTextBounds(this.valueText, this.valuePaint);

        if(valueBounds.width() <= w)
          break;
      }
      while((--textSize > 6));

      CharSequence valueString = TextUtils.ellipsize(this.valueText,
        this.valuePaint, w, TextUtils.TruncateAt.END);

      if((this.labelText != null) && (!this.labelText.isEmpty()))
      {
        // The label search starts from the value paint's current size, taken back from pixels to
        // the text size steps used above.
        int labelTextSize = Math.round(this.valuePaint.getTextSize() /
          this.getResources().getDisplayMetrics().scaledDensity);
        Rect labelBounds;

        // Shrinks the label until it is no wider than the value, then sets it one sp larger. For
        // example, a label that fits at 9 is drawn at 10. If no size down to 4 fits, size 4 stays
        // without the extra step.
        do
        {
          this.labelPaint.setTextSize(DisplayUtils.spToPx(this.getResources(), labelTextSize));
          labelBounds = this.getTextBounds(this.labelText, this.labelPaint);

          if(labelBounds.width() <= valueBounds.width())
          {
            this.labelPaint.setTextSize(DisplayUtils.spToPx(this.getResources(), labelTextSize + 1));
            break;
          }
        }
        while((--labelTextSize > 3));

        CharSequence labelString = TextUtils.ellipsize(this.labelText,
          this.labelPaint, w, TextUtils.TruncateAt.END);
        // The value's baseline sits on the vertical centre, and the label's baseline sits one
        // label line height below it, measured at the size that fit before the extra step.
        float centerX = w / 2.0F, offsetV = h / 2.0F;

        canvas.drawText(labelString.toString(), centerX, (labelBounds.height() + offsetV), this.labelPaint);
        canvas.drawText(valueString.toString(), centerX, offsetV, this.valuePaint);
      }
      else
      {
        // Moves the baseline so the ascent-to-descent box is centred. For example, ascent -20 and
        // descent 5 give 12.5 - 5 = 7.5 px down.
        float offset = (this.valuePaint.descent() - this.valuePaint.ascent()) /
          2 - this.valuePaint.descent();
        canvas.drawText(valueString.toString(), w / 2.0F, h / 2.0F + offset, this.valuePaint);
      }
    }

    if((this.graphData != null) && (this.graphData.getCount() > 0))
    {
      final GraphData.GraphPoint min = this.graphData.getMinBounds();
      final GraphData.GraphPoint max = this.graphData.getMaxBounds();

      final int stroke = (int) this.linePaint.getStrokeWidth();

      // Plots only when both ranges are non-empty. yStart is the baseline at getScaleOffset: h 50,
      // stroke 1, a Y range of 0..100 and offset 0 give 48 - 0 + 1 = 49.
      if((min.getX() < max.getX()) && (min.getY() < max.getY()))
      {
        // Computed only here, where the Y range is known to be non-empty.
        final int yStart = h - (stroke * 2) - (h - stroke * 2) * (this.graphData.getScaleOffset()
          - min.getY()) / (max.getY() - min.getY()) + stroke;

        // MIN_VALUE means there is no previous column, so no gap is filled before the first point
        // or after a missing value.
        int lastXPx = Integer.MIN_VALUE, lastYPx = Integer.MIN_VALUE;
        int xPx, yPx;

        for(int i = 0, sz = this.graphData.getCount(); i < sz; i++)
        {
          final GraphData.GraphPoint point = this.graphData.getPoint(i);

          if(point != null)
          {
            // A Y equal to Integer.MAX_VALUE marks a missing value, and forgetting the previous
            // column leaves that gap empty.
            if(point.getY() == Integer.MAX_VALUE)
            {
              lastXPx = Integer.MIN_VALUE;
              lastYPx = Integer.MIN_VALUE;
            }
            else
            {
              // Maps X into stroke..w-stroke. Example: w 100, stroke 1, X range 0..10 and X 5 give 1 +
              // 5*98/10 = 50.
              xPx = stroke + ((point.getX() - min.getX()) * (w - stroke * 2) /
                (max.getX() - min.getX()));

              // When several points map to the same pixel column, only the first is drawn.
              if(xPx != lastXPx)
              {
                // With h 50 and stroke 1, a Y of 50 in 0..100 maps to 48 - 24 + 1 = 25. Values
                // below the minimum are drawn at the baseline.
                yPx = point.getY() >= min.getY() ?
                  h - (stroke * 2) - (h - stroke * 2) * (point.getY() - min.getY()) /
                    (max.getY() - min.getY()) + stroke : yStart;

                // Fills the gap since the previous column every stroke px at the previous height, so
                // the graph reads as a stepped area.
                if((lastXPx != Integer.MIN_VALUE))
                  for(int bx = lastXPx + stroke; bx < xPx; bx += stroke)
                  {
                    this.linePath.reset();
                    // A stroke from the baseline to the baseline would have zero length, so it
                    // starts one pixel higher to stay visible.
                    this.linePath.moveTo(bx, yStart == lastYPx? lastYPx - 1 : lastYPx);
                    this.linePath.lineTo(bx, yStart);
                    this.linePath.close();
                    this.fillPath.addPath(this.linePath);
                  }

                this.linePath.reset();
                this.linePath.moveTo(xPx, yStart == yPx? yPx - 1 : yPx);
                this.linePath.lineTo(xPx, yStart);
                this.linePath.close();
                this.fillPath.addPath(this.linePath);

                lastXPx = xPx;
                lastYPx = yPx;
              }
            }
          }
        }
      }

      if(!this.fillPath.isEmpty())
        canvas.drawPath(this.fillPath, this.linePaint);

      // fillPath is a field, so without this reset the strokes of each draw would pile up into the
      // next.
      this.fillPath.reset();
    }
  }

  private GraphData graphData;

  /**
   * A null argument is ignored and leaves the current content in place. With checkEqual, data that
   * isSameAs the current data causes no reset or redraw.
   */
  public final void setGraphData(GraphData graphData, boolean checkEqual)
  {
    if(graphData == null)
      return;

    if((checkEqual) && (graphData.isSameAs(this.graphData)))
      return;

    this.valueText = this.labelText = "";
    this.graphData = graphData;
    this.invalidate();
  }

  // ------------------------------
  // Accessors.
  // ------------------------------

  public final void setLineColor(int color)
  {
    this.linePaint.setColor(color);
  }

  public final void setLineWidth(int width)
  {
    // The stroke width also sets the margin and the step between filler strokes in onDraw.
    this.linePaint.setStrokeWidth(width);
  }

  public final void setTextColor(int color)
  {
    this.valuePaint.setColor(color);
    this.labelPaint.setColor(color);
  }
}
