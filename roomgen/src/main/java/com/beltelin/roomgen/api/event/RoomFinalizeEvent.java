/*
 * Holds the context of a completed room placement in final fields: the server level, anchor
 * position, room name, dimension profile, bottom Y and a spawn-mode flag, each read back through a
 * getter. A null room name is stored as an empty string, so getRoomName never returns null; the
 * other references are stored exactly as passed, null included.
 */
package com.beltelin.roomgen.api.event;

import com.beltelin.roomgen.compat.DimensionProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired after a room template has been fully placed.
 */
public class RoomFinalizeEvent extends Event {

  private final ServerLevel level;
  private final BlockPos anchor;
  private final String roomName;
  private final DimensionProfile profile;
  private final int yBottom;
  private final boolean spawnMode;

  public RoomFinalizeEvent(
      ServerLevel level,
      BlockPos anchor,
      String roomName,
      DimensionProfile profile,
      int yBottom,
      boolean spawnMode) {
    this.level = level;
    this.anchor = anchor;
    this.roomName = roomName != null ? roomName : "";
    this.profile = profile;
    this.yBottom = yBottom;
    this.spawnMode = spawnMode;
  }

  public ServerLevel getLevel() {
    return level;
  }

  public BlockPos getAnchor() {
    return anchor;
  }

  public String getRoomName() {
    return roomName;
  }

  public DimensionProfile getProfile() {
    return profile;
  }

  public int getYBottom() {
    return yBottom;
  }

  public boolean isSpawnMode() {
    return spawnMode;
  }
}
