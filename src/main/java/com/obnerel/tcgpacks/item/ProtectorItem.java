package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A card protector. Applying one to a card spends the protector and raises the card one step up the
 * ladder ({@link Protection}). One protector covers one card, so a smaller protector stack only
 * protects part of a card stack.
 */
public class ProtectorItem extends Item {

    private final Protection layer;

    public ProtectorItem(Protection layer, Item.Properties properties) {
        super(properties);
        this.layer = layer;
    }

    public Protection layer() {
        return layer;
    }

    /** The outcome of one apply attempt, for messaging. */
    public enum Result { ALL, SOME, NEEDS_SLEEVE, ALREADY, NONE }

    /**
     * Applies {@code protector} to {@code card} in place (both stacks may shrink). A protector only
     * raises a card one step; a card must already carry the layer below it.
     *
     * @return {@link Result#ALL} when every card in the stack was protected in place,
     *     {@link Result#SOME} when only part of the stack was protected (the protected cards arrive
     *     separately in {@link Outcome#split}, and the source stack shrank to the unprotected remainder)
     */
    public static Outcome protect(ItemStack card, ItemStack protector) {
        // Returns NONE and changes nothing unless the protector is a non-empty ProtectorItem stack
        // and the card is a CardItem whose card data resolves.
        if (!(protector.getItem() instanceof ProtectorItem item) || protector.isEmpty()
                || !(card.getItem() instanceof CardItem) || CardItem.cardOf(card) == null) {
            return new Outcome(Result.NONE, ItemStack.EMPTY);
        }
        Protection now = Protection.of(card);
        Protection layer = item.layer();
        // A card already at this layer, or at TOPLOADER, reports ALREADY and neither stack
        // changes.
        if (now == layer || now == Protection.TOPLOADER) {
            return new Outcome(Result.ALREADY, ItemStack.EMPTY);
        }
        // A protector applies only to a card exactly one step below it; a null below() matches an
        // unprotected card, because Protection.of gives null for one.
        if (now == layer.below()) {
            // One protector per card. For example, 10 cards and 4 protectors give n = 4, so 4
            // protected cards split off, 6 stay bare and the protector stack empties.
            int n = Math.min(card.getCount(), protector.getCount());
            if (n == card.getCount()) {
                card.set(ModComponents.PROTECTION.get(), layer);
                protector.shrink(n);
                return new Outcome(Result.ALL, ItemStack.EMPTY);
            }
            // The split takes n cards off the source, which keeps the unprotected remainder.
            ItemStack part = card.split(n);
            part.set(ModComponents.PROTECTION.get(), layer);
            protector.shrink(n);
            return new Outcome(Result.SOME, part);
        }
        return new Outcome(Result.NEEDS_SLEEVE, ItemStack.EMPTY);
    }

    /** Pops the top layer off {@code card} in place; the popped protector comes back as an item. */
    public static ItemStack unprotect(ItemStack card) {
        // Null means the card carries no protection; it stays unchanged and nothing comes back.
        Protection now = Protection.of(card);
        if (now == null) {
            return ItemStack.EMPTY;
        }
        // One protector comes back per card in the stack.
        ItemStack back = new ItemStack(now.item(), card.getCount());
        Protection below = now.below();
        // Removing the component, rather than setting a null layer, is what leaves Protection.of
        // reading the card as unprotected.
        if (below == null) {
            card.remove(ModComponents.PROTECTION.get());
        } else {
            card.set(ModComponents.PROTECTION.get(), below);
        }
        return back;
    }

    /**
     * The outcome of {@link #protect}: the messaging {@link Result}, plus any protected cards that
     * split off into {@link #split}, which the caller must hand to the player. {@code split} is empty
     * whenever no split happened.
     */
    public record Outcome(Result result, ItemStack split) {}

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tcgpacks.protection." + layer.id() + ".use").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tcgpacks.protection." + layer.id() + ".effect").withStyle(ChatFormatting.DARK_GRAY));
    }
}
