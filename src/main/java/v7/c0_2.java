package v7;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class c0_2 {
    public static Set d(Object... elements) {
        return SetsKt.setOf(elements);
    }
}
