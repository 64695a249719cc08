// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Chat, or the action bar when overlay is set. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }

    /** Tells the server the menu closed, then closes it here. */
    @Override
    public void closeContainer() {
        // Goes through the game mode rather than a close packet on the connection as in Minecraft,
        // so with no game mode the server is not told.
        if (minecraft.gameMode != null) {
            minecraft.gameMode.containerClosed(containerMenu.containerId);
        }
        clientSideCloseContainer();
    }

    /** Back to the inventory menu, no screen. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Override
    public boolean isSpectator() {
        return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == net.minecraft.world.level.GameType.CREATIVE;
    }
}
