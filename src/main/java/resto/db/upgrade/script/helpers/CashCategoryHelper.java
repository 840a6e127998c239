/*
 * Builds CashFlowCategory XML entities for upgrade scripts, each with an id derived from a
 * localized message's resource id, a localized name, an optional parent and the fixed type
 * OPERATIONAL.
 */
package resto.db.upgrade.script.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

public class CashCategoryHelper {

    @NotNull
    public static XMLEntity createCashFlowCategory(@NotNull String code, @NotNull LocalizedMessages resId) {
        // With no parent resource id, the category is created as a root, with parentCategory set
        // to null.
        return createCashFlowCategory(code, resId, null);
    }

    @NotNull
    public static XMLEntity createCashFlowCategory(@NotNull String code, @NotNull LocalizedMessages resEnum, @Nullable String parentResId) {
        final XMLEntity entity = XMLEntity.newEntity("CashFlowCategory", Guid.named(resEnum.getResId()));
        entity.createProperty("code").setStringValue(code);
        entity.createProperty("name").setStringValue(LocalizationUtil.getMessage(resEnum));
        if(parentResId == null) {
            entity.createProperty("parentCategory").makeNull();
        } else {
            entity.createProperty("parentCategory").setReferenceValue(Guid.named(parentResId), "CashFlowCategory");
        }
        entity.createProperty("type").setStringValue("OPERATIONAL");
        return entity;
    }
}
