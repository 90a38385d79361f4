/*
 * Hooks the mod into KubeJS. Startup and server scripts get two Java classes bound as globals.
 * After KubeJS initialises, the plugin flags KubeJS as present and evaluates a bridge script in
 * the startup script manager's top-level scope. The script text comes from a file under the game
 * directory when one exists, and otherwise from a resource bundled on the classpath. A failure
 * while reading or evaluating the script is logged and swallowed, so initialisation carries on
 * either way.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Bootstraps KubeJS integration when KubeJS is present.
 *
 * <p>Registers Java-backed host bindings for startup and server scripts and, after KubeJS init,
 * evaluates {@code roomgen_bridge.js} in the startup script scope. A copy at
 * {@code kubejs/roomgen_bridge.js} in the game directory takes precedence over the bundled one.</p>
 */
public class RoomgenKubeJSPlugin extends KubeJSPlugin
{
    /**
     * Resolved once, when the class loads. readBridgeSource and the source-name choice in
     * loadBridgeScript both test this same path.
     */
    private static final Path EXTERNAL_BRIDGE = FMLPaths.GAMEDIR.get()
            .resolve("kubejs/roomgen_bridge.js");

    @Override
    public void registerBindings(BindingsEvent event)
    {
        // Other script types get neither binding, so scripts of those types cannot refer to these
        // two names.
        if (event.getType() == ScriptType.STARTUP || event.getType() == ScriptType.SERVER)
        {
            event.add("BeltelinRoomgen", BeltelinRoomgenAPI.class);
            event.add("RoomgenBridge", RoomgenBridge.class);
        }
    }

    @Override
    public void afterInit()
    {
        // Set before the bridge is loaded and regardless of how loading goes, because
        // loadBridgeScript never lets an exception escape.
        BeltelinRoomgenAPI.markKubeJsPresent();
        loadBridgeScript();
    }

    private static void loadBridgeScript()
    {
        try
        {
            String source = readBridgeSource();
            // Null means neither the game-directory file nor the bundled resource exists. A blank
            // file is treated the same way, and in both cases nothing is evaluated.
            if (source == null || source.isBlank())
            {
                BeltelinRoomgen.LOGGER.error("[roomgen] bridge script missing");
                return;
            }
            ScriptManager manager = KubeJS.getStartupScriptManager();
            String sourceName = Files.isRegularFile(EXTERNAL_BRIDGE)
                    ? "kubejs/roomgen_bridge.js"
                    : "beltelin_roomgen:bridge/roomgen_bridge.js";
            manager.context.evaluateString(manager.topLevelScope, source, sourceName, 1, null);
            BeltelinRoomgen.LOGGER.info("[roomgen] bridge script evaluated from {} (ready={})",
                    sourceName, BeltelinRoomgenAPI.isReady());
        }
        catch (Exception e)
        {
            // Reaching this catch covers I/O errors from reading the file as well as script
            // errors. Neither is rethrown, so afterInit returns normally.
            BeltelinRoomgen.LOGGER.error("[roomgen] failed to load bridge script — KubeJS placement unchanged", e);
        }
    }

    /**
     * A regular file at the game-directory path wins and is read as UTF-8. Otherwise the classpath
     * resource is used, and null is returned when that is absent too.
     */
    private static String readBridgeSource() throws Exception
    {
        if (Files.isRegularFile(EXTERNAL_BRIDGE))
        {
            BeltelinRoomgen.LOGGER.info("[roomgen] using player-editable bridge at kubejs/roomgen_bridge.js");
            return Files.readString(EXTERNAL_BRIDGE, StandardCharsets.UTF_8);
        }
        // Try-with-resources accepts a null stream and simply skips closing it, which is why the
        // null check can happen inside the block.
        try (InputStream stream = RoomgenKubeJSPlugin.class.getResourceAsStream("/bridge/roomgen_bridge.js"))
        {
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
