// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler knows of its delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** The receiving side of one payload. */
public interface IPayloadContext {
    /** The player on the receiving side: the server's player for payloads to the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
