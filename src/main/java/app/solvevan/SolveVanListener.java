package app.solvevan;

import app.trust.SolveVanElement;

/**
 * Receives badge events. The second form also passes the related element.
 */
public interface SolveVanListener {
    void onEvent(SolveVanEvent solveVanEvent);

    void onEventWithInfo(SolveVanEvent solveVanEvent, SolveVanElement solveVanElement);
}
