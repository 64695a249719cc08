package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/// What a delivery holds, read off its goods and their container
/// components.
///
/// Cards are condensed to the most valuable few plus totals; the
/// goods themselves are left untouched.
public record SellerSummary(
        SellerOffer.Type type,
        long cards, int distinct,
        long sealed,
        List<Line> top, List<Line> sorts,
        List<ItemStack> packages,
        long value,
        long pieces
) {

    /// How many of the best card rows are kept.
    public static final int TOP = 5;

    /// All the countable goods in the delivery: cards, sealed
    /// products and pieces.
    public long count() {
        // Each card, each sealed item and each piece counts as one, whatever container it came in.
        return cards + sealed + pieces;
    }

    /// One row of the summary: a representative stack, how many of
    /// it, and what each is worth on the given day.
    public record Line(ItemStack stack, long count, long each) {}

    /// Sort a delivery's contents into the lines above.  Containers
    /// (bulk boxes, card boxes, binders, cabinets) are opened and
    /// counted by what they hold; negative prices count as zero.
    public static SellerSummary of(SellerOffer.Type type, List<ItemStack> goods, LocalDate day) {
        Map<CardRef, Long> plain = new LinkedHashMap<>();
        List<Line> singles = new ArrayList<>();
        Map<StorageCabinetContents.Kind, Long> kinds = new LinkedHashMap<>();
        Map<StorageCabinetContents.Kind, ItemStack> samples = new LinkedHashMap<>();
        List<ItemStack> packages = new ArrayList<>();
        long value = 0;
        long pieces = 0;

        for (ItemStack g : goods) {
            // The whole stack is priced as it stands, containers included, before anything is
            // opened; a negative worth adds nothing.
            value += Math.max(0, SellerOffer.worth(day, g)) * g.getCount();
            CardBoxContents box = g.get(ModComponents.CARD_BOX.get());
            BinderData binder = Binder.data(g);
            StorageCabinetContents cabinet = g.get(ModComponents.STORAGE_CABINET.get());
            java.util.List<ItemStack> bulk = BulkBoxBlock.contents(g);
            // Only the first matching branch runs, so a stack carrying several container
            // components is counted as a bulk box first, then a card box, binder, then cabinet.
            if (bulk != null) {
                packages.add(g);
                for (ItemStack s : bulk) {
                    CardRef ref = Binder.plainCard(s);
                    if (ref != null) {
                        // Counts are widened to long before multiplying by the outer stack size;
                        // for example, 40 cards in a box stacked 3 high count 120.
                        plain.merge(ref, (long) s.getCount() * g.getCount(), Long::sum);
                    } else if (CardValue.ref(s) != null) {
                        singles.add(new Line(s.copyWithCount(1), (long) s.getCount() * g.getCount(),
                                Math.max(0, CardValue.of(day, s))));
                    }
                }
            } else if (box != null) {
                packages.add(g);
                for (CardBoxContents.Entry e : box.entries()) {
                    plain.merge(e.card(), (long) e.count() * g.getCount(), Long::sum);
                }
            } else if (binder != null) {
                packages.add(g);
                for (BinderData.Entry e : binder.cards()) {
                    // Each binder entry counts as one card per binder in the stack, whatever else
                    // the entry holds.
                    plain.merge(e.card(), (long) g.getCount(), Long::sum);
                }
            } else if (cabinet != null) {
                packages.add(g);
                for (ItemStack s : cabinet.items()) {
                    StorageCabinetContents.Kind k = StorageCabinetContents.Kind.of(s);
                    kinds.merge(k, (long) s.getCount() * g.getCount(), Long::sum);
                    // The first stack seen of a kind is the one priced for every unit of that
                    // kind.
                    samples.putIfAbsent(k, s);
                }
            } else if (CardValue.ref(g) != null) {
                CardRef ref = Binder.plainCard(g);
                if (ref != null) {
                    plain.merge(ref, (long) g.getCount(), Long::sum);
                } else {
                    singles.add(new Line(g.copyWithCount(1), g.getCount(),
                            Math.max(0, CardValue.of(day, g))));
                }
            } else if (StorageCabinetContents.accepts(g)) {
                StorageCabinetContents.Kind k = StorageCabinetContents.Kind.of(g);
                kinds.merge(k, (long) g.getCount(), Long::sum);
                samples.putIfAbsent(k, g);
            } else if (PieceSeller.isPiece(g)) {
                pieces += g.getCount();
            }
        }

        List<Line> cardLines = new ArrayList<>(singles);
        long cards = 0;
        for (Line l : singles) cards += l.count();
        for (var e : plain.entrySet()) {
            CardData card = e.getKey().resolve();
            // Refs that no longer resolve are left out of both the card total and the distinct
            // count.
            if (card == null) continue;
            cards += e.getValue();
            long p = Market.cardPrice(day, card, e.getKey().variantOrUnlimited());
            cardLines.add(new Line(CardItem.stack(card, e.getKey().variantOrUnlimited()),
                    e.getValue(), Math.max(0, p)));
        }
        // Singles each add a line, so two equal unmerged cards count as two distinct.
        int distinct = cardLines.size();
        // List.sort is stable, so lines of equal price keep the order they were added in.
        cardLines.sort(Comparator.comparingLong(Line::each).reversed());
        // Copied so the kept rows do not stay a view of the full list.
        List<Line> top = List.copyOf(cardLines.subList(0, Math.min(TOP, cardLines.size())));

        List<Line> sorts = new ArrayList<>();
        long sealed = 0;
        for (var e : kinds.entrySet()) {
            sealed += e.getValue();
            sorts.add(new Line(e.getKey().stack(), e.getValue(),
                    Math.max(0, SellerOffer.worth(day, samples.get(e.getKey())))));
        }
        sorts.sort(Comparator.comparingLong(Line::each).reversed());

        return new SellerSummary(type, cards, distinct, sealed,
                top, List.copyOf(sorts), List.copyOf(packages), value, pieces);
    }

    /// Whether the delivery needs a summary: it has more stacks than
    /// slots, or any stack is a container whose contents would
    /// otherwise stay hidden.
    public static boolean summarised(List<ItemStack> goods, int slots) {
        if (goods.size() > slots) return true;
        for (ItemStack g : goods) {
            if (g.has(ModComponents.CARD_BOX.get())
                    || BulkBoxBlock.contents(g) != null
                    || Binder.data(g) != null
                    || g.has(ModComponents.STORAGE_CABINET.get())) return true;
        }
        return false;
    }
}
