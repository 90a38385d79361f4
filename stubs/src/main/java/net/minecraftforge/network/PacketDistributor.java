// Stand-in for Forge 47 net.minecraftforge.network.PacketDistributor (packet targets; only PLAYER is used).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(direction, target);
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<?> target;

        PacketTarget(NetworkDirection direction, Supplier<?> target) {
            this.direction = direction;
            this.target = target;
        }

        // Host-side.
        public NetworkDirection getDirection() {
            return direction;
        }

        // Host-side: the addressee (a ServerPlayer for PLAYER), read when the packet is sent.
        public Object getTarget() {
            return target.get();
        }
    }
}
