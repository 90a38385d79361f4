// Stand-in for Forge 47 net.minecraftforge.network.NetworkEvent (only its Context, handed to packet handlers).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        // Host-side: made by SimpleChannel for each delivered packet.
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        // The player who sent a PLAY_TO_SERVER packet; null on the client.
        public ServerPlayer getSender() {
            return sender;
        }

        // Delivery is already on the receiving side's main thread, so the work runs now.
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
