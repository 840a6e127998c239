/*
 * Base of the product tree entities uploaded to the cloud service (products and product groups):
 * id, name, deleted flag, code, description and order.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractProductTreeEntityUpload {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;
    private boolean deleted;
    @Nullable
    private String code;
    @Nullable
    private String description;
    private int order;

    protected AbstractProductTreeEntityUpload(@NotNull UUID id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
