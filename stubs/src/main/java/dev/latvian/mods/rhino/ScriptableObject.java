// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.ScriptableObject (base of scopes and functions: own properties plus a parent scope).
package dev.latvian.mods.rhino;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ScriptableObject implements Scriptable {
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private volatile Scriptable parentScope;

    protected ScriptableObject() {
    }

    protected ScriptableObject(Scriptable parentScope) {
        this.parentScope = parentScope;
    }

    // The property of obj itself (parent scopes are not searched; callers walk them), or null.
    public static Object getProperty(Scriptable obj, String name, Context cx) {
        return obj.get(name);
    }

    @Override
    public Scriptable getParentScope() {
        return parentScope;
    }

    @Override
    public synchronized Object get(String name) {
        return properties.get(name);
    }

    @Override
    public synchronized void put(String name, Object value) {
        properties.put(name, value);
    }
}
