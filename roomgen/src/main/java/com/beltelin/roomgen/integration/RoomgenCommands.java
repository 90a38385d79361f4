/*
 * Registers the "/roomgen" chat command tree and carries out each subcommand against the mod's
 * placement state. Each handler takes the command source and reads from shared singletons such as
 * the placed-room registry, the failure log, the placement queue and the room classifier. It
 * builds a colored text reply, usually one string, and sends it back to the same source. findroom
 * passes its query through normalization and then a fixed lookup order of pool exit, rarity class,
 * exact name and name prefix. Found rooms are shown as lines that can carry a clickable teleport
 * button. classify is the one handler that does its work on a separate thread and replies later on
 * the server thread.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.compat.PoolExitPlanner;
import com.beltelin.roomgen.compat.PoolroomsGenState;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementFailureLog;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.RoomClassifier;
import com.beltelin.roomgen.placement.RoomGridMath;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenCommands {

    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private RoomgenCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // classify and rooms carry the same m_6761_(2) requirement, and the button at 402 checks
        // the same value; the other subcommands have no requirement. findroom without an argument
        // behaves as "findroom any", and failures without a count uses 10. The count argument only
        // accepts values from 1 to 50.
        event.getDispatcher().register(
            Commands.m_82127_("roomgen")
                .then(Commands.m_82127_("entry")
                    .executes(ctx -> teleportToEntry(ctx.getSource())))
                .then(
                    Commands.m_82127_("classify")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> classify(ctx.getSource(), false))
                        .then(Commands.m_82127_("full")
                            .executes(ctx -> classify(ctx.getSource(), true)))
                )
                .then(Commands.m_82127_("whereami")
                .executes(ctx -> whereAmI(ctx.getSource())))
            .then(Commands.m_82127_("findroom")
                .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                    .suggests((ctx, builder) -> {
                        // The list offered is the same whatever has been typed. Because the
                        // argument is a greedy string, a multi-word query such as "pool exit"
                        // reaches findRoom whole.
                        for (String t : FINDROOM_SUGGESTIONS) {
                            builder.suggest(t);
                        }
                        return builder.buildFuture();
                    })
                    .executes(ctx -> findRoom(ctx.getSource(),
                        StringArgumentType.getString(ctx, "type"))))
                .executes(ctx -> findRoom(ctx.getSource(), "any")))
            .then(Commands.m_82127_("failures")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 50))
                    .executes(ctx -> failures(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "count"))))
                .executes(ctx -> failures(ctx.getSource(), 10)))
            .then(
                Commands.m_82127_("rooms")
                    .requires(src -> src.m_6761_(2))
                    .executes(ctx -> listRooms(ctx.getSource()))
            )
            .then(Commands.m_82127_("status")
                .executes(ctx -> status(ctx.getSource())))
        );
    }

    /**
     * The field is declared after register but is read only inside the suggestion lambda at
     * suggestion time, by which point class initialization has set it.
     */
    private static final List<String> FINDROOM_SUGGESTIONS = List.of(
        "any", "exits", "pool_exit", "exit",
        "beltelin", "standard", "large", "unique",
        "loot", "sculked");

    /**
     * Replies with the player's block position, grid node and sector, and then the room at that
     * node. It falls back to a queued room name read from the node's block entity, and it adds any
     * placement failure logged for the node.
     */
    private static int whereAmI(CommandSourceStack source) {
        ServerPlayer player;
        // A failure to get the player from the source is reported as an error and returns 0, so
        // console or command-block use stops here.
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[roomgen] must be run by a player"));
            return 0;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos pos = player.m_20183_();
        String dimId = level.m_46472_().m_135782_().toString();
        int center = RoomGridMath.getWorldCenter(dimId);
        // Both axes are snapped using the same center value, which implies the grid is centered at
        // (center, center) in X/Z.
        int nodeX = RoomGridMath.getNodeA(pos.m_123341_(), center);
        int nodeZ = RoomGridMath.getNodeA(pos.m_123343_(), center);
        int sector = RoomGridMath.getSector(nodeX, nodeZ, center, center, dimId);
        // The lookups below use the snapped node position at the player's own Y, not the player's
        // exact block.
        BlockPos nodePos = new BlockPos(nodeX, pos.m_123342_(), nodeZ);

        StringBuilder sb = new StringBuilder("§e[roomgen] §rwhere-am-I\n");
        sb.append("  §7pos:§r ").append(pos.m_123344_()).append('\n');
        sb.append("  §7grid node:§r ").append(nodeX).append(", ").append(nodeZ)
            .append("  §7sector:§r ").append(sector).append('\n');

        // Only a registered room within the radius argument of 30 of the node counts; without one,
        // the block-entity fallback below is used.
        Optional<PlacedRoomRegistry.Entry> roomOpt =
            PlacedRoomRegistry.INSTANCE.nearest(nodePos, level.m_46472_(), 30);

        if (roomOpt.isPresent()) {
            PlacedRoomRegistry.Entry room = roomOpt.get();
            // The name is canonicalized before classification, the same way as in formatRoomLine
            // and listRooms; "?" means the classifier has no data loaded.
            String cls = RoomClassifier.hasData() ? RoomClassifier.category(PlacedRoomRegistry.canonicalRoomName(room.roomName())) : "?";
            sb.append("  §7room:§r ").append(room.roomName()).append("  §7class:§r ").append(cls).append('\n');
            // Failures are looked up by the room's anchor here, but by the snapped node position
            // in the else branch.
            PlacementFailureLog.Entry fail = PlacementFailureLog.INSTANCE.findForNode(room.anchor());
            if (fail != null) {
                sb.append("  §c⚠ placement note:§r ").append(fail.format()).append('\n');
            }
        } else {
            // An empty room string is treated the same as a missing one, so both show the "not yet
            // placed" line.
            String pendingRoom = readPendingRoomName(level, nodePos);
            if (pendingRoom != null && !pendingRoom.isEmpty()) {
                sb.append("  §7room:§r §e").append(pendingRoom).append("§r §8(queued / placing)§r\n");
            } else {
                sb.append("  §7room:§r §8(not yet placed / data not loaded)§r\n");
            }
            PlacementFailureLog.Entry fail = PlacementFailureLog.INSTANCE.findForNode(nodePos);
            if (fail != null) {
                sb.append("  §c⚠ placement failure:§r ").append(fail.format()).append('\n');
            } else {
                sb.append("  §8Tip: run §7/roomgen failures§8 to see recent errors.\n");
            }
        }

        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /**
     * The reply includes the engine state, config flags and server load; queue depths are added
     * only once setup is complete and the API reports enabled.
     */
    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        float msptAvg = server.m_129903_();
        // TPS is derived from average tick time and capped at 20; 62.5 ms gives 1000/62.5 = 16.0,
        // 40 ms gives 25 which caps to 20.0, and a zero or negative average is shown as 20.0
        // instead of dividing by zero.
        double tps = msptAvg <= 0f ? 20.0 : Math.min(20.0, 1000.0 / msptAvg);
        boolean ready = BeltelinRoomgen.isSetupComplete() && BeltelinRoomgenAPI.isEnabled();
        String dedicated = server.m_6982_() ? "dedicated" : "integrated";

        StringBuilder sb = new StringBuilder("§e[roomgen] §rstatus (").append(dedicated).append(")\n");
        sb.append("  §7engine:§r ").append(ready ? "ready" : "off/fallback").append('\n');
        sb.append("  §7enabled:§r ").append(RoomgenConfig.ENABLED.get()).append("  §7javaGraph:§r ")
            .append(RoomgenConfig.JAVA_GRAPH_EXPANSION.get()).append('\n');
        sb.append(String.format("  §7mspt avg:§r %.1f  §7tps:§r %.1f%n", msptAvg, tps));
        if (ready) {
            sb.append("  §7queue:§r depth=").append(PlacementQueue.queueDepth())
                .append(" active=").append(PlacementQueue.activePlacementCount())
                .append(" pending=").append(PlacementQueue.pendingCount()).append('\n');
            sb.append("  §7features:§r ").append(FeatureNodeResolver.queueDepth()).append(" queued\n");
        }
        sb.append("  §8See §7/roomgen failures§8 and §7[roomgen:diag]§8 log lines every 30s.\n");
        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /**
     * The raw type decides the routing: "exits"/"pool_exits" list all pool exits and "any" lists
     * every placed room. Any other value goes through locateRoom for a single nearest match.
     */
    private static int findRoom(CommandSourceStack source, String type) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[roomgen] must be run by a player"));
            return 0;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos pos = player.m_20183_();

        // This check uses the raw argument without trimming or normalizing, while "exit",
        // "pool_exit" and "poolexit" fall through to the single-result path in locateRoom.
        if (type.equalsIgnoreCase("exits") || type.equalsIgnoreCase("pool_exits")) {
            return listPoolExits(source, level, pos);
        }

        if (type.equalsIgnoreCase("any")) {
            // The list comes back sorted by the registry with the player's position as reference,
            // so the first lines are the nearest rooms.
            List<PlacedRoomRegistry.Entry> rooms = PlacedRoomRegistry.INSTANCE.allInDimensionSorted(pos, level.m_46472_());
            if (rooms.isEmpty()) {
                source.m_81352_(Component.m_237113_(
                    "[roomgen] No rooms placed yet in this dimension (explore more of the backrooms first)"));
                return 0;
            }

            var msg = Component.m_237113_(
                "§e[roomgen] §rPlaced rooms in " + level.m_46472_().m_135782_() + " (nearest first):");

            int shown = 0;
            for (var entry : rooms) {
                // Shows at most 12 lines; the post-increment makes the 13th iteration print the
                // remainder and stop, so 15 rooms give 12 lines plus "... and 3 more."
                if (shown++ >= 12) {
                    msg.m_7220_(Component.m_237113_("\n  §8... and " + (rooms.size() - 12) + " more."));
                    break;
                }
                msg.m_7220_(formatRoomLine(entry, pos, true, source));
            }
            source.m_288197_(() -> msg, false);
            return 1;
        }

        // The dimension key passed in is the player's own level, so matches are only searched in
        // the current dimension.
        Optional<PlacedRoomRegistry.Entry> found = locateRoom(level, pos, level.m_46472_(), type);
        if (found.isEmpty()) {
            source.m_81352_(Component.m_237113_(
                "[roomgen] No '" + type + "' room found yet in this dimension. "
                    + "Try §7/roomgen findroom any§r to list everything placed so far."));
            return 0;
        }

        var entry = found.get();
        // Distance is Manhattan in X and Z only and ignores height; an anchor at (100, 48, -20)
        // seen from (90, 60, 0) is 10 + 20 = 30 blocks.
        int dist = Math.abs(entry.anchor().m_123341_() - pos.m_123341_())
            + Math.abs(entry.anchor().m_123343_() - pos.m_123343_());

        // includeDistance is false here, so formatRoomLine prints a name line and this message
        // appends the distance itself.
        var msg = Component.m_237113_("§e[roomgen] §rNearest match for §b" + type + "§r:")
            .m_7220_(formatRoomLine(entry, pos, false, source))
            .m_7220_(Component.m_237113_(String.format("  §8(%d blocks away)", dist)));
        source.m_288197_(() -> msg, false);
        return 1;
    }

    private static Optional<PlacedRoomRegistry.Entry> locateRoom(
            ServerLevel level,
            BlockPos pos,
            ResourceKey<Level> dimension,
            String type
    ) {
        // Normalization lowercases, trims and turns spaces and hyphens into underscores, so "
        // Pool-Exit " becomes "pool_exit".
        String query = normalizeFindroomQuery(type);

        if (isPoolExitQuery(query)) {
            return locatePoolExit(level, pos, dimension);
        }

        // Class names are only tried while classifier data exists; without data, a query such as
        // "large" falls through to name matching.
        if (RoomClassifier.hasData() && isRarityClass(query)) {
            return PlacedRoomRegistry.INSTANCE.nearestInClass(pos, dimension, query);
        }

        Optional<PlacedRoomRegistry.Entry> exact =
            PlacedRoomRegistry.INSTANCE.nearestMatching(pos, dimension, query);
        if (exact.isPresent()) {
            return exact;
        }

        // Fall back to treating the query as a room-name prefix
        return PlacedRoomRegistry.INSTANCE.nearestOfType(
            pos,
            dimension,
            List.of(query + "_")
        );
    }

    /**
     * Placed pool exits take precedence. Planned ones are only computed in the
     * "backrooms:poolrooms" dimension, and other dimensions return empty when nothing is
     * registered.
     */
    private static Optional<PlacedRoomRegistry.Entry> locatePoolExit(
            ServerLevel level,
            BlockPos pos,
            ResourceKey<Level> dimension
    ) {
        Optional<PlacedRoomRegistry.Entry> registered =
            PlacedRoomRegistry.INSTANCE.nearestMatching(pos, dimension, "pool_exit");
        if (registered.isPresent()) {
            return registered;
        }

        if (!"backrooms:poolrooms".equals(dimension.m_135782_().toString())) {
            return Optional.empty();
        }

        // Planning is ensured before the state is read, so the nearest-target query below has
        // anchors to search even if none were planned before this call.
        PoolExitPlanner.ensurePlanned(level);
        // A dimension without a profile falls back to Y 48.
        int nodeY = DimensionProfileRegistry.get(dimension.m_135782_())
            .map(p -> p.nodeY())
            .orElse(48);
        BlockPos exit = PoolroomsGenState.get(level).nearestCompassTarget(pos, nodeY);
        if (exit == null) {
            return Optional.empty();
        }

        BlockPos anchor = new BlockPos(exit.m_123341_(), nodeY, exit.m_123343_());
        // The result is built here and not read from the registry, so it can point at an exit that
        // has been planned but not placed.
        return Optional.of(new PlacedRoomRegistry.Entry(anchor, "pool_exit", dimension));
    }

    /**
     * The list is built from every planned anchor in the level. A planned exit is marked as built
     * only when its long key matches that of a placed pool_exit anchor.
     */
    private static int listPoolExits(CommandSourceStack source, ServerLevel level, BlockPos pos) {
        PoolExitPlanner.ensurePlanned(level);
        int nodeY = DimensionProfileRegistry.get(level.m_46472_().m_135782_())
            .map(p -> p.nodeY())
            .orElse(48);
        // Keys are taken from anchors as registered, while planned anchors are moved to nodeY at
        // 302, so the Y used on both sides affects the match.
        Set<Long> placedNodes = PlacedRoomRegistry.INSTANCE.allInDimension(level.m_46472_()).stream()
            .filter(e -> "pool_exit".equals(PlacedRoomRegistry.canonicalRoomName(e.roomName())))
            .map(e -> e.anchor().m_121878_())
            .collect(Collectors.toSet());

        List<PlacedRoomRegistry.Entry> entries = new ArrayList<>();
        for (BlockPos anchor : PoolroomsGenState.get(level).allPlannedAnchors()) {
            BlockPos gridAnchor = new BlockPos(anchor.m_123341_(), nodeY, anchor.m_123343_());
            entries.add(new PlacedRoomRegistry.Entry(gridAnchor, "pool_exit", level.m_46472_()));
        }

        // Nothing planned: fall back to the pool exits that were actually placed
        if (entries.isEmpty()) {
            // In this fallback every entry is an actual placed exit, so none get the "not built
            // yet" note, though the header still says "planned".
            entries = PlacedRoomRegistry.INSTANCE.allInDimension(level.m_46472_()).stream()
                .filter(e -> "pool_exit".equals(PlacedRoomRegistry.canonicalRoomName(e.roomName())))
                .collect(Collectors.toCollection(ArrayList::new));
        }
        // The sort uses the same X/Z Manhattan distance as findRoom, so nearest comes first.
        entries.sort(Comparator.comparingInt(e ->
            Math.abs(e.anchor().m_123341_() - pos.m_123341_())
                + Math.abs(e.anchor().m_123343_() - pos.m_123343_())));

        if (entries.isEmpty()) {
            source.m_81352_(Component.m_237113_(
                "[roomgen] No pool_exit anchors planned yet in this dimension."));
            return 0;
        }

        var msg = Component.m_237113_(String.format(
            "§e[roomgen] §rPool exits in %s (%d planned, nearest first):",
            level.m_46472_().m_135782_(),
            entries.size()
        ));
        int shown = 0;
        for (var entry : entries) {
            // The same 12-line cap as the "any" listing applies.
            if (shown++ >= 12) {
                msg.m_7220_(Component.m_237113_("\n  §8... and " + (entries.size() - 12) + " more."));
                break;
            }
            boolean built = placedNodes.contains(entry.anchor().m_121878_());
            msg.m_7220_(formatRoomLine(entry, pos, true, source));
            if (!built) {
                msg.m_7220_(Component.m_237113_("  §8(planned — not built yet)§r"));
            }
        }
        source.m_288197_(() -> msg, false);
        return 1;
    }

    private static String normalizeFindroomQuery(String type) {
        return type.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace('-', '_');
    }

    private static boolean isPoolExitQuery(String query) {
        return "pool_exit".equals(query)
            || "exit".equals(query)
            || "poolexit".equals(query);
    }

    /**
     * Returns the "room" string nested under the "data" compound of the block entity at the node.
     * It returns null when there is no block entity, either key is missing, or the string is
     * empty.
     */
    private static String readPendingRoomName(ServerLevel level, BlockPos nodePos) {
        var be = level.m_7702_(nodePos);
        if (be == null) {
            return null;
        }
        CompoundTag tag = be.m_187482_();
        if (!tag.m_128441_("data")) {
            return null;
        }
        CompoundTag data = tag.m_128469_("data");
        if (!data.m_128441_("room")) {
            return null;
        }
        String room = data.m_128461_("room");
        return room.isEmpty() ? null : room;
    }

    /**
     * The class names checked here match the class words in the tab suggestions.
     */
    private static boolean isRarityClass(String query) {
        return "beltelin".equals(query)
            || "standard".equals(query)
            || "large".equals(query)
            || "unique".equals(query)
            || "loot".equals(query)
            || "sculked".equals(query);
    }

    /**
     * Builds one chat line with the name, class and anchor, then either a distance suffix
     * (listings) or a separate name line (single result), and a teleport button when the source
     * passes the level-2 check.
     */
    private static MutableComponent formatRoomLine(
            PlacedRoomRegistry.Entry entry,
            BlockPos from,
            boolean includeDistance,
            CommandSourceStack source
    ) {
        int dist = Math.abs(entry.anchor().m_123341_() - from.m_123341_())
            + Math.abs(entry.anchor().m_123343_() - from.m_123343_());
        String cls = RoomClassifier.hasData()
            ? RoomClassifier.category(PlacedRoomRegistry.canonicalRoomName(entry.roomName()))
            : "?";

        var line = Component.m_237113_(String.format(
            "\n  §b%s§r  §7(%s)§r  §7@§r %s",
            entry.roomName(),
            cls,
            entry.anchor().m_123344_()
        ));
        if (includeDistance) {
            line.m_7220_(Component.m_237113_(String.format("  §8(%d blocks)§r ", dist)));
        } else {
            line.m_7220_(Component.m_237113_("\n  §7name:§r " + entry.roomName() + "\n  "));
        }
        // Without passing the check the line still prints; only the clickable button is left out.
        if (source.m_6761_(2)) { // the button runs tp, an operator command
            line.m_7220_(teleportButton(entry));
        }
        return line;
    }

    // Teleport height inside a room: 22 blocks above the dimension floor, or above the anchor if unknown
    private static int interiorY(PlacedRoomRegistry.Entry entry) {
        // With a profile whose yBottom is 0 this gives Y 22; without one, an anchor at Y 48 gives
        // 70.
        return DimensionProfileRegistry.get(entry.dimension().m_135782_())
            .map(p -> p.yBottom() + 22)
            .orElse(entry.anchor().m_123342_() + 22);
    }

    private static Component teleportButton(PlacedRoomRegistry.Entry entry) {
        BlockPos anchor = entry.anchor();
        int y = interiorY(entry);
        String dim = entry.dimension().m_135782_().toString();
        // Running through execute in the room's dimension lets the button work from any dimension
        // the player is in.
        String cmd = String.format("execute in %s run tp @s %d %d %d",
            dim, anchor.m_123341_(), y, anchor.m_123343_());

        return Component.m_237113_("[Teleport]")
            .m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_("Teleport to " + dim + " " + anchor.m_123341_() + " " + y + " " + anchor.m_123343_())
                )));
    }

    /**
     * Returns up to count of the most recent logged failures; an empty log still counts as success
     * and returns 1.
     */
    private static int failures(CommandSourceStack source, int count) {
        List<PlacementFailureLog.Entry> recent = PlacementFailureLog.INSTANCE.recent(count);

        if (recent.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_(
                "§e[roomgen]§r No placement failures recorded this session."), false);
            return 1;
        }

        StringBuilder sb = new StringBuilder("§e[roomgen] §rLast ")
            .append(recent.size()).append(" placement failure(s):\n");
        for (PlacementFailureLog.Entry e : recent) {
            sb.append("  §c").append(e.format()).append("\n");
        }
        // The closing hint is fixed text and does not depend on what the listed failures contain.
        sb.append("§8(Most likely cause: room NBT template not found in mod resources.)");

        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /**
     * Counts rooms in the source's level grouped by class; "unknown" here corresponds to "?" in
     * the other replies when the classifier has no data.
     */
    private static int listRooms(CommandSourceStack source) {
        ServerLevel level;
        try {
            level = source.m_81372_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[roomgen] cannot determine level"));
            return 0;
        }

        List<PlacedRoomRegistry.Entry> all = PlacedRoomRegistry.INSTANCE.allInDimension(level.m_46472_());

        if (all.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[roomgen] No rooms registered yet."), false);
            return 1;
        }

        // A LinkedHashMap keeps the classes in the order they are first seen in the registry list,
        // and merge adds 1 for each room.
        Map<String, Long> byClass = new LinkedHashMap<>();
        for (PlacedRoomRegistry.Entry e : all) {
            String cls = RoomClassifier.hasData() ? RoomClassifier.category(PlacedRoomRegistry.canonicalRoomName(e.roomName())) : "unknown";
            byClass.merge(cls, 1L, Long::sum);
        }
        StringBuilder sb = new StringBuilder("§e[roomgen] §r" + all.size() + " rooms placed:\n");
        byClass.forEach((cls, n) -> sb.append("  §7").append(cls).append(":§r ").append(n).append("\n"));
        sb.append("§8Use §7/roomgen findroom any§8 or §7/roomgen findroom <name>§8 to teleport.");
        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /**
     * The "scanning" reply is sent at once and the method returns 1 before the scan finishes, so
     * the return value does not reflect whether classification succeeded.
     */
    private static int classify(CommandSourceStack source, boolean fullRescan) {
        MinecraftServer server = source.m_81377_();
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen] scanning room layouts" + (fullRescan ? " (full rescan)" : "") + "..."), false);

        // Scan off the server thread, then report back on it
        Thread worker = new Thread(() -> {
            // A negative count from loadAndUpdate is taken as failure; zero or more is the number
            // of newly classified rooms.
            int scanned = RoomClassifier.loadAndUpdate(server, fullRescan);
            // The result message and the totals lookup are posted back to the server thread, not
            // sent from the worker.
            server.execute(() -> {
                if (scanned < 0) {
                    source.m_81352_(Component.m_237113_("[roomgen] classification failed — see log"));
                    return;
                }
                StringBuilder summary = new StringBuilder("[roomgen] classified ")
                    .append(scanned).append(" new room(s). Totals: ");
                for (Map.Entry<String, Integer> entry : RoomClassifier.countsByClass().entrySet()) {
                    summary.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
                }
                summary.append("— kubejs/config/sectors/room_classes.json");
                source.m_288197_(() -> Component.m_237113_(summary.toString()), false);
            });
        }, "roomgen-classifier-command");
        // As a daemon, the worker does not keep the JVM alive if the server shuts down mid-scan.
        worker.setDaemon(true);
        worker.start();
        return 1;
    }

    /**
     * Requires a player source and hands the move to EntryTeleport, passing "command" as the
     * reason, then confirms with fixed text that does not read back the player's new position.
     */
    private static int teleportToEntry(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[roomgen] /roomgen entry must be run by a player"));
            return 0;
        }
        EntryTeleport.teleport(player, "command");
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen] Teleported to backrooms entry (-1000, 23, -1000)."), false);
        return 1;
    }
}
