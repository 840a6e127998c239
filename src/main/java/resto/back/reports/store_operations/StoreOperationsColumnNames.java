/*
 * Columns of the store operations report whose captions a saved report configuration may rename.
 * Each value names one field of a report row.
 */
package resto.back.reports.store_operations;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Each constant hands its Russian caption to the constructor. The SECONDARY_ constants describe
 * the counterpart side of an operation: the corresponding store or account, and the dish or
 * preparation with its amount and price. The unprefixed ones describe the primary store and its
 * ingredient.
 */
@DataClassEntityField
public enum StoreOperationsColumnNames implements LocalizableName {
    OPERATIONAL_DATE("Учетный день"),
    DATE("Дата"),
    DOCUMENT_NUM("Номер документа"),
    DOCUMENT_TYPE("Тип документа"),
    OPERATION_TYPE("Тип операции"),
    DOCUMENT_COMMENT("Комментарий"),
    /**
     * DOCUMENT_SUM is captioned as the sum of the whole document, while SUM is captioned as the
     * row's own sum.
     */
    DOCUMENT_SUM("Сумма документа"),
    /**
     * One column, captioned incoming/outgoing, holds the direction of the row.
     */
    INCOMING("Приход/Расход"),
    PRIMARY_STORE("Склад"),
    SECONDARY_ACCOUNT("Корреспондирующий склад/счет"),
    SECONDARY_COUNTERAGENT("Контрагент"),
    PRODUCT("Ингредиент"),
    PRODUCT_GROUP("Группа товара"),
    PRODUCT_CATEGORY("Категория товара"),
    AMOUNT("Количество"),
    ESTIMATED_PURCHASE_PRICE("Оценочная закупочная цена"),
    SUM("Сумма"),
    NDS_PERCENT("Ставка НДС"),
    SUM_NDS("Сумма НДС"),
    SUM_WITHOUT_NDS("Сумма без НДС"),
    COST("Себестоимость"),
    SECONDARY_PRODUCT("Блюдо/заготовка"),
    SECONDARY_PRODUCT_GROUP("Группа блюда/заготовки"),
    SECONDARY_PRODUCT_CATEGORY("Категория блюда/заготовки"),
    SECONDARY_AMOUNT("Количество блюда/заготовки"),
    SECONDARY_ESTIMATED_PURCHASE_PRICE("Оценочная закупочная цена блюда/заготовки");

    StoreOperationsColumnNames(@NotNull String name) {
    }
}
