// Stand-in for FML's mod loading (Forge 47 FMLLoader/ModLoader, reduced): finds the mods on the classpath,
// constructs them, wires their event subscribers, fires setup and loads their SERVER configs. Host-side class.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class StandInLoader {
    private static final class LoadedMod {
        final String modId;
        final EventBus bus = new EventBus();
        final List<ModConfig> configs = new ArrayList<>();

        LoadedMod(String modId) {
            this.modId = modId;
        }
    }

    private static final List<LoadedMod> MODS = new ArrayList<>();
    private static LoadedMod active;

    private StandInLoader() {
    }

    // Loads every mod whose META-INF/mods.toml is on the classpath: constructs its @Mod class (with its own
    // mod bus as FMLJavaModLoadingContext's), registers its @Mod.EventBusSubscriber classes (FORGE bus or
    // the mod bus; Dist filter), then fires registration. Returns the constructed mod objects.
    public static synchronized List<Object> loadMods(Dist dist) {
        List<Object> instances = new ArrayList<>();
        int firstNew = MODS.size();
        ClassLoader loader = classLoader();
        for (URL modsToml : resources(loader, "META-INF/mods.toml")) {
            Set<String> modIds = readModIds(modsToml);
            List<Class<?>> classes = new ArrayList<>();
            for (String name : classNames(modsToml)) {
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class that cannot be loaded carries no annotations we could read
                }
            }
            for (Class<?> cls : classes) {
                Mod mod = cls.getAnnotation(Mod.class);
                if (mod == null || !modIds.contains(mod.value())) {
                    continue;
                }
                LoadedMod loaded = new LoadedMod(mod.value());
                MODS.add(loaded);
                active = loaded;
                try {
                    instances.add(construct(cls));
                    String defaultModId = modIds.iterator().next();
                    for (Class<?> subscriber : classes) {
                        Mod.EventBusSubscriber sub = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                        if (sub == null) {
                            continue;
                        }
                        String owner = sub.modid().isEmpty() ? defaultModId : sub.modid();
                        if (owner.equals(loaded.modId) && Arrays.asList(sub.value()).contains(dist)) {
                            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? loaded.bus : MinecraftForge.EVENT_BUS;
                            bus.register(subscriber);
                        }
                    }
                } finally {
                    active = null;
                }
            }
        }
        for (LoadedMod mod : MODS.subList(firstNew, MODS.size())) {
            active = mod;
            try {
                // Forge fires RegisterEvent once for each registry, carrying that registry's key;
                // this posts one bare RegisterEvent on each new mod bus, so each listener runs
                // once for all registries together.
                mod.bus.post(new RegisterEvent());
            } finally {
                active = null;
            }
        }
        return instances;
    }

    // Posts FMLCommonSetupEvent on each mod bus, then runs the work the mods enqueued.
    public static synchronized void commonSetup() {
        List<FMLCommonSetupEvent> events = new ArrayList<>();
        for (LoadedMod mod : MODS) {
            FMLCommonSetupEvent event = new FMLCommonSetupEvent();
            active = mod;
            try {
                mod.bus.post(event);
            } finally {
                active = null;
            }
            events.add(event);
        }
        for (FMLCommonSetupEvent event : events) {
            event.runEnqueuedWork();
        }
    }

    // Loads each registered SERVER config from <config dir>/<modid>-server.toml when present (defaults
    // otherwise) and marks its spec loaded.
    public static synchronized void loadServerConfig() {
        // Forge posts ModConfigEvent.Loading on a mod's bus when a config is first loaded; this
        // only loads the spec and posts no event.
        for (LoadedMod mod : MODS) {
            for (ModConfig config : mod.configs) {
                if (config.getType() == ModConfig.Type.SERVER) {
                    load(config);
                }
            }
        }
    }

    // Reads the SERVER configs again and posts ModConfigEvent.Reloading for each on its mod's bus.
    public static synchronized void reloadConfig() {
        for (LoadedMod mod : MODS) {
            for (ModConfig config : mod.configs) {
                if (config.getType() != ModConfig.Type.SERVER) {
                    continue;
                }
                load(config);
                active = mod;
                try {
                    mod.bus.post(new ModConfigEvent.Reloading(config));
                } finally {
                    active = null;
                }
            }
        }
    }

    // For the stand-in FMLJavaModLoadingContext: the bus of the mod being loaded.
    public static IEventBus activeModBus() {
        return activeMod().bus;
    }

    // For the stand-in ModLoadingContext: the id of the mod being loaded.
    public static String activeModId() {
        return activeMod().modId;
    }

    // For the stand-in ModLoadingContext: a config registered by the mod being loaded.
    public static void registerConfig(ModConfig config) {
        activeMod().configs.add(config);
    }

    private static LoadedMod activeMod() {
        LoadedMod mod = active;
        if (mod == null) {
            throw new IllegalStateException("No mod is being loaded (use StandInLoader.loadMods)");
        }
        return mod;
    }

    private static void load(ModConfig config) {
        if (!(config.getSpec() instanceof ForgeConfigSpec spec)) {
            return;
        }
        // Forge reads SERVER configs from the world's serverconfig folder and writes a file with
        // the defaults when none exists; this reads from the general config folder and creates no
        // file when it is missing.
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        UnmodifiableConfig data = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                CommentedConfig parsed = new TomlParser().parse(reader);
                data = parsed;
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read config " + file, e);
            }
        }
        spec.load(data);
    }

    private static Object construct(Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + cls.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + cls.getName(), e);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : StandInLoader.class.getClassLoader();
    }

    private static List<URL> resources(ClassLoader loader, String name) {
        try {
            Enumeration<URL> urls = loader.getResources(name);
            return new ArrayList<>(new LinkedHashSet<>(Collections.list(urls)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Set<String> readModIds(URL modsToml) {
        try (InputStream in = modsToml.openStream();
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            CommentedConfig toml = new TomlParser().parse(reader);
            Set<String> ids = new LinkedHashSet<>();
            List<UnmodifiableConfig> mods = toml.get("mods");
            if (mods != null) {
                for (UnmodifiableConfig mod : mods) {
                    String id = mod.get("modId");
                    if (id != null) {
                        ids.add(id);
                    }
                }
            }
            return ids;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + modsToml, e);
        }
    }

    // The classes of the classpath root (folder or jar) that holds this mods.toml, sorted by name.
    private static List<String> classNames(URL modsToml) {
        List<String> names = new ArrayList<>();
        try {
            if (modsToml.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) modsToml.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        addClassName(names, entry.getName());
                    }
                }
            } else {
                Path root = Path.of(modsToml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile)
                            .forEach(file -> addClassName(names, root.relativize(file).toString().replace('\\', '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to scan the classes beside " + modsToml, e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(names);
        return names;
    }

    private static void addClassName(List<String> names, String path) {
        if (path.endsWith(".class") && !path.endsWith("module-info.class") && !path.endsWith("package-info.class")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
