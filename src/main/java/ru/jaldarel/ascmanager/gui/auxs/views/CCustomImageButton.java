/*
 * Image button that is made clickable and given a shared touch-feedback listener when it is built.
 * It carries an int item position for callers to set and read, and it drops to 20% opacity
 * whenever it is disabled.
 */
package ru.jaldarel.ascmanager.gui.auxs.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import app.ui.ButtonFeedback;

public class CCustomImageButton extends AppCompatImageButton
{
  /**
   * Holds -1 until setItemPosition is called. It is separate from the standard View tag.
   */
  private int itemPosition = -1;

  // ------------------------------
  // Implementation.
  // ------------------------------
  private void setup()
  {
    this.setClickable(true);
    // This is the view's only touch listener, so a later setOnTouchListener call replaces it and
    // the feedback with it.
    this.setOnTouchListener(ButtonFeedback.createTouchFeedback());
  }

  // ------------------------------
  // Constructor.
  // ------------------------------
  public CCustomImageButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.setup();
  }

  // ------------------------------
  // Accessors.
  // ------------------------------
  public final int getItemPosition()
  {
    return this.itemPosition;
  }
  public final void setItemPosition(int position)
  {
    this.itemPosition = position;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    this.setAlpha(enabled ? 1f : 0.2f);
  }
}
