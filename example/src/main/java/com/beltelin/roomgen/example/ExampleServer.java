/*
 * Runs the roomgen mod end to end with no game client. It writes two rooms' structure templates
 * into a datapack under the game dir and registers the pack's blocks. It then loads the mod
 * through StandInLoader and the KubeJS plugins, installs the pack's script callbacks and starts an
 * integrated server. One player is logged in and mirrored by a client-side Minecraft and
 * LocalPlayer, so client command registration and HUD events have client objects to use. Each
 * input line is tried as a client command, then as a server command; 20 ticks run, then the new
 * chat replies and the strings the HUD drew are printed.
 */
package com.beltelin.roomgen.example;

import com.beltelin.roomgen.integration.RoomgenBridge;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
 * The start. No Minecraft host is served here, so this does the host's part and no more: a game dir with the
 * pack's small data (its kubejs blocks, room templates, callbacks), the mod loaded as Forge loads it, the
 * lifecycle fired, then the server tick loop with one logged-in player whose commands come from standard input.
 * End of input stops the server.
 */
public final class ExampleServer {
    /**
     * The names the pack's picker returns and the rooms templates are written for; each name gets
     * one template per slice, so adding a name here adds four .nbt files.
     */
    private static final List<String> ROOMS = List.of("base_room", "corridor");
    /**
     * Ticks run after each input line before its replies are read; at 20 ticks a second this is
     * one game second, and only replies sent within these ticks are printed for that line.
     */
    private static final int TICKS_PER_LINE = 20;

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument a new temporary directory is used on each run; a given path is used as
        // it is, so a world from an earlier run there is reused.
        Path gameDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("roomgen-run");
        FMLPaths.setGameDir(gameDir);
        Path datapack = gameDir.resolve("datapack");
        // Templates are written and blocks registered before StandInLoader.loadMods runs, so both
        // already exist when the mod loads.
        writeTemplates(datapack);
        registerPackBlocks();

        // Loaded as the client dist, to match the client-side Minecraft and LocalPlayer built
        // alongside the integrated server below.
        StandInLoader.loadMods(Dist.CLIENT);
        StandInLoader.commonSetup();
        KubeJS.initPlugins();
        // Runs after initPlugins has registered the plugins' bindings on the startup scope;
        // get_random_room and tick_room_node are put on that same scope.
        registerPackCallbacks();
        StandInLoader.loadServerConfig();

        IntegratedServer server = new IntegratedServer(gameDir.resolve("world"));
        // The resource manager reads the datapack folder written above, where the slice templates
        // live.
        server.setResourceManager(new ResourceManager(datapack));
        ServerLevel overworld = server.createLevel(Level.f_46428_);
        server.startServer();
        // Forty ticks run with no player online before the login.
        tick(server, 40);

        // nameUUIDFromBytes gives a type-3 UUID derived from the name, so the player's UUID is the
        // same on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        ServerPlayer player = new ServerPlayer(overworld, profile);
        player.m_6034_(0.5, 64, 0.5);
        server.logIn(player);
        SimpleChannel.setClientConnection(player);
        Minecraft client = new Minecraft();
        ClientLevel clientLevel = new ClientLevel(overworld.m_46472_());
        client.f_91073_ = clientLevel;
        client.f_91074_ = new LocalPlayer(clientLevel, profile, new ClientPacketListener());
        client.setSingleplayerServer(server);
        Minecraft.setInstance(client);
        // Client commands get their own dispatcher, filled by whatever listens for
        // RegisterClientCommandsEvent; it stays apart from the server's so each line can be tried
        // on it first.
        CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        tick(server, TICKS_PER_LINE);
        // Reading from index 0 prints everything the player has received since logging in,
        // including anything sent during these ticks.
        printReplies(player, 0);

