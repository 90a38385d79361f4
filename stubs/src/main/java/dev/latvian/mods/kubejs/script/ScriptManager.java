// Stand-in for KubeJS 2001 dev.latvian.mods.kubejs.script.ScriptManager (one script type's context and top-level scope).
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.NativeObject;
import dev.latvian.mods.rhino.Scriptable;

public class ScriptManager {
    public final ScriptType scriptType;
    public Context context;
    public Scriptable topLevelScope;

    // Host-side: made by KubeJS for each script type.
    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
        this.context = new Context();
        this.topLevelScope = new NativeObject();
    }
}
