// Stand-in for KubeJS Rhino (2001) dev.latvian.mods.rhino.Context. No JavaScript engine: evaluateString keeps what it was given.
package dev.latvian.mods.rhino;

import java.util.ArrayList;
import java.util.List;

public class Context {
    // Host-side: one evaluateString call.
    public record Evaluated(Scriptable scope, String sourceName, String source) {
    }

    private final List<Evaluated> evaluated = new ArrayList<>();

    public Context() {
    }

    // Records the script (not run: no engine stands in); returns undefined (null).
    public synchronized Object evaluateString(Scriptable scope, String source, String sourceName, int lineno,
            Object securityDomain) {
        evaluated.add(new Evaluated(scope, sourceName, source));
        return null;
    }

    // Host-side: the scripts given to evaluateString, in order.
    public synchronized List<Evaluated> getEvaluated() {
        return List.copyOf(evaluated);
    }
}
