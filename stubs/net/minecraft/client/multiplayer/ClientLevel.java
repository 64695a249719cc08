// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    /** Host hook: adds a player the client sees (its own player included). */
    public void addPlayer(AbstractClientPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }
}
