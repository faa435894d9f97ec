/*
 * A small overlay label for time text: 4 dp side padding, 12 sp centered white text, and a
 * half-transparent black tint on its background; setClampedX moves it horizontally but keeps it
 * within its parent's width.
 */
package ru.jaldarel.ascmanager.gui.video.playlist_player.auxs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.ui.DisplayUtils;

public final class CTimeLabel extends AppCompatTextView {
    public CTimeLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    /**
     * Clamps the requested left edge to the range from 0 to parent width minus label width. For
     * example, with a 300 px parent and a 60 px label, 270 becomes 240 and -15 becomes 0.
     */
    public final void setClampedX(int targetX) {
        View parentView = (View) getParent();
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + getWidth() > parentView.getWidth()) {
            targetX = parentView.getWidth() - getWidth();
        }
        setX(targetX);
    }

    private void initStyle() {
        int paddingPx = (int) DisplayUtils.dpToPx(getResources(), 4);
        setPadding(paddingPx, 0, paddingPx, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        final int backgroundColor = Color.argb(127, 0, 0, 0);
        // Drawable.setTint only exists from Lollipop on, so older versions tint the same
        // background with an SRC_IN color filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getBackground().setTint(backgroundColor);
        } else {
            getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        }
        setTextColor(Color.argb(255, 255, 255, 255));
    }
}
