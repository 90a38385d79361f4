// Stand-in for Forge 47 net.minecraftforge.fml.ModLoadingContext (config registration for the mod being loaded).
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLoader;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        StandInLoader.registerConfig(new ModConfig(type, spec, StandInLoader.activeModId()));
    }
}
