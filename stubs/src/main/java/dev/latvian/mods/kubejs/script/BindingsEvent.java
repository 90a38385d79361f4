// Stand-in for KubeJS 2001 dev.latvian.mods.kubejs.script.BindingsEvent (plugins add global names to a script type's scope).
package dev.latvian.mods.kubejs.script;

public class BindingsEvent {
    private final ScriptManager manager;

    // Host-side: made by KubeJS.initPlugins for each script type.
    public BindingsEvent(ScriptManager manager) {
        this.manager = manager;
    }

    public ScriptType getType() {
        return manager.scriptType;
    }

    // The value (a Class for a Java class binding) becomes a property of the type's top-level scope.
    public void add(String name, Object value) {
        manager.topLevelScope.put(name, value);
    }
}
