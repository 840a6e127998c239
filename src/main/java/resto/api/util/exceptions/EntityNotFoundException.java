/*
 * Unchecked JAX-RS not-found exception that carries a required, non-null message.
 */
package resto.api.util.exceptions;

import javax.ws.rs.NotFoundException;

import org.jetbrains.annotations.NotNull;

public class EntityNotFoundException extends NotFoundException {
    public EntityNotFoundException(@NotNull String message) {
        super(message);
    }
}
