package com.miletix.acshirt;

/**
 * Tells a shake of the phone from the linear acceleration on its x axis.
 */
public class ShakeLib {
    /**
     * Linear acceleration on x, in m/s², that a shake must reach.
     */
    private static final float SHAKE_THRESHOLD = 12f;

    private static boolean leftShake = false;

    /**
     * True when x reaches the threshold either way; isLeftShake then tells the direction.
     */
    public static boolean shake_detected(float x, long timestamp) {
        if (Math.abs(x) < SHAKE_THRESHOLD) {
            return false;
        }
        leftShake = x < 0;
        return true;
    }

    /**
     * Whether the last detected shake went toward negative x.
     */
    public static boolean isLeftShake() {
        return leftShake;
    }
}
