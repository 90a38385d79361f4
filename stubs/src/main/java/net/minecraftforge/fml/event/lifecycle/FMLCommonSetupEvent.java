// Stand-in for Forge 47 net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (common setup, fired on the mod bus).
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final List<Work> queue = new ArrayList<>();

    public FMLCommonSetupEvent() {
    }

    // The task runs on the main thread once every mod has had the event (see runEnqueuedWork).
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(new Work(work, done));
        return done;
    }

    // Host-side: the loader runs the queued tasks in order; a failing task fails its future.
    public void runEnqueuedWork() {
        List<Work> pending = new ArrayList<>(queue);
        queue.clear();
        for (Work work : pending) {
            try {
                work.task().run();
                work.done().complete(null);
            } catch (RuntimeException e) {
                work.done().completeExceptionally(e);
            }
        }
    }
}
