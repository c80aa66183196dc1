/*
 * Receives trust badge events; onEventWithInfo also passes a TrustBadgeElement with the event.
 */
package app.trustbadge;

import app.trust.TrustBadgeElement;

public interface TrustBadgeListener {
    void onEvent(TrustBadgeEvent event);

    void onEventWithInfo(TrustBadgeEvent event, TrustBadgeElement element);
}
