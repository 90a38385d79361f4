/*
 * Registers a /roomgen command tree on the Forge bus. Each subcommand is answered by reading
 * shared singletons: the placed-room registry, the placement failure log, the placement and
 * feature queues, and config values. A player's block position is snapped to a grid node through
 * RoomGridMath, and that node is then used both to look up nearby rooms and to match failure
 * records. Replies are built as text with section-sign colour codes, or as chat components
 * carrying clickable teleport buttons. Handlers return 1 on success and return 0 only after
 * sending an error message.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementFailureLog;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.RoomGridMath;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player-facing query commands.
 *
 * /roomgen entry - teleport to the backrooms entry.
 * /roomgen whereami - grid node, sector, and nearest room for the player's position.
 * /roomgen findroom <name|any> - locate the nearest registered room instance.
 * /roomgen failures [count] - last N placement failures with diagnostic lines.
 * /roomgen rooms - count of placed rooms in the current dimension.
 * /roomgen status - engine, config and placement queue status.
 */
@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenCommands
{
    private RoomgenCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event)
    {
        // The findroom and failures nodes each have two executes: one taking the argument and a
        // bare form that falls back to "any" or to 10 entries. Brigadier limits count to 1..50, so
        // failures never receives zero or a negative count from this tree. Only the rooms branch
        // carries a requires check; every other branch is open to any source.
        event.getDispatcher().register(
                Commands.m_82127_("roomgen")
                        .then(Commands.m_82127_("entry")
                                .executes(ctx -> teleportToEntry(ctx.getSource())))
                        .then(Commands.m_82127_("whereami")
                                .executes(ctx -> whereAmI(ctx.getSource())))
                        .then(Commands.m_82127_("findroom")
                                .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions come from the fixed list only, not from
                                            // room names in the registry. The greedy argument
                                            // still accepts any text, spaces included, and
                                            // normalizeFindroomQuery later turns those spaces into
                                            // underscores.
                                            for (String t : FINDROOM_SUGGESTIONS)
                                            {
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
                        .then(Commands.m_82127_("rooms")
                                .requires(src -> src.m_6761_(2))
                                .executes(ctx -> listRooms(ctx.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource())))
        );
    }

    /**
     * Declared after register, but static initialisation finishes before register can be called,
     * so the suggestion lambda always sees the list populated.
     */
    private static final List<String> FINDROOM_SUGGESTIONS = List.of(
            "any"
    );

    // -- /roomgen whereami ---------------------------------------------------

    private static int whereAmI(CommandSourceStack source)
    {
        ServerPlayer player;
        // If the source cannot supply a player, this call throws. Console-style sources then get
        // an error reply and a 0 result instead of an exception.
        try { player = source.m_81375_(); } catch (Exception e)
        {
            source.m_81352_(Component.m_237113_("[roomgen] must be run by a player"));
            return 0;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos    pos   = player.m_20183_();
        String dimId  = level.m_46472_().m_135782_().toString();
        // The centre is looked up by dimension id, and the same value is used for both axes, so X
        // and Z are snapped around one common centre.
        int center    = RoomGridMath.getWorldCenter(dimId);

        int nodeX = RoomGridMath.getNodeA(pos.m_123341_(), center);
        int nodeZ = RoomGridMath.getNodeA(pos.m_123343_(), center);
        int sector = RoomGridMath.getSector(nodeX, nodeZ, center, center, dimId);
        // Only X and Z are snapped; the node keeps the player's own Y. The block-entity read below
        // therefore looks at the player's height in the node column.
        BlockPos nodePos = new BlockPos(nodeX, pos.m_123342_(), nodeZ);

        StringBuilder sb = new StringBuilder("§e[roomgen] §rwhere-am-I\n");
        sb.append("  §7pos:§r ").append(pos.m_123344_()).append('\n');
        sb.append("  §7grid node:§r ").append(nodeX).append(", ").append(nodeZ)
                .append("  §7sector:§r ").append(sector).append('\n');

        // Searches only this dimension, passing 30 as the limit argument to nearest.
        Optional<PlacedRoomRegistry.Entry> roomOpt =
                PlacedRoomRegistry.INSTANCE.nearest(nodePos, level.m_46472_(), 30);

        if (roomOpt.isPresent())
        {
            PlacedRoomRegistry.Entry room = roomOpt.get();
            sb.append("  §7room:§r ").append(room.roomName()).append('\n');
            // For a registered room, failures are looked up by the room's anchor rather than by
            // the player's node.
            PlacementFailureLog.Entry fail = PlacementFailureLog.INSTANCE.findForNode(room.anchor());
            if (fail != null)
            {
                sb.append("  §c⚠ placement note:§r ").append(fail.format()).append('\n');
            }
        }
        else
        {
            // With no registered room nearby, falls back to data stored at the node position. A
            // non-empty room name found there is shown as queued or placing.
            String pendingRoom = readPendingRoomName(level, nodePos);
            if (pendingRoom != null && !pendingRoom.isEmpty())
            {
                sb.append("  §7room:§r §e").append(pendingRoom)
                        .append("§r §8(queued / placing)§r\n");
            }
            else
            {
                sb.append("  §7room:§r §8(not yet placed / data not loaded)§r\n");
            }
            // Here the failure lookup uses the player's snapped node, since no room anchor is
            // known. The tip is shown only when that lookup finds nothing.
            PlacementFailureLog.Entry fail = PlacementFailureLog.INSTANCE.findForNode(nodePos);
            if (fail != null)
            {
                sb.append("  §c⚠ placement failure:§r ").append(fail.format()).append('\n');
            }
            else
            {
                sb.append("  §8Tip: run §7/roomgen failures§8 to see recent errors.\n");
            }
        }

        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    // -- /roomgen status -----------------------------------------------------

    private static int status(CommandSourceStack source)
    {
        MinecraftServer server = source.m_81377_();
        float msptAvg  = server.m_129903_();
        // Treats msptAvg as milliseconds per tick and caps TPS at 20. For example, 40 ms gives
        // 1000/40 = 25, capped to 20, while 80 ms gives 12.5. A non-positive average reports 20,
        // which avoids dividing by zero.
        double tps     = msptAvg <= 0f ? 20.0 : Math.min(20.0, 1000.0 / msptAvg);
        // Ready requires both the mod's setup flag and the API enabled flag. The queue and feature
        // lines further down are printed only when it holds.
        boolean ready  = BeltelinRoomgen.isSetupComplete() && BeltelinRoomgenAPI.isEnabled();
        String dedicated = server.m_6982_() ? "dedicated" : "integrated";

        StringBuilder sb = new StringBuilder("§e[roomgen] §rstatus (").append(dedicated).append(")\n");
        sb.append("  §7engine:§r ").append(ready ? "ready" : "off/fallback").append('\n');
        // The (Object) casts select the Object overload of append, so each config value is printed
        // through its toString.
        sb.append("  §7enabled:§r ").append((Object) RoomgenConfig.ENABLED.get())
                .append("  §7javaGraph:§r ").append((Object) RoomgenConfig.JAVA_GRAPH_EXPANSION.get())
                .append('\n');
        // %n emits the platform line separator, unlike the '\n' characters used for the other
        // lines of this message.
        sb.append(String.format("  §7mspt avg:§r %.1f  §7tps:§r %.1f%n", msptAvg, tps));
        if (ready)
        {
            // Reports three separate PlacementQueue counters on one line, read one after another,
            // so they are not a single consistent snapshot.
            sb.append("  §7queue:§r depth=").append(PlacementQueue.queueDepth())
                    .append(" active=").append(PlacementQueue.activePlacementCount())
                    .append(" pending=").append(PlacementQueue.pendingCount()).append('\n');
            sb.append("  §7features:§r ").append(FeatureNodeResolver.queueDepth())
                    .append(" queued\n");
        }
        sb.append("  §8See §7/roomgen failures§8 and §7[roomgen:diag]§8 log lines every 30s.\n");

        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    // -- /roomgen findroom ---------------------------------------------------

    private static int findRoom(CommandSourceStack source, String type)
    {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e)
        {
            source.m_81352_(Component.m_237113_("[roomgen] must be run by a player"));
            return 0;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos    pos   = player.m_20183_();

        // "any" is matched case-insensitively and lists every placed room. Any other text goes
        // through the single-match path below.
        if (type.equalsIgnoreCase("any"))
        {
            List<PlacedRoomRegistry.Entry> rooms =
                    PlacedRoomRegistry.INSTANCE.allInDimensionSorted(pos, level.m_46472_());
            if (rooms.isEmpty())
            {
                source.m_81352_(Component.m_237113_("[roomgen] No rooms placed yet in this dimension (explore more first)"));
                return 0;
            }

            MutableComponent msg = Component.m_237113_(
                    "§e[roomgen] §rPlaced rooms in " + level.m_46472_().m_135782_() + " (nearest first):");
            int shown = 0;
            for (PlacedRoomRegistry.Entry entry : rooms)
            {
                // The check uses the value before the increment, so rooms 0..11 are appended and
                // the thirteenth pass adds the tail. For example, 20 rooms show 12 lines plus "...
                // and 8 more." With exactly 12 rooms the loop ends without a tail line.
                if (shown++ >= 12)
                {
                    msg.m_7220_(Component.m_237113_("\n  §8... and " + (rooms.size() - 12) + " more."));
                    break;
                }
                msg.m_7220_(formatRoomLine(entry, pos, true, source));
            }
            source.m_288197_(() -> msg, false);
            return 1;
        }

        // Anything other than "any" is normalised and searched in two stages by locateRoom.
        Optional<PlacedRoomRegistry.Entry> found = locateRoom(level, pos, level.m_46472_(), type);
        if (found.isEmpty())
        {
            source.m_81352_(Component.m_237113_("[roomgen] No '" + type
                    + "' room found yet in this dimension. Try §7/roomgen findroom any§r to list everything placed so far."));
            return 0;
        }

        PlacedRoomRegistry.Entry entry = found.get();
        // Distance is Manhattan over X and Z only, ignoring height. An anchor at (10, 64, -5) seen
        // from a player at (0, 70, 0) gives 10 + 5 = 15.
        int dist = Math.abs(entry.anchor().m_123341_() - pos.m_123341_())
                + Math.abs(entry.anchor().m_123343_() - pos.m_123343_());
        // Passes false so formatRoomLine prints a name line instead of its own distance suffix,
        // because the distance is appended once at the end here.
        MutableComponent msg = Component.m_237113_(
                "§e[roomgen] §rNearest match for §b" + type + "§r:")
                .m_7220_(formatRoomLine(entry, pos, false, source))
                .m_7220_(Component.m_237113_(String.format("  §8(%d blocks away)", dist)));
        source.m_288197_(() -> msg, false);
        return 1;
    }

    private static Optional<PlacedRoomRegistry.Entry> locateRoom(ServerLevel level, BlockPos pos,
                                                                 ResourceKey<Level> dimension, String type)
    {
        // First tries nearestMatching with the normalised query. Only when that finds nothing does
        // it try nearestOfType, with the query plus a trailing underscore as a one-element list.
        String query = normalizeFindroomQuery(type);
        Optional<PlacedRoomRegistry.Entry> exact =
                PlacedRoomRegistry.INSTANCE.nearestMatching(pos, dimension, query);
        if (exact.isPresent())
        {
            return exact;
        }

        // Fall back to the query as a stem, e.g. "dead_space" -> "dead_space_...".
        return PlacedRoomRegistry.INSTANCE.nearestOfType(pos, dimension, List.of(query + "_"));
    }

    private static String normalizeFindroomQuery(String type)
    {
        // Uses Locale.ROOT so the result does not depend on the server's default locale. Trimming
        // happens before the space replacement, so outer spaces do not turn into underscores. For
        // example, " Dead Space-B " becomes "dead_space_b".
        return type.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace('-', '_');
    }

    private static String readPendingRoomName(ServerLevel level, BlockPos nodePos)
    {
        // Returns null at each missing step: no block entity, no "data" compound, no "room" key,
        // or an empty name. Callers therefore only ever see a non-empty name or null.
        BlockEntity be = level.m_7702_(nodePos);
        if (be == null) return null;
        CompoundTag tag = be.m_187482_();
        if (!tag.m_128441_("data")) return null;
        CompoundTag data = tag.m_128469_("data");
        if (!data.m_128441_("room")) return null;
        String room = data.m_128461_("room");
        return room.isEmpty() ? null : room;
    }

    private static MutableComponent formatRoomLine(PlacedRoomRegistry.Entry entry, BlockPos from,
                                                   boolean includeDistance, CommandSourceStack source)
    {
        // Uses the same X/Z Manhattan distance as findRoom. It is shown only in list mode.
        int dist = Math.abs(entry.anchor().m_123341_() - from.m_123341_())
                + Math.abs(entry.anchor().m_123343_() - from.m_123343_());
        String label = entry.roomName();

        // Each line starts with a newline so it can be appended directly after the header or after
        // the previous line.
        MutableComponent line = Component.m_237113_(
                String.format("\n  §b%s§r  §7@§r %s", label, entry.anchor().m_123344_()));

        if (includeDistance)
        {
            line.m_7220_(Component.m_237113_(String.format("  §8(%d blocks)§r ", dist)));
        }
        else
        {
            line.m_7220_(Component.m_237113_("\n  §7name:§r " + entry.roomName() + "\n  "));
        }
        if (source.m_6761_(2)) // the button runs tp, an operator command
        {
            line.m_7220_(teleportButton(entry));
        }
        return line;
    }

    private static int interiorY(PlacedRoomRegistry.Entry entry)
    {
        // The teleport height is 22 above the bottom of the dimension profile when one is
        // registered for the room's dimension, and otherwise 22 above the anchor's Y. A profile
        // with yBottom 0 gives 22; with no profile, an anchor at Y 40 gives 62.
        return com.beltelin.roomgen.compat.DimensionProfileRegistry.get(entry.dimension().m_135782_())
                .map(p -> p.yBottom() + 22)
                .orElse(entry.anchor().m_123342_() + 22);
    }

    private static Component teleportButton(PlacedRoomRegistry.Entry entry)
    {
        var anchor = entry.anchor();
        int y = interiorY(entry);
        String dim = entry.dimension().m_135782_().toString();
        // Wrapping the tp in execute-in makes a click land in the room's dimension even when the
        // player is in another one. The hover text repeats the same dimension and coordinates as
        // the command.
        String cmd = String.format("execute in %s run tp @s %d %d %d",
                dim, anchor.m_123341_(), y, anchor.m_123343_());
        return Component.m_237113_("[Teleport]")
                .m_130938_(style -> style
                        .m_131140_(net.minecraft.ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, cmd))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Teleport to " + dim + " " + anchor.m_123341_()
                                        + " " + y + " " + anchor.m_123343_()))));
    }

    // -- /roomgen failures ---------------------------------------------------

    private static int failures(CommandSourceStack source, int count)
    {
        // May return fewer entries than requested, so the header reports recent.size() rather than
        // count.
        List<PlacementFailureLog.Entry> recent = PlacementFailureLog.INSTANCE.recent(count);
        if (recent.isEmpty())
        {
            source.m_288197_(() -> Component.m_237113_("§e[roomgen]§r No placement failures recorded this session."), false);
            return 1;
        }

        StringBuilder sb = new StringBuilder("§e[roomgen] §rLast " + recent.size() + " placement failure(s):\n");
        for (PlacementFailureLog.Entry e : recent)
        {
            sb.append("  §c").append(e.format()).append("\n");
        }
        sb.append("§8(Most likely cause: room NBT template not found in mod resources.)");

        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    // -- /roomgen rooms (OP only) --------------------------------------------

    private static int listRooms(CommandSourceStack source)
    {
        ServerLevel level;
        // Unlike the other handlers, this one needs only a level from the source, not a player. If
        // that call throws, an error is sent and 0 is returned.
        try { level = source.m_81372_(); } catch (Exception e)
        {
            source.m_81352_(Component.m_237113_("[roomgen] cannot determine level"));
            return 0;
        }

        // Only the number of entries is reported; the entries themselves are not listed, and the
        // reply points to findroom instead.
        List<PlacedRoomRegistry.Entry> all = PlacedRoomRegistry.INSTANCE.allInDimension(level.m_46472_());
        if (all.isEmpty())
        {
            source.m_288197_(() -> Component.m_237113_("[roomgen] No rooms registered yet."), false);
            return 1;
        }

        StringBuilder sb = new StringBuilder("§e[roomgen] §r" + all.size() + " rooms placed in "
                + level.m_46472_().m_135782_() + ".\n");
        sb.append("§8Use §7/roomgen findroom any§8 or §7/roomgen findroom <name>§8 to teleport.");
        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    // -- /roomgen entry -------------------------------------------------------

    private static int teleportToEntry(CommandSourceStack source)
    {
        ServerPlayer player;
        try
        {
            player = source.m_81375_();
        }
        catch (Exception e)
        {
            source.m_81352_(Component.m_237113_("[roomgen] /roomgen entry must be run by a player"));
            return 0;
        }
        // Delegates the move to EntryTeleport with "command" as the reason label. The coordinates
        // in the reply that follows are literal text in the message.
        EntryTeleport.teleport(player, "command");
        source.m_288197_(() -> Component.m_237113_("[roomgen] Teleported to backrooms entry (-1000, 23, -1000)."), false);
        return 1;
    }
}
