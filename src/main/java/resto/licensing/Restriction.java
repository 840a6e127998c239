/*
 * An immutable pair of an integer id and an arbitrary threshold value. Equality and hash use both
 * parts, but toString prints only the threshold.
 */
package resto.licensing;

import java.util.Date;
import java.util.Objects;

import resto.db.DataClass;

/**
 * Ограничение с идентификатором и пороговым значением
 */
@DataClass(convert = false)
public class Restriction {
    private final int id;
    private final Object threshold;

    /**
     * Leaves id at 0 and the threshold null.
     */
    protected Restriction() {
        this.id = 0;
        this.threshold = null;
    }

    public Restriction(int id, Object threshold) {
        this.id = id;
        this.threshold = threshold;
    }

    public int getId() {
        return id;
    }

    public Object getThreshold() {
        return threshold;
    }

    @Override
    public int hashCode() {
        // A null threshold adds 0. For example, id 3 with a null threshold hashes to 93.
        return 31 * id + ((threshold == null) ? 0 : threshold.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Restriction)) return false;

        Restriction castedOther = (Restriction) other;
        if (this.id != castedOther.id) return false;
        return Objects.equals(this.threshold, castedOther.threshold);
    }

    @Override
    public String toString() {
        // %<tT reuses the same Date, so a Date prints as date then time, e.g. "2020-01-31
        // 13:05:00". Other values go through String.valueOf, so null prints "null".
        return threshold instanceof Date
                ? String.format("%tF %<tT", (Date) threshold)
                : String.valueOf(threshold);
    }
}
