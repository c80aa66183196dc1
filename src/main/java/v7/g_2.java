package v7;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class g_2 extends q_2 {
    public static List c(Object... values) {
        return i_2.c(values);
    }

    public static List d(List list) {
        return i_2.d(list);
    }

    public static void e() {
        i_2.e();
    }

    public static int f(Iterable iterable, int i) {
        return j_2.f(iterable, i);
    }

    public static boolean g(Collection collection, Iterable elements) {
        return n_2.g(collection, elements);
    }

    public static List h(Collection collection, Object element) {
        return q_2.h(collection, element);
    }

    public static List j(Iterable iterable) {
        return q_2.j(iterable);
    }

    public static List l(Collection collection) {
        return q_2.l(collection);
    }

    public static Set m(Iterable iterable) {
        return q_2.m(iterable);
    }

    public static List n(Iterable iterable, Iterable other) {
        return q_2.n(iterable, other);
    }
}
