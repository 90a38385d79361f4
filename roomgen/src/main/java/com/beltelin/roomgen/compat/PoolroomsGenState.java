/*
 * Persists the poolrooms generation plan for one level: the spawn grid origin column, planned exit
 * anchors and placed exits. get loads or creates the instance from the level's data storage under
 * DATA_NAME. Mutators call m_77762_ after changing state, and m_7176_ writes the lists and origin
 * back. Static helpers measure distance in whole grid steps of 46 blocks, and the spacing checks
 * use them to keep candidate exits apart from planned and placed ones.
 */
package com.beltelin.roomgen.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PoolroomsGenState extends SavedData {

    private static final String DATA_NAME = "beltelin_roomgen_poolrooms";
    /**
     * Blocks per grid step for the distance helpers; offsets under 46 count as zero steps.
     */
    private static final int ROOM_GRID_SPACING = 46;

    /**
     * Planned anchors are unique by x and z. Placed exits added by recordExit are stored at their
     * compass position, two above the bottom y.
     */
    private final List<BlockPos> plannedAnchors = new ArrayList<>();
    private final List<BlockPos> placedExits = new ArrayList<>();
    private int spawnOriginX;
    private int spawnOriginZ;
    private boolean spawnOriginSet;

    public static PoolroomsGenState get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                PoolroomsGenState::load,
                PoolroomsGenState::new,
                DATA_NAME);
    }

    /**
     * Reads the planned and placed lists. When no placed exits are found, it tries an "exits" list
     * and then single exitX/exitY/exitZ values gated by exitPlaced. m_7176_ writes only "placed",
     * so such data moves to that key on the next save.
     */
    private static PoolroomsGenState load(CompoundTag tag) {
        PoolroomsGenState state = new PoolroomsGenState();
        readPosList(tag, "planned", state.plannedAnchors);
        readPosList(tag, "placed", state.placedExits);
        if (state.placedExits.isEmpty()) {
            readPosList(tag, "exits", state.placedExits);
        }
        if (state.placedExits.isEmpty() && tag.m_128471_("exitPlaced")) {
            state.placedExits.add(new BlockPos(tag.m_128451_("exitX"), tag.m_128451_("exitY"), tag.m_128451_("exitZ")));
        }
        state.spawnOriginSet = tag.m_128471_("spawnOriginSet");
        state.spawnOriginX = tag.m_128451_("spawnOriginX");
        state.spawnOriginZ = tag.m_128451_("spawnOriginZ");
        return state;
    }

    private static void readPosList(CompoundTag tag, String key, List<BlockPos> target) {
        // 9 is the NBT list type and 10 the compound type; a missing key or a key of another type
        // leaves target unchanged.
        if (!tag.m_128425_(key, 9)) {
            return;
        }
        ListTag list = tag.m_128437_(key, 10);
        for (Tag element : list) {
            CompoundTag pos = (CompoundTag) element;
            target.add(new BlockPos(pos.m_128451_("X"), pos.m_128451_("Y"), pos.m_128451_("Z")));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("planned", writePosList(plannedAnchors));
        tag.m_128365_("placed", writePosList(placedExits));
        tag.m_128379_("spawnOriginSet", spawnOriginSet);
        tag.m_128405_("spawnOriginX", spawnOriginX);
        tag.m_128405_("spawnOriginZ", spawnOriginZ);
        return tag;
    }

    private static ListTag writePosList(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("X", pos.m_123341_());
            entry.m_128405_("Y", pos.m_123342_());
            entry.m_128405_("Z", pos.m_123343_());
            list.add(entry);
        }
        return list;
    }

    public boolean hasSpawnOrigin() {
        return spawnOriginSet;
    }

    /**
     * The y is always 0. Before any origin is recorded this returns the 0, 0 column, so check
     * hasSpawnOrigin first.
     */
    public BlockPos spawnGridAnchor() {
        return new BlockPos(spawnOriginX, 0, spawnOriginZ);
    }

    /** Records the spawn origin column; returns whether a previously set origin moved. */
    public boolean setSpawnOrigin(BlockPos anchor) {
        // changed is false on the first call; a call with the same x and z still calls m_77762_.
        boolean changed = spawnOriginSet
                && (spawnOriginX != anchor.m_123341_() || spawnOriginZ != anchor.m_123343_());
        spawnOriginX = anchor.m_123341_();
        spawnOriginZ = anchor.m_123343_();
        spawnOriginSet = true;
        m_77762_();
        return changed;
    }

    public void clearPlannedAnchors() {
        if (!plannedAnchors.isEmpty()) {
            plannedAnchors.clear();
            m_77762_();
        }
    }

    public int spawnOriginX() {
        return spawnOriginX;
    }

    public int spawnOriginZ() {
        return spawnOriginZ;
    }

    public boolean hasExitPlan() {
        return !plannedAnchors.isEmpty();
    }

    public int plannedExitCount() {
        return plannedAnchors.size();
    }

    public int exitCount() {
        return placedExits.size();
    }

    public boolean isExitPlaced() {
        return !placedExits.isEmpty();
    }

    public boolean isPlannedExitNode(int nodeX, int nodeZ) {
        for (BlockPos anchor : plannedAnchors) {
            if (anchor.m_123341_() == nodeX && anchor.m_123343_() == nodeZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uniqueness ignores y, so the stored y is whatever the first caller passed.
     */
    public void addPlannedAnchor(BlockPos anchor) {
        if (isPlannedExitNode(anchor.m_123341_(), anchor.m_123343_())) {
            return;
        }
        plannedAnchors.add(anchor);
        m_77762_();
    }

    /**
     * Returns unmodifiable snapshots, so callers can iterate them while the state changes.
     */
    public List<BlockPos> allPlannedAnchors() {
        return List.copyOf(plannedAnchors);
    }

    public List<BlockPos> allPlacedExits() {
        return List.copyOf(placedExits);
    }

    public List<BlockPos> allExits() {
        return allPlacedExits();
    }

    /**
     * Planned anchors win over placed exits even when a placed exit is nearer. Within a list the
     * smallest x plus z distance wins, and ties keep the earlier entry. Example: from 0, 0 with
     * planned anchors at 46, 10 and -20, 30, distances 56 and 50 pick the second, returned at
     * yBottom plus 2. Returns null only when both lists are empty.
     */
    public BlockPos nearestCompassTarget(BlockPos from, int yBottom) {
        BlockPos nearest = null;
        int best = Integer.MAX_VALUE;
        for (BlockPos anchor : plannedAnchors) {
            int dist = Math.abs(anchor.m_123341_() - from.m_123341_()) + Math.abs(anchor.m_123343_() - from.m_123343_());
            if (dist < best) {
                best = dist;
                nearest = compassPos(anchor, yBottom);
            }
        }
        if (nearest != null) {
            return nearest;
        }
        return nearestPlaced(from);
    }

    public BlockPos nearestExit(BlockPos from) {
        return nearestPlaced(from);
    }

    private BlockPos nearestPlaced(BlockPos from) {
        BlockPos nearest = null;
        int best = Integer.MAX_VALUE;
        for (BlockPos exit : placedExits) {
            int dist = Math.abs(exit.m_123341_() - from.m_123341_()) + Math.abs(exit.m_123343_() - from.m_123343_());
            if (dist < best) {
                best = dist;
                nearest = exit;
            }
        }
        return nearest;
    }

    private static BlockPos compassPos(BlockPos anchor, int yBottom) {
        return new BlockPos(anchor.m_123341_(), yBottom + 2, anchor.m_123343_());
    }

    /**
     * Each axis offset is divided by 46 with truncation, and the larger count is returned: offsets
     * 100 and 30 give 2 and 0, so 2.
     */
    public static int gridDistanceFrom(int nodeX, int nodeZ, int originX, int originZ) {
        int dx = Math.abs(nodeX - originX) / ROOM_GRID_SPACING;
        int dz = Math.abs(nodeZ - originZ) / ROOM_GRID_SPACING;
        return Math.max(dx, dz);
    }

    public static int gridDistance(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.m_123341_() - b.m_123341_()) / ROOM_GRID_SPACING;
        int dz = Math.abs(a.m_123343_() - b.m_123343_()) / ROOM_GRID_SPACING;
        return Math.max(dx, dz);
    }

    /**
     * A minGridSteps of 0 or less always passes. With 2, a candidate 91 blocks from a planned
     * anchor on both axes is 1 step away and is rejected.
     */
    public boolean isFarEnoughFromPlanned(int nodeX, int nodeZ, int minGridSteps) {
        BlockPos candidate = new BlockPos(nodeX, 0, nodeZ);
        for (BlockPos anchor : plannedAnchors) {
            if (gridDistance(candidate, anchor) < minGridSteps) {
                return false;
            }
        }
        return true;
    }

    public boolean isFarEnoughFromExistingExits(int nodeX, int nodeZ, int minGridSteps) {
        BlockPos candidate = new BlockPos(nodeX, 0, nodeZ);
        for (BlockPos anchor : plannedAnchors) {
            if (gridDistance(candidate, anchor) < minGridSteps) {
                return false;
            }
        }
        for (BlockPos exit : placedExits) {
            if (gridDistance(candidate, exit) < minGridSteps) {
                return false;
            }
        }
        return true;
    }

    /**
     * Duplicates are matched on the x and z of the stored compass position, so re-recording an
     * anchor with another yBottom is ignored. An exit not yet planned is also added to the planned
     * list at yBottom, which makes hasExitPlan true and gives compasses a planned target.
     */
    public void recordExit(BlockPos anchor, int yBottom) {
        BlockPos interior = compassPos(anchor, yBottom);
        for (BlockPos existing : placedExits) {
            if (existing.m_123341_() == interior.m_123341_() && existing.m_123343_() == interior.m_123343_()) {
                return;
            }
        }
        placedExits.add(interior);
        if (!isPlannedExitNode(anchor.m_123341_(), anchor.m_123343_())) {
            plannedAnchors.add(new BlockPos(anchor.m_123341_(), yBottom, anchor.m_123343_()));
        }
        m_77762_();
    }
}
