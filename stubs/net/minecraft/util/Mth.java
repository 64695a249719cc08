// Stand-in for Minecraft's net.minecraft.util.Mth: small math helpers.
package net.minecraft.util;

/** Clamping, interpolation, angles and colour helpers. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {
    }

    /**
     * Computes the exact sine with Math.sin, unlike Minecraft's Mth.sin, which looks the value up
     * in a precomputed table, so results can differ slightly.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    /**
     * Exact here as well, while Minecraft reads the cosine from the same table as its sine.
     */
    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /**
     * Plain Math.atan2 in this stub; Minecraft's Mth.atan2 uses its own faster approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    /** The angle in degrees, brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    public static int color(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /** An RGB colour (0xRRGGBB) from hue, saturation and value in [0, 1]. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        switch (sector < 0 ? sector + 6 : sector) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        return color(clamp((int) (r * 255.0F), 0, 255), clamp((int) (g * 255.0F), 0, 255), clamp((int) (b * 255.0F), 0, 255));
    }
}
