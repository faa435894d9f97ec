package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public abstract class AnimatorUtils {

    /**
     * Plays the animators together, adding at the front of the list an empty animator
     * that lasts as long as the longest start delay plus duration among them
     *
     * @param animatorSet set of animations
     * @param animators   list of animators in set
     */
    public static void playTogetherWithDelay(final AnimatorSet animatorSet,
                                             final List animators) {
        long duration = 0;

        // An empty list gives a duration of 0.
        for (int i = 0, animatorCount = animators.size(); i < animatorCount; ++i) {
            final Animator animator = (Animator) animators.get(i);

            duration =
                    Math.max(duration, animator.getStartDelay() + animator.getDuration());
        }

        // The no-op animator makes the set last as long as the longest start delay plus duration.
        // Example: 100 + 300 beats 250, giving 400.
        final ValueAnimator delayAnimator =
                ValueAnimator.ofInt(0, 0).setDuration(duration);

        // Inserts into the caller's list, so the list must be modifiable and grows by one on every
        // call.
        animators.add(0, delayAnimator);

        animatorSet.playTogether(animators);
    }
}
