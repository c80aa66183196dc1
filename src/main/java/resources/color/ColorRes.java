package resources.color;

/**
 * Two fixed integer identifiers, assigned once when the class initializes.
 */
public final class ColorRes {

    public static final int colorPrimary;
    public static final int colorAccent;

    static {
        colorPrimary = 2131099699;
        colorAccent = 2131100262;
    }
}
