/*
 * Runs a server-side booster opening for each player. start takes one pack from the stack, ranks
 * its pulls lowest first and keeps the cards and their print variants in a pile keyed by the
 * player's UUID, then sends the same order to the client. Each draw hands out the next card with a
 * sound that rises with its rarity. finish hands out whatever is left; it runs at logout and
 * before a new opening, so a pile is never overwritten while it still holds cards.
 */
package com.obnerel.tcgpacks.open;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.Handout;
import com.obnerel.tcgpacks.network.PackOpenPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Opening a booster: the pulls are sorted by rank and revealed one card per draw,
 * lowest first; whatever is left when the opening ends is handed out in bulk.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class PackOpening {

    /** The display ceremony is rarest-last: each reveal tops the last. */
    public static int rank(CardSet.Pull pull) {
        Rarity r = pull.card().rarity();
        // Tested before the reverse-holo and parallel checks, so this variant always ranks as
        // DOUBLE_RARE whatever the card's own rarity.
        if (pull.variant() == Variant.MASTER_ORB_REVERSE) return Rarity.DOUBLE_RARE.rank();   // before kind checks
        // Reverse holos of cards up to RARE all share rank 3; rarer reverse holos fall through to
        // the later checks.
        if (pull.variant() != null && pull.variant().reverseHolo() && r.rank() <= Rarity.RARE.rank()) return 3;
        // Parallels rank above their base rarity: a base rank of 2 gives 4 for RETRO and 6 for any
        // other parallel.
        if (pull.variant() != null && pull.variant().parallel()) return r.rank() + (pull.variant() == Variant.RETRO ? 2 : 4);
        return r.rank();
    }

    public static List<CardData> revealOrder(List<CardData> contents) {
        List<CardSet.Pull> pulls = new ArrayList<>();
        // With a null variant every check above is skipped, so only the card's rarity decides its
        // place.
        for (CardData c : contents) pulls.add(new CardSet.Pull(c, null));
        return revealPulls(pulls).stream().map(CardSet.Pull::card).toList();
    }

    public static List<CardSet.Pull> revealPulls(List<CardSet.Pull> contents) {
        List<CardSet.Pull> sorted = new ArrayList<>(contents);
        // List.sort is stable, so pulls of equal rank keep the order the pack produced them in.
        sorted.sort(java.util.Comparator.comparingInt(PackOpening::rank));
        return sorted;
    }

    /**
     * Parallel queues: the n-th print is the variant of the n-th card, so both must be polled
     * together.
     */
    private record Pile(Deque<CardData> cards, Deque<Variant> prints) {}

    private static final Map<UUID, Pile> OPEN = new HashMap<>();

    private PackOpening() {}

    /** Opens one booster from the stack and sends its pulls to the player's client. */
    public static void start(ServerPlayer player, ItemStack stack) {
        CardSet set = BoosterPackItem.setOf(stack);
        if (set == null) return;

        // Hands out any unfinished pile first; otherwise the put below would replace it and those
        // cards would be lost.
        finish(player);   // a previous pile is handed out first
        Variant variant = BoosterPackItem.variantOf(stack);
        List<CardSet.Pull> pulls = revealPulls(BoosterPackItem.pulls(stack, player.getRandom()));
        // Players in creative mode keep the pack.
        if (!player.getAbilities().instabuild) stack.shrink(1);

        Deque<CardData> cards = new ArrayDeque<>();
        Deque<Variant> prints = new ArrayDeque<>();
        java.util.List<String> own = new java.util.ArrayList<>();
        for (CardSet.Pull pull : pulls) {
            cards.add(pull.card());
            // The item gets the print resolved against the pack's variant, while the client list
            // keeps each pull's own variant id, or an empty id when it has none.
            prints.add(pull.variantIn(variant));
            own.add(pull.variant() == null ? "" : pull.variant().id());
        }
        OPEN.put(player.getUUID(), new Pile(cards, prints));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        PacketDistributor.sendToPlayer(player, new PackOpenPayload(set.id(),
                pulls.stream().map(pull -> pull.card().number()).toList(), variant.id(), own));
    }

    /** Reveal the next card from the pile: rarest goes last, so the climb builds up. */
    public static void draw(ServerPlayer player) {
        Pile pile = OPEN.get(player.getUUID());
        if (pile == null) return;

        // Both queues are empty only for a pack with no pulls, and then nothing is given and the
        // pile is removed below.
        CardData card = pile.cards().poll();
        Variant print = pile.prints().poll();
        if (card != null) {
            give(player, card, print);
            // The sounds go by base rarity, not by rank(), so a variant print alone never upgrades
            // the sound.
            if (card.rarity().rank() >= Rarity.ILLUSTRATION_RARE.rank()) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.8F, 1.0F);
                player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 1.0F, 1.2F);
            } else if (card.holo()) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.6F, 1.4F);
            } else if (card.rarity() == Rarity.RARE) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        }
        // Dropping the drained pile means a later finish finds nothing to hand out.
        if (pile.cards().isEmpty()) OPEN.remove(player.getUUID());
    }

    /** Ends the opening and hands out every card still left in the pile. */
    public static void finish(ServerPlayer player) {
        // Removed before handing out, so a second finish, or a logout just after one, gives
        // nothing twice.
        Pile pile = OPEN.remove(player.getUUID());
        if (pile == null || pile.cards().isEmpty()) return;

        Iterator<Variant> prints = pile.prints().iterator();
        for (CardData card : pile.cards()) give(player, card, prints.next());
        // The pile is only iterated, not drained, so size() is still the number of cards just
        // handed out.
        player.sendSystemMessage(Component.translatable("tcgpacks.message.rest", pile.cards().size()));
    }

    private static void give(ServerPlayer player, CardData card, Variant variant) {
        Handout.give(player, CardItem.stack(card, variant));
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The piles live only in memory, so the leftover cards are handed out here before the
        // player leaves.
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
}
