/*
 * Selects the keys whose turn is on the given day of a cycle of divider days: the key hash modulo the
 * divider equals the day number modulo the divider, so every key comes once per cycle and the keys
 * are spread over its days.
 */
package resto.db.upgrade;

import java.time.LocalDate;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class CyclicKeyDayPredicate implements Predicate<CyclicKey> {

    private final int divider;
    private final long day;

    public CyclicKeyDayPredicate(int divider, @NotNull LocalDate date) {
        if (divider <= 0) {
            throw new IllegalArgumentException("Divider must be positive: " + divider);
        }
        this.divider = divider;
        this.day = Math.floorMod(date.toEpochDay(), divider);
    }

    @Override
    public boolean test(CyclicKey key) {
        return Math.floorMod(key.getKeyHashCode(), divider) == day;
    }
}
