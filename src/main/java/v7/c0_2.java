package v7;

import java.util.Set;

public final class c0_2 extends f0_2 {
    public static Set d(Object... elements) {
        return e0_2.d(elements);
    }
}
