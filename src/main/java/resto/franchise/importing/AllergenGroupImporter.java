/*
 * Imports allergen groups received from the franchise: name and code.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AllergenGroup;
import resto.db.Guid;
import resto.franchise.dto.AllergenGroupDto;

/**
 * Importer for AllergenGroupDto. importEntity finds the local copy by franchise id, or creates
 * one, before update runs.
 */
public class AllergenGroupImporter extends FranchiseEntityImporter<AllergenGroupDto, AllergenGroup> {

    public AllergenGroupImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, AllergenGroup.class);
    }

    @Override
    @NotNull
    protected AllergenGroup create(@NotNull AllergenGroupDto dto) {
        // Fresh local Guid. The franchise ids are stored on the entity after update.
        return new AllergenGroup(Guid.next(), dto.getCode(), dto.getName());
    }

    @Override
    protected void update(@NotNull AllergenGroup entity, @NotNull AllergenGroupDto dto) {
        // Name and code are overwritten on each import, even though create already set them.
        entity.setNameLocal(dto.getName());
        entity.setCode(dto.getCode());
    }
}
