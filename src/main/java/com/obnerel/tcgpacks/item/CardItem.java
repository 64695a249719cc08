/*
 * Defines the card item, whose stacks carry a card reference component that resolves to card data
 * and a printing, and can also hold a sleeve and a scanned condition. Static helpers build these
 * stacks and read them back. The name, tooltip, use and slot-click overrides all start from cardOf
 * and variantOf, and do nothing card-specific when the component is missing. The tooltip is built
 * in order: a set header chosen by card type, rarity, per-game info lines, misprint and sleeve
 * lines, and then prices. Prices come from the scanned condition when there is one and from the
 * market otherwise. Right-click either removes a sleeve on the server or opens the card view on
 * the client, and secondary-clicking with a protector sleeves the card.
 */
package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.client.ClientHooks;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.grading.Reports;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/** One card: name and rarity from the component, and on the client its art on right-click. */
public class CardItem extends Item {

    public CardItem(Properties props) { super(props); }

    /** An Unlimited card — the common case. */
    public static ItemStack stack(CardData card) { return stack(card, Variant.UNLIMITED); }

    /** A card of one printing. */
    public static ItemStack stack(CardData card, Variant variant) {
        // The reference stores the variant along with the card, so variantOf can read the printing
        // back from the stack later.
        ItemStack s = new ItemStack(ModItems.CARD.get());
        s.set(ModComponents.CARD.get(), CardRef.of(card, variant));
        return s;
    }

    /** The card this stack refers to, or null when it carries no card component. */
    public static CardData cardOf(ItemStack stack) {
        CardRef ref = stack.get(ModComponents.CARD.get());
        // resolve turns the stored reference into card data; any stack carrying this component
        // answers here, whatever its item, unlike refOf.
        return ref == null ? null : ref.resolve();
    }

    /** The stack's printing; an absent component answers {@link Variant#UNLIMITED}. */
    public static Variant variantOf(ItemStack stack) {
        CardRef ref = stack.get(ModComponents.CARD.get());
        // A present reference still may lack a variant, so variantOrUnlimited supplies the
        // Unlimited default in that case too.
        return ref == null ? Variant.UNLIMITED : ref.variantOrUnlimited();
    }

    /** The variant-carrying reference, or null off a card stack. */
    public static CardRef refOf(ItemStack stack) {
        // Unlike cardOf and variantOf, this also checks the item type, so a non-card item carrying
        // the component answers null.
        return stack.getItem() instanceof CardItem
                ? stack.get(ModComponents.CARD.get()) : null;
    }

    /** The card's name with its variant label, coloured by rarity. */
    public static Component displayName(CardData card, Variant variant) {
        // In a plain-print set the Unlimited card shows its name alone.
        if (card.set().plainPrint() && variant == Variant.UNLIMITED) {
            return card.displayName().withStyle(card.rarity().colour);
        }
        // Every other case, including Unlimited in a set that is not plain-print, joins the name
        // and the variant's label through one translation key; both paths take the rarity colour.
        return Component.translatable("tcgpacks.variant.named", card.displayName(), variant.label())
                .withStyle(card.rarity().colour);
    }

