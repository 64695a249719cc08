/*
 * Wraps a Slab data component in an item: it builds stacks that carry the slab, names them from
 * the resolved card and grade, places them on a slab stand when used on a block, and opens the
 * card view on the client when used in the air. The tooltip lists the label, subgrades, misprint
 * lines, certificate, grading date and current price. Each behaviour first reads the SLAB
 * component and resolves its card reference. A stack with no slab or an unresolvable card gets the
 * plain item name, passes on use, or shows no tooltip. Prices come from GradePrices.slab with the
 * slab's grade, black flag and misprint, so they match what CardValue.of reports for the same
 * stack.
 */
package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.client.ClientHooks;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.PriceLines;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A graded card sealed in a slab, carrying a {@link Slab} with the subgrades, overall, certificate
 * number and the card it holds. Using it on a block places it on a {@link SlabStandBlock}.
 */
public class GradedCardItem extends Item {
    public GradedCardItem(Properties properties) {
        super(properties);
    }

    /**
     * The new stack has a count of one, and the slab component is what every other method here
     * reads, so a stack built without it acts as an empty slab.
     */
    public static ItemStack stack(Slab slab) {
        ItemStack stack = new ItemStack(ModItems.GRADED_CARD.get());
        stack.set(ModComponents.SLAB.get(), slab);
        return stack;
    }

    /** The grade part of a slab's name, with its misprint beside it if it has one. */
    public static Component gradeName(Slab slab) {
        // Black slabs use their own translation key. Grades.format turns the half-point grade into
        // its label, so 19 shows as 9.5.
        Component grade = slab.black()
                ? Component.translatable("tcgpacks.slab.grade_black", Grades.format(slab.grade()))
                : Component.translatable("tcgpacks.slab.grade", Grades.format(slab.grade()));
        Misprint m = slab.misprintKind();
        return m == null ? grade
                : Component.translatable("tcgpacks.variant.named", grade, Component.translatable(m.translationKey()));
    }

    /** The slab's name: the card it holds and the grade. */
    public static Component displayName(CardData card, Slab slab) {
        // The whole name, card and grade alike, takes the colour of the card's rarity.
        return Component.translatable("tcgpacks.slab.named",
                CardItem.displayName(card, slab.card().variantOrUnlimited()), gradeName(slab))
                .withStyle(card.rarity().colour);
    }

    /** One line with the four subgrades, separated by dots. */
    public static MutableComponent subsLine(int[] subs) {
        MutableComponent line = Component.empty();
        for (int i = 0; i < 4; i++) {
            // The separator goes only before the second and later entries, so four subgrades give
            // three dots.
            if (i > 0) line.append(" \u00b7 ");
            // Reads indexes 0..3 of both subs and Grades.SUBS, so each must have at least four
            // entries.
            line.append(Component.translatable("tcgpacks.grade.sub." + Grades.SUBS[i],
                    Grades.format(subs[i])));
        }
        return line;
    }

    @Override
    public Component getName(ItemStack stack) {
        Slab slab = stack.get(ModComponents.SLAB.get());
        CardData card = slab == null ? null : slab.card().resolve();
        return card == null ? super.getName(stack) : displayName(card, slab);
    }

    /** Right-clicking a block places a {@link SlabStandBlock} holding this slab. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // Without a slab there is nothing to put on a stand, so PASS lets other use handling run.
        if (stack.get(ModComponents.SLAB.get()) == null) return InteractionResult.PASS;
        // The place context decides whether the clicked block is replaced or the stand goes beside
        // it, and getClickedPos reports that final spot.
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = place.getClickedPos();
        // A null state means placement is not possible, either because canPlace failed or because
        // SlabStandBlock.placement returned none.
        BlockState state = place.canPlace() ? SlabStandBlock.placement(place) : null;
        // Placement is refused if entities block the new state's shape or if the player may not
        // edit that position. With no player, an empty collision context is used.
        if (state == null
                || !level.isUnobstructed(state, pos, player == null
                ? CollisionContext.empty()
                : CollisionContext.of(player))
                || (player != null && !player.mayUseItemAt(pos, context.getClickedFace(), stack))) {
            return InteractionResult.PASS;
        }
        // Only the server changes the world. The client skips this block but still returns success
        // so the hand swings.
        if (!level.isClientSide) {
            level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE);
            // The block entity exists only after setBlock, so fill must come after it. The pattern
            // test skips filling if the position holds a different entity.
            if (level.getBlockEntity(pos) instanceof SlabStandBlockEntity stand) stand.fill(stack, player);
            level.playSound(null, pos, SoundEvents.CALCITE_PLACE,
                    SoundSource.BLOCKS, 0.8f, 1.4f);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos,
                    GameEvent.Context.of(player, state));
            // Players in creative (instabuild) keep the slab. With no player, one is always
            // consumed.
            if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Slab slab = stack.get(ModComponents.SLAB.get());
        CardData card = slab == null ? null : slab.card().resolve();
        if (card == null) return InteractionResultHolder.pass(stack);
        // Both the logical side and the physical distribution are checked before ClientHooks is
        // touched, so client-only code is never reached on a dedicated server.
        if (level.isClientSide && FMLEnvironment.dist.isClient()) {
            ClientHooks.showCard(card, slab.card().variantOrUnlimited(), slab.misprintKind());
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Set and number, the slab label, the subgrades, misprint lines, certificate number and date, what
     * the slab lists for now, and the usage hints.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Slab slab = stack.get(ModComponents.SLAB.get());
        CardRef ref = slab == null ? null : slab.card();
        CardData card = ref == null ? null : ref.resolve();
        if (card == null) return;
        tooltip.add(card.set().displayName()
                .append(" " + card.number() + "/" + card.set().cards().size())
                .withStyle(ChatFormatting.GRAY));
        // Labels other than black and gold are shown in white.
        ChatFormatting colour = switch (slab.label()) {
            case "black" -> ChatFormatting.DARK_GRAY;
            case "gold" -> ChatFormatting.GOLD;
            default -> ChatFormatting.WHITE;
        };
        tooltip.add(Component.translatable("tcgpacks.slab.label." + slab.label(),
                Component.translatable(Grades.nameKey(slab.grade()))).withStyle(colour));
        tooltip.add(subsLine(slab.subs()).withStyle(ChatFormatting.GRAY));
        CardItem.misprintLines(tooltip, card, ref.variantOrUnlimited(), slab.misprintKind());
        // The slab stores its grading date as a day count from the epoch.
        LocalDate graded = LocalDate.ofEpochDay(slab.day());
        tooltip.add(Component.translatable("tcgpacks.slab.cert", Long.toString(slab.cert()),
                graded.getDayOfMonth(), graded.getMonthValue(), graded.getYear()).withStyle(ChatFormatting.DARK_GRAY));
        Level level = context.level();
        // With no level there is no market date, so -1 is passed as the price.
        PriceLines.add(tooltip, level, card.set().release(),
                level == null ? -1 : GradePrices.slab(Market.today(level), card,
                        ref.variantOrUnlimited(), slab.grade(), slab.black(), slab.misprintKind()));
        tooltip.add(Component.translatable("tcgpacks.tooltip.view").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tcgpacks.slab_stand.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
