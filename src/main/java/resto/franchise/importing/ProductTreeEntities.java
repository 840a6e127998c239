/*
 * Copies the nomenclature fields shared by products and product groups from a received DTO: name,
 * article, code, description, parent group, accounting category, foreign-trade nomenclature code,
 * and the product category and tax category when the sender replicated those fields.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AccountingCategory;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.franchise.dto.ProductTreeEntityDto;
import resto.front.business.OuterEconomicActivityNomenclatureCode;

final class ProductTreeEntities {

    private ProductTreeEntities() {
    }

    static void update(@NotNull FranchiseImportEntityGenerator generator, @NotNull ProductTreeEntity entity,
                       @NotNull ProductTreeEntityDto dto, boolean categoryReplicated, boolean taxCategoryReplicated) {
        entity.setNameLocal(dto.getName());
        entity.setNum(dto.getNum());
        if (dto.getCode() != null) {
            entity.setCode(dto.getCode());
        }
        entity.setDescription(dto.getDescription());
        entity.setParent(generator.getEntity(ProductGroup.class, dto.getParent()));
        AccountingCategory accountingCategory = generator.getEntity(AccountingCategory.class, dto.getAccountingCategory());
        if (accountingCategory != null) {
            entity.setAccountingCategory(accountingCategory);
        }
        entity.setOuterEconomicActivityNomenclatureCode(
                generator.getEntity(OuterEconomicActivityNomenclatureCode.class, dto.getOuterEconomicActivityNomenclatureCode()));
        if (categoryReplicated) {
            entity.setCategory(generator.getEntity(ProductCategory.class, dto.getProductCategory()));
        }
        if (taxCategoryReplicated) {
            entity.setTaxCategory(generator.getEntity(TaxCategory.class, dto.getTaxCategory()));
        }
    }
}
