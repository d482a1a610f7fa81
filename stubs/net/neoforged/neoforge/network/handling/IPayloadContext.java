// Stand-in for NeoForge's IPayloadContext (host, not rebuilt): who sent a payload, which way, and the main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    PacketFlow flow();

    /** Runs the work on the main thread; payloads are handled there already, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
