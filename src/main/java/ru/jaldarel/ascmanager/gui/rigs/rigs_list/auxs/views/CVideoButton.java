/*
 * Image button with touch feedback and an item position that also carries one untyped data object,
 * which callers set and read back. The object starts as null.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list.auxs.views;

import android.content.Context;
import android.util.AttributeSet;

import ru.jaldarel.ascmanager.gui.auxs.views.CCustomImageButton;

public final class CVideoButton extends CCustomImageButton
{
  private Object data;

  public CVideoButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public final Object getData()
  {
    return this.data;
  }

  public final void setData(Object data)
  {
    this.data = data;
  }
}