        System.out.println("[example] game dir " + gameDir + "; type commands (e.g. /roomgen status), end of input stops");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine gives null at end of input, which ends the loop and leads to stopServer.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // The message count before the command marks where this line's replies begin, so
            // earlier messages are not printed again.
            int seen = player.receivedMessages().size();
            // The leading slash is optional: "/roomgen status" and "roomgen status" both run
            // "roomgen status".
            String command = line.startsWith("/") ? line.substring(1) : line;
            try {
                // Permission level 4 passes every check for level 4 or below.
                clientCommands.execute(command, new CommandSourceStack(player, 4));
            } catch (CommandSyntaxException notClientCommand) {
                // Any CommandSyntaxException from the client dispatcher sends the line to the
                // server's dispatcher; this includes a client command thrown while running, not
                // only a line that no client command matched.
                server.m_129892_().m_230957_(new CommandSourceStack(player, 4), command);
            }
            tick(server, TICKS_PER_LINE);
            printReplies(player, seen);
            // Copies three values read from the server player into the client player's m_6034_,
            // the call that placed the server player at (0.5, 64, 0.5), before the HUD event is
            // posted.
            client.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            // A new GuiGraphics for each line, so only the strings drawn for this frame are
            // printed.
            GuiGraphics frame = new GuiGraphics();
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(frame));
            for (String drawn : frame.drawnStrings()) {
                System.out.println("[hud] " + drawn);
            }
        }
        server.stopServer();
        System.out.println("[example] server stopped");
    }

    private static void tick(IntegratedServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    private static void printReplies(ServerPlayer player, int from) {
        List<Component> messages = player.receivedMessages();
        for (Component message : messages.subList(from, messages.size())) {
            System.out.println("[chat] " + message.getString().replaceAll("\u00a7.", ""));
        }
    }

    /** The pack's kubejs blocks, as KubeJS registers them. */
    private static void registerPackBlocks() {
        // One block entity type shared by the five node blocks below.
        BlockEntityType<BlockEntity> node = new BlockEntityType<>(BlockEntity::new);
        for (String id : List.of("room_node_block", "room_node_block_spawn", "layered_room_node_block",
                "dead_room_node_block", "feature_node")) {
            ForgeRegistries.BLOCKS.register(new ResourceLocation("kubejs", id), new Block(node));
        }
        // The connector block is built from a block state property instead of the shared block
        // entity type.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("kubejs", "room_node_connector"),
                new Block(BlockStateProperties.f_61374_));
        ForgeRegistries.BLOCKS.register(new ResourceLocation("kubejs", "liminalstone"), new Block()
                .addTag(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("kubejs", "liminalstone"))));
        ForgeRegistries.BLOCKS.register(new ResourceLocation("kubejs", "carpet"), new Block());
    }

    /** The pack's script part: its room picker on the startup scope and its finalize callback. */
    private static void registerPackCallbacks() {
        ScriptManager startup = KubeJS.getStartupScriptManager();
        // The fixed seed 1 makes the picks follow the same sequence on every run.
        Random random = new Random(1);
        BaseFunction pick = new BaseFunction(startup.topLevelScope) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Ignores its arguments and picks uniformly from ROOMS: with two names, nextInt(2)
                // giving 0 returns "base_room" and 1 returns "corridor".
                return ROOMS.get(random.nextInt(ROOMS.size()));
            }
        };
        startup.topLevelScope.put("get_random_room", pick);
        // A plain BaseFunction with no override of call, so the name tick_room_node exists on the
        // startup scope.
        startup.topLevelScope.put("tick_room_node", new BaseFunction(startup.topLevelScope));
        RoomgenBridge.setFinalizeCallback(new BaseFunction(startup.topLevelScope) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Only the third and fourth arguments are printed; a call with fewer than four
                // arguments throws ArrayIndexOutOfBoundsException.
                System.out.println("[pack] finalize room at " + args[2] + ", " + args[3]);
                return null;
            }
        });
    }

    /** Four 47x12x47 slices per room: carpet floor corners and a liminalstone wall panel. */
    private static void writeTemplates(Path datapack) throws IOException {
        // Two rooms times four slices writes eight files, from slice1/base_room.nbt to
        // slice4/corridor.nbt.
        for (String room : ROOMS) {
            for (int slice = 1; slice <= 4; slice++) {
                CompoundTag tag = new CompoundTag();
                // A 47x12x47 size, so valid x and z run from 0 to 46 and y from 0 to 11.
                tag.m_128365_("size", ints(47, 12, 47));
                ListTag palette = new ListTag();
                for (String name : List.of("kubejs:carpet", "kubejs:liminalstone")) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Name", name);
                    palette.add(entry);
                }
                tag.m_128365_("palette", palette);
                ListTag blocks = new ListTag();
                // Each row holds x, y, z and a palette index: the four floor corners, 0 or 46 on x
                // and z, use index 0 (kubejs:carpet), and (23, 5, 0) uses index 1
                // (kubejs:liminalstone), centred on x on the z=0 face.
                int[][] placed = {{0, 0, 0, 0}, {46, 0, 0, 0}, {0, 0, 46, 0}, {46, 0, 46, 0}, {23, 5, 0, 1}};
                for (int[] b : placed) {
                    CompoundTag block = new CompoundTag();
                    block.m_128365_("pos", ints(b[0], b[1], b[2]));
                    block.m_128405_("state", b[3]);
                    blocks.add(block);
                }
                tag.m_128365_("blocks", blocks);
                Path file = datapack.resolve("data/backrooms/structures/slice" + slice + "/" + room + ".nbt");
                // Creates the slice folder for the first room; for the second room it already
                // exists and nothing changes.
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    // writeCompressed writes gzip-compressed NBT, the form structure .nbt files
                    // are stored in.
                    NbtIo.writeCompressed(tag, out);
                }
            }
        }
    }

    /**
     * The list's element type is fixed by its first IntTag, so every value added here shares the
     * int type.
     */
    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) {
            list.add(new IntTag(v));
        }
        return list;
    }
}
