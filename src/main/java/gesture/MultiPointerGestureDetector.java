/*
 * Reports drags to a listener. A DOWN stores a copy as prevEvent, and the first MOVE asks onBegin
 * whether to start. Later MOVEs call onMove with the previous and current first-pointer positions,
 * and prevEvent advances only when onMove returns true. UP or CANCEL during a gesture calls onEnd
 * and resets. Each state update also averages all pointer positions and adds the step's movement
 * to totalTranslation; a step where the pointer count changed adds nothing.
 */
package gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MultiPointerGestureDetector extends BaseGestureDetector {

    public interface OnMultiPointerGestureListener {

        boolean onMove(final MultiPointerGestureDetector detector,
                       final int pointerCount,
                       final PointF firstPoint,
                       final PointF secondPoint);

        boolean onBegin(final MultiPointerGestureDetector detector);

        void onEnd(final MultiPointerGestureDetector detector);
    }

    /**
     * The defaults begin every gesture and ignore its end, so only onMove has to be written.
     */
    public abstract static class SimpleOnMultiPointerGestureListener
            implements OnMultiPointerGestureListener {
        @Override
        public boolean onBegin(final MultiPointerGestureDetector detector) {
            return true;
        }

        @Override
        public void onEnd(final MultiPointerGestureDetector detector) {
        }
    }

    /**
     * Shared zero translation used when the pointer count differs between the two events.
     */
    private static final PointF ZERO_POINT = new PointF();

    private final OnMultiPointerGestureListener listener;

    private PointF currFocus, prevFocus;

    private PointF totalTranslation = new PointF(), lastTranslation = new PointF();

    public MultiPointerGestureDetector(final Context context,
                                       final OnMultiPointerGestureListener listener) {
        super(context);

        this.listener = listener;
    }

    /**
     * Averages all pointer coordinates: pointers at (0,0) and (10,20) give (5,10).
     */
    private PointF getFocusPoint(final MotionEvent event) {
        final int pointerCount = event.getPointerCount();

        float x = 0f, y = 0f;

        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }

        return new PointF(x / pointerCount, y / pointerCount);
    }

    @Override
    protected void handleInProgressEvent(final int action, final MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:

                // Local copy taken before updateStateByEvent, since the field may be replaced
                // further down.
                final MotionEvent prevEvent = this.prevEvent;

                if (prevEvent == null) {
                    return;
                }

                updateStateByEvent(event);

                // Moves apply only when the pressure ratio (current to previous) exceeds 0.67.
                // Example: 0.5 / 0.8 = 0.625 is skipped.
                final boolean update = (currPressure / prevPressure) > 0.67f;

                if (!update) {
                    return;
                }

                // Compares raw actions, so only a stored plain DOWN or MOVE passes.
                final boolean firstMove =
                        prevEvent.getAction() == MotionEvent.ACTION_DOWN
                                || prevEvent.getAction() == MotionEvent.ACTION_MOVE;

                // Uses pointer 0 only; the other pointers affect only the focus translation.
                final PointF first = new PointF(prevEvent.getX(), prevEvent.getY());
                final PointF second = new PointF(event.getX(), event.getY());

                // Short-circuit order means onMove is called only when the position actually
                // changed.
                final boolean needUpdate = firstMove && !first.equals(second)
                        && listener.onMove(this, event.getPointerCount(), first, second);

                // When onMove returns false, prevEvent stays at the last accepted position, so the
                // next move is measured from there and the distance keeps growing.
                if (needUpdate) {
                    prevEvent.recycle();
                    this.prevEvent = MotionEvent.obtain(event);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                listener.onEnd(this);

                // Recycles both stored events and clears inProgress, so the next DOWN starts over.
                reset();

                break;
        }
    }

    @Override
    protected void handleStartEvent(final int action, final MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Clears any stale events first. updateStateByEvent then compares the event with
                // its own copy, so timeDelta and the translation come out zero.
                reset();

                prevEvent = MotionEvent.obtain(event);

                timeDelta = 0;

                updateStateByEvent(event);

                break;

            case MotionEvent.ACTION_MOVE:

                // onBegin's return decides whether later events go to handleInProgressEvent; a
                // false return means onBegin is asked again on the next MOVE.
                inProgress = listener.onBegin(this);
        }
    }

    @Override
    protected void updateStateByEvent(final MotionEvent event) {
        super.updateStateByEvent(event);

        final MotionEvent prev = this.prevEvent;

        currFocus = getFocusPoint(event);
        prevFocus = getFocusPoint(prev);

        // Zero when the pointer counts differ, so adding or lifting a finger does not register as
        // a jump of the average point.
        final PointF translation =
                prev.getPointerCount() != event.getPointerCount()
                        ? ZERO_POINT
                        : new PointF(currFocus.x - prevFocus.x, currFocus.y - prevFocus.y);

        lastTranslation = translation;

        totalTranslation.x += translation.x;
        totalTranslation.y += translation.y;
    }
}
