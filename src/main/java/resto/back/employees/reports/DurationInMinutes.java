/*
 * A duration in whole minutes kept in a report cell; the report's own summary adds these up. Null
 * minutes mean no time was counted.
 */
package resto.back.employees.reports;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DurationInMinutes {

    @Nullable
    private Integer minutes;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DurationInMinutes() {
    }

    public DurationInMinutes(@Nullable Integer minutes) {
        this.minutes = minutes;
    }

    @Nullable
    public Integer getMinutes() {
        return minutes;
    }

    @Override
    public String toString() {
        return String.valueOf(minutes);
    }
}
