// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.LevelResource (only the members the mod calls).
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String path;

    private LevelResource(String path) {
        this.path = path;
    }

    /** Host side: the path relative to the world folder. */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
