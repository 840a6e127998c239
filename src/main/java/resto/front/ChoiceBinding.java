/*
 * Binds a modifier product or product group to a parent dish and checks that its amount limits
 * agree with each other. validateParams takes an optional parent binding. With a parent it applies
 * child rules that read the parent's childModifiersHaveMinMaxRestrictions flag and its free
 * amount. Without one it applies standalone rules. Errors are recorded through the given
 * RestApiV3ErrorInfo rather than thrown, so one call can record several. equals and hashCode
 * extend the base class with this class's limit and flag fields.
 */
package resto.front;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Updatable;
import resto.protocol.RestApiError;
import resto.protocol.RestApiV3ErrorInfo;

/**
 * Описание принадлежности модификатора к родительскому продукту.
 */
@DataClassEntityField
public class ChoiceBinding extends AbstractChoiceBinding<ChoiceBinding> {
    /**
     * минимальное количество модификатора
     */
    @Updatable
    private int minimumAmount = 0;

    /**
     * максимальное количество модификатора
     */
    @Updatable
    private int maximumAmount = 1;

    /**
     * Скрыть, если выбранное количество совпадает с defaultAmount.
     */
    @Updatable
    @DefaultBool(false)
    private boolean hideIfDefaultAmount;

    /**
     * Обязательность модификатора.
     * true = минимум 1, false = минимум 0
     */
    @DefaultBool(false)
    private boolean required;

    /**
     * Если true, то дочерние модификаторы имеют собственные ограничения минимума и максимума
     */
    @DefaultBool(false)
    private boolean childModifiersHaveMinMaxRestrictions;

    /**
     * Stored, compared in equals and hashed, but not read by any validation rule here.
     */
    @Updatable
    @DefaultBool(false)
    private boolean splittable;

    /**
     * Дочерние модификаторы (для групповых модификаторов)
     */
    @Updatable
    @DefaultNull
    private List<ChoiceBinding> childModifiers;

    /**
     * В Sharp конструктор публичный
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ChoiceBinding() {
    }

    /**
     * Создает привязку к одному модификатору
     *
     * @param choice модификатор
     */
    public ChoiceBinding(ProductTreeEntity choice, boolean required) {
        // Passes the product or group to the base class. The limits keep their field defaults:
        // minimum 0, maximum 1, default and free amounts 0.
        super(choice);
        this.required = required;
    }

    /**
     * Проверяет параметры привязки
     */
    public void validateParams(@NotNull RestApiV3ErrorInfo factory, @Nullable ChoiceBinding parent) {
        // Sign and order are checked first, and each failure returns at once. So at most one of
        // these two errors is recorded, and the later Range.closed calls never see a minimum above
        // the maximum, which Guava rejects with IllegalArgumentException.
        if (minimumAmount < 0 || maximumAmount < 0) {
            // The error is filed under minimumAmount even when only the maximum is negative.
            factory.error("minimumAmount", s -> RestApiError.back(s).format("minimumAmount or maximumAmount is negative"));
            return;
        }
        if (minimumAmount > maximumAmount) {
            factory.error("minimumAmount", s -> RestApiError.back(s).format("minimumAmount is greater than maximumAmount: min:%d, max:%d", minimumAmount, maximumAmount));
            return;
        }

        // A parent selects the child rules; without one the binding is checked as a standalone
        // modifier. This binding's own childModifiers list is not walked here.
        if (parent != null) {
            validateAsChild(factory, parent);
        } else {
            validateAsSingle(factory);
        }
    }

