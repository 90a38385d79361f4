/*
 * Outcome of a placement step: finished, still running, or failed.
 */
package com.beltelin.roomgen.placement;

public enum PlacementResult {
    COMPLETE,
    IN_PROGRESS,
    FAILED
}
