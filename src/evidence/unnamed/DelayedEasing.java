/*
 * Eases a float from start to end over a fixed duration that begins after a fixed delay, both
 * given in milliseconds and kept as nanoseconds. Play time is shifted back by the delay and
 * clamped into the duration before the easing curve is applied.
 */
package unnamed;

public final class DelayedEasing implements FloatAnimation {
    public final int durationMillis;
    public final EasingCurve easing;
    public final long durationNanos;
    public final long delayNanos;

    public DelayedEasing(int durationMillis, int delayMillis, EasingCurve easing) {
        this.durationMillis = durationMillis;
        this.easing = easing;
        // durationMillis is an int multiplied by a long literal, so the product is computed as a
        // long and cannot overflow for any int input.
        this.durationNanos = durationMillis * 1000000L;
        this.delayNanos = delayMillis * 1000000L;
    }

    @Override
    public final float velocityAtNanos(long playTimeNanos, float start, float end, float velocity) {
        long nanos = playTimeNanos - delayNanos;
        if (nanos < 0) {
            nanos = 0;
        }
        long duration = durationNanos;
        if (nanos > duration) {
            nanos = duration;
        }
        // Velocity is a backward difference over one millisecond, scaled to units per second:
        // values 0.40 and 0.41 give 0.01 × 1000 = 10. At clamped time zero the velocity passed in
        // is returned unchanged.
        if (nanos == 0) {
            return velocity;
        }
        return (valueAtNanos(nanos, start, end, velocity)
                - valueAtNanos(nanos - 1000000L, start, end, velocity)) * 1000.0f;
    }

    @Override
    public final long totalDurationNanos(float start, float end, float velocity) {
        return delayNanos + durationNanos;
    }

    @Override
    public final float valueAtNanos(long playTimeNanos, float start, float end, float velocity) {
        long nanos = playTimeNanos - delayNanos;
        if (nanos < 0) {
            nanos = 0;
        }
        long duration = durationNanos;
        if (nanos > duration) {
            nanos = duration;
        }
        // A zero duration skips the division and uses progress 1 from the moment the delay ends.
        float progress = durationMillis == 0 ? 1.0f : (float) nanos / duration;
        float easedProgress = easing.transform(progress);
        // Interpolates with the eased fraction: a fraction of 0.25 with start 10 and end 20 gives
        // 12.5.
        return easedProgress * end + (1.0f - easedProgress) * start;
    }
}
