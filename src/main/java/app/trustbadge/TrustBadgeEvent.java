/*
 * Trust badge events delivered through TrustBadgeListener.onEvent and onEventWithInfo.
 */
package app.trustbadge;

public enum TrustBadgeEvent {
    TRUSTBADGE_PERMISSION_ENTER,
    TRUSTBADGE_USAGE_ENTER,
    TRUSTBADGE_TERMS_ENTER,
    TRUSTBADGE_LEAVE,
    TRUSTBADGE_ELEMENT_TAPPED,
    TRUSTBADGE_ELEMENT_TOGGLED,
    TRUSTBADGE_GO_TO_SETTINGS
}
