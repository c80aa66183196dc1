/*
 * Checks CachedPatternMatcher against a PhoneNumberDesc national number pattern. With the third
 * argument true, a longer number that starts with a match is accepted. An empty description never
 * matches.
 */
package app.regex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

import org.junit.Test;

public class CachedPatternMatcherTest {

  @Test public void numberIsMatchedAgainstTheNationalNumberPattern() {
    PatternMatcher matcher = CachedPatternMatcher.create();
    PhoneNumberDesc mobile = new PhoneNumberDesc().setNationalNumberPattern("6\\d{8}");

    assertTrue(matcher.matches("612345678", mobile, false));
    assertFalse(matcher.matches("6123456789", mobile, false));
    assertTrue(matcher.matches("6123456789", mobile, true));
    assertFalse(matcher.matches("712345678", mobile, true));
    assertFalse(matcher.matches("", new PhoneNumberDesc(), true));
  }
}
