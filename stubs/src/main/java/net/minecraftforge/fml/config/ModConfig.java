// Stand-in for Forge 47 net.minecraftforge.fml.config.ModConfig (one registered config of a mod).
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        SERVER
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;

    // Host-side: made by ModLoadingContext.registerConfig.
    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    // Host-side.
    public Type getType() {
        return type;
    }

    // Host-side: "<modid>-<type>.toml", as FML names the file in the config folder.
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase() + ".toml";
    }
}
