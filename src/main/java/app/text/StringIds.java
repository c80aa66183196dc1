package app.text;

public final class StringIds {
    public static final int today;
    public static final int prepositionAt;
    public static final int yesterday;

    static {
        // These are fixed Android resource ids that must match the app's generated resource
        // values.
        prepositionAt = 2131886189;
        today = 2131886831;
        yesterday = 2131886835;
    }
}
