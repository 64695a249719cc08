// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory: hands out one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Makes and caches fake players. */
public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT =
            new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Never cleared; NeoForge drops a level's fake players on unload.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    /** The fake player "[Minecraft]" of a level. */
    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    /** The fake player with this profile in a level, made on first use. */
    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return PLAYERS.computeIfAbsent(new Key(level, username), k -> new FakePlayer(level, username));
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
