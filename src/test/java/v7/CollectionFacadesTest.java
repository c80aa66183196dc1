/*
 * Checks the CollectionsFacade and SetsFacade helpers against plain Java collections. listOf keeps
 * duplicates. plus and plusElement return extended copies and leave the list as it was, which the
 * later size of 3 confirms. toSet and setOf drop duplicates. collectionSizeOrDefault gives a
 * Collection's size. optimizeReadOnlyList turns an empty list into an empty list.
 */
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
    List<Object> list = CollectionsFacade.listOf(1, 2, 2);
    assertEquals(Arrays.asList(1, 2, 2), list);
    assertEquals(Arrays.asList(1, 2, 2, 3), CollectionsFacade.plusElement(list, 3));
    assertEquals(Arrays.asList(1, 2, 2, 4), CollectionsFacade.plus(list, Collections.singletonList(4)));
    assertEquals(new LinkedHashSet<>(Arrays.asList(1, 2)), CollectionsFacade.toSet(list));
    assertEquals(3, CollectionsFacade.collectionSizeOrDefault(list, 10));
    // A lambda Iterable is not a Collection, so its size is not known and the default of 10 comes
    // back.
    assertEquals(10, CollectionsFacade.collectionSizeOrDefault(() -> list.iterator(), 10));
    // addAll appends to the mutable copy, after its three elements.
    List<Object> mutable = CollectionsFacade.toMutableList(list);
    CollectionsFacade.addAll(mutable, Arrays.asList(5, 6));
    assertEquals(Arrays.asList(1, 2, 2, 5, 6), mutable);
    assertEquals(Collections.emptyList(), CollectionsFacade.optimizeReadOnlyList(new ArrayList<>()));
    assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), SetsFacade.setOf("a", "b", "a"));
  }
}
