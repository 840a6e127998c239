/*
 * Holds a modifier's link to its parent dish: the chosen product tree entity plus a default count
 * and a free-of-charge count. Subclasses supply the nested child bindings through the abstract
 * getChildModifiers. Because equals calls that getter, value comparison works the same way for
 * every subclass. Both counts start at 0 and change only through their setters. The modifier is
 * set by the subclass constructor or by setModifier.
 */
package resto.front;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Updatable;

/**
 * Абстрактное описание принадлежности модификатора к родительскому продукту.
 *
 * @param <TChildModifier> тип используемых детей модификаторов
 */
@DataClass
public abstract class AbstractChoiceBinding<TChildModifier extends AbstractChoiceBinding> {
    /**
     * количество модификатора по умолчанию
     */
    @Updatable
    @DefaultNumber(0)
    private int defaultAmount;

    /**
     * количество модификаторов, добавляемых бесплатно для данного родительского блюда
     */
    @Updatable
    @DefaultNumber(0)
    private int freeOfChargeAmount;

    /**
     * модификатор (выбор из продукта родительского блюда)
     */
    @NotNull
    private ProductTreeEntity modifier;

    /**
     * Leaves the modifier unset and both counts at 0; subclass no-argument constructors reach it
     * implicitly.
     */
    protected AbstractChoiceBinding() {
    }

    /**
     * @param modifier модификатор
     */
    protected AbstractChoiceBinding(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public void setDefaultAmount(int defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    @NotNull
    public ProductTreeEntity getModifier() {
        return modifier;
    }

    public void setModifier(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    @Nullable
    public abstract List<TChildModifier> getChildModifiers();

    /**
     * Returns the int field boxed. The setter unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Integer getFreeOfChargeAmount() {
        return freeOfChargeAmount;
    }

    public void setFreeOfChargeAmount(Integer freeOfChargeAmount) {
        this.freeOfChargeAmount = freeOfChargeAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractChoiceBinding that = (AbstractChoiceBinding) o;

        if (defaultAmount != that.defaultAmount) return false;
        if (freeOfChargeAmount != that.freeOfChargeAmount) return false;
        if (!modifier.equals(that.modifier)) return false;
        //noinspection SimplifiableIfStatement
        if (getChildModifiers() != null && !getChildModifiers().isEmpty()) {
            // Children are compared as an unordered collection: the sizes must match and each of
            // our children must be found in the other list by equals. For example, children [a, b]
            // equal children [b, a].
            if (that.getChildModifiers() == null || that.getChildModifiers().isEmpty()) return false;
            if (getChildModifiers().size() != that.getChildModifiers().size()) return false;
            for (TChildModifier cb : getChildModifiers()) {
                if (!that.getChildModifiers().contains(cb)) return false;
            }
        } else {
            // Null and empty child lists count as the same, so a binding with null children equals
            // one with an empty list when every other field matches.
            return that.getChildModifiers() == null || that.getChildModifiers().isEmpty();
        }

        return true;
    }

    /**
     * Child lists are left out of the hash. They only narrow equality, so equal bindings still get
     * the same hash.
     */
    @Override
    public int hashCode() {
        int result = modifier.hashCode();
        result = 31 * result + defaultAmount;
        result = 31 * result + freeOfChargeAmount;
        return result;
    }

    @Override
    public String toString() {
        // Only the class name and the modifier are printed; counts and children are omitted.
        return String.format("%s{modifier=%s}", getClass().getSimpleName(), modifier);
    }
}
