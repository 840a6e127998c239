/*
 * An iterator over several iterators one after another; iterators can be appended while it is in
 * use, and each is consumed only when reached.
 */
package resto.utils.collect;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

public class UnionIterator<T> implements Iterator<T> {

    private final Deque<Iterator<? extends T>> iterators = new ArrayDeque<>();
    @NotNull
    private Iterator<? extends T> current = Collections.emptyIterator();

    public void append(@NotNull Iterator<? extends T> iterator) {
        iterators.addLast(iterator);
    }

    @Override
    public boolean hasNext() {
        while (!current.hasNext()) {
            if (iterators.isEmpty()) {
                return false;
            }
            current = iterators.removeFirst();
        }
        return true;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    @Override
    public void remove() {
        current.remove();
    }
}
