/*
 * Lets width drive height: when a positive ratio is set, onMeasure replaces the height spec with
 * an exact one derived from the width.
 */
package com.dorsazo.browse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height follows its width: height = width / ratio (ratio is width over
 * height, e.g. 16/9). A ratio of 0 leaves the measuring to FrameLayout.
 */
public class RatioWidthLayout extends FrameLayout {
    private float ratio;

    public RatioWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            // The width spec's size is used whatever its mode. With width 1920 and ratio 16/9 the
            // height is 1080, and the cast drops any fraction.
            int height = (int) (View.MeasureSpec.getSize(widthMeasureSpec) / ratio);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
