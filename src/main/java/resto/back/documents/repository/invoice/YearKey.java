/*
 * A key that is only valid within a calendar year: the year and the key itself.
 */
package resto.back.documents.repository.invoice;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable hash-map key, as in InvoicesLoader; equality and hash cover both the year and the
 * key, so one key in two years stays two entries.
 */
public final class YearKey<T> {

    private final int year;
    @NotNull
    private final T key;

    public YearKey(int year, @NotNull T key) {
        this.year = year;
        this.key = key;
    }

    public int getYear() {
        return year;
    }

    @NotNull
    public T getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Only the raw class is checked, so with erased generics two YearKeys with equal year and
        // equal keys match whatever their declared type argument.
        if (!(o instanceof YearKey))
            return false;
        YearKey<?> that = (YearKey<?>) o;
        return year == that.year && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, key);
    }

    @Override
    public String toString() {
        // The year and the key's own toString are joined by a colon.
        return year + ":" + key;
    }
}
