/*
 * Product group upload DTO carrying only the id and name handled by its base class.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * DTO для загрузки группы продуктов.
 */
public class ProductsGroupUpload extends AbstractProductTreeEntityUpload {

    public ProductsGroupUpload(@NotNull UUID id, @NotNull String name) {
        super(id, name);
    }

}
