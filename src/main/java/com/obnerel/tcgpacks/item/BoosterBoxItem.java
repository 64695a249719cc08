package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A sealed booster box of one {@link CardSet}. Right-click to open it into its packs (plus the
 * set's topper cards while the box is still sealed); use it on a block to place it as a
 * {@link BoosterDisplayBlock}.
 *
 * <p>{@link ModComponents#BOOSTER_SET} names the set, {@link ModComponents#BOOSTER_SEED} fixes which
 * packs it holds, and {@link ModComponents#BOX_PACKS}, when present, is the explicit list of pack
 * seeds still in the box; a box carrying that list counts as opened.
 */
public class BoosterBoxItem extends Item {

    public BoosterBoxItem(Properties properties) {
        super(properties);
    }

    // ---- stack assembly ----

    /** A fresh unlimited box for a set, with a random seed. */
    public static ItemStack stack(CardSet set, RandomSource random) {
        return stack(set, Variant.UNLIMITED, random);
    }

    /** A fresh box for a set and variant, with a random seed. */
    public static ItemStack stack(CardSet set, Variant variant, RandomSource random) {
        ItemStack stack = new ItemStack(ModItems.BOOSTER_BOX.get());
        stack.set(ModComponents.BOOSTER_SET, set.id());
        // The unlimited variant is never stored. A box without the component reads back as
        // unlimited through BoosterPackItem.variantOf, so both forms mean the same box.
        if (variant != Variant.UNLIMITED) {
            stack.set(ModComponents.BOOSTER_VARIANT, variant.id());
        }
        stack.set(ModComponents.BOOSTER_SEED, random.nextLong());
        return stack;
    }

    /**
     * A box with an explicit seed. {@code packs}, when present, is stored as the list of pack seeds
     * the box still holds; absent, the list is derived from the seed when read and the stack reads
     * as unopened.
     */
    public static ItemStack stack(String setId, Variant variant, long seed, @Nullable List<Long> packs) {
        ItemStack stack = new ItemStack(ModItems.BOOSTER_BOX.get());
        stack.set(ModComponents.BOOSTER_SET, setId);
        if (variant != Variant.UNLIMITED) {
            stack.set(ModComponents.BOOSTER_VARIANT, variant.id());
        }
        stack.set(ModComponents.BOOSTER_SEED, seed);
        if (packs != null) {
            // The stored list is an immutable copy, so later changes to the caller's list do not
            // reach the component. An empty list still marks the box as opened.
            stack.set(ModComponents.BOX_PACKS, List.copyOf(packs));
        }
        return stack;
    }

    /** Whether this box carries an explicit pack list, i.e. has been opened. */
    public static boolean isOpened(ItemStack stack) {
        // The item check matters: a stack of another item carrying BOX_PACKS never counts as an
        // opened box.
        return stack.getItem() instanceof BoosterBoxItem && stack.has(ModComponents.BOX_PACKS);
    }

    /**
     * The pack seeds this box holds: the stored list if there is one, otherwise the list the set
     * derives from the box's seed. Empty for a box with no known set.
     */
    public static List<Long> packsOf(ItemStack stack, RandomSource random) {
        // Both branches return a fresh ArrayList, so callers may change the result without
        // touching the stored component.
        List<Long> left = stack.get(ModComponents.BOX_PACKS);
        if (left != null) {
            return new ArrayList<>(left);
        }
        CardSet set = setOf(stack);
        if (set == null) {
            return new ArrayList<>();
        }
        // For a sealed box the packs come from the seed. seedOf pins a seed onto the stack if it
        // lacks one, so repeated reads give the same packs.
        return new ArrayList<>(set.boxPacks(seedOf(stack, random)));
    }

    /**
     * The box's seed. A stack without one gets a random seed pinned here, so later reads see the
     * same value.
     */
    public static long seedOf(ItemStack stack, RandomSource random) {
        Long seed = stack.get(ModComponents.BOOSTER_SEED);
        if (seed == null) {
            // This writes to the stack, so even a read-only caller changes the stack that has no
            // seed.
            seed = random.nextLong();
            stack.set(ModComponents.BOOSTER_SEED, seed);
        }
        return seed;
    }

    /** The box's set, or null if the stack isn't a box or names no known set. */
    public static CardSet setOf(ItemStack stack) {
        if (!(stack.getItem() instanceof BoosterBoxItem)) {
            return null;
        }
        String id = stack.get(ModComponents.BOOSTER_SET);
        return id == null ? null : CardSets.get(id);
    }

    @Override
    public Component getName(ItemStack stack) {
        CardSet set = setOf(stack);
        if (set == null) {
            return super.getName(stack);
        }
        return Component.translatable(isOpened(stack) ? "item.tcgpacks.booster_box.opened" : "item.tcgpacks.booster_box.of",
                BoosterPackItem.kindName(set, BoosterPackItem.variantOf(stack)));
    }

    // ---- place as display ----

    /**
     * Places the box as a booster display that takes over its set, variant, seed and pack list. A
     * set without a box product passes; a placement that isn't allowed fails.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        CardSet set = setOf(stack);
        // Sets without a box product pass, which leaves the click to other handling.
        if (set == null || set.box() == null) {
            return InteractionResult.PASS;
        }
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = place.getClickedPos();
        BlockState state = ModBlocks.BOOSTER_DISPLAY.get().getStateForPlacement(place);
        // A null player, as in a use with no player behind it, gets an empty collision context and
        // skips the mayUseItemAt check.
        if (!place.canPlace() || state == null || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos,
                player == null ? CollisionContext.empty() : CollisionContext.of(player))
                || player != null && !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // Only the server places the block, fills it and consumes the item. The client only
        // returns the result.
        if (!level.isClientSide) {
            level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE);
            if (level.getBlockEntity(pos) instanceof BoosterDisplayBlockEntity display) {
                // BOX_PACKS may be null here. The display then gets no explicit list, so a sealed
                // box stays sealed as a display. seedOf runs before the shrink, so any seed it
                // pins is taken from the live stack.
                display.fill(set.id(), BoosterPackItem.variantOf(stack),
                        seedOf(stack, level.getRandom()), stack.get(ModComponents.BOX_PACKS), player == null ? null : player.getUUID());
            }
            level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
            // Creative players keep the box.
            if (player == null || !player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // ---- open (right-click) ----

    /**
     * Opens the box: consumes it (outside creative), hands out the set's topper cards if the box was
     * still sealed, then one booster pack per pack seed, and tells the player how many packs came out.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CardSet set = setOf(stack);
        if (set == null || set.box() == null) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide) {
            Variant variant = BoosterPackItem.variantOf(stack);
            // an opened box has already given out its toppers
            List<ItemStack> toppers = isOpened(stack) ? List.of() : set.box().topperCards(set);
            List<Long> packs = packsOf(stack, player.getRandom());
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            for (ItemStack card : toppers) {
                Handout.give(player, card);
            }
            // A stored empty list gives no packs, and the message then reports 0.
            for (long seed : packs) {
                Handout.give(player, BoosterPackItem.stack(set, variant, seed));
            }
            player.sendSystemMessage(Component.translatable("tcgpacks.message.box_opened",
                    packs.size(), BoosterPackItem.kindName(set, variant)));
        }
        // This runs on both sides. On the server the acting player is excluded and hears the
        // client's copy instead, so the sound plays once for them.
        level.playSound(player, player.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 1.0F, 0.9F);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CardSet set = setOf(stack);
        Level level = context.level();
        // With no set or no box product, the stack shows no added lines at all.
        if (set == null || set.box() == null) {
            return;
        }
        Variant variant = BoosterPackItem.variantOf(stack);
        List<Long> left = stack.get(ModComponents.BOX_PACKS);
        // An opened box is priced as its remaining single boosters. For example, 7 packs left at a
        // booster price of 400 gives 2800.
        if (left != null) {
            // opened box: packs left, priced as that many single boosters
            tooltip.add(Component.translatable("tcgpacks.tooltip.box_left", left.size(), set.box().packs())
                    .withStyle(ChatFormatting.GRAY));
            PriceLines.add(tooltip, level, Market.release(set, variant),
                    level == null ? -1L : Market.boosterPrice(level, set, variant) * left.size());
        } else {
            tooltip.add(Component.translatable("tcgpacks.tooltip.box_packs", set.box().packs()).withStyle(ChatFormatting.GRAY));
            PriceLines.add(tooltip, level, Market.release(set, variant),
                    level == null ? -1L : Market.boxPrice(level, set, variant));
            // Store lines appear only for a sealed box.
            PriceLines.stores(tooltip, level, set, variant);
        }
        tooltip.add(Component.translatable("tcgpacks.tooltip.open_box").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tcgpacks.tooltip.place_box").withStyle(ChatFormatting.DARK_GRAY));
    }
}
