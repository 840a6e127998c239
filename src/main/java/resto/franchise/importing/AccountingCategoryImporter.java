/*
 * Imports accounting categories of products received from the franchise: name, code and system flag.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AccountingCategory;
import resto.db.Guid;
import resto.franchise.dto.AccountingCategoryDto;

/**
 * Importer for AccountingCategoryDto. The base importEntity calls create only when no local copy
 * is found, and then always calls update.
 */
public class AccountingCategoryImporter extends FranchiseEntityImporter<AccountingCategoryDto, AccountingCategory> {

    public AccountingCategoryImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, AccountingCategory.class);
    }

    @Override
    @NotNull
    protected AccountingCategory create(@NotNull AccountingCategoryDto dto) {
        // A new category gets a fresh local Guid, not the franchise id. importEntity records the
        // franchise ids afterwards.
        return new AccountingCategory(Guid.next(), dto.getCode(), dto.getName());
    }

    @Override
    protected void update(@NotNull AccountingCategory entity, @NotNull AccountingCategoryDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setCode(dto.getCode());
        // The system flag is set only here, which also covers newly created categories because
        // update runs after create.
        entity.setSystem(dto.isSystem());
    }
}
