/*
 * Imports tax categories received from the franchise: name, VAT percent and the scheduled VAT
 * percent with the date it takes effect.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.franchise.dto.TaxCategoryDto;

public class TaxCategoryImporter extends FranchiseEntityImporter<TaxCategoryDto, TaxCategory> {

    public TaxCategoryImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, TaxCategory.class);
    }

    @Override
    @NotNull
    protected TaxCategory create(@NotNull TaxCategoryDto dto) {
        return new TaxCategory(dto.getVatPercent());
    }

    @Override
    protected void update(@NotNull TaxCategory entity, @NotNull TaxCategoryDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setVatPercentRaw(dto.getVatPercent());
        entity.setNextVatPercent(dto.getNextVatPercent());
        entity.setNextDateTimeFrom(dto.getNextDateTimeFrom());
    }
}