    /**
     * Валидация модификатора как дочернего
     */
    private void validateAsChild(@NotNull RestApiV3ErrorInfo factory, @NotNull ChoiceBinding parent) {
        // A child may not declare child restrictions itself. The error is recorded and checking
        // continues with the remaining rules.
        if (childModifiersHaveMinMaxRestrictions) {
            // Ограничения для дочерних модификаторов допустимы только у групповых
            factory.error("childModifiersHaveMinMaxRestrictions", s -> RestApiError.back(s).format("only group modifiers could have child restrictions"));
        }

        // With parent restrictions on, the child keeps its own limits. For example, min 0, max 2,
        // default 1, free 1 and not required passes under a parent with free 2. Free 3 would fail
        // against both the parent's free amount and the child's own maximum, recording two errors.
        if (parent.isChildModifiersHaveMinMaxRestrictions()) {
            if(!Range.closed(minimumAmount, maximumAmount).contains(getDefaultAmount())) {
                factory.error("defaultAmount", s -> RestApiError.back(s).format("defaultAmount:%d out of range: min:%d, max:%d", getDefaultAmount(), minimumAmount, maximumAmount));
            }
            // freeOfCharge
            if(this.getFreeOfChargeAmount() > parent.getFreeOfChargeAmount()) {
                factory.error("freeOfChargeAmount", s -> RestApiError.back(s).format("freeOfChargeAmount:%s greater than parent freeOfChargeAmount:%s", this.getFreeOfChargeAmount(), parent.getFreeOfChargeAmount()));
            }
            if(this.getFreeOfChargeAmount() > this.maximumAmount) {
                factory.error("freeOfChargeAmount", s -> RestApiError.back(s).format("freeOfChargeAmount:%d greater than maximumAmount:%d", this.getFreeOfChargeAmount(), this.maximumAmount));
            }

            // Требуется минимум 1, если обязателен, иначе 0
            if ((required && this.minimumAmount < 1) || (!required && this.minimumAmount != 0)) {
                // Required with minimum 0 fails, and not required with minimum 1 also fails, so an
                // optional child always has a minimum of exactly 0.
                factory.error("minimumAmount", s -> RestApiError.back(s).format("for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0: required:%s, minimumAmount:%d ", required, minimumAmount));
            }
        } else {
            // With parent restrictions off, the child carries no limits of its own. Min and max
            // must both be 0, its free amount must equal the parent's, and it may not be required.
            // The limit error is recorded with a null field name.
            if(this.minimumAmount != 0 || this.maximumAmount != 0) {
                factory.error(null,s -> RestApiError.back(s).format("minimumAmount and maximumAmount expected 0") );
            }
            // freeOfCharge
            if(!parent.getFreeOfChargeAmount().equals(this.getFreeOfChargeAmount())) {
                // Integer.equals compares the boxed values numerically, not by identity.
                factory.error("freeOfChargeAmount", s -> RestApiError.back(s).format("freeOfChargeAmount should be equal with freeOfChargeAmount in parent"));
            }
            // required
            if(this.required) {
                factory.error("required", s -> RestApiError.back(s).format("required should be false for disabled childModifiersHaveMinMaxRestrictions in parent"));
            }
        }
    }

    /**
     * Валидация модификатора без родителя
     */
    private void validateAsSingle(@NotNull RestApiV3ErrorInfo factory) {
        // defaultAmount
        if (!Range.closed(minimumAmount, maximumAmount).contains(getDefaultAmount())) {
            // A standalone binding's default must lie within [min, max] inclusive. For example,
            // min 0 and max 1 accept a default of 0 or 1 and reject 2.
            factory.error("defaultAmount", s -> RestApiError.back(s).format("defaultAmount:%s out of range: min:%d, max:%d", getDefaultAmount(), minimumAmount, maximumAmount));
        }
        // freeOfCharge
        if(getFreeOfChargeAmount() > maximumAmount) {
            // A free amount above the maximum is rejected, for example free 2 with the default
            // maximum of 1.
            factory.error("freeOfChargeAmount", s -> RestApiError.back(s).format("freeOfChargeAmount:%d greater than maximumAmount:%d", getFreeOfChargeAmount(), maximumAmount));
        }
        // childModifiersHaveMinMaxRestrictions
        if (childModifiersHaveMinMaxRestrictions) {
            // Ограничения для дочерних модификаторов допустимы только у групповых
            factory.error("childModifiersHaveMinMaxRestrictions", s -> RestApiError.back(s).format("only group modifiers could have child restrictions"));
        }
        // hideIfDefaultAmount
        if(hideIfDefaultAmount) {
            // This flag is rejected only on the standalone path; the child rules never check it.
            factory.error("hideIfDefaultAmount", s -> RestApiError.back(s).format("hideIfDefaultAmount should be disabled is single modifier"));
        }
        // Требуется минимум 1, если обязателен, иначе 0
        if ((required && this.minimumAmount < 1) || (!required && this.minimumAmount != 0)) {
            factory.error("minimumAmount", s -> RestApiError.back(s).format("for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0:" +
                "required:%s, minimumAmount:%d ", required, minimumAmount));
        }
    }

