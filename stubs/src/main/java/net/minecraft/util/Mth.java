// Stand-in for Minecraft's Mth: the game is the host and is not rebuilt here; only the members this
// mod calls, computing for real.
package net.minecraft.util;

/**
 * Numeric helpers, computed with plain Java arithmetic.
 */
public class Mth {
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /**
     * Gives the exact Math.atan2 result, unlike the game, whose version approximates it from
     * lookup tables.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }
}
