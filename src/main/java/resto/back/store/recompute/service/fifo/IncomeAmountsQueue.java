/*
 * A row of income amounts laid end to end on one axis, with a cursor on that axis. The cursor is
 * told as the index of the amount it stands in and its position from the start of that amount;
 * before the first amount the index is -1 and the position negative, at or past the end of the
 * last one the index is the count of amounts. A boundary belongs to the amount that starts there.
 * Moves may report each stretch they cross to a PositionCallback.
 */
package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class IncomeAmountsQueue {

    private final List<BigDecimal> amounts;
    /** Start of each amount on the axis; starts.get(amounts.size()) is the end of the last one. */
    private final List<BigDecimal> starts;
    /** Cursor on the axis. */
    @NotNull
    private BigDecimal cursor = BigDecimal.ZERO;

    IncomeAmountsQueue(@NotNull List<BigDecimal> amounts) {
        this.amounts = new ArrayList<>(amounts.size());
        this.starts = new ArrayList<>(amounts.size() + 1);
        this.starts.add(BigDecimal.ZERO);
        for (BigDecimal amount : amounts) {
            appendValue(amount);
        }
    }

    void appendValue(@NotNull BigDecimal amount) {
        amounts.add(amount);
        starts.add(getEnd().add(amount));
    }

    private BigDecimal getEnd() {
        return starts.get(starts.size() - 1);
    }

    void setCurrentIndexAndPosition(int index, @NotNull BigDecimal position) {
        cursor = getStart(index).add(position);
    }

    /** Start of the stretch with the given index; the stretch before the first amount starts at 0. */
    private BigDecimal getStart(int index) {
        if (index < 0)
            return BigDecimal.ZERO;
        return starts.get(Math.min(index, amounts.size()));
    }

    int getCurrentIndex() {
        return indexAt(cursor, false);
    }

    @NotNull
    BigDecimal getCurrentPosition() {
        return cursor.subtract(getStart(getCurrentIndex()));
    }

    /**
     * Index of the stretch holding the point; stretches are taken closed at the start, or, when
     * leftOpen is set (a move backwards), closed at the end. Empty amounts hold no point.
     */
    private int indexAt(@NotNull BigDecimal point, boolean leftOpen) {
        if (leftOpen ? point.signum() <= 0 : point.signum() < 0)
            return -1;
        for (int i = 0; i < amounts.size(); i++) {
            BigDecimal start = starts.get(i);
            BigDecimal end = starts.get(i + 1);
            boolean inside = leftOpen
                    ? point.compareTo(start) > 0 && point.compareTo(end) <= 0
                    : point.compareTo(start) >= 0 && point.compareTo(end) < 0;
            if (inside)
                return i;
        }
        return amounts.size();
    }

    void movePositionBy(@NotNull BigDecimal augment) {
        movePositionBy(augment, PositionCallback.EMPTY);
    }

    /** Moves the cursor, reporting each stretch crossed in the order of the move. */
    void movePositionBy(@NotNull BigDecimal augment, @NotNull PositionCallback callback) {
        BigDecimal target = cursor.add(augment);
        boolean forward = augment.signum() > 0;
        while (cursor.compareTo(target) != 0) {
            int index = indexAt(cursor, !forward);
            BigDecimal start = getStart(index);
            BigDecimal next;
            if (forward) {
                next = index >= amounts.size() ? target : starts.get(index + 1).min(target);
            } else {
                next = index < 0 ? target : starts.get(index).max(target);
            }
            callback.onPositionChanged(index, cursor.subtract(start), next.subtract(start));
            cursor = next;
        }
    }
}
