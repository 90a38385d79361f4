// Stand-in for KubeJS 2001 dev.latvian.mods.kubejs.KubeJSPlugin (base of plugins listed in kubejs.plugins.txt).
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.BindingsEvent;

public class KubeJSPlugin {
    public void registerBindings(BindingsEvent event) {
    }

    public void afterInit() {
    }
}
