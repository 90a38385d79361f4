// Stand-in for Forge 47 net.minecraftforge.fml.loading.FMLPaths (game and config folders).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }

    // Host-side: the game folder the example or a test chose (default: the working directory).
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
