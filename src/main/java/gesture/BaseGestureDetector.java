/*
 * Base for touch gesture detectors. onTouchEvent sends each event's masked action to the start
 * handler until inProgress is set, then to the in-progress handler, and always reports the event
 * as consumed. Subclasses hold copies of the previous and current events. reset recycles both and
 * clears inProgress. updateStateByEvent needs prevEvent to be set before it is called.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {

    protected final Context context;

    protected boolean inProgress;

    protected MotionEvent prevEvent, currEvent;

    protected float prevPressure, currPressure;

    protected long timeDelta;

    public BaseGestureDetector(final Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // Masking drops the pointer-index bits, so multi-pointer actions compare as their base
        // action.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!inProgress) {
            handleStartEvent(action, event);
        } else {
            handleInProgressEvent(action, event);
        }

        return true;
    }

    protected abstract void handleStartEvent(final int action,
                                             final MotionEvent event);

    protected abstract void handleInProgressEvent(final int action,
                                                  final MotionEvent event);

    protected void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }

        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }

        inProgress = false;
    }

    protected void updateStateByEvent(final MotionEvent event) {
        final MotionEvent prev = prevEvent;

        if (currEvent != null) {
            currEvent.recycle();

            currEvent = null;
        }

        currEvent = MotionEvent.obtain(event);

        // timeDelta and the pressures are measured against prevEvent, which this method reads but
        // does not replace.
        timeDelta = event.getEventTime() - prev.getEventTime();

        prevPressure = prev.getPressure(prev.getActionIndex());
        currPressure = event.getPressure(event.getActionIndex());
    }
}
