// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.Scriptable: a JavaScript object/scope, here a property map with a parent scope.
package dev.latvian.mods.rhino;

public interface Scriptable {
    Scriptable getParentScope();

    // Host-side: the own property, or null when there is none.
    Object get(String name);

    // Host-side: sets an own property (how the host plays the pack's script declaring functions and values).
    void put(String name, Object value);
}
