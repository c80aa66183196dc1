package v7;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class g_2 {
    public static List c(Object... values) {
        return CollectionsKt.listOf(values);
    }

    public static List d(List list) {
        return CollectionsKt.optimizeReadOnlyList(list);
    }

    public static void e() {
        CollectionsKt.throwIndexOverflow();
    }

    public static int f(Iterable iterable, int i) {
        return CollectionsKt.collectionSizeOrDefault(iterable, i);
    }

    public static boolean g(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }

    public static List h(Collection collection, Object element) {
        return CollectionsKt.plus(collection, element);
    }

    public static List j(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static List l(Collection collection) {
        return CollectionsKt.toMutableList(collection);
    }

    public static Set m(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }

    public static List n(Iterable iterable, Iterable other) {
        return CollectionsKt.plus(iterable, other);
    }
}
