/*
 * An EGAIS document that works on one balance register, the store or the shop floor.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;

public interface WithEgaisRegister {

    @NotNull
    EgaisRegister getEgaisRegister();
}
