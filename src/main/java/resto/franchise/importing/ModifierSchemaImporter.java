/*
 * Imports modifier schemas received from the franchise: name, product scale, whether products of
 * the schema are splittable, and the modifier bindings, which replace the local ones.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ModifierSchema;
import resto.back.store.ProductScale;
import resto.db.Guid;
import resto.franchise.dto.ModifierSchemaDto;

public class ModifierSchemaImporter extends FranchiseEntityImporter<ModifierSchemaDto, ModifierSchema> {

    public ModifierSchemaImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ModifierSchema.class);
    }

    @Override
    @NotNull
    protected ModifierSchema create(@NotNull ModifierSchemaDto dto) {
        ModifierSchema schema = new ModifierSchema();
        schema.setId(Guid.next());
        return schema;
    }

    @Override
    protected void update(@NotNull ModifierSchema entity, @NotNull ModifierSchemaDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setProductScale(generator.getEntity(ProductScale.class, dto.getProductScale()));
        entity.setSplittableProduct(dto.isSplittableProduct());
        entity.getModifiers().clear();
        entity.getModifiers().addAll(ChoiceBindings.toBindings(generator, dto.getModifiers()));
    }
}
