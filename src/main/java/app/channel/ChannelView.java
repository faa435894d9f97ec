/*
 * A rounded, bordered cell that shows a channel's label as a two-line check box with a small
 * spinner layered over it. Clicks set the checked state and long clicks toggle it, recording the
 * outcome in checkedAfterLongClick, before forwarding to one OnChannelClickListener. The label is
 * kept in text, so showProgress can blank the check box while hideProgress restores it. Each
 * border change rebuilds a background that turns grey while checked.
 */
package app.channel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.ui.DisplayUtils;
import ru.jaldarel.ascmanager.R;

/**
 * Сам канал с настройками
 */
public final class ChannelView extends RelativeLayout {

    //<editor-fold desc="Constructors & Init">
    public ChannelView(Context context) {
        // Null attributes means no XML styling is applied; the children are built in code below.
        super(context, null);

        // The check box fills the whole cell, so its background drawable is the visible cell
        // border and fill.
        this.cellCheckBox = new CellCheckBox(context);
        this.cellCheckBox.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        this.cellCheckBox.setVisibility(VISIBLE);

        this.cellCheckBox.setTextColor(Color.BLACK);
        this.cellCheckBox.setGravity(Gravity.CENTER);
        // Allows up to two lines with tightened spacing; longer titles are cut with an ellipsis at
        // the end.
        cellCheckBox.setSingleLine(false);
        cellCheckBox.setMaxLines(2);
        cellCheckBox.setLineSpacing(0f, 0.8f);

        cellCheckBox.setEllipsize(TextUtils.TruncateAt.END);

        // This runs after cellCheckBox exists, since setBorderColor only applies a background when
        // the check box is non-null.
        this.resetBorderColor(); // ставим цвет рамки в значение по умолчанию

        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams pbLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.progressBar.setLayoutParams(pbLp);
        this.progressBar.setVisibility(INVISIBLE);

        // Adding the progress bar second draws it on top of the check box.
        this.addView(this.cellCheckBox);
        this.addView(this.progressBar);
    }
    //</editor-fold>

    //<editor-fold desc="Стандартное событие клика, модифицированное для использования в группе">
    public static interface OnChannelClickListener {
        /**
         * Обычный клик
         */
        void onClick(View v);

        /**
         * Длинный клик
         */
        void onLongClick(View v);
    }

    private OnChannelClickListener onClickEventListener = null;

