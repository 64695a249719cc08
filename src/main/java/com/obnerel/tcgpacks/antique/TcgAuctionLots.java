package com.obnerel.tcgpacks.antique;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.auction.AuctionAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.ConditionRoll;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.store.AntiqueOffer;
import com.obnerel.tcgpacks.store.SellerOffer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * What TCG Packs puts under the hammer: antique cards, graded modern cards and sealed booster boxes.
 * Values come from {@link Market}, {@link AntiqueOffer} and {@link Grader}.
 */
public final class TcgAuctionLots implements AuctionAPI.LotSource {
    /** Where these lots call home in the AuctionAPI registry. */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "cards");

    private TcgAuctionLots() {}

    public static void register() {
        AuctionAPI.register(ID, 1, new TcgAuctionLots());
    }

    /** Lot floor in cents, configured in dollars. */
    private static long min() {
        // The floor is configured in dollars but compared against cent values; for example, 250.0
        // dollars gives 25000 cents. It is read afresh on every call, so a config change applies
        // to the next draw.
        return Math.round(Config.AUCTION_MIN_LOT_VALUE.get() * 100.0);
    }

    @Override
    public List<AuctionAPI.Lot> lots(LocalDate day, RandomSource random, int limit) {
        List<AuctionAPI.Lot> out = new ArrayList<>();
        // The list holds at most limit lots and may hold fewer, because a slot whose draws all
        // fail is skipped. A limit of zero or less returns an empty list.
        for (int i = 0; i < limit; i++) {
            double pick = random.nextDouble();
            // The odds are about 55% antique, 30% slabbed modern and 15% sealed box.
            AuctionAPI.Lot lot = pick < 0.55 ? antique(day, random)
                    : pick < 0.85 ? slab(day, random)
                            : sealed(day, random);
            // A failed slab or sealed draw gets one antique retry in the same slot. If that also
            // fails, the slot stays empty.
            if (lot == null) lot = antique(day, random);
            if (lot != null) out.add(lot);
        }
        return out;
    }

    /** How many draws a lot may take before the source gives it up. */
    static final int TRIES = 40;

    /** A card from the antique lists, mostly slabbed, over the floor. */
    @Nullable
    static AuctionAPI.Lot antique(LocalDate day, RandomSource random) {
        List<CardData> pool = AntiqueOffer.pool(day);
        if (pool.isEmpty()) return null;
        // Draws are independent, so the same card can come up again within the TRIES attempts.
        for (int i = 0; i < TRIES; i++) {
            CardData c = pool.get(random.nextInt(pool.size()));
            if (Market.cardPrice(day, c, Variant.UNLIMITED) * 4 < min()) continue;  // even four times the raw price stays under the floor
            // The card is slabbed 85% of the time and otherwise sold raw as the unlimited print.
            ItemStack stack = random.nextDouble() < 0.85
                    ? AntiqueOffer.slab(c, day, random)
                    : CardItem.stack(c, Variant.UNLIMITED);
            // The value is taken from the finished stack, so the rolled slab condition decides
            // whether the floor is met.
            long value = CardValue.of(day, stack);
            if (value >= min()) return new AuctionAPI.Lot(stack, value);
        }
        return null;
    }

    /** A modern card over the floor worth slabbing — best of three conditions. */
    @Nullable
    static AuctionAPI.Lot slab(LocalDate day, RandomSource random) {
        List<CardSet> sets = new ArrayList<>();
        // Sets without cards are left out because nextInt needs a positive bound. Antique sets are
        // left out because they belong to antique().
        for (CardSet s : SellerOffer.released(day)) if (!s.antique() && !s.cards().isEmpty()) sets.add(s);
        if (sets.isEmpty()) return null;
        for (int i = 0; i < TRIES; i++) {
            CardSet set = sets.get(random.nextInt(sets.size()));
            CardData card = set.cards().get(random.nextInt(set.cards().size()));
            List<Variant> prints = card.variants();
            Variant v = prints.get(random.nextInt(prints.size()));
            long raw = Market.cardPrice(day, card, v);
            // A price of zero or less means the card has no price that day. The factor 70 is a
            // cheap pre-check before any grading: with a 25000 cent floor, a raw price of 357
            // (24990) is skipped and 358 (25060) goes on.
            if (raw <= 0 || raw * 70 < min()) continue;
            Condition best = null;  // three rolls, the best wins
            // Each roll takes its own seed from random, so the result follows from the source's
            // seed.
            for (int k = 0; k < 3; k++) {
                Condition c = ConditionRoll.roll(random.nextLong(), CardValue.holo(card, v), true);
                if (best == null || c.grade() > best.grade()) best = c;
            }
            // Only a best roll graded 16 or above is slabbed. A lower roll just uses up one try.
            if (best.grade() < 16) continue;
            ItemStack stack = GradedCardItem.stack(Grader.grade(CardRef.of(card, v), best, day));
            long value = CardValue.of(day, stack);
            if (value >= min()) return new AuctionAPI.Lot(stack, value);
        }
        return null;
    }

    /** A sealed booster box that the stores no longer sell. */
    @Nullable
    static AuctionAPI.Lot sealed(LocalDate day, RandomSource random) {
        List<CardSet> sets = new ArrayList<>();
        // Only sets with a box and boosters can be sold as a sealed box.
        for (CardSet s : SellerOffer.released(day))
            if (s.box() != null && s.hasBoosters()) sets.add(s);
        // With no eligible sets the loop never runs and the method returns null.
        for (int i = 0; i < TRIES && !sets.isEmpty(); i++) {
            CardSet set = sets.get(random.nextInt(sets.size()));
            List<Variant> prints = set.variants();
            Variant v = prints.get(random.nextInt(prints.size()));
            CardSet.Print print = set.print(v);
            if (!auctionable(set, print, day)) continue;
            long value = Market.boxPrice(day, set, v);
            // The box stack is only built once the price passes the floor, so rejected tries draw
            // no randomness for it.
            if (value >= min()) return new AuctionAPI.Lot(BoosterBoxItem.stack(set, v, random), value);
        }
        return null;
    }

    /** May this exact product (one print of one set) come under the hammer on {@code day}? */
    static boolean auctionable(CardSet set, @Nullable CardSet.Print print, LocalDate day) {
        // The print must exist and have a box. If the set is not in shops, any such print
        // qualifies; otherwise only prints not in stores that day qualify.
        return print != null && print.box() != null && (!set.inShops() || !print.inStores(day));
    }

    @Override
    @Nullable
    public AuctionAPI.Lot grail(LocalDate day, RandomSource random) {
        List<CardData> grails = grails(day);
        if (grails.isEmpty()) return null;
        CardData c = grails.get(random.nextInt(grails.size()));
        ItemStack stack = AntiqueOffer.slab(c, day, random);
        long value = CardValue.of(day, stack);
        // Grails skip the floor. They only need a positive value, and they are flagged as the
        // grail lot.
        return value > 0 ? new AuctionAPI.Lot(stack, value, true) : null;
    }

    /** The grail pool: grail cards of the antique sets that have a price on {@code day}. */
    public static List<CardData> grails(LocalDate day) {
        List<CardData> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            if (!set.antique()) continue;
            // Only the unlimited price decides whether a grail counts as priced that day.
            for (CardData c : set.cards()) if (c.grail() && Market.cardPrice(day, c, Variant.UNLIMITED) > 0) out.add(c);
        }
        return out;
    }
}
