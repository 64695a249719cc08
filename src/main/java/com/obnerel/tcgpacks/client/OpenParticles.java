/*
 * Keeps a list of screen-space sparks that callers add with burst or glitter, then advance and
 * draw with render once per frame, passing the elapsed time dt. Each spark holds position,
 * velocity, gravity, age and lifetime. render ages it, drops it once age reaches life, then moves
 * it and paints it with an alpha that fades out. isEmpty and clear let the caller stop rendering
 * or drop every spark at once.
 */
package com.obnerel.tcgpacks.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Screen-space sparks: bursts that fan out under gravity, and glitter rising
 * off the edge of a rectangle.
 */
final class OpenParticles {

    private static final class Spark {
        float x, y, vx, vy;
        float gravity;
        float age;
        final float life;
        final int size;
        final int rgb;

        Spark(float x, float y, float vx, float vy, float gravity, float life, int size, int rgb) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.gravity = gravity;
            this.life = life;
            this.size = size;
            this.rgb = rgb;
        }
    }

    private final List<Spark> sparks = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    void burst(float x, float y, int count, float speed, int[] palette) {
        for (int i = 0; i < count; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            // Each spark gets 30% to 100% of speed, so a burst fans out unevenly.
            float velocity = speed * (0.3f + 0.7f * random.nextFloat());
            // The upward nudge of a quarter of speed, together with a gravity of 0.6 × speed,
            // makes sparks rise and then fall. Life is 0.7 to 1.6 in dt units, and size is 1 to 3.
            sparks.add(new Spark(x, y,
                    Mth.cos(angle) * velocity,
                    Mth.sin(angle) * velocity - speed * 0.25f,
                    speed * 0.6f,
                    0.7f + random.nextFloat() * 0.9f,
                    1 + random.nextInt(3),
                    palette[random.nextInt(palette.length)]));
        }
    }

    /**
     * A spark drifting up off one random point on the edge of the rectangle.
     */
    void glitter(float x, float y, float w, float h, int[] palette) {
        // edge is a distance around the perimeter: top side, then right, then bottom left to
        // right, then left top to bottom. With w=100, h=50 and edge=170, the point lands on the
        // bottom side at x+20.
        float edge = random.nextFloat() * 2 * (w + h);
        float px;
        float py;
        if (edge < w) {
            px = x + edge;
            py = y;
        } else if (edge < w + h) {
            px = x + w;
            py = y + (edge - w);
        } else if (edge < 2 * w + h) {
            px = x + (edge - w - h);
            py = y + h;
        } else {
            px = x;
            py = y + (edge - 2 * w - h);
        }
        // jitter the point a little around the edge
        px += (random.nextFloat() - 0.5f) * 12f;
        py += (random.nextFloat() - 0.5f) * 12f;
        // Glitter has no gravity, rises at 6 to 14 per unit of dt and lives 0.5 to 1.1.
        sparks.add(new Spark(px, py,
                0f,
                -6f - random.nextFloat() * 8f,
                0f,
                0.5f + random.nextFloat() * 0.6f,
                1 + random.nextInt(2),
                palette[random.nextInt(palette.length)]));
    }

    boolean isEmpty() {
        return sparks.isEmpty();
    }

    void clear() {
        sparks.clear();
    }

    void render(GuiGraphics g, float dt) {
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark spark = it.next();
            spark.age += dt;
            // Removing through the iterator lets expired sparks go mid-loop without a
            // ConcurrentModificationException.
            if (spark.age >= spark.life) {
                it.remove();
                continue;
            }
            spark.vy += spark.gravity * dt;
            // air drag bleeds the sideways speed
            spark.vx *= (float) Math.pow(0.4, dt);
            // Velocity is updated before position, so this frame's gravity already moves the
            // spark.
            spark.x += spark.vx * dt;
            spark.y += spark.vy * dt;

            float fade = 1f - spark.age / spark.life;
            float flicker = 0.6f + 0.4f * Mth.sin(spark.age * 18f + spark.x);
            // Alpha stays full for the first 37.5% of life, because fade × 1.6 is at least 1 until
            // fade drops below 0.625. After that it falls linearly to 0.
            int alpha = (int) (255 * Math.min(1f, fade * 1.6f));
            // rgb is ORed under the alpha byte, so it must carry no alpha bits of its own.
            int core = ((alpha) << 24) | spark.rgb;
            int cx = Math.round(spark.x);
            int cy = Math.round(spark.y);
            // Arm length swings between 60% and 100% of twice the size, never below 1 pixel; size
            // 2 gives arms of 2 to 4.
            int arm = Math.max(1, Math.round(spark.size * 2 * flicker));
            // a white centre with a coloured cross of flickering arms
            g.fill(cx - 1, cy - 1, cx + 1, cy + 1, (alpha << 24) | 0xFFFFFF);
            g.fill(cx - 1 - arm, cy, cx + 1 + arm, cy + 1, core);
            g.fill(cx, cy - 1 - arm, cx + 1, cy + 1 + arm, core);
        }
    }
}
