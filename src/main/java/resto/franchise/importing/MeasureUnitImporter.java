/*
 * Imports measure units received from the franchise: names, code, main-unit and system flags. The
 * local unit keeps the franchise id as its own id.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.MeasureUnit;
import resto.db.Guid;
import resto.franchise.dto.MeasureUnitDto;

public class MeasureUnitImporter extends FranchiseEntityImporter<MeasureUnitDto, MeasureUnit> {

    public MeasureUnitImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, MeasureUnit.class);
    }

    @Override
    @NotNull
    protected MeasureUnit create(@NotNull MeasureUnitDto dto) {
        return new MeasureUnit(Guid.fromUUID(dto.getId()), dto.getFullName());
    }

    @Override
    protected void update(@NotNull MeasureUnit entity, @NotNull MeasureUnitDto dto) {
        entity.setFullNameLocal(dto.getFullName());
        entity.setMainUnit(dto.isMainUnit());
        entity.setCode(dto.getCode());
        entity.setSystem(dto.isSystem());
        entity.setSystemName(dto.getSystemName());
    }
}
