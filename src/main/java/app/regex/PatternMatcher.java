package app.regex;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

/**
 * Matches input against a pattern source. Implementations decide how the compiled patterns are
 * obtained or reused.
 */
public interface PatternMatcher {

    /**
     * Tells you whether the given char sequence matched the provided regex source.
     *
     * @param charSequence the char sequence to test.
     * @param patternSource the pattern source.
     * @param allowPrefix whether to allow not matching the entire input.
     * @return true if the whole input matched, or if only a prefix matched and allowPrefix is set.
     */
    public boolean matches(CharSequence charSequence, PhoneNumberDesc patternSource, boolean allowPrefix);
}
