package com.obnerel.tcgpacks.compat;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets a booster pack be weighed before it is opened: use it on Street Trade's scale
 * ({@code streettrade}) and it reads its weight, heavier when the pack holds a holo.
 *
 * <p>The whole feature is an event listener that returns early when Street Trade is absent.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class StreetTradeScale {
    private StreetTradeScale() {}

    /** Street Trade's scale block - the only block this answers on. */
    private static final ResourceLocation SCALE =
            ResourceLocation.fromNamespaceAndPath("streettrade", "scale");

    /** Mixed into the pack's seed for the weighing scatter. */
    private static final long SALT = 0x5ca1eb005e7L;

    /** Clamp for the weighing noise, in standard deviations. */
    private static final double MAX_SIGMA = 2.5;

    /** Checked once, on first use. */
    private static Boolean present;

    /**
     * Cached after the first call, so ModList is asked only once; the null Boolean means not yet
     * checked.
     */
    private static boolean present() {
        if (present == null) {
            present = ModList.get().isLoaded("streettrade");
        }
        return present;
    }

    @SubscribeEvent
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // This cheap item check runs before anything else, because the listener fires on every
        // block right-click.
        if (!(stack.getItem() instanceof BoosterPackItem)) {
            return; // the rest is reached by nothing but packs
        }
        if (!present()) {
            return; // Street Trade is not loaded: no scale to weigh on
        }
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        // Only Street Trade's scale block answers.
        if (!SCALE.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()))) {
            return;
        }
        CardSet set = BoosterPackItem.setOf(stack);
        if (set == null) {
            return; // not a pack of a known set
        }
        // Cancelled on both sides so the click does not go on to the scale itself.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Weighing runs on the server only; the client just needs the cancellation above.
        if (level.isClientSide) {
            return;
        }
        Player player = event.getEntity();
        // Read from the scale's saved data, so there is no dependency on its class.
        if (panOccupied(level, pos)) {
            // True shows the message above the hotbar; the reading below uses false and goes to
            // chat.
            player.displayClientMessage(Component.translatable("tcgpacks.scale.occupied"), true);
            return;
        }

        player.displayClientMessage(reading(set, stack, player), false);
        // A null player plays the sound to everyone nearby, the weigher included.
        level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.5f, 1.4f);
        return;
    }

    /** The scale counts as occupied while its saved data holds any buds. */
    private static boolean panOccupied(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // The whole block entity is serialized on each weigh. A missing "Buds" entry reads as 0,
        // which counts as an empty pan.
        return be != null && be.saveWithoutMetadata(level.registryAccess()).getInt("Buds") > 0;
    }

    private static Component reading(CardSet set, ItemStack stack, Player player) {
        CardSet.Weight weight = set.weight();
        if (weight == null) {
            // Not "0.0g" and not silence: this set has no weight to read.
            return Component.translatable("tcgpacks.scale.unweighable").withStyle(ChatFormatting.GRAY);
        }
        // The pack's contents, to know whether it holds a holo.
        List<CardData> contents = BoosterPackItem.contents(stack, player.getRandom());
        boolean holo = contents.stream().anyMatch(CardData::holo);
        Long seed = stack.get(ModComponents.BOOSTER_SEED.get());
        // A pack without a seed is weighed with seed 0, so all such packs of one set and holo
        // state read alike.
        double grams = grams(weight, holo, seed == null ? 0L : seed);

        // One decimal, as a scale would print it.
        String shown = String.format(Locale.ROOT, "%.1f", grams);

        Component verdict;
        if (!weight.telling()) {
            // Both versions of the set weigh the same: this reading carries no information.
            verdict = Component.translatable("tcgpacks.scale.same").withStyle(ChatFormatting.GRAY);
        } else {
            // Halfway between a plain and a holo pack. For example, grams 5.0 and holoExtra 0.4
            // give a threshold of 5.2.
            double threshold = weight.grams() + weight.holoExtra() / 2.0;
            // Judged on what was shown, so the verdict never contradicts the printed number.
            double measured = Double.parseDouble(shown);
            // Readings within 0.05 of the threshold are unsure. With threshold 5.2, "5.2" is
            // unsure and "5.3" is heavy.
            if (Math.abs(measured - threshold) < 0.05) {
                verdict = Component.translatable("tcgpacks.scale.unsure").withStyle(ChatFormatting.YELLOW);
            } else if (measured > threshold) {
                verdict = Component.translatable("tcgpacks.scale.heavy").withStyle(ChatFormatting.GOLD);
            } else {
                verdict = Component.translatable("tcgpacks.scale.light").withStyle(ChatFormatting.GRAY);
            }
        }
        return Component.translatable("tcgpacks.scale.reading", shown, verdict);
    }

    /**
     * The weight shown: the set's typical mass, a holo's extra mass, and scatter. A pure
     * function of its arguments.
     */
    public static double grams(CardSet.Weight weight, boolean holo, long seed) {
        // A fixed seed gives a fixed scatter, so weighing the same pack again shows the same
        // number.
        Random rng = new Random(seed ^ SALT);
        // Gaussian scatter, clamped to MAX_SIGMA standard deviations.
        double scatter = Math.max(-MAX_SIGMA, Math.min(MAX_SIGMA, rng.nextGaussian()));
        // Plain and holo ranges stay apart while holoExtra / 2 exceeds 2.5 * spread. For example,
        // holoExtra 0.6 with spread 0.1 puts plain packs at most 0.25 above the base and holo
        // packs at least 0.35 above it, either side of the 0.3 threshold.
        return weight.grams() + (holo ? weight.holoExtra() : 0.0) + scatter * weight.spread();
    }
}
