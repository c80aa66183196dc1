package v7;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class CollectionFacadesTest {

  @Test public void listAndSetHelpersBuildKotlinCollections() {
    List<Object> list = g_2.c(1, 2, 2);
    assertEquals(Arrays.asList(1, 2, 2), list);
    assertEquals(Arrays.asList(1, 2, 2, 3), g_2.h(list, 3));
    assertEquals(Arrays.asList(1, 2, 2, 4), g_2.n(list, Collections.singletonList(4)));
    assertEquals(new LinkedHashSet<>(Arrays.asList(1, 2)), g_2.m(list));
    assertEquals(3, g_2.f(list, 10));
    assertEquals(10, g_2.f(() -> list.iterator(), 10));
    List<Object> mutable = g_2.l(list);
    g_2.g(mutable, Arrays.asList(5, 6));
    assertEquals(Arrays.asList(1, 2, 2, 5, 6), mutable);
    assertEquals(Collections.emptyList(), g_2.d(new ArrayList<>()));
    assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), c0_2.d("a", "b", "a"));
  }
}
