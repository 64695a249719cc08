package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.open.PackOpening;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A sealed booster pack of one {@link CardSet}. The set, variant and seed live in components; the
 * seed ({@link ModComponents#BOOSTER_SEED}) decides the pull, so a different seed is a different pull.
 */
public class BoosterPackItem extends Item {

    public BoosterPackItem(Properties properties) {
        super(properties);
    }

    /** A fresh unlimited pack for a set, with a random seed. */
    public static ItemStack stack(CardSet set, RandomSource random) {
        return stack(set, Variant.UNLIMITED, random.nextLong());
    }

    /** A fresh pack of one variant, with a random seed. */
    public static ItemStack stack(CardSet set, Variant variant, RandomSource random) {
        return stack(set, variant, random.nextLong());
    }

    /** An unlimited pack with an explicit seed. */
    public static ItemStack stack(CardSet set, long seed) {
        return stack(set, Variant.UNLIMITED, seed);
    }

    /** A pack of one variant with an explicit seed — the full form every other factory funnels into. */
    public static ItemStack stack(CardSet set, Variant variant, long seed) {
        ItemStack stack = new ItemStack(ModItems.BOOSTER_PACK.get());
        stack.set(ModComponents.BOOSTER_SET, set.id());
        // As for boxes, unlimited is left unstored and reads back through Variant.orUnlimited.
        if (variant != Variant.UNLIMITED) {
            stack.set(ModComponents.BOOSTER_VARIANT, variant.id());
        }
        stack.set(ModComponents.BOOSTER_SEED, seed);
        return stack;
    }

    /** The cards this pack pulls. */
    public static List<CardData> contents(ItemStack stack, RandomSource random) {
        // Like pulls, this may pin a seed onto a stack that has none.
        return pulls(stack, random).stream().map(CardSet.Pull::card).toList();
    }

    /**
     * What this pack pulls, or nothing for a pack with no known set. A pack without a seed gets a
     * random one assigned and stored here, so every later read gives the same pull.
     */
    public static List<CardSet.Pull> pulls(ItemStack stack, RandomSource random) {
        CardSet set = setOf(stack);
        if (set == null) {
            return List.of();
        }
        Long seed = stack.get(ModComponents.BOOSTER_SEED);
        if (seed == null) {
            // Pinning the seed here makes the pull fixed from the first read onward. A pack that
            // has never been read has no pull yet.
            seed = random.nextLong();
            stack.set(ModComponents.BOOSTER_SEED, seed);
        }
        // The pull depends only on the set, seed and variant, so two packs sharing all three pull
        // the same cards.
        return set.openPack(seed, variantOf(stack));
    }

    /** The pack's motif number, 1..N derived from the seed, or 0 for a pack without a seed. */
    public static int motif(ItemStack stack) {
        // Unlike pulls, a seedless pack is left untouched and reports 0 instead of pinning a seed.
        Long seed = stack.get(ModComponents.BOOSTER_SEED);
        if (seed == null) {
            return 0;
        }
        CardSet set = setOf(stack);
        // set.motifs() must be positive, because a zero would make floorMod throw.
        int motifs = set == null ? 3 : set.motifs();   // unknown set: assume three motifs
        // mix scrambles the seed so nearby seeds spread across motifs. floorMod keeps the
        // remainder non-negative even when mix returns a negative value. For example, with 3
        // motifs a mixed value of -7 gives 2, so motif 3.
        return 1 + (int) Math.floorMod(HashCommon.mix(seed), motifs);
    }

    /** The pack's set, or null if the stack isn't a pack or names no known set. */
    public static CardSet setOf(ItemStack stack) {
        // The item check keeps a box stack that also carries BOOSTER_SET from being read as a
        // pack.
        if (!(stack.getItem() instanceof BoosterPackItem)) {
            return null;
        }
        String id = stack.get(ModComponents.BOOSTER_SET);
        return id == null ? null : CardSets.get(id);
    }

    /** The pack's variant — unlimited when it names none. */
    public static Variant variantOf(ItemStack stack) {
        return Variant.orUnlimited(stack.get(ModComponents.BOOSTER_VARIANT));
    }

    /** The set's display name, with the variant label added unless the set prints plain and the variant is unlimited. */
    public static Component kindName(CardSet set, Variant variant) {
        // Only a plain-print set in the unlimited variant shows its bare name. Every other case
        // adds the variant label.
        if (set.plainPrint() && variant == Variant.UNLIMITED) {
            return set.displayName();
        }
        return Component.translatable("tcgpacks.variant.named", set.displayName(), variant.label());
    }

    @Override
    public Component getName(ItemStack stack) {
        CardSet set = setOf(stack);
        return set == null ? super.getName(stack)
                : Component.translatable("item.tcgpacks.booster_pack.of", kindName(set, variantOf(stack)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CardSet set = setOf(stack);
        if (set == null) {
            return InteractionResultHolder.pass(stack);
        }
        // Opening starts only for a server-side player. The stack is handed over as is and not
        // shrunk here.
        if (player instanceof ServerPlayer serverPlayer) {
            PackOpening.start(serverPlayer, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CardSet set = setOf(stack);
        Level level = context.level();
        // Prices need a level, so without one no lines are added, not even the open hint.
        if (set == null || level == null) {
            return;
        }
        Variant variant = variantOf(stack);
        PriceLines.add(tooltip, level, Market.release(set, variant), Market.boosterPrice(level, set, variant));
        PriceLines.stores(tooltip, level, set, variant);
        tooltip.add(Component.translatable("tcgpacks.tooltip.open").withStyle(ChatFormatting.DARK_GRAY));
    }
}
