/*
 * Builds preview screens for the store, trade, auction, clerk, register and rating views from
 * hand-built state records, with long names and large sums to test the layouts. Each factory
 * returns a new Screen on every call. The card lists come from cards, which takes the first cards
 * of one card set. ShowroomShots calls these factories through suppliers, one per shot, at the
 * moment that shot opens its screen.
 */
package com.obnerel.tcgpacks.dev;

import com.obnerel.tcgpacks.auction.AuctionNetwork;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.store.Cashier;
import com.obnerel.tcgpacks.store.PriceClerk;
import com.obnerel.tcgpacks.store.Seller;
import com.obnerel.tcgpacks.store.StoreRating;
import com.obnerel.tcgpacks.store.Trader;
import com.obnerel.tcgpacks.store.client.ClerkScreen;
import com.obnerel.tcgpacks.store.client.HaggleScreen;
import com.obnerel.tcgpacks.store.client.TradeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Die Showroom-Bildschirme mit Testwerten: lange Ziffern und Namen,
 *  damit nichts ins Gedrängte kippt. */
final class ShowroomScreens {

    private static final UUID NOBODY = new UUID(0, 0);
    /**
     * BIG has nine digits and HUGE has twelve. Most sums below are offsets or multiples of these,
     * so the values shown stay wide.
     */
    private static final long BIG = 123_456_789;
    private static final long HUGE = 123_456_789_012L;

    private ShowroomScreens() {}

    /**
     * Returns at most n stacks, taken in order from the start of set "base1". If the set is
     * missing, the list is empty. If the set has fewer cards than n, the list is shorter, so
     * cards(18) on a 10-card set gives 10 stacks.
     */
    private static List<ItemStack> cards(int n) {
        List<ItemStack> out = new ArrayList<>();
        CardSet set = CardSets.get("base1");
        if (set == null) return out;
        List<CardData> all = set.cards();
        for (int i = 0; i < n && i < all.size(); i++) out.add(CardItem.stack(all.get(i)));
        return out;
    }

    /**
     * The three sums are BIG, BIG + 420_000 = 123_876_789 and BIG - 9_900 = 123_446_889, so the
     * values differ only in their middle digits.
     */
    static Screen seller() {
        return new HaggleScreen(new Seller.State(NOBODY,
                "Maximiliane Müller-Lüdenscheidt", "graded",
                cards(18), BIG, BIG + 420_000, BIG - 9_900, 2, 5, HUGE,
                Component.translatable("tcgpacks.line.seller_ask_collection.2", "Steve", "Alex", "$1,234,567.89"),
                "", false));
    }

    /**
     * Uses smaller sums, three cards, an empty line and the status string "no_money", with the
     * final flag false.
     */
    static Screen sellerNoMoney() {
        return new HaggleScreen(new Seller.State(NOBODY, "Anna", "small", cards(3), 123_450, 119_900, 95_000,
                1, 3, 12_000, Component.empty(), "no_money", false));
    }

    /**
     * Uses an empty card list with status "deal" and the final flag true. It keeps the same sums
     * as sellerNoMoney, so only that state changes between the two shots.
     */
    static Screen sellerDone() {
        return new HaggleScreen(new Seller.State(NOBODY, "Anna", "bulk", List.of(), 123_450, 119_900, 95_000,
                0, 3, 12_000,
                Component.translatable("tcgpacks.line.seller_deal.1", "Steve", "Alex", "$1,199.00"),
                "deal", true));
    }

    static Screen trade() {
        // If the card set is missing, offer is empty and ItemStack.EMPTY stands in for the first
        // card, because offer.get(0) would throw on an empty list. One argument is a negative
        // long, so a negative figure also gets rendered.
        List<ItemStack> offer = cards(3);
        return new TradeScreen(new Trader.State(NOBODY, "Maximiliane Müller-Lüdenscheidt", offer,
                BIG, offer.isEmpty() ? ItemStack.EMPTY : offer.get(0), Component.literal("Card"),
                BIG + 500_000, BIG + 750_000, -234_567_890L,
                Component.translatable("tcgpacks.line.trade_ask.1", "Steve", "Alex", "$1,234,567.89"),
                "sold", false));
    }

