package resources;

/**
 * Four fixed integer identifiers, assigned in a static block, so they are not compile-time
 * constants and cannot be switch case labels.
 */
public final class DrawableIds {

    public static final int iconFirst;
    public static final int iconSecond;
    public static final int iconThird;
    public static final int iconFourth;

    static {
        iconFirst = 2130837531;
        iconSecond = 2130837532;
        iconThird = 2130837533;
        iconFourth = 2130837534;
    }
}
