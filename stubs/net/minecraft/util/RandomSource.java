// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

/** Random numbers; create(seed) is deterministic. */
public interface RandomSource {
    /**
     * Both factories wrap a java.util.Random, whereas Minecraft returns its own random source
     * types and its interface also offers fork, nextInt(origin, bound) and more, which this stub
     * lacks.
     */
    static RandomSource create() {
        return new Simple(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Simple(seed);
    }

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** java.util.Random with the seed it was created with. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
