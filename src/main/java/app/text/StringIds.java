/*
 * Holds the string resource ids for today, yesterday and the "at" preposition used by the date
 * formatters.
 */
package app.text;

import com.garvivel.remote.parental.R;

public final class StringIds {
    public static final int today;
    public static final int prepositionAt;
    public static final int yesterday;

    static {
        prepositionAt = R.string.preposition_at;
        today = R.string.today;
        yesterday = R.string.yesterday;
    }
}
