/*
 * Imports alcohol classes received from the franchise: code, name, description and their group,
 * which comes inside the class DTO and is imported with it.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.alcohol.AlcoholClass;
import resto.back.store.alcohol.AlcoholClassGroup;
import resto.db.Guid;
import resto.franchise.dto.AlcoholClassDto;

public class AlcoholClassImporter extends FranchiseEntityImporter<AlcoholClassDto, AlcoholClass> {

    public AlcoholClassImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, AlcoholClass.class);
    }

    @Override
    @NotNull
    protected AlcoholClass create(@NotNull AlcoholClassDto dto) {
        return new AlcoholClass(Guid.next(), dto.getCode(), dto.getName(), null, importGroup(dto));
    }

    @Override
    protected void update(@NotNull AlcoholClass entity, @NotNull AlcoholClassDto dto) {
        entity.setCode(dto.getCode());
        entity.setNameLocal(dto.getName());
        entity.setDescription(dto.getDescription());
        entity.setAlcoholClassGroup(importGroup(dto));
    }

    /**
     * Группа класса приходит внутри DTO класса и импортируется вместе с ним.
     */
    @NotNull
    private AlcoholClassGroup importGroup(@NotNull AlcoholClassDto dto) {
        return new AlcoholClassGroupImporter(generator).importEntity(dto.getAlcoholClassGroup());
    }
}
