/*
 * Defines the CSV columns for binding modifiers to products, with each constant applying its cell
 * to the target entity. A row is expected to carry the product code, then the modifier code, then
 * the amounts. MODIFIER_CODE resolves the modifier and stores a new binding on the assistant, and
 * the amount columns then edit that same binding.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.front.ChoiceBinding;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.Exceptions;

public enum ModifiersBindingFormat implements FieldImporter<ProductTreeEntity, ModifiersBindingImporter> {
    PRODUCT_CODE("Код блюда", "Артикул элемента, по которому строится ТТК", true) {
        @Override
        public void updateObject(@NotNull ProductTreeEntity object, @NotNull String value, ModifiersBindingImporter assistant, Map<Field, String> rowContext) {
            // PRODUCT_CODE changes nothing; it only checks that the entity matched for this row
            // has the same num as the cell.
            String num = object.getNum();
            if (!Objects.equal(num, value)) {
                throw Exceptions.illegalArgument("Updating object must have the same num (%s) but was %s",
                        new Object[]{value, num}
                );
            }
        }
    },
    MODIFIER_CODE("Код модификатора", "Артикул модификатора", true) {
        @Override
        public void updateObject(@NotNull ProductTreeEntity object, @NotNull String value, ModifiersBindingImporter assistant, Map<Field, String> rowContext) {
            // The modifier must already exist; a code that resolves to nothing fails with a
            // localized error naming that code.
            ProductTreeEntity modifier = assistant.getEntity(value);
            if (modifier == null) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.ModifierWithItemNumber), new Object[]{value});
            }

            // Each row adds a new binding, and the amount columns that follow in the same row rely
            // on it being stored on the assistant first.
            ChoiceBinding binding = new ChoiceBinding(modifier, false);
            assistant.setCurrentBinding(binding);
            object.addModifiers(Collections.singletonList(binding));
        }
    },
    MIN_AMOUNT("Мин. кол-во", "Минимальное кол-во модификатора при продаже блюда", true) {
        @Override
        public void updateObject(@NotNull ProductTreeEntity object, @NotNull String value, ModifiersBindingImporter assistant, Map<Field, String> rowContext) {
            // A non-integer cell fails in parseInt; the binding becomes required only when the
            // minimum is positive, so "0" leaves it optional and "2" makes it required with a
            // minimum of 2.
            int amount = Integer.parseInt(value);
            ChoiceBinding binding = assistant.getCurrentBinding();
            binding.setMinimumAmount(amount);
            binding.setRequired(amount > 0);
        }
    },
    MAX_AMOUNT("Макс. кол-во", "Максимальное кол-во модификатора при продаже блюда", true) {
        @Override
        public void updateObject(@NotNull ProductTreeEntity object, @NotNull String value, ModifiersBindingImporter assistant, Map<Field, String> rowContext) {
            int amount = Integer.parseInt(value);
            // The maximum is stored as given, with no check against the minimum.
            assistant.getCurrentBinding().setMaximumAmount(amount);
        }
    };

    /**
     * Only the three-argument constructor sets this flag; the two-argument form defaults it to
     * false, while all four columns declare it true.
     */
    private final boolean required;

    ModifiersBindingFormat(String name, String description, boolean required) {
        this.required = required;
    }

    ModifiersBindingFormat(String name, String description) {
        this(name, description, false);
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        return null;
    }
}
