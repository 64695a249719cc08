/*
 * Defines the coin item, whose stacks can carry a design key that changes the displayed name.
 * Right-clicking flips the coin: the server picks heads or tails, and both sides play a sound and
 * start a cooldown.
 */
package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A coin. Right-click flips it; carries an optional design the name shows. */
public class CoinItem extends Item {

    public CoinItem(Properties props) { super(props); }

    /**
     * @param design the coin's design key
     * @param count  the stack size, at least one
     */
    public static ItemStack stack(String design, int count) {
        // Counts below one are raised to one, so 0 or -3 both give a single coin.
        ItemStack s = new ItemStack(ModItems.COIN.get(), Math.max(1, count));
        s.set(ModComponents.COIN.get(), design);
        return s;
    }

    @Override
    public Component getName(ItemStack stack) {
        String design = stack.get(ModComponents.COIN.get());
        // Without a design the item's default name is used. A design d is looked up as
        // tcgpacks.coin.d, falling back to the raw key text when untranslated.
        return design == null ? super.getName(stack)
                : Component.translatable("item.tcgpacks.coin.of",
                        Component.translatableWithFallback("tcgpacks.coin." + design, design));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The result is drawn only on the server and shown in the action bar, so the client never
        // shows an outcome of its own.
        if (!level.isClientSide) {
            boolean heads = player.getRandom().nextBoolean();
            player.displayClientMessage(Component.translatable(
                    heads ? "tcgpacks.coin.heads" : "tcgpacks.coin.tails").withStyle(ChatFormatting.GOLD), true);
        }
        // This runs on both sides: with the player passed in, the server plays the sound for
        // others and the client plays it for the flipping player.
        level.playSound(player, player.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.6f, 1.8f);
        // Twenty ticks, one second at the normal tick rate, must pass before the coin can be
        // flipped again; the coin itself is not consumed.
        player.getCooldowns().addCooldown(this, 20);
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tcgpacks.tooltip.flip").withStyle(ChatFormatting.DARK_GRAY));
    }
}
