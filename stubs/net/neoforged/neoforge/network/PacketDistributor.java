// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads between the server and its clients.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Each payload is written with its registered stream codec, read back on the receiving side and handed to the
 * handler registered for its type there. What a client sends waits for the server's next turn ({@link #flush});
 * what the server sends arrives at once. The start sets who is connected to whom.
 */
public final class PacketDistributor {
    private static Supplier<? extends ServerPlayer> clientOnServer = () -> null;
    private static Function<? super ServerPlayer, ? extends Player> clientOf = player -> null;
    private static Supplier<? extends Collection<? extends ServerPlayer>> players = List::of;
    /** Payloads from the client the server has not read yet. */
    private static final Queue<CustomPacketPayload> toServer = new ArrayDeque<>();

    private PacketDistributor() {}

    /**
     * Host hook: {@code clientOnServer} is the server's player of the local client (null when none is connected),
     * {@code clientOf} the client-side player connected as a server player (null when it has no client),
     * {@code allPlayers} every player on the server.
     */
    public static void route(Supplier<? extends ServerPlayer> clientOnServer,
            Function<? super ServerPlayer, ? extends Player> clientOf,
            Supplier<? extends Collection<? extends ServerPlayer>> allPlayers) {
        PacketDistributor.clientOnServer = clientOnServer;
        PacketDistributor.clientOf = clientOf;
        PacketDistributor.players = allPlayers;
    }

    /** From the client to the server, as the client's player; read on the server's next turn. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer.add(payload);
        toServer.addAll(List.of(payloads));
    }

    /** Host hook: the server reads what its client sent, in order. */
    public static void flush() {
        ServerPlayer sender = clientOnServer.get();
        for (CustomPacketPayload payload; (payload = toServer.poll()) != null; ) {
            deliver(payload, true, sender, sender);
        }
    }

    /** From the server to the client of {@code player}. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player receiver = clientOf.apply(player);
        deliver(payload, false, player, receiver);
        for (CustomPacketPayload more : payloads) {
            deliver(more, false, player, receiver);
        }
    }

    /** From the server to every player's client. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : List.copyOf(players.get())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static void deliver(CustomPacketPayload payload, boolean toServer, ServerPlayer serverPlayer, Player receiver) {
        ResourceLocation id = payload.type().id();
        NetworkRegistry.Entry<?> entry = toServer ? NetworkRegistry.toServer(id) : NetworkRegistry.toClient(id);
        if (entry == null) {
            throw new IllegalStateException("Payload " + id + " may not be sent to the " + (toServer ? "server" : "client"));
        }
        if (serverPlayer == null || receiver == null) {
            return;
        }
        handle(entry, payload, serverPlayer.level().registryAccess(), receiver);
    }

    private static <T extends CustomPacketPayload> void handle(
            NetworkRegistry.Entry<T> entry, CustomPacketPayload payload, RegistryAccess access, Player receiver) {
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        T received;
        try {
            entry.codec().encode(buf, typed);
            received = entry.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + entry.type().id() + " left "
                        + buf.readableBytes() + " bytes unread");
            }
        } finally {
            buf.release();
        }
        entry.handler().handle(received, new Context(receiver));
    }

    /** The receiving side: its player, and work run at once in the caller's thread. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
