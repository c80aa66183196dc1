/*
 * Forwards the varargs elements to Kotlin's SetsKt.setOf to build a set.
 */
package v7;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetsFacade {
    public static Set setOf(Object... elements) {
        return SetsKt.setOf(elements);
    }
}
