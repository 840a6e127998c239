/*
 * Lists the columns of a discount card CSV import. Each constant writes its cell onto a
 * DiscountCard. DISCOUNT and PRICE_CATEGORY turn names and codes into entities through the
 * importer's lookups.
 */
package resto.transfer.csv.crm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCard;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;

public enum DiscountCardFormat implements FieldImporter<DiscountCard, DiscountCardImporter> {
    /** Номер карты. */
    NUMBER("Номер карты (уникален, при наличии карты с таким же номером - будет обновлена)") {
        // Left empty because the importer reads this column as the row key and builds new cards
        // from it.
        @Override
        public void updateObject(@NotNull DiscountCard object, String value, DiscountCardImporter assistant, Map<Field, String> rowContext) {
            // do nothing: the card number is the key
        }
    },
    
    /** ФИО владельца карты. */
    NAME("ФИО владельца карты") {
        @Override
        public void updateObject(@NotNull DiscountCard object, String value, DiscountCardImporter assistant, Map<Field, String> rowContext) {
            object.setOwnerName(value);
        }
    },
    
    /** Название скидки. */
    DISCOUNT("Название скидки назначаемой карте. Скидка должна существовать в системе.") {
        @Override
        public void updateObject(@NotNull DiscountCard object, String value, DiscountCardImporter assistant, Map<Field, String> rowContext) {
            // An unknown name, or duplicated type names, makes the lookup throw, so the row fails
            // instead of leaving the type unset.
            object.setType(assistant.getDiscountCardType(value));
        }

        @Override
        public String getChoiceCategory() {
            // Returns the same category as PRICE_CATEGORY, which groups the two columns so that a
            // choice can be made between them.
            return DISCOUNT_OR_PRICE_CATEGORY;
        }
    },

    /** Ценовая категория. */
    PRICE_CATEGORY("Код ценовой категории.") {
        @Override
        public void updateObject(@NotNull DiscountCard object, String priceCategoryCode, DiscountCardImporter assistant, Map<Field, String> rowContext) {
            // Like DISCOUNT, an unknown code makes the lookup throw instead of leaving the
            // category unset.
            object.setPriceCategory(assistant.getPriceCategory(priceCategoryCode));
        }

        @Override
        public String getChoiceCategory() {
            return DISCOUNT_OR_PRICE_CATEGORY;
        }
    },
    ;

    /** Название категории изменяемых полей для возможности выбора хотя бы одного. */
    public static final String DISCOUNT_OR_PRICE_CATEGORY = "DISCOUNT_OR_PRICE_CATEGORY";

    DiscountCardFormat(String description) {
    }

    @Override
    public boolean isRequired() {
        // Every column reports itself as required, including the two that also belong to a choice
        // category.
        return true;
    }

    @Override
    public String getChoiceCategory() {
        // Null means the column belongs to no choice category; only DISCOUNT and PRICE_CATEGORY
        // override this.
        return null;
    }
}
