/*
 * Draws a small rounded, semi-transparent chart badge showing a Drawable icon, or the letter "W"
 * in bold when no icon is set. The constructor builds the border, background and label paints, and
 * setChecked then colours the background. A checked badge uses the stored highlight colour and an
 * unchecked one uses light grey. doOnDraw either scales the icon into the widget's box or centres
 * the text, and it restores the canvas afterwards.
 */
package app.chart.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.widget.Widget;
import com.androidplot.util.PixelUtils;

public final class DrawableOrWWidget extends Widget
{
	private Paint labelPaint;
	private boolean highlighted = true;
	private int highlightColor = Color.WHITE;
	private Drawable icon;

	public DrawableOrWWidget(LayoutManager layoutManager, Size size)
	{
		// The base class is built with a zero size, and the real size is applied by setSize below.
		super(layoutManager, new Size(0, SizeMode.ABSOLUTE, 0, SizeMode.ABSOLUTE));

		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		// Clipping is off, so drawing is not limited to the widget rectangle.
		setClippingEnabled(false);

		setSize(size);

		final Paint borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setPathEffect(new CornerPathEffect(10.0f));
		borderPaint.setStrokeWidth(PixelUtils.dpToPix(1.0f));
		setBorderPaint(borderPaint);

		final Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setPathEffect(new CornerPathEffect(10.0f));
		backgroundPaint.setAntiAlias(true);
		setBackgroundPaint(backgroundPaint);

		// This must run after setBackgroundPaint, because setChecked colours whatever
		// getBackgroundPaint returns.
		setChecked(true);

		// These settings override the earlier label setup, so the final label colour is black
		// rather than white.
		final Paint paint = getLabelPaint();

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextSize(PixelUtils.spToPix(12));
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public final boolean isChecked()
	{
		return highlighted;
	}

	public void setHighlightColor(int color)
	{
		// Stored only; it shows after the next setChecked call.
		if(highlightColor != color)
		{
			highlightColor = color;
		}
	}

	public final void setChecked(boolean value)
	{
		highlighted = value;
		getBackgroundPaint().setColor(highlighted ?
				highlightColor : Color.LTGRAY);

		final Paint paint = getBackgroundPaint();
		// Alpha is applied after setColor because setColor replaces the whole ARGB value,
		// including alpha.
		paint.setAlpha(200);
	}

	public void setIcon(Drawable drawable)
	{
		icon = drawable;
	}

	@Override
	public void doOnDraw(Canvas canvas, RectF widgetRect)
	{
		try
		{
			canvas.save();

			if(icon != null)
			{
				final PointF point = getAnchorCoordinates(widgetRect, Anchor.LEFT_TOP);
				// The icon takes 66% of each side and is centred. For a 60x30 box it is 39x19,
				// offset by 10.5 and 5.5.
				final int iconWidth = (int)(0.66f * widgetRect.width());
				final int iconHeight = (int)(0.66f * widgetRect.height());

				final float iconX = (point.x + (widgetRect.width() - iconWidth) / 2.0f);
				final float iconY = (point.y + (widgetRect.height() - iconHeight) / 2.0f);

				// The icon bounds start at 0,0, so the canvas is moved to the icon's corner first,
				// and restore() in finally undoes the move.
				canvas.translate(iconX, iconY);
				final Rect bounds = new Rect(0, 0, iconWidth, iconHeight);

				icon.setBounds(bounds);
				icon.draw(canvas);
			}
			else
			{
				// The baseline is placed a descent plus 1dp below the centre point.
				final float textPaddingY = labelPaint.getFontMetrics().descent + PixelUtils.dpToPix(1);
				final PointF point = getAnchorCoordinates(widgetRect, Anchor.CENTER);

				canvas.translate(point.x, point.y);
				canvas.drawText("W", 0.0f, textPaddingY, labelPaint);
			}
		}
		finally
		{
			canvas.restore();
		}
	}

	public Paint getLabelPaint()
	{
		return labelPaint;
	}
}
