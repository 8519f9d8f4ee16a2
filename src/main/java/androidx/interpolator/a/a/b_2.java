package androidx.interpolator.a.a;

import android.view.animation.Interpolator;

/**
 * An {@link Interpolator} that uses a predefined lookup table for the transformation.
 */
abstract class b_2 implements Interpolator {
    // Table of the values of a function evaluated at fixed intervals.
    private final float[] a;
    // Distance between two neighbouring table entries.
    private final float b;

    protected b_2(float[] table) {
        this.a = table;
        // A table with fewer than two entries breaks the lookup: with one entry the step is
        // infinite and the index below becomes -1.
        b = 1f / (table.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // Capping at length - 2 keeps position + 1 in range. With 11 entries (step 0.1), input
        // 0.35 gives position 3 and weight 0.5.
        int position = Math.min((int) (input * (a.length - 1)), a.length - 2);
        float quantized = position * b;
        float diff = input - quantized;
        float weight = diff / b;
        return a[position] + weight * (a[position + 1] - a[position]);
    }

}
