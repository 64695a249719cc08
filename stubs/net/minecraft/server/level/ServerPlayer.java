// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, without a network connection.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

/**
 * A player on the server. {@link #connection} is null for players without a client (fake and test players).
 * Opening a menu builds the server menu and tells {@link #clientHook}, the host's hook for the client half.
 */
public class ServerPlayer extends Player {
    /** The host's hook for what a client would be sent: opened and closed menus, messages. */
    public static ClientHook clientHook = new ClientHook() {
    };

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, BlockPos.ZERO, 0.0f, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // ---- game mode

    /** Switches the game mode; false if it already was that mode. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // ---- menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** Builds the server menu of the provider, writes the extra data for the client and makes it the open menu. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = null;
        if (extraData != null) {
            buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            extraData.accept(buf);
        }
        containerMenu = menu;
        clientHook.opened(this, menu, provider.getDisplayName(), buf);
        return OptionalInt.of(id);
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    @Override
    public void closeContainer() {
        doCloseContainer();
        clientHook.closed(this);
    }

    /** Closes the open menu on the server side only. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- messages

    @Override
    public void sendSystemMessage(Component message) {
        super.sendSystemMessage(message);
        clientHook.message(this, message, false);
    }

    /** As a command source the player hears a command's successes and failures in chat. */
    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            super.displayClientMessage(message, true);
        } else {
            super.sendSystemMessage(message);
        }
        clientHook.message(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        clientHook.message(this, message, actionBar);
    }

    @Override
    public void tick() {
        super.tick();
        gameMode.tick();
    }

    /** What the host passes on to the player's client. */
    public interface ClientHook {
        default void opened(ServerPlayer player, AbstractContainerMenu menu, Component title,
                            @Nullable RegistryFriendlyByteBuf extraData) {
        }

        default void closed(ServerPlayer player) {
        }

        default void message(ServerPlayer player, Component message, boolean overlay) {
        }
    }
}
