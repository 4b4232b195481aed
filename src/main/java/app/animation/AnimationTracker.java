package app.animation;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the app's running badge and icon animations (the animators of ViewAnimations) in step
 * for a screen that comes back. ViewAnimations is read by name, so this class builds without the
 * screens ViewAnimations depends on.
 */
public class AnimationTracker {
    /** Restarts every running ViewAnimations animator from its first frame. */
    public static void reset() {
        Object animators;
        try {
            animators = Class.forName("app.animation.ViewAnimations").getField("animators").get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return;
        }
        if (!(animators instanceof Map)) return;
        for (Object animator : new ArrayList<>(((Map<?, ?>) animators).values())) {
            if (animator instanceof ValueAnimator && ((ValueAnimator) animator).isStarted()) {
                ((ValueAnimator) animator).setCurrentPlayTime(0);
            }
        }
    }
}
