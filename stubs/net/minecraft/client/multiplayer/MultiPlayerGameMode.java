// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's half of block clicks; sends its menu clicks to the server.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    /** Host hook: the server end of menu clicks, set by the host once a server runs. */
    public interface ServerLink {
        void slotClicked(int containerId, int slotId, int button, ClickType clickType);

        void buttonClicked(int containerId, int buttonId);

        void containerClosed(int containerId);
    }

    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    @Nullable
    private ServerLink serverLink;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host hook: connects clicks to the server; null makes them act on the client's own menu. */
    public void setServerLink(@Nullable ServerLink link) {
        this.serverLink = link;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    /**
     * The client's half of a block click, run before the server's: nothing in spectator mode; else
     * RightClickBlock (cancelled: its result), the block's useItemOn, then (main hand, passed on) its
     * useWithoutItem, then the item's useOn unless the item cools down.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.SUCCESS;
        Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && hasItems)) {
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (localPlayerMode.isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    /** A slot click: sent to the server's menu, or applied to the open menu when there is no server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            return;
        }
        if (serverLink != null) {
            serverLink.slotClicked(containerId, slotId, mouseButton, clickType);
        } else {
            menu.clicked(slotId, mouseButton, clickType, player);
        }
    }

    /** A menu button: sent to the server's menu, or pressed on the open menu when there is no server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (serverLink != null) {
            serverLink.buttonClicked(containerId, buttonId);
            return;
        }
        Player player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }

    /** Host hook: tells the server the client closed the menu. */
    public void containerClosed(int containerId) {
        if (serverLink != null) {
            serverLink.containerClosed(containerId);
        }
    }
}
