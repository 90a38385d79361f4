// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.Wrapper (a JavaScript value wrapping a Java object).
package dev.latvian.mods.rhino;

public interface Wrapper {
    Object unwrap();
}
