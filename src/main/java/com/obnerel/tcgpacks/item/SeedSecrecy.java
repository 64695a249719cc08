package com.obnerel.tcgpacks.item;

import io.netty.buffer.ByteBuf;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Keeps booster seeds from being read off the wire or out of item data.
 *
 * <p>Seeds are sent enciphered with a key drawn from {@link SecureRandom} once per process; the key
 * itself is never sent. The cipher XORs in the key around two rounds of an invertible 64-bit mix, so
 * {@link #decipher} exactly undoes {@link #cipher}. {@link #strip} blanks seeds out of NBT.
 */
public final class SeedSecrecy {

    /**
     * Seeds round-trip through SEED_STREAM_CODEC only within this process; another process draws a
     * different key.
     */
    private static final long[] KEY = newKey();

    // mixing multipliers and their inverses modulo 2^64
    private static final long M1     = -49064778989728563L;
    private static final long M2     = -4265267296055464877L;
    private static final long M1_INV = inverse(M1);
    private static final long M2_INV = inverse(M2);

    /** The wire codec for a single seed under this process's key. */
    public static final StreamCodec<ByteBuf, Long> SEED_STREAM_CODEC = streamCodec(KEY);
    /** A list of seeds on the wire, each enciphered as a fixed-width long. */
    public static final StreamCodec<ByteBuf, List<Long>> SEEDS_STREAM_CODEC =
            SEED_STREAM_CODEC.apply(ByteBufCodecs.list());

    private static final String SEED_KEY  = "tcgpacks:booster_seed";
    private static final String PACKS_KEY = "tcgpacks:box_packs";

    private SeedSecrecy() {}

    private static long[] newKey() {
        SecureRandom random = new SecureRandom();
        return new long[] {random.nextLong(), random.nextLong(), random.nextLong()};
    }

    /** Derives a codec key deterministically from {@code seed}. */
    public static long[] key(long seed) {
        // java.util.Random gives the same three longs for the same seed, so two sides that share a
        // seed derive the same key.
        Random random = new Random(seed);
        return new long[] {random.nextLong(), random.nextLong(), random.nextLong()};
    }

    /** The seed codec for the given key. */
    public static StreamCodec<ByteBuf, Long> streamCodec(long[] key) {
        return StreamCodec.of(
                (buf, seed) -> buf.writeLong(cipher(key, seed)),
                buf -> decipher(key, buf.readLong()));
    }

    // Newton iteration for the inverse of an odd number modulo 2^64
    private static long inverse(long odd) {
        long x = odd;
        // An odd x is its own inverse modulo 8, so 3 bits start correct. Each step doubles that:
        // 3, 6, 12, 24, 48, then 96, which is at least 64.
        for (int i = 0; i < 5; i++) {
            // The input must be odd; an even number has no inverse modulo 2^64.
            x *= 2 - odd * x;
        }
        return x;
    }

    private static long mix(long x) {
        // With a shift of at least 32, this xorshift is its own inverse, which is why unmix can
        // repeat it unchanged.
        x ^= x >>> 33;
        x *= M1;
        x ^= x >>> 33;
        x *= M2;
        x ^= x >>> 33;
        return x;
    }

    private static long unmix(long x) {
        x ^= x >>> 33;
        // The steps run in reverse order with the inverse multipliers, so each undoes its mirror
        // in mix.
        x *= M2_INV;
        x ^= x >>> 33;
        x *= M1_INV;
        x ^= x >>> 33;
        return x;
    }

    public static long cipher(long[] key, long seed) {
        return mix(mix(seed ^ key[0]) ^ key[1]) ^ key[2];
    }

    public static long decipher(long[] key, long wire) {
        // The key words are removed in the reverse of the order in which cipher applied them.
        return unmix(unmix(wire ^ key[2]) ^ key[1]) ^ key[0];
    }

    /**
     * Removes every booster seed from {@code tag} and its nested tags, and zeroes box pack seeds
     * while keeping their count. Returns the same tag.
     */
    public static CompoundTag strip(CompoundTag tag) {
        stripIn(tag);
        return tag;
    }

    private static void stripIn(Tag tag) {
        if (tag instanceof CompoundTag c) {
            c.remove(SEED_KEY);
            // Pack seeds may be stored as a LongArrayTag or as a ListTag of longs. Both are zeroed
            // at the same length, so the pack count survives.
            if (c.get(PACKS_KEY) instanceof LongArrayTag packs) {
                c.put(PACKS_KEY, new LongArrayTag(new long[packs.size()]));
            } else if (c.get(PACKS_KEY) instanceof ListTag packs) {
                ListTag zeros = new ListTag();
                for (int i = 0; i < packs.size(); i++) {
                    zeros.add(LongTag.valueOf(0L));
                }
                c.put(PACKS_KEY, zeros);
            }
            // Recursion reaches nested compounds and lists, so seeds inside nested item data are
            // removed as well.
            for (String key : c.getAllKeys()) {
                stripIn(c.get(key));
            }
        } else if (tag instanceof ListTag list) {
            for (Tag t : list) {
                stripIn(t);
            }
        }
    }

}
