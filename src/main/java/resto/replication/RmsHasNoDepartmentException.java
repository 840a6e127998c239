/*
 * Thrown when a restaurant server's department is asked for but the server has none (a chain
 * server, or a restaurant server not yet set up).
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class RmsHasNoDepartmentException extends RestoException {

    public RmsHasNoDepartmentException(@NotNull String message) {
        super(message);
    }
}
