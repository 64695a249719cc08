package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.time.LocalDate;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CardValue {
    private CardValue() {
    }

    public static @Nullable CardRef ref(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.is(ModItems.GRADED_CARD.get())) {
            Slab s = stack.get(ModComponents.SLAB.get());
            return s == null ? null : s.card();
        }
        return CardItem.refOf(stack);
    }

    public static @Nullable Condition condition(ItemStack stack) {
        return stack.getItem() instanceof CardItem ? stack.get(ModComponents.CONDITION.get()) : null;
    }

    public static @Nullable Slab slab(ItemStack stack) {
        return stack.is(ModItems.GRADED_CARD.get()) ? stack.get(ModComponents.SLAB.get()) : null;
    }

    public static boolean unscanned(ItemStack stack) {
        return stack.getItem() instanceof CardItem && condition(stack) == null;
    }

    public static @Nullable String kind(ItemStack stack) {
        Slab s = slab(stack);
        if (s != null) return s.kind();
        if (!(stack.getItem() instanceof CardItem)) return null;
        Condition c = condition(stack);
        return c == null ? "" : Misprint.kind(c.tier().id(), c.misprintKind());
    }

    /**
     * Grade-aware list price of a card by kind name: no kind gives the plain card price, a scanner tier
     * goes through {@link GradePrices#scanned}, a slab grade ("10", "10b", "6.5") through
     * {@link GradePrices#slab}, either with the kind's misprint. A kind that names neither gives -1.
     */
    public static long price(LocalDate today, CardData card, Variant variant, String kind) {
        if (kind == null || kind.isEmpty()) return Market.cardPrice(today, card, variant);
        Misprint m = Misprint.ofKind(kind);
        String base = Misprint.baseKind(kind);
        Grades.Tier tier = Grades.Tier.byId(base);
        if (tier != null) return GradePrices.scanned(today, card, variant, tier, m);
        int g = parseGrade(base);
        return g < 0 ? -1 : GradePrices.slab(today, card, variant, g, blackKind(base), m);
    }

    /** Whether the kind, without its misprint, is a black-label grade. */
    public static boolean blackKind(String kind) {
        String base = Misprint.baseKind(kind);
        return base != null && base.endsWith("b");
    }

    /** Half-points of a slab grade label, -1 for anything off the 1..10 scale. */
    public static int parseGrade(String gradeLabel) {
        String g = Misprint.baseKind(gradeLabel);
        if (g.endsWith("b")) g = g.substring(0, g.length() - 1);
        try {
            int hp = (int) Math.round(Double.parseDouble(g) * 2);
            return hp < Grades.MIN || hp > Grades.MAX ? -1 : hp;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A stack's price: slab price, scanned price, or plain card price; -1 if it holds no known card. */
    public static long of(LocalDate today, ItemStack stack) {
        CardRef ref = ref(stack);
        CardData card = ref == null ? null : ref.resolve();
        if (card == null) return -1;
        Slab s = slab(stack);
        if (s != null) return GradePrices.slab(today, card, ref.variantOrUnlimited(), s.grade(), s.black(), s.misprintKind());
        Condition c = condition(stack);
        return c == null
                ? Market.cardPrice(today, card, ref.variantOrUnlimited())
                : GradePrices.scanned(today, card, ref.variantOrUnlimited(), c.tier(), c.misprintKind());
    }

    public static long of(Level level, ItemStack stack) {
        return of(Market.today(level), stack);
    }

    /** True for holo cards and for shiny printings. */
    public static boolean holo(CardData card, Variant variant) {
        return card.holo() || variant.shiny();
    }
}
