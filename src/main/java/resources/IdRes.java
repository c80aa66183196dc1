package resources;

/**
 * Three fixed integer identifiers, set once in a static initializer.
 */
public final class IdRes {

    public static final int idFirst;
    public static final int idSecond;
    public static final int idThird;

    static {
        idFirst = 2131427330;
        idSecond = 2131427375;
        idThird = 2131427387;
    }
}
