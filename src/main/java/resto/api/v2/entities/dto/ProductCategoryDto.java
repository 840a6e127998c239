/*
 * A product category as the v2 products API reads and writes it: id, name and deleted flag.
 * Jackson reads and writes the fields directly.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.db.ConstructorWithoutArgs;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ProductCategoryDto {

    @Nullable
    private UUID id;

    private String name;

    private boolean deleted;

    @ConstructorWithoutArgs
    protected ProductCategoryDto() {
    }

    public ProductCategoryDto(@NotNull ProductCategory category) {
        this.id = category.getId().toUUID();
        this.name = category.getName();
        this.deleted = category.isDeleted();
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
