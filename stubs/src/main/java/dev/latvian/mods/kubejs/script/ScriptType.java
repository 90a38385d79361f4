// Stand-in for KubeJS 2001 dev.latvian.mods.kubejs.script.ScriptType (startup and server scripts).
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP,
    SERVER
}
