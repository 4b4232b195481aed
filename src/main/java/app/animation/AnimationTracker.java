package app.animation;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the app's running badge and icon animations (the animators of ViewAnimations) in step
 * for a screen that comes back.
 */
public class AnimationTracker {
    /** Restarts every running ViewAnimations animator from its first frame. */
    public static void reset() {
        Map<Integer, Object> animators = ViewAnimations.animators;
        if (animators == null) return;
        for (Object animator : new ArrayList<>(animators.values())) {
            if (animator instanceof ValueAnimator && ((ValueAnimator) animator).isStarted()) {
                ((ValueAnimator) animator).setCurrentPlayTime(0);
            }
        }
    }
}
