/*
 * Draws a rounded, semi-transparent chart badge showing a bold letter "A" at its centre. The
 * constructor sets up the border, background and label paints, and calls setChecked(true) so the
 * background starts in its highlighted colour. setChecked switches between the stored highlight
 * colour and light grey at alpha 200. doOnDraw moves the canvas to the widget's centre, draws the
 * letter, and restores the canvas.
 */
package app.chart.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.widget.Widget;
import com.androidplot.util.PixelUtils;

public final class LetterAWidget extends Widget
{
	private Paint labelPaint;
	private boolean highlighted = true;
	private int highlightColor = Color.WHITE;

	public LetterAWidget(LayoutManager layoutManager, Size size)
	{
		// A zero size goes to the base class first; the size passed in is applied by setSize.
		super(layoutManager, new Size(0, SizeMode.ABSOLUTE, 0, SizeMode.ABSOLUTE));

		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		setClippingEnabled(false);

		setSize(size);

		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setPathEffect(new CornerPathEffect(10.0f));
		borderPaint.setStrokeWidth(PixelUtils.dpToPix(1.0f));
		setBorderPaint(borderPaint);

		Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setPathEffect(new CornerPathEffect(10.0f));
		backgroundPaint.setAntiAlias(true);
		setBackgroundPaint(backgroundPaint);

		// This must follow setBackgroundPaint, because setChecked writes to the background paint.
		setChecked(true);

		// This overrides the label colour set earlier, leaving it black and bold.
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
		// Only stored; the background keeps its colour until setChecked is called again.
		if(highlightColor != color)
		{
			highlightColor = color;
		}
	}

	public final void setChecked(boolean value)
	{
		highlighted = value;
		// Checked uses highlightColor; otherwise a fixed light grey.
		getBackgroundPaint().setColor(highlighted ? highlightColor : Color.LTGRAY);

		final Paint paint = getBackgroundPaint();
		// setColor resets alpha, so alpha 200 must be set again after every colour change.
		paint.setAlpha(200);
	}

	@Override
	public void doOnDraw(Canvas canvas, RectF widgetRect)
	{
		// The text sits a descent plus 1dp below the anchor's centre.
		final float textPaddingY = labelPaint.getFontMetrics().descent + PixelUtils.dpToPix(1);
		final PointF point = getAnchorCoordinates(widgetRect, Anchor.CENTER);

		try
		{
			canvas.save();
			canvas.translate(point.x, point.y);
			canvas.drawText("A", 0.0f, textPaddingY, labelPaint);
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