    /**
     * Adds the misprint lines for a card:
     *
     * <ul>
     *   <li>{@code pack_error} — the printing is a production error;</li>
     *   <li>{@code one_off} — the individual specimen came out wrong.</li>
     * </ul>
     *
     * {@code oneOff} may be null, in which case no one-off line is added.
     */
    public static void misprintLines(List<Component> tip, CardData card, Variant variant,
                                     Misprint oneOff) {
        // A pack-error line needs two things: an error variant, and a pack error the card defines
        // for that variant. A null lookup adds nothing.
        if (variant.error()) {
            CardSet.PackError e = card.packError(variant);
            if (e != null) {
                tip.add(Component.translatable("tcgpacks.tooltip.pack_error",
                        Component.translatable(e.translationKey()), oneIn(e.share()))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        if (oneOff != null) {
            tip.add(Component.translatable("tcgpacks.tooltip.one_off",
                    Component.translatable(oneOff.translationKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Formats a share as a percentage, or as odds of one in N for rare ones. */
    private static String oneIn(double share) {
        // A share of zero or below prints as a dash.
        if (share <= 0) return "-";
        // A share of one half or more becomes a rounded percentage, e.g. 0.75 gives 75 %.
        if (share >= 0.5) return Math.round(share * 100) + " %";
        // A smaller share becomes rounded odds: 0.003 gives 1/0.003 ≈ 333.3, so 1:333. The floor
        // of 2 keeps the ratio from showing below 1:2.
        return "1:" + Math.max(2, Math.round(1 / share));
    }

    @Override
    public Component getName(ItemStack stack) {
        CardData card = cardOf(stack);
        // A stack without a card keeps the item's default name.
        return card == null ? super.getName(stack) : displayName(card, variantOf(stack));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        CardData card = cardOf(held);
        // Returning pass for a card-less stack lets the use fall through to other handling.
        if (card == null) return InteractionResultHolder.pass(held);

        // Sneak-right-click takes the sleeve off again.
        if (player.isSecondaryUseActive() && Protection.of(held) != null) {
            // Only the server changes the inventory; the client returns success without touching
            // the stack.
            if (!level.isClientSide) {
                // The protection is read before unprotect runs, so the message can still name what
                // was removed.
                Protection was = Protection.of(held);
                // Whatever unprotect returns goes back to the player's inventory through
                // Handout.give, which skips an empty stack.
                Handout.give(player, ProtectorItem.unprotect(held));
                player.displayClientMessage(Component.translatable(
                        "tcgpacks.protection.removed", Component.translatable(was.translationKey())), true);
            }
            return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
        }
        // Both checks must hold, so ClientHooks is reached only from a client-side level in a
        // client distribution. The condition's misprint kind is passed for a scanned card,
        // otherwise null.
        if (level.isClientSide && FMLEnvironment.dist.isClient()) {
            Condition scanned = held.get(ModComponents.CONDITION.get());
            ClientHooks.showCard(card, variantOf(held), scanned == null ? null : scanned.misprintKind());
        }
        // A plain right-click returns success on both sides without changing the held stack.
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }

    /**
     * Secondary-clicking a card stack with a {@link ProtectorItem} sleeves the card, the way
     * a stack goes into a bundle.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot,
                                            ClickAction action, Player player, SlotAccess access) {
        // Returning false hands the click back to normal slot handling. The click is taken over
        // only when it is a secondary click with a protector, on a slot the player may modify, on
        // a stack that resolves to a card.
        if (action != ClickAction.SECONDARY) return false;
        if (!(other.getItem() instanceof ProtectorItem) || !slot.allowModification(player)) return false;
        if (cardOf(stack) == null) return false;

        ProtectorItem.Outcome out = ProtectorItem.protect(stack, other);
        switch (out.result()) {
            case ALL -> slot.setChanged();
            // For a partial result, the cursor stack is replaced by the outcome's split stack
            // before the slot is marked changed.
            case SOME -> { access.set(out.split()); slot.setChanged(); }
            case NEEDS_SLEEVE -> player.displayClientMessage(
                    Component.translatable("tcgpacks.protection.needs_sleeve"), true);
            case ALREADY -> player.displayClientMessage(
                    Component.translatable("tcgpacks.protection.already"), true);
            // Any other result leaves the click unhandled, while the four listed results all
            // return true.
            default -> { return false; }
        }
        // The insert sound plays only when something was sleeved, not for the two results that
        // just show a message.
        if (out.result() == ProtectorItem.Result.ALL || out.result() == ProtectorItem.Result.SOME) {
            player.playSound(SoundEvents.BUNDLE_INSERT, 0.8f, 1.2f);
        }
        return true;
    }

    /** The duel card's kind, attribute, type, level and stats on one line. */
    @Nullable
    public static Component duelLine(@Nullable CardSet.DuelInfo duel) {
        // Null duel info gives null, so the tooltip adds no duel line.
        if (duel == null) return null;
        MutableComponent c = Component.translatable("tcgpacks.duel.kind." + duel.kind());
        // The attribute key is lower-cased with the root locale so it does not vary with the
        // system language; the raw attribute is the fallback text.
        if (duel.attribute() != null) c.append(" · ").append(
                Component.translatableWithFallback("tcgpacks.duel.attribute."
                        + duel.attribute().toLowerCase(Locale.ROOT), duel.attribute()));
        if (duel.type() != null) c.append(" · " + duel.type());
        if (duel.monster()) {
            // Only monsters get level and stats. A negative level is left out, and a negative
            // attack or defence prints as ?, so atk -1 and def 2500 give ? and 2500.
            if (duel.level() >= 0) c.append(" · ").append(
                    Component.translatable("tcgpacks.duel.level", duel.level()));
            c.append(" · ").append(Component.translatable("tcgpacks.duel.stats",
                    duel.atk() < 0 ? "?" : Integer.toString(duel.atk()),
                    duel.def() < 0 ? "?" : Integer.toString(duel.def())));
        }
        return c.withStyle(ChatFormatting.GRAY);
    }

    /** The card's kind, colour and cost, and for a creature its power and toughness. */
    @Nullable
    public static Component arcaneLine(@Nullable CardSet.ArcaneInfo arcane) {
        if (arcane == null) return null;
        // Unlike the duel kind, the arcane kind falls back to its raw value when no translation
        // exists.
        MutableComponent c = Component.translatableWithFallback("tcgpacks.arcane.kind."
                + arcane.kind(), arcane.kind());
        if (arcane.colour() != null) c.append(" · ").append(
                Component.translatableWithFallback("tcgpacks.arcane.colour." + arcane.colour(),
                        arcane.colour()));
        // A cost of zero still shows; only a negative cost is left out.
        if (arcane.cost() >= 0) c.append(" · ").append(
                Component.translatable("tcgpacks.arcane.cost", arcane.cost()));
        if (arcane.creature()) c.append(" · "
                + (arcane.power() < 0 ? "*" : Integer.toString(arcane.power())) + "/"
                + (arcane.toughness() < 0 ? "*" : Integer.toString(arcane.toughness())));
        return c.withStyle(ChatFormatting.GRAY);
    }

    /** The piece's subject and year, plus a marker for grail pieces. */
    @Nullable
    public static Component antiqueLine(@Nullable CardSet.AntiqueInfo antique) {
        if (antique == null) return null;
        // Without a subject the line starts empty, and the year is then appended without a leading
        // separator: no subject and year 1921 give 1921, while a subject gives subject · 1921.
        MutableComponent c = antique.subject() == null ? Component.empty()
                : Component.translatableWithFallback("tcgpacks.antique.subject." + antique.subject(),
                        antique.subject());
        if (antique.year() > 0) c.append((antique.subject() == null ? "" : " · ") + antique.year());
        // The grey style goes on the line before the grail parts are appended, and those parts set
        // their own grey and gold styles.
        c.withStyle(ChatFormatting.GRAY);
        // Grail pieces get a gold marker.
        if (antique.grail()) c.append(Component.literal(" · ")
                .withStyle(ChatFormatting.GRAY))
                .append(Component.translatable("tcgpacks.antique.grail")
                        .withStyle(ChatFormatting.GOLD));
        return c;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        CardData card = cardOf(stack);
        // With no card component, no tooltip lines are added at all.
        if (card == null) return;
        Variant variant = variantOf(stack);

        // Sports cards show their printed number, then team and position.
        CardSet.SportInfo sport = card.sport();
        // Sport info takes precedence over the set's duel, arcane and antique flags when the
        // header is chosen.
        if (sport != null) {
            tip.add(card.set().displayName().append(" #" + card.printedNumber())
                    .withStyle(ChatFormatting.GRAY));
            // Team and position are joined by a separator only when both exist; with just a
            // position, the line is that position alone.
            if (sport.team() != null || sport.position() != null) tip.add(
                    (sport.team() == null ? Component.empty() : sport.teamName())
                            .append((sport.team() == null || sport.position() == null
                                    ? "" : " · ") + (sport.position() == null ? "" : sport.position()))
                            .withStyle(ChatFormatting.GRAY));
            if (sport.rookie()) tip.add(
                    Component.translatable("tcgpacks.tooltip.rookie").withStyle(ChatFormatting.RED));
        } else if (card.set().duel()) {
            tip.add(card.set().displayName().append(" " + card.printedNumber())
                    .withStyle(ChatFormatting.GRAY));
        } else if (card.set().arcane()) {
            tip.add(card.set().displayName().withStyle(ChatFormatting.GRAY));
        } else if (card.set().antique()) {
            // The set's printed number for this piece, when it has one.
            String printed = card.set().printed(card.number());
            tip.add(card.set().displayName().append(printed == null ? "" : " #" + printed)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // The default header shows the card's number over the set size, e.g. card 7 of a
            // 102-card set gives 7/102.
            tip.add(card.set().displayName()
                    .append(" " + card.number() + "/" + card.set().cards().size())
                    .withStyle(ChatFormatting.GRAY));
        }
        // Rarity follows the header on every card, in the rarity's own colour.
        tip.add(Component.translatable(card.rarity().translationKey()).withStyle(card.rarity().colour));
        Component duel = duelLine(card.duel());
        if (duel != null) tip.add(duel);
        Component arcane = arcaneLine(card.arcane());
        if (arcane != null) tip.add(arcane);
        Component antique = antiqueLine(card.antique());
        if (antique != null) tip.add(antique);
        // Passing null for the one-off means only the pack-error line can appear here.
        misprintLines(tip, card, variant, null);
        Protection sleeve = stack.get(ModComponents.PROTECTION.get());
        if (sleeve != null) tip.add(Component.translatable(
                "tcgpacks.protection.on", Component.translatable(sleeve.translationKey()))
                .withStyle(ChatFormatting.AQUA));
        // The level can be null; prices are then passed as -1 instead of being looked up.
        var level = ctx.level();
        Condition condition = stack.get(ModComponents.CONDITION.get());
        // A scanned card gets its analysis lines and a graded price, then returns early, which
        // skips the other-printings lines.
        if (condition != null) {
            tip.addAll(Reports.analysis(condition));
            // A scanned card is priced by its print, tier and misprint.
            PriceLines.add(tip, level, card.set().release(),
                    level == null ? -1L : GradePrices.scanned(
                            Market.today(level), card, variant, condition.tier(),
                            condition.misprintKind()));
            tip.add(Component.translatable("tcgpacks.tooltip.view").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // The price of this printing, then the set's other printings.
        PriceLines.add(tip, level, card.set().release(),
                level == null ? -1L : Market.cardPrice(level, card, variant));
        // Only unscanned cards list the set's other printings after their own price.
        PriceLines.otherPrints(tip, level, card, variant);
        tip.add(Component.translatable("tcgpacks.tooltip.view").withStyle(ChatFormatting.DARK_GRAY));
    }
}
