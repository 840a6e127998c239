/*
 * Imports foreign-trade nomenclature codes received from the franchise: name, code and the
 * marking flags.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.franchise.dto.OuterEconomicActivityNomenclatureCodeDto;
import resto.front.business.OuterEconomicActivityNomenclatureCode;

/**
 * Maps a foreign-trade nomenclature code DTO onto a local entity. create builds it under a new
 * local id from five DTO values: name, code, marked, allow-skip-mark-scan and system. update
 * copies the same five values onto an existing one.
 */
public class OuterEconomicActivityNomenclatureCodeImporter extends FranchiseEntityImporter<OuterEconomicActivityNomenclatureCodeDto, OuterEconomicActivityNomenclatureCode> {

    public OuterEconomicActivityNomenclatureCodeImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, OuterEconomicActivityNomenclatureCode.class);
    }

    @Override
    @NotNull
    protected OuterEconomicActivityNomenclatureCode create(@NotNull OuterEconomicActivityNomenclatureCodeDto dto) {
        // The two trailing false arguments are constants, not DTO values. update never touches
        // them, so later imports leave whatever they hold.
        return new OuterEconomicActivityNomenclatureCode(Guid.next(), dto.getName(), dto.getOuterEanCode(),
                dto.isMarked(), dto.isAllowSkipMarkScan(), dto.isSystem(), false, false);
    }

    @Override
    protected void update(@NotNull OuterEconomicActivityNomenclatureCode entity, @NotNull OuterEconomicActivityNomenclatureCodeDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setOuterEanCode(dto.getOuterEanCode());
        entity.setIsMarked(dto.isMarked());
        entity.setIsAllowSkipMarkScan(dto.isAllowSkipMarkScan());
        entity.setSystem(dto.isSystem());
    }
}
