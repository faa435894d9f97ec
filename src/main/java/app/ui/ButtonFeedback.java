/*
 * Gives a view press feedback by dimming it while it is touched.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public abstract class ButtonFeedback
{
    //*******************************************************************************************

    /**
     * Creates an instance of a touch feedback listener with low-alpha feedback
     *
     * @return instance of touch listener.
     */
    public static View.OnTouchListener createTouchFeedback ()
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch (View v, MotionEvent ev)
            {
                float opacity;

                switch (ev.getAction())
                {
                    // Down and move dim the view to half opacity, and up and cancel restore full
                    // opacity; any other action leaves alpha unchanged.
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        opacity = 0.5f;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        opacity = 1.0f;
                        break;
                    default:
                        return false;
                }

                v.setAlpha(opacity);

                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // such as click detection, still runs.
                return false;
            }
        };
    }

}
