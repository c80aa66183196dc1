/*
 * Checks that CachedZone, a Joda DateTimeZone wrapper, gives the same offsets, name keys and
 * transitions as the Europe/Paris zone it wraps, both on first lookup and on a second lookup
 * served from its cache. It also checks that of returns a CachedZone unchanged and that two wraps
 * of one zone are equal.
 */
package timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class CachedZoneTest {

  @Test public void offsetsServedFromTheCacheMatchTheZone() {
    DateTimeZone paris = DateTimeZone.forID("Europe/Paris");
    CachedZone cached = CachedZone.of(paris);
    // The instants are fixed in UTC, so the results do not depend on the machine's time zone; one
    // falls in winter, one in summer.
    long winter = new DateTime(2024, 1, 15, 12, 0, DateTimeZone.UTC).getMillis();
    long summer = new DateTime(2024, 7, 15, 12, 0, DateTimeZone.UTC).getMillis();

    for (int pass = 0; pass < 2; pass++) { // the second pass reads the cached periods
      // Paris is one hour ahead of UTC in winter (3,600,000 ms) and two in summer (7,200,000 ms),
      // while its standard offset stays at one hour.
      assertEquals(3_600_000, cached.getOffset(winter));
      assertEquals(7_200_000, cached.getOffset(summer));
      assertEquals(3_600_000, cached.getStandardOffset(summer));
      assertEquals(paris.getNameKey(summer), cached.getNameKey(summer));
    }
    assertEquals(paris.nextTransition(winter), cached.nextTransition(winter));
    assertEquals(paris.previousTransition(summer), cached.previousTransition(summer));
    assertEquals("Europe/Paris", cached.getID());
    assertFalse(cached.isFixed());
    assertSame(cached, CachedZone.of(cached));
    assertEquals(cached, CachedZone.of(paris));
  }
}
