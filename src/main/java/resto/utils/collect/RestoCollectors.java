/*
 * Builds a sequential stream collector that drops elements a comparator deems equal to one already
 * kept. It keeps either the first or the last of each equal group, then copies the survivors into
 * a caller-supplied collection.
 */
package resto.utils.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.function.Supplier;
import java.util.stream.Collector;

import lombok.val;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class RestoCollectors {

  /**
   * Collects unique elements of {@link Stream} into a {@link Collection} specified by factory.
   * Comparison is performed by compose function which can be obtained via static methods
   * {@link Comparator#comparing(Function)} and {@link Comparator#thenComparing(Function)} or by direct
   * implementation.
   *
   * @param collectionFactory {@link Collection} constructor (e.g. ArrayList::new)
   * @param comparator function to compute composite element and to remove duplicates
   * @param firstHasPriority when 2 or more elements have equal composition function values, true means first element has priority, false means last element has priority
   * @param <T> Element type
   * @param <C> Container type
   * @return {@link Collection} of unique elements
   */
  public static <T, C extends Collection<T>> Collector<T, ArrayList<T>, C> toCollectionOfUnique(
          @NotNull Supplier<C> collectionFactory,
          @NotNull Comparator<T> comparator,
          boolean firstHasPriority) {
    // The ArrayList accumulator keeps first-seen order, and each new element is compared against
    // every kept one. Collecting n elements therefore costs up to n squared comparisons.
    return Collector.of(
        ArrayList::new,
        (list, nextElement) -> {
          val listIterator = list.listIterator();
          var foundEqual = false;

          while (listIterator.hasNext()) {
            val existingElement = listIterator.next();
            // Duplicates are decided only by the comparator returning zero; equals is never
            // consulted.
            if (comparator.compare(existingElement, nextElement) == 0) {
              foundEqual = true;
              if (!firstHasPriority) {
                // A later duplicate takes the earlier one's slot, so its position stays that of
                // the first occurrence. For example, with a comparator on the letter, a1, b, a2
                // give [a1, b] when first has priority and [a2, b] otherwise.
                listIterator.set(nextElement);
              }
              break;
            }
          }

          if (!foundEqual) {
            list.add(nextElement);
          }
        },
        (list1, list2) -> {
          // The combiner always throws, so a parallel stream fails once partial results must be
          // merged.
          throw RestoException.format("Parallel streams are not supported");
        },
        list -> {
          // If the factory yields a set or sorted collection, its own rules may drop or reorder
          // elements further.
          val collection = collectionFactory.get();
          collection.addAll(list);
          return collection;
        }
    );
  }
  
}
