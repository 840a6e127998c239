/*
 * A check of one kind of class model change (model, class, field or type): validate tells whether
 * the change is acceptable, isChanged whether the check sees a difference at all.
 */
package resto.model.validators;

import resto.model.ValidationInfo;
import resto.model.compare.ItemChangeInfo;

public interface ModelItemValidator<T extends ItemChangeInfo<?, ?, ?>> {

    ValidationInfo validate(T changeInfo);

    default boolean isChanged(T changeInfo) {
        return !validate(changeInfo).isValid();
    }
}
