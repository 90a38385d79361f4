// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.WorldData (only the members the mod calls).
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();
}
