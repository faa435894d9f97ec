/*
 * Gives every grid item the same fixed inset on all four sides. The inset is set once in the
 * constructor and applied each time the RecyclerView asks for an item's offsets.
 */
package rig.grid;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

//=================================================================================================================================
public class ItemInsetDecoration
extends RecyclerView.ItemDecoration {
//=================================================================================================================================
    private final int inset;

    //=============================================================================================================================
    public ItemInsetDecoration(int inset) {
        super();

        this.inset = inset;
    }

    //=============================================================================================================================
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //  просто устанавливаем отступ...
        super.getItemOffsets(outRect, view, parent, state);

        // The inset is added on every side of every item, so two neighbouring items end up 2 ×
        // inset apart, while the list edges get a single inset. With an inset of 8 px, the gap
        // between cards is 16 px and the gap at the edges is 8 px.
        outRect.set(this.inset, this.inset, this.inset, this.inset);
    }
}
