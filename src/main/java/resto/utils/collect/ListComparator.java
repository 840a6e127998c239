/*
 * Orders lists lexicographically: elements are compared pairwise with the supplied comparator, or
 * by their natural ordering when none was given, and the first nonzero result decides.
 */
package resto.utils.collect;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Comparator для сравнения списков объектов.
 *
 */
public class ListComparator<T> implements Comparator<List<? extends T>> {

    private final Comparator<T> comparator;

    public ListComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    /**
     * Without a comparator, elements must implement Comparable; otherwise the comparison throws a
     * RuntimeException that names the class.
     */
    public ListComparator() {
        this.comparator = null;
    }

    public @SuppressWarnings("unchecked") Comparator getComparator() {
        return comparator != null ? comparator : new Comparator() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Comparable) {
                    return ((Comparable)o1).compareTo(o2);
                } else {
                    throw new RuntimeException(o1.getClass() + " should implement comparable");
                }
            }
        };
    }

    /**
     * Example: [1, 2] against [1, 2, 3] passes two equal pairs, then finds it1 exhausted while it2
     * has more, and returns -1; with the arguments swapped it returns 1 at the missing third
     * element.
     */
    @Override public int compare(List<? extends T> o1, List<? extends T> o2) {
        final Iterator<?> it1 = o1.iterator();
        final Iterator<?> it2 = o2.iterator();

        while (it1.hasNext()) {
            final Object e1 = it1.next();

            if (!it2.hasNext()) {
                return 1;
            }

            final Object e2 = it2.next();
            //noinspection unchecked
            final int r = getComparator().compare(e1, e2);

            if (r != 0) {
                return r;
            }
        }
        return it2.hasNext() ? -1 : 0;
    }

}
