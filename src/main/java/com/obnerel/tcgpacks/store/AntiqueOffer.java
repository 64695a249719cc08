package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.ConditionRoll;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Lots of antique cards: the dealer brings a few, slabbed or scanned with an antique condition roll;
 * the cigar box holds cheap raw ones.
 */
public final class AntiqueOffer {

    private AntiqueOffer() {}

    /** The dealer brings this many cards... */
    public static final int DEALER_MIN = 1, DEALER_MAX = 3;
    /** ...and a cigar box this many. */
    public static final int BOX_MIN = 3, BOX_MAX = 10;

    /** Every released, non-grail antique card with a raw price on this in-game day. */
    public static List<CardData> pool(LocalDate day) {
        List<CardData> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            // Sets released after the day are skipped; a set counts on its release day itself.
            if (!set.antique() || day.isBefore(set.release())) continue;
            for (CardData c : set.cards()) {
                if (c.grail()) continue;
                // A card without a positive raw price never enters the pool, so every pooled card
                // has a price above zero.
                if (Market.cardPrice(day, c, Variant.UNLIMITED) > 0) out.add(c);
            }
        }
        return out;
    }

    /** The card slabbed with an antique condition roll. */
    public static ItemStack slab(CardData card, LocalDate day, RandomSource random) {
        Condition condition = ConditionRoll.rollAntique(random.nextLong());
        return GradedCardItem.stack(Grader.grade(CardRef.of(card, Variant.UNLIMITED), condition, day));
    }

    /** Or raw, already scanned with an antique condition roll. */
    public static ItemStack scanned(CardData card, RandomSource random) {
        ItemStack stack = CardItem.stack(card, Variant.UNLIMITED);
        stack.set(ModComponents.CONDITION.get(), ConditionRoll.rollAntique(random.nextLong()));
        return stack;
    }

    /**
     * The dealer: a handful of antiques whose total stays within the cap, each slabbed with the
     * configured share, otherwise scanned. An empty lot if nothing fits.
     */
    public static SellerOffer.Lot dealer(LocalDate day, RandomSource random, long cap) {
        List<CardData> all = pool(day);
        // An empty pool returns early, so no draw count or weight total is computed over nothing.
        if (all.isEmpty()) return new SellerOffer.Lot(SellerOffer.Type.ANTIQUE, List.of());
        // nextInt(3) gives 0..2, so the dealer tries 1 to 3 cards.
        int n = DEALER_MIN + random.nextInt(DEALER_MAX - DEALER_MIN + 1);
        double slabShare = Config.SELLER_ANTIQUE_SLAB_SHARE.get();
        List<SellerOffer.Ware> wares = new ArrayList<>();
        long sold = 0;
        for (int i = 0; i < n; i++) {
            // room never goes below zero, because sold only grows by values that fit inside room.
            long room = cap - sold;
            // Re-weighted per card so nothing goes over the room left under the cap
            List<CardData> affordable = new ArrayList<>();
            double total = 0;
            for (CardData c : all) {
                long price = Market.cardPrice(day, c, Variant.UNLIMITED);
                if (price > 0 && price <= room) {
                    affordable.add(c);
                    total += weight(price);
                }
            }
            if (affordable.isEmpty()) break;
            double pick = random.nextDouble() * total;
            // This is the fallback if floating-point rounding leaves pick at or above zero after
            // the whole walk.
            CardData card = affordable.getLast();
            for (CardData c : affordable) {
                pick -= weight(Market.cardPrice(day, c, Variant.UNLIMITED));
                if (pick < 0) {
                    card = c;
                    break;
                }
            }
            ItemStack stack = random.nextDouble() < slabShare
                    ? slab(card, day, random) : scanned(card, random);
            long value = SellerOffer.worth(day, stack);
            // The finished stack's worth can differ from the raw price it was drawn at, so it is
            // checked against room again. A rejected card still uses up one of the n draws.
            if (value <= 0 || value > room) continue;
            wares.add(new SellerOffer.Ware(stack, value));
            sold += value;
        }
        // Best first
        wares.sort(Comparator.comparingLong(SellerOffer.Ware::value).reversed());
        return new SellerOffer.Lot(SellerOffer.Type.ANTIQUE, wares);
    }

    /** Draw weight of a card by its price in cents. */
    private static double weight(long centsPrice) {
        // A sub-linear weight: 100 cents gives about 5.0 and 10,000 cents about 25.1. A card 100
        // times pricier is only about 5 times as likely to be drawn.
        return Math.pow(centsPrice, 0.35);
    }

    /** The cigar box: raw, old and cheap cards, same cards stacked together. */
    public static SellerOffer.Lot cigarBox(LocalDate day, RandomSource random, long cap) {
        // The setting is in dollars and prices are in cents; 2.5 becomes 250.
        long maxCard = Math.round(Config.SELLER_CIGAR_BOX_MAX_CARD.get() * 100);
        List<CardData> cheap = new ArrayList<>();
        for (CardData c : pool(day)) {
            if (Market.cardPrice(day, c, Variant.UNLIMITED) <= maxCard) cheap.add(c);
        }
        List<SellerOffer.Ware> wares = new ArrayList<>();
        if (cheap.isEmpty()) return new SellerOffer.Lot(SellerOffer.Type.CIGAR_BOX, wares);

        // The box makes 3 to 10 draws.
        int n = BOX_MIN + random.nextInt(BOX_MAX - BOX_MIN + 1);
        long sold = 0;
        for (int i = 0; i < n; i++) {
            CardData card = cheap.get(random.nextInt(cheap.size()));
            long price = Market.cardPrice(day, card, Variant.UNLIMITED);
            // The first card is always taken, even above the cap
            if (sold + price > cap && !wares.isEmpty()) continue;
            ItemStack stack = CardItem.stack(card, Variant.UNLIMITED);
            SellerOffer.Ware same = null;
            for (SellerOffer.Ware w : wares) {
                // Fresh stacks of the same card have identical components, so repeated draws merge
                // into one ware.
                if (ItemStack.isSameItemSameComponents(w.stack(), stack)) same = w;
            }
            if (same != null) same.stack().grow(1);
            else wares.add(new SellerOffer.Ware(stack, price));
            sold += price;
        }
        return new SellerOffer.Lot(SellerOffer.Type.CIGAR_BOX, wares);
    }
}
