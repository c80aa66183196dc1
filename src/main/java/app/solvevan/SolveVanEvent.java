package app.solvevan;

/**
 * Append new constants at the end so existing ordinal values stay unchanged.
 */
public enum SolveVanEvent {
    SOLVEVAN_PERMISSION_ENTER,
    SOLVEVAN_USAGE_ENTER,
    SOLVEVAN_TERMS_ENTER,
    SOLVEVAN_LEAVE,
    SOLVEVAN_ELEMENT_TAPPED,
    SOLVEVAN_ELEMENT_TOGGLED,
    SOLVEVAN_GO_TO_SETTINGS
}
