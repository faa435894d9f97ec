/*
 * Draws a circle filled with the public colour field, centred in the view, after the default view
 * drawing. matchesColor lets callers skip setting a colour that is already shown.
 */
package ru.jaldarel.ascmanager.gui.rigs.auxs.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class CStatusCircleView extends View
{
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public int color = Color.TRANSPARENT;

  // ------------------------------
  // Constructor.
  // ------------------------------
  public CStatusCircleView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public final boolean matchesColor(int color)
  {
    return this.color == color;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    this.paint.setColor(this.color);
    // The radius is half the height, so the circle is clipped at the sides in a view narrower than
    // it is tall.
    canvas.drawCircle(this.getWidth()/2, this.getHeight()/2, this.getHeight()/2, paint);
  }
}