    /**
     * Acts only when a channel listener is set, and casts v, so it must be registered only on a
     * ChannelView.
     */
    private final View.OnClickListener clickProxy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onClickEventListener != null) {
                ChannelView cell = (ChannelView) v;
                cell.setChecked(true); // при клике всегда выделяем ячейку, но при длинном используем старое значение
                onClickEventListener.onClick(v);
            }
        }
    };

    private final View.OnLongClickListener longClickProxy = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onClickEventListener != null) {
                ChannelView cell = (ChannelView) v;
                // Toggles the current state and stores the new value in checkedAfterLongClick
                // before the listener runs, so the listener can read it.
                cell.setChecked(!cell.isChecked());
                checkedAfterLongClick = cell.isChecked();
                onClickEventListener.onLongClick(v);
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * A non-null listener installs both proxies through super. Null clears the listener but leaves
     * the proxies in place, where they then do nothing.
     */
    public final void setOnClickEventListener(OnChannelClickListener l) {
        this.onClickEventListener = l;

        if (l != null) {
            super.setOnClickListener(clickProxy);
            super.setOnLongClickListener(longClickProxy);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // While a channel listener is set, any other listener passed here is ignored and the proxy
        // stays; setOnLongClickListener follows the same rule.
        super.setOnClickListener(this.onClickEventListener != null ? clickProxy : l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(this.onClickEventListener != null ? longClickProxy : l);
    }
    //</editor-fold>

    //<editor-fold desc="Локальный чекбокс">
    private static final class CellCheckBox extends CompoundButton {
        public CellCheckBox(Context context) {
            super(context);
        }
    }

    private CellCheckBox cellCheckBox;
    //</editor-fold>

    //<editor-fold desc="Текст ячейки">
    private String text = "";

    /**
     * Returns the stored label even while showProgress has blanked the visible text.
     */
    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
        this.cellCheckBox.setText(text);
    }
    //</editor-fold>

    //<editor-fold desc="Состояние">
    public final boolean isChecked() {
        return this.cellCheckBox.isChecked();
    }

    /**
     * Unchecking also clears checkedAfterLongClick; checking leaves it unchanged.
     */
    public final void setChecked(boolean value) {
        this.cellCheckBox.setChecked(value);

        if (!value) {
            this.checkedAfterLongClick = false;
        }
    }

    private boolean checkedAfterLongClick;

    public final boolean isCheckedAfterLongClick() {
        return this.checkedAfterLongClick; // setChecked(value) сбрасывает это значение, в отличие от setIsCheckedAfterLongClick
    }

    /**
     * Sets the flag directly without touching the checked state.
     */
    public final void setIsCheckedAfterLongClick(boolean value) {
        this.checkedAfterLongClick = value;
    }
    //</editor-fold>

    //<editor-fold desc="Границы ячейки">
    private int borderColor;
    private int possibleBorderColor;

    public final int getPossibleBorderColor() {
        return this.possibleBorderColor;
    }

    /**
     * This value is only stored and returned here; setBorderColor does not read it.
     */
    public final void setPossibleBorderColor(int color) {
        this.possibleBorderColor = color;
    }

    public final void resetBorderColor() {
        this.setBorderColor(Color.BLACK);
    }

    public final void setBorderColor(int value) {
        // Any non-negative int is replaced by black. That covers every ARGB color whose alpha byte
        // is below 0x80, such as Color.TRANSPARENT (0). Opaque colors like 0xFFFF0000 are negative
        // ints and are kept.
        if (value >= 0) {
            value = Color.BLACK;
        }

        this.borderColor = value;

        if (this.cellCheckBox != null) {
            // A new background is built on every call, so both drawable states pick up the new
            // stroke color.
            this.cellCheckBox.setBackground(this.createBackground(value));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Информация о канале">
    private ChannelInfo channelInfo = null;

    public final ChannelInfo getChannelInfo() {
        return this.channelInfo;
    }

    public final void setChannelInfo(ChannelInfo value) {
        this.channelInfo = value;
    }
    //</editor-fold>

    //<editor-fold desc="Индикация прогресса">
    private ProgressBar progressBar;

    public final void showProgress() {
        if (this.progressBar.getVisibility() == INVISIBLE) {
            this.progressBar.setVisibility(VISIBLE);
        }

        // Clears the visible label but not text, which hideProgress puts back.
        this.cellCheckBox.setText("");
    }

    public final void hideProgress() {
        if (this.progressBar.getVisibility() == VISIBLE) {
            this.progressBar.setVisibility(INVISIBLE);
        }

        // Restores the label from the text field, not from whatever the check box currently shows.
        this.cellCheckBox.setText(this.text);
    }
    //</editor-fold>

    //<editor-fold desc="Общие методы">
    public final void applyState(boolean isChecked, boolean isCheckedAfterLongClick) {
        this.applyFullState(isChecked, isCheckedAfterLongClick, Color.BLACK, Color.BLACK);
    }

    public final void applyFullState(boolean isChecked, boolean isCheckedAfterLongClick, int borderColor, int boundBorderColor) {
        // The flag is set before setChecked, so applyFullState(false, true, ...) still ends with
        // the flag false, because unchecking clears it.
        this.setIsCheckedAfterLongClick(isCheckedAfterLongClick);
        this.setChecked(isChecked);
        this.setPossibleBorderColor(boundBorderColor);
        this.setBorderColor(borderColor);
    }
    //</editor-fold>

    //<editor-fold desc="Вспомогательные методы">
    private StateListDrawable createBackground(int borderColor) {
    	// Builds a two-state background with a 1 dp stroke and 7 dp corners. Checked cells get a
    	// grey fill; all others get the defaultBackgroundColor resource.
    	StateListDrawable result = new StateListDrawable();
    	
    	 int border = Math.round(DisplayUtils.dpToPx(getContext(), 1));
         float corners = DisplayUtils.dpToPx(getContext(), 7);
         GradientDrawable pressedDrawable = new GradientDrawable();
         pressedDrawable.setShape(GradientDrawable.RECTANGLE);
         pressedDrawable.setCornerRadius(corners);
         pressedDrawable.setStroke(border, borderColor);
         pressedDrawable.setColor(Color.parseColor("#C0C0C0"));
         
         GradientDrawable notPressedDrawable = new GradientDrawable();
         notPressedDrawable.setShape(GradientDrawable.RECTANGLE);
         notPressedDrawable.setCornerRadius(corners);
         notPressedDrawable.setStroke(border, borderColor);         
      
         notPressedDrawable.setColor(this.getResources().getColor(R.color.defaultBackgroundColor));
         // The checked entry must be added before the empty state set, which matches every state,
         // because StateListDrawable uses the first matching entry.
         result.addState(new int[]{android.R.attr.state_checked}, pressedDrawable);
     	 result.addState(new int[]{}, notPressedDrawable);
      return result;
    }
    //</editor-fold>
}
