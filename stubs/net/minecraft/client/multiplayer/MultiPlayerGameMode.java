// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: sends the client's menu clicks to the server.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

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
