// Stand-in for KubeJS 2001 dev.latvian.mods.kubejs.KubeJS (script managers and, host-side, plugin start-up).
package dev.latvian.mods.kubejs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

public class KubeJS {
    private static final Map<ScriptType, ScriptManager> MANAGERS = new EnumMap<>(ScriptType.class);

    public static ScriptManager getStartupScriptManager() {
        return getScriptManager(ScriptType.STARTUP);
    }

    // Host-side: the manager (context and top-level scope) of a script type.
    public static synchronized ScriptManager getScriptManager(ScriptType type) {
        return MANAGERS.computeIfAbsent(type, ScriptManager::new);
    }

    // Host-side: KubeJS's start-up for plugins: creates each class named in every kubejs.plugins.txt on the
    // classpath (one a line, '#' starts a comment), calls registerBindings for STARTUP and SERVER, then afterInit.
    public static List<KubeJSPlugin> initPlugins() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = KubeJS.class.getClassLoader();
        }
        List<KubeJSPlugin> plugins = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line : reader.lines().toList()) {
                        String name = line.split("#", 2)[0].trim();
                        if (!name.isEmpty()) {
                            // Only the first word of a line is used, and every listed class is
                            // created; in KubeJS further words name mods that must be loaded, or
                            // the plugin is skipped.
                            plugins.add(create(loader, name.split("\\s+")[0]));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only registerBindings and afterInit are called here; KubeJS's own plugin start-up also
        // calls other hooks, such as init.
        for (ScriptType type : new ScriptType[] { ScriptType.STARTUP, ScriptType.SERVER }) {
            BindingsEvent event = new BindingsEvent(getScriptManager(type));
            for (KubeJSPlugin plugin : plugins) {
                plugin.registerBindings(event);
            }
        }
        for (KubeJSPlugin plugin : plugins) {
            plugin.afterInit();
        }
        return plugins;
    }

    private static KubeJSPlugin create(ClassLoader loader, String className) {
        try {
            return (KubeJSPlugin) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create KubeJS plugin " + className, e);
        }
    }
}
