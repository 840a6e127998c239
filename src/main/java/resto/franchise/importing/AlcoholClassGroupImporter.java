/*
 * Imports alcohol class groups received from the franchise: name and alcohol type.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.alcohol.AlcoholClassGroup;
import resto.db.Guid;
import resto.franchise.dto.AlcoholClassGroupDto;

/**
 * Importer for AlcoholClassGroupDto. AlcoholClassImporter also calls it directly to import the
 * group nested in a class DTO.
 */
public class AlcoholClassGroupImporter extends FranchiseEntityImporter<AlcoholClassGroupDto, AlcoholClassGroup> {

    public AlcoholClassGroupImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, AlcoholClassGroup.class);
    }

    @Override
    @NotNull
    protected AlcoholClassGroup create(@NotNull AlcoholClassGroupDto dto) {
        // Fresh local Guid. Name and type are set again by update, which importEntity runs next.
        return new AlcoholClassGroup(Guid.next(), dto.getName(), dto.getType());
    }

    @Override
    protected void update(@NotNull AlcoholClassGroup entity, @NotNull AlcoholClassGroupDto dto) {
        entity.setNameLocal(dto.getName());
        // Type is overwritten on every import, so local changes to it do not survive.
        entity.setType(dto.getType());
    }
}
