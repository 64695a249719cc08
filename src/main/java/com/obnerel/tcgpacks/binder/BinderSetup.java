package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.card.CardSets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Works out what a binder can hold, and sets it up.
 */
public final class BinderSetup {

    private BinderSetup() {
    }

    /** A fresh binder's record for {@code mode}/{@code setId}, or null when the set cannot be filed. */
    public static BinderData create(BinderItem.Size size, BinderMode mode, String setId) {
        // Uses the size's own pages and capacity; pages added to an album count only through the
        // ItemStack overload.
        return create(size, size.pages(), size.capacity(), mode, setId);
    }

    /**
     * A fresh record for this exact stack, counting an album's added pages; null when the
     * stack is no binder or the set cannot be filed.
     */
    public static BinderData create(ItemStack stack, BinderMode mode, String setId) {
        if (!(stack.getItem() instanceof BinderItem item)) {
            return null;
        }

        // An album with no added pages falls through to its size's defaults.
        if (item.size() == BinderItem.Size.ALBUM && BinderPageItem.extra(stack) > 0) {
            int capacity = BinderPageItem.capacity(stack);
            return create(item.size(), BinderLayout.pagesFor(capacity), capacity, mode, setId);
        }

        return create(item.size(), mode, setId);
    }

    /**
     * Checks the set's own cards against {@code maxPages} and {@code capacity}.
     */
    private static BinderData create(BinderItem.Size size, int maxPages, int capacity, BinderMode mode, String setId) {
        if (mode == null) {
            return null;
        }

        // Unordered modes store no set and take the binder's page and capacity limits.
        if (!mode.ordered()) {
            return BinderData.empty(mode, "", maxPages, capacity);
        }

        if (CardSets.get(setId) == null) {
            return null;
        }

        // sleeves may include promo sleeves; own counts only the set's own cards.
        int sleeves = BinderLayout.size(mode, setId);
        int own = BinderLayout.setSize(mode, setId);
        // Only the set's own cards must fit, so promo sleeves may run past maxPages. For example,
        // Grandmaster 151 has 360 own cards and 368 sleeves, which gives a large binder 41 pages.
        if (own == 0 || BinderLayout.pagesFor(own) > maxPages || own > capacity) {
            return null;
        }

        // Pages come from the layout's sleeves, not from the binder's capacity.
        return BinderData.empty(mode, setId, BinderLayout.pagesFor(sleeves));
    }

    /** Whether {@code setId} can be filed at all in a binder of {@code size} in {@code mode}. */
    public static boolean fits(BinderItem.Size size, BinderMode mode, String setId) {
        return create(size, mode, setId) != null;
    }

    /** Sets up the binder in the player's hand, if it is not set up yet. */
    static void handle(ServerPlayer player, BinderSetupPayload payload) {
        InteractionHand hand = payload.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);

        // A binder that is already set up is never reset, so a repeated payload cannot wipe the
        // filed cards.
        if (!(stack.getItem() instanceof BinderItem) || Binder.data(stack) != null) {
            return;
        }

        BinderData data = create(stack, BinderMode.byId(payload.mode()), payload.set());
        // A null mode or a set that cannot be filed both end here and are reported as too small.
        if (data == null) {
            player.displayClientMessage(Component.translatable("tcgpacks.binder.too_small"), true);
            return;
        }

        Binder.store(stack, data);
        // The binder opens straight after setup, from the slot of the hand it was in.
        BinderItem.open(player, BinderItem.slotOf(player, hand));
    }
}
