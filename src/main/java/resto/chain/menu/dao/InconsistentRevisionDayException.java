/*
 * Thrown when a differential price-list update is asked for with only one of the known revision
 * and the known day.
 */
package resto.chain.menu.dao;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class InconsistentRevisionDayException extends RestoException {

    public InconsistentRevisionDayException(@NotNull String message) {
        super(message);
    }
}
