/*
 * Stores scale endpoints and a duration, then hands out a fresh ScaleAnimation built from them on
 * each create call.
 */
package com.dorsazo.browse.util;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Builds a scale animation about the view's centre from the values given to prepare().
 */
public class ScaleAnimationHelper {
    private float fromX, toX, fromY, toY;
    private long duration;

    public void prepare(float fromX, float toX, float fromY, float toY, long duration) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.duration = duration;
    }

    public Animation create() {
        // Pivot 0.5 relative to self is the view's centre. For example, prepare(1f, 1.1f, 1f,
        // 1.1f, 200) grows the view by 10% in 200 ms.
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        return animation;
    }
}
