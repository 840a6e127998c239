/*
 * Base of the product tree entities uploaded to the cloud service (products and product groups):
 * id and name.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractProductTreeEntityUpload {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;

    protected AbstractProductTreeEntityUpload(@NotNull UUID id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }
}
