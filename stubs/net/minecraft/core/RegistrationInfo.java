// Stand-in for Minecraft's net.minecraft.core.RegistrationInfo: extra facts stored with a registry entry.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.Optional;

/** Where an entry came from and how stable it is; only carried along. */
public record RegistrationInfo(Optional<String> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
