/*
 * A LinearLayout whose only addition is a linear search over its children for a ChannelView with a
 * given text.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details.graph_channel_buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.channel.ChannelView;

/**
 * The row of channel buttons under the plot. CRigDetailsActivity adds one ChannelView per channel.
 */
public class CGraphChannelButtonsHolder extends LinearLayout {

    public CGraphChannelButtonsHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first button whose text equals the given text, or null.
     */
    public ChannelView findButtonByText(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that are not ChannelView are skipped, and the search runs in child order,
            // so when two buttons share a text the one added first wins.
            if (child instanceof ChannelView && ((ChannelView) child).getText().equals(text)) {
                return (ChannelView) child;
            }
        }
        // Also returns null when the row has no children.
        return null;
    }
}
