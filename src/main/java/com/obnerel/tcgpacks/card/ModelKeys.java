package com.obnerel.tcgpacks.card;

/**
 * The keys the item models' overrides select on.
 */
public final class ModelKeys {

    private ModelKeys() {
    }

    /** The card key of a reference, 0 for a missing reference or an unknown set. */
    public static float card(CardRef ref) {
        // A null reference and an unknown set both end at 0.
        int set = ref == null ? -1 : CardSets.index(ref.set());
        return set < 0 ? 0f : card(set, ref.number());
    }

    /** Set index * 1000 + number, scaled down by 100000. */
    public static float card(int setIndex, int number) {
        // Set 20, card 5 gives 20005 / 100000 = 0.20005. Numbers must stay below 1000: set 20,
        // card 1000 has the same key as set 21, card 0.
        return (setIndex * 1_000 + number) / 100_000f;
    }

    /** The booster key of a set id, 0 for a missing or unknown set. */
    public static float set(String id) {
        int index = id == null ? -1 : CardSets.index(id);
        return index < 0 ? 0f : set(index);
    }

    public static float set(int setIndex) {
        // The plus one makes set 0 get 0.01, never the 0 returned for a missing set.
        return (setIndex + 1) / 100f;
    }

    public static float print(CardRef ref) {
        return ref == null ? 0f : ref.variantOrUnlimited().modelIndex();
    }

    /** The print index of a variant id, a missing one read as Unlimited. */
    public static float print(String variantId) {
        return Variant.orUnlimited(variantId).modelIndex();
    }

    /**
     * The index the runtime resolves for a key and print: the largest index
     * whose thresholds both reach, or -1.
     *
     * @param overrides key threshold and print threshold per entry, an absent print -inf
     */
    public static int pick(float[][] overrides, float key, float print) {
        int found = -1;
        for (int i = 0; i < overrides.length; i++) {
            // Thresholds are only lower bounds and later entries overwrite earlier ones. The
            // entries must therefore ascend for the last match to be the nearest.
            if (key >= overrides[i][0] && print >= overrides[i][1]) {
                found = i;
            }
        }
        return found;
    }
}
