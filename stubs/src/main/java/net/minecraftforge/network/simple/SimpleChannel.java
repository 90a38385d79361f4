// Stand-in for Forge 47 net.minecraftforge.network.simple.SimpleChannel (delivers packets in process, through a FriendlyByteBuf).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    // The server-side player of the local client; null while no client is connected.
    private static volatile ServerPlayer clientConnection;

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    // Host-side: made by NetworkRegistry.newSimpleChannel.
    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    // Host-side: tells which server player the local client is (null: disconnected).
    public static void setClientConnection(ServerPlayer serverSidePlayer) {
        clientConnection = serverSidePlayer;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    // From the local client to the server; dropped when no client is connected.
    public <M> void sendToServer(M message) {
        ServerPlayer sender = clientConnection;
        if (sender != null) {
            deliver(NetworkDirection.PLAY_TO_SERVER, message, sender);
        }
    }

    // From the server to the target player's client; only the local client runs in this process,
    // so packets for other players (fake players included) go nowhere.
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Object addressee = target.getTarget();
        if (target.getDirection() == NetworkDirection.PLAY_TO_CLIENT && addressee != null && addressee == clientConnection) {
            deliver(NetworkDirection.PLAY_TO_CLIENT, message, null);
        }
    }

    private synchronized void add(Message<?> message) {
        if (byId.containsKey(message.id())) {
            throw new IllegalArgumentException("Duplicate message id " + message.id() + " on channel " + name);
        }
        byId.put(message.id(), message);
        byType.put(message.type(), message);
    }

    private <M> void deliver(NetworkDirection direction, M message, ServerPlayer sender) {
        Message<?> sent;
        synchronized (this) {
            sent = byType.get(message.getClass());
        }
        if (sent == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        if (sent.direction() != direction) {
            throw new IllegalStateException("Message " + sent.type().getName() + " is registered for " + sent.direction()
                    + ", sent as " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(sent.id());
        encode(sent, message, buf);

        int id = buf.m_130242_();
        Message<?> received;
        synchronized (this) {
            received = byId.get(id);
        }
        // Unlike Forge, where the packet crosses the connection and is handled later, the
        // receiver's handler runs here inside the send call, on the sender's thread, before
        // sendToServer or send returns.
        receive(received, buf, new NetworkEvent.Context(direction, sender));
    }

    @SuppressWarnings("unchecked")
    private static <M> void encode(Message<M> message, Object packet, FriendlyByteBuf buf) {
        message.encoder().accept((M) packet, buf);
    }

    private static <M> void receive(Message<M> message, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M decoded = message.decoder().apply(buf);
        message.consumer().accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            // Forge's consumerMainThread wraps the handler so it runs through enqueueWork on the
            // main thread and then marks the packet handled; this stores the handler unchanged,
            // and receive calls it directly without marking anything.
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.add(new Message<>(id, type, direction, encoder, decoder, consumer));
        }
    }
}
