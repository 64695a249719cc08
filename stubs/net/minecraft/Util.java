// Stand-in for Minecraft's net.minecraft.Util: assorted small helpers.
package net.minecraft;

import java.util.List;
import net.minecraft.util.RandomSource;

/** Clock, shuffling and construction helpers. */
public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    /** Shuffles the list in place with the random source (Fisher-Yates, from the end). */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
