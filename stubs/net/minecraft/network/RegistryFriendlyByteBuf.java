// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf that also carries the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A buffer whose codecs may look items, blocks and components up in the registries it carries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
