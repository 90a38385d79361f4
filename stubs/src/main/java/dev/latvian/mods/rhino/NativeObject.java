// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.NativeObject (a plain JavaScript object; used as a script scope). Host-side class.
package dev.latvian.mods.rhino;

public class NativeObject extends ScriptableObject {
    public NativeObject() {
    }

    public NativeObject(Scriptable parentScope) {
        super(parentScope);
    }
}
