/*
 * Matches phone-number text against a PhoneNumberDesc's national number pattern, compiling each
 * pattern source once through a 100-entry least-recently-used cache.
 */
package app.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

public final class CachedPatternMatcher implements PatternMatcher {

    private final PatternCache cache = new PatternCache(100);


    private CachedPatternMatcher() {
    }

    public static PatternMatcher create(  ) {
        return new CachedPatternMatcher();
    }


    /**
     * lookingAt anchors the match at the start of the input. A full match returns true, and a
     * prefix-only match returns allowPrefix. For example, pattern \d{3} on 12345 matches only 123,
     * so the result is allowPrefix.
     */
    private static boolean matchPattern(CharSequence input, Pattern pattern, boolean allowPrefix) {
        final Matcher matcher = pattern.matcher(input);

        if (!matcher.lookingAt()) return false;
        if (matcher.matches()) return true;
        return allowPrefix;
    }

    @Override
    public boolean matches(CharSequence charSequence, PhoneNumberDesc patternSource, boolean allowPrefix) {
        final String source = patternSource.getNationalNumberPattern();
        // An empty pattern source always returns false and is never compiled.
        if (source.length() == 0) return false;
        return matchPattern(charSequence, this.cache.getPattern(source), allowPrefix);
    }
}
