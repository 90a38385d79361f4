// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.BaseFunction (a JavaScript function; the host overrides call to play the pack's function).
package dev.latvian.mods.rhino;

public class BaseFunction extends ScriptableObject {
    public BaseFunction() {
    }

    // Host-side: a function declared in the given scope.
    public BaseFunction(Scriptable parentScope) {
        super(parentScope);
    }

    // A function with no body returns undefined (null here).
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return null;
    }
}