    /**
     * Returns true when the flag is set or a positive minimum is stored. For example, required
     * false with minimum 2 returns true, so the result can differ from the raw required field that
     * equals and validation use.
     */
    public boolean isRequired() {
        // обязателен, если явно помечен или задан ненулевой минимум
        return required || minimumAmount > 0;
    }

    public int getMinimumAmount() {
        return minimumAmount;
    }

    public int getMaximumAmount() {
        return maximumAmount;
    }

    public boolean isHideIfDefaultAmount() {
        return hideIfDefaultAmount;
    }

    public void setHideIfDefaultAmount(boolean hideIfDefaultAmount) {
        this.hideIfDefaultAmount = hideIfDefaultAmount;
    }

    // PERSISTENCE SETTERS
    public void setMinimumAmount(int minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public void setMaximumAmount(int maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Returns the stored list itself, possibly null; the base equals treats null and an empty list
     * alike.
     */
    @Override
    @Nullable
    public List<ChoiceBinding> getChildModifiers() {
        return childModifiers;
    }

    public void setChildModifiers(@Nullable List<ChoiceBinding> childModifiers) {
        this.childModifiers = childModifiers;
    }

    public boolean isChildModifiersHaveMinMaxRestrictions() {
        return childModifiersHaveMinMaxRestrictions;
    }

    public void setChildModifiersHaveMinMaxRestrictions(boolean childModifiersHaveMinMaxRestrictions) {
        this.childModifiersHaveMinMaxRestrictions = childModifiersHaveMinMaxRestrictions;
    }

    public boolean isSplittable() {
        return splittable;
    }

    public void setSplittable(boolean splittable) {
        this.splittable = splittable;
    }

    /**
     * Class identity is checked first. Then super.equals compares the counts, the modifier and the
     * child lists, and after that this class's fields are compared. Child bindings are compared
     * with this same equals, so the comparison recurses through the whole tree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ChoiceBinding that = (ChoiceBinding) o;

        //noinspection SimplifiableIfStatement
        if (required != that.required ||
                minimumAmount != that.minimumAmount ||
                maximumAmount != that.maximumAmount ||
                hideIfDefaultAmount != that.hideIfDefaultAmount ||
                childModifiersHaveMinMaxRestrictions != that.childModifiersHaveMinMaxRestrictions ||
                splittable != that.splittable) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the base hash, which ignores children, with exactly the fields compared here,
        // so equal bindings always hash alike.
        return Objects.hash(super.hashCode(), minimumAmount, maximumAmount, hideIfDefaultAmount, required, childModifiersHaveMinMaxRestrictions, splittable);
    }

    /**
     * instanceof is false on null, so both this and isGroupModifier return false when no modifier
     * is set. Both also return false for a modifier that is neither a Product nor a ProductGroup.
     */
    public boolean isSingleModifier() {
        return this.getModifier() instanceof Product;
    }

    public boolean isGroupModifier() {
        return this.getModifier() instanceof ProductGroup;
    }

}
