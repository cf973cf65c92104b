/*
 * Stores a type id, a duration and an interpolator along with a mutable progress fraction.
 * getInterpolatedFraction maps the fraction through the interpolator, or returns it unchanged when
 * there is none, so 0.5 stays 0.5.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class Keyframe {
    public final Interpolator interpolator;
    public final long durationMs;
    public float fraction;
    public final int typeId;

    public Keyframe(int typeId, Interpolator interpolator, long durationMs) {
        this.typeId = typeId;
        this.interpolator = interpolator;
        this.durationMs = durationMs;
    }

    public long getDuration() {
        return this.durationMs;
    }

    public float getInterpolatedFraction() {
        if (this.interpolator != null) {
            return this.interpolator.getInterpolation(this.fraction);
        }
        return this.fraction;
    }

    public int getTypeId() {
        return this.typeId;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }
}
