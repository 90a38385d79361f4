package com.beltelin.roomgen;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.latvian.mods.kubejs.KubeJS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Test host: does the game's part the way the example does (pack blocks, game dir, mod loading through the
 * stand-in loader, common setup, KubeJS init, server start) so each test runs the mod as the loader joins it.
 * Surefire runs each test class in its own JVM, so one host per class.
 */
public final class TestHost {
    public static final ResourceKey<Level> POOLROOMS =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("backrooms", "poolrooms"));
    public static final BlockPos ENTRY = new BlockPos(-1000, 48, -1000);
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static boolean modLoaded;

    public final Path gameDir;
    public final Path datapack;
    public MinecraftServer server;
    public ServerLevel overworld;
    public CommandDispatcher<CommandSourceStack> clientCommands;

    private TestHost(Path gameDir) {
        this.gameDir = gameDir;
        this.datapack = gameDir.resolve("datapack");
    }

    /** A game dir whose config file holds {@code configToml} (merged with the defaults by the mod's migrator). */
    public static TestHost create(Path gameDir, String configToml) throws IOException {
        captureLog();
        TestHost host = new TestHost(gameDir);
        FMLPaths.setGameDir(gameDir);
        if (configToml != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/beltelin_roomgen-server.toml"), configToml);
        }
        Files.createDirectories(host.datapack);
        return host;
    }

    /** Registers the pack's blocks, loads the mod, runs setup and KubeJS init, then starts a server. */
    public TestHost start() {
        if (!modLoaded) {
            registerPackBlocks();
            StandInLoader.loadMods(Dist.CLIENT);
            StandInLoader.commonSetup();
            KubeJS.initPlugins();
            modLoaded = true;
        }
        StandInLoader.loadServerConfig();
        server = new IntegratedServer(gameDir.resolve("world"));
        server.setResourceManager(new ResourceManager(datapack));
        overworld = server.createLevel(Level.f_46428_);
        server.createLevel(POOLROOMS);
        server.startServer();
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        return this;
    }

    public void stop() {
        server.stopServer();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    private static void registerPackBlocks() {
        BlockEntityType<BlockEntity> node = new BlockEntityType<>(BlockEntity::new);
        for (String id : List.of("room_node_block", "room_node_block_spawn", "layered_room_node_block",
                "dead_room_node_block", "event_room_node_block", "redstone_room_node_block",
                "unstable_room_node_block", "feature_node")) {
            block(id, new Block(node));
        }
        block("room_node_connector", new Block(BlockStateProperties.f_61374_));
        block("liminalstone", new Block().addTag(TagKey.m_203882_(Registries.f_256747_,
                new ResourceLocation("kubejs", "liminalstone"))));
        for (String id : List.of("carpet", "wallpaper1", "ceilling", "ceilling_lamp")) {
            block(id, new Block());
        }
    }

    private static void block(String id, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("kubejs", id), block);
    }

    /** A player logged in at {@code pos} of the overworld; the local client is connected as this player. */
    public ServerPlayer join(String name, BlockPos pos) {
        ServerPlayer player = new ServerPlayer(overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        server.logIn(player);
        SimpleChannel.setClientConnection(player);
        Minecraft mc = new Minecraft();
        ClientLevel clientLevel = new ClientLevel(player.m_9236_().m_46472_());
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = new LocalPlayer(clientLevel, player.m_36316_(), new ClientPacketListener());
        mc.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        mc.setSingleplayerServer(server instanceof IntegratedServer integrated ? integrated : null);
        Minecraft.setInstance(mc);
        return player;
    }

    /** Runs a server command as the player (permission {@code op}) and returns the replies it got. */
    public String run(ServerPlayer player, int op, String command) {
        int before = player.receivedMessages().size();
        server.m_129892_().m_230957_(new CommandSourceStack(player, op), command);
        return text(player.receivedMessages().subList(before, player.receivedMessages().size()));
    }

    /** Runs a client command (as the game does: the client dispatcher first) and returns the replies. */
    public String runClient(ServerPlayer player, String command) throws CommandSyntaxException {
        int before = player.receivedMessages().size();
        clientCommands.execute(command.startsWith("/") ? command.substring(1) : command,
                new CommandSourceStack(player, 0));
        return text(player.receivedMessages().subList(before, player.receivedMessages().size()));
    }

    /** Renders one frame of the HUD and returns the strings drawn. */
    public static List<String> renderHud() {
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics.drawnStrings();
    }

    public static String text(List<Component> messages) {
        return messages.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /**
     * Writes a slice template {@code backrooms:<path>} (size {@code width}x12x{@code width}) into the datapack: the blocks are
     * given as {@code x, y, z, "ns:id"} quadruples; the palette is built from them.
     */
    public void template(String path, int width, Object... blocks) throws IOException {
        CompoundTag tag = new CompoundTag();
        ListTag size = new ListTag();
        for (int n : new int[] {width, 12, width}) {
            size.add(new IntTag(n));
        }
        tag.m_128365_("size", size);
        ListTag palette = new ListTag();
        ListTag list = new ListTag();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < blocks.length; i += 4) {
            String name = (String) blocks[i + 3];
            if (!names.contains(name)) {
                names.add(name);
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Name", name);
                palette.add(entry);
            }
            CompoundTag b = new CompoundTag();
            ListTag pos = new ListTag();
            for (int k = 0; k < 3; k++) {
                pos.add(new IntTag((Integer) blocks[i + k]));
            }
            b.m_128365_("pos", pos);
            b.m_128405_("state", names.indexOf(name));
            list.add(b);
        }
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", list);
        Path file = datapack.resolve("data/backrooms/structures/" + path + ".nbt");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(tag, out);
        }
    }

    /** Writes the four slices of {@code room}, each with a carpet block at its centre floor. */
    public void room(String room) throws IOException {
        for (int s = 1; s <= 4; s++) {
            template("slice" + s + "/" + room, 47, 23, 0, 23, "kubejs:carpet");
        }
    }

    /** Everything logged so far in this JVM. */
    public static synchronized String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    private static synchronized void captureLog() {
        if (System.out instanceof Tee) {
            return;
        }
        System.setOut(new Tee(System.out));
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream original) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    synchronized (TestHost.class) {
                        LOG.write(b);
                    }
                }
            }, true);
        }
    }
}