    static Screen auction() {
        List<AuctionNetwork.LotView> lots = new ArrayList<>();
        List<ItemStack> c = cards(7);
        for (int i = 0; i < c.size(); i++) {
            // Lot i gets BIG * (i + 1), so lot 2 gets 370_370_367. Even lots get BIG and odd lots
            // get 0. i % 4 cycles through 0 to 3. Only lot 3 has the boolean set, and only lot 0
            // gets BIG * 2 = 246_913_578.
            lots.add(new AuctionNetwork.LotView(i, c.get(i), BIG * (i + 1),
                    (i % 2 == 0) ? BIG : 0, BIG, i % 4, i == 3, (i == 0) ? BIG * 2 : 0));
        }
        com.obnerel.tcgpacks.auction.client.AuctionScreen screen =
                new com.obnerel.tcgpacks.auction.client.AuctionScreen(new AuctionNetwork.State(
                        12, "2026-10-31", 30, 20, HUGE, 12,
                        lots, List.of(new AuctionNetwork.ResultView("Card", BIG, "Steve", false)),
                        "outbid"));
        // Die erste Karte vorauswählen.
        try {
            // Writes 0 into the screen's private int field "selected" so the first lot opens
            // preselected. If the field is absent or not writable, the exception is swallowed and
            // the screen is returned without a selection.
            java.lang.reflect.Field f = com.obnerel.tcgpacks.auction.client.AuctionScreen.class
                    .getDeclaredField("selected");
            f.setAccessible(true);
            f.setInt(screen, 0);
        } catch (ReflectiveOperationException ignored) {
        }
        return screen;
    }

    static Screen clerk() {
        return new ClerkScreen(new PriceClerk.State(net.minecraft.core.BlockPos.ZERO, true, false,
                "Maximiliane Müller-Lüdenscheidt", BIG, 12_345, HUGE, 150, 10,
                "no_room", PriceClerk.Settings.DEFAULT, 4_567, 890,
                BIG, 12, 3, true));
    }

    static Screen register() {
        // Dereferences the local player, so this works only while a world is loaded, as it is
        // during the SHOOT stage.
        net.minecraft.world.entity.player.Inventory inv =
                net.minecraft.client.Minecraft.getInstance().player.getInventory();
        com.obnerel.tcgpacks.store.client.RegisterScreen r =
                new com.obnerel.tcgpacks.store.client.RegisterScreen(
                        com.obnerel.tcgpacks.store.RegisterMenu.preview(inv, 35, BIG,
                                HUGE, 123_456_789, 12, HUGE, true, 12_345),
                        inv, Component.translatable("tcgpacks.store.cashier.title"));
        // The menu preview and the cashier state are two separate inputs. show pushes the state
        // into the already built screen before it is returned.
        com.obnerel.tcgpacks.store.client.RegisterScreen.show(new Cashier.State(
                net.minecraft.core.BlockPos.ZERO, true, "Maximiliane Müller-Lüdenscheidt", BIG,
                12_345, HUGE, 3, "no_money"), r);
        return r;
    }

    static Screen rating() { return ratingScreen(true); }

    static Screen ratingClosed() { return ratingScreen(false); }

    /**
     * open is the only input that differs between rating and ratingClosed. The fixed facts go
     * through StoreRating.judge with 0. max gets one entry per Part, in enum declaration order,
     * and thresholds gets one per star level from 1 to 5. Both lists are packed with the result
     * into the Open record that the screen draws.
     */
    private static Screen ratingScreen(boolean open) {
        StoreRating.Facts f = new StoreRating.Facts(open,
                com.obnerel.tcgpacks.store.ShopScan.Status.OK, 1, true,
                13.5d, 7, 2, 84, 7, net.minecraft.network.chat.Component.literal("Prismatic Sparks"),
                false, 9, net.minecraft.network.chat.Component.literal("First Tide"), 18,
                123_456, 1, 1, 3, 140, 23, new BlockPos(-1234, 64, 5678), 3, 10.4d,
                3, 2, false, false, 160, 6, 1, true, false,
                1.18d, net.minecraft.network.chat.Component.literal("Maximiliane's Extra Long Premium Collection Box"),
                1.47d, 12, 3, 1.12d);
        StoreRating.Result r = StoreRating.judge(f, 0);
        java.util.List<Integer> max = new java.util.ArrayList<>();
        for (StoreRating.Part p : StoreRating.Part.values()) max.add(p.max());
        java.util.List<Integer> thresholds = new java.util.ArrayList<>();
        for (int s = 1; s <= 5; s++) thresholds.add(StoreRating.threshold(s));
        return new com.obnerel.tcgpacks.store.client.StoreRatingScreen(
                new StoreRating.Open(net.minecraft.core.BlockPos.ZERO, r.stars(), r.score(),
                        r.gate(), r.points(), max,
                        r.info(), r.levers(), r.gateHints(), thresholds, 10, 2, 2, 2, 3));
    }
}
