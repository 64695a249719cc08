// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the payload types, codecs and handlers registered by mods.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Host-internal: which handler takes which payload, in each direction. */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new HashMap<>();

    private NetworkRegistry() {}

    /** One registered payload type. */
    public record Entry<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version, boolean optional) {
    }

    /** Forgets every registration, before a new round of registration. */
    public static synchronized void reset() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    static synchronized void register(Entry<?> entry, boolean toServer, boolean toClient) {
        ResourceLocation id = entry.type().id();
        if ((toServer && TO_SERVER.containsKey(id)) || (toClient && TO_CLIENT.containsKey(id))) {
            throw new IllegalArgumentException("Payload type " + id + " is already registered");
        }
        if (toServer) {
            TO_SERVER.put(id, entry);
        }
        if (toClient) {
            TO_CLIENT.put(id, entry);
        }
    }

    /** The registration for payloads of this id sent to the server, or null. */
    public static synchronized Entry<?> toServer(ResourceLocation id) {
        return TO_SERVER.get(id);
    }

    /** The registration for payloads of this id sent to a client, or null. */
    public static synchronized Entry<?> toClient(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }
}
