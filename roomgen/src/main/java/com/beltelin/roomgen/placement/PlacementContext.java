package com.beltelin.roomgen.placement;

/** ThreadLocal flags for the current roomgen place/replay operation. */
public final class PlacementContext {

    /**
     * Starts false on every thread, so code running outside begin/end sees no cutout requested.
     */
    private static final ThreadLocal<Boolean> PANEL_CUTOUT = ThreadLocal.withInitial(() -> false);

    private PlacementContext() {}

    /**
     * Pair each begin with end, ideally in finally; pooled server threads would otherwise carry
     * the flag into unrelated work.
     */
    public static void begin(boolean panelCutout) {
        PANEL_CUTOUT.set(panelCutout);
    }

    public static void end() {
        PANEL_CUTOUT.remove();
    }

    /** True when the current placement on this thread needs a panel cutout. */
    public static boolean requiresPanelCutout() {
        return Boolean.TRUE.equals(PANEL_CUTOUT.get());
    }
}
