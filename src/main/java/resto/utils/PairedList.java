/*
 * Presents two equally sized lists as one list of Pair values matched by index, so element i pairs
 * the i-th item of each list. The constructor stores the given lists themselves, so set, add and
 * remove write through to both backing lists at the same index and keep them aligned. Iteration
 * and search come from AbstractList, built on get and size.
 */
package resto.utils;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PairedList<First, Second> extends AbstractList<Pair<First, Second>> {
    @NotNull
    private final List<First> firstList;
    @NotNull
    private final List<Second> secondList;

    /**
     * Rejects lists of different lengths up front, so every index below size() is valid in both
     * lists.
     */
    public PairedList(@NotNull List<First> firstList, @NotNull List<Second> secondList) throws IllegalArgumentException {
        if (firstList.size() != secondList.size()) {
            throw Exceptions.illegalArgument("List sizes do not match: %d != %d", Integer.valueOf(firstList.size()), Integer.valueOf(secondList.size()));
        }
        this.firstList = firstList;
        this.secondList = secondList;
    }

    @NotNull
    public List<First> getFirstList() {
        return this.firstList;
    }

    @NotNull
    public List<Second> getSecondList() {
        return this.secondList;
    }

    @Override
    public Pair<First, Second> get(int index) {
        return new Pair<>(this.firstList.get(index), this.secondList.get(index));
    }

    @Override
    public int size() {
        return Math.min(this.firstList.size(), this.secondList.size());
    }

    @Override
    public Pair<First, Second> set(int index, Pair<First, Second> element) {
        checkSecondSize(index);
        // Writes both halves at the same index and returns a new Pair of the values each list held
        // before.
        return new Pair<>(this.firstList.set(index, element.getFirst()), this.secondList.set(index, element.getSecond()));
    }

    @Override
    public void add(int index, Pair<First, Second> pair) {
        // appending at index == size is allowed
        checkSecondSize(index - 1);
        this.firstList.add(index, pair.getFirst());
        this.secondList.add(index, pair.getSecond());
    }

    @Override
    public Pair<First, Second> remove(int index) {
        checkSecondSize(index);
        return new Pair<>(this.firstList.remove(index), this.secondList.remove(index));
    }

    /**
     * Checks only against the second list's length; the exception message reports size(), the
     * smaller of the two lengths.
     */
    private void checkSecondSize(int index) {
        if (index >= this.secondList.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
    }
}
