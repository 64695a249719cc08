// Stand-in for FML's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: a setup event that can queue main-thread work.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.ModContainer;

/** A setup event whose queued work runs on the main thread; the stand-in runs it at once. */
public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    protected ParallelDispatchEvent(ModContainer container) {
        super(container);
    }

    /** Runs the work (on the calling, main thread). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
