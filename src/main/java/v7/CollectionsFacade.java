/*
 * Static forwarders to the Kotlin standard library's CollectionsKt for Java callers, using raw
 * types; each method passes its arguments on unchanged and returns the Kotlin result.
 */
package v7;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class CollectionsFacade {
    /**
     * The varargs array is passed on as Kotlin's vararg, so the list holds the values themselves.
     */
    public static List listOf(Object... values) {
        return CollectionsKt.listOf(values);
    }

    public static List optimizeReadOnlyList(List list) {
        return CollectionsKt.optimizeReadOnlyList(list);
    }

    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }

    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }

    /**
     * Returns a new list of the collection's elements followed by element, and leaves the
     * collection as it was.
     */
    public static List plusElement(Collection collection, Object element) {
        return CollectionsKt.plus(collection, element);
    }

    public static List toList(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static List toMutableList(Collection collection) {
        return CollectionsKt.toMutableList(collection);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }

    /**
     * Returns a new list with iterable's elements followed by other's.
     */
    public static List plus(Iterable iterable, Iterable other) {
        return CollectionsKt.plus(iterable, other);
    }
}
