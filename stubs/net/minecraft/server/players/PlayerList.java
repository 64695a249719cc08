// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players logged in to a server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
    }

    /** Logs a player in: into the list and its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        // A player who logs in comes with a connection to its client.
        if (player.connection == null) player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(player);
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: PlayerLoggedOutEvent, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** Sends a system message to every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, overlay);
        }
    }
}
