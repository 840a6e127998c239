/*
 * Thrown when an income cannot be placed into the FIFO queue of an EGAIS batch because a later
 * income of that batch has already been written off. It keeps the date of the rejected income.
 */
package resto.external.egais;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class EgaisFifoException extends RestoException {

    @NotNull
    private final Date date;

    public EgaisFifoException(@NotNull Date date, @NotNull String message) {
        super(message);
        this.date = date;
    }

    @NotNull
    public Date getDate() {
        return date;
    }
}
