/*
 * Implements ValidationProvider by passing every call unchanged to the static Validator methods,
 * so code holding only the provider interface gets the same recursive validation, error collection
 * and exceptions. No state is kept here, and the entity set given to the three-argument validate
 * is handed through to Validator as is.
 */
package resto.validate;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.utils.collect.IdentityHashSet;

public class ValidationProviderImpl implements ValidationProvider {
    @Override
    public void validate(@NotNull Object bean) throws ValidationException {
        Validator.validate(bean);
    }

    @Override
    public void validate(@NotNull String[] names, @NotNull Object[] values) throws ValidationException {
        Validator.validate(names, values);
    }

    @Override
    public void validate(@NotNull Object bean, @NotNull ValidationInfo validationInfo) {
        Validator.validate(bean, validationInfo);
    }

    @Override
    public void validate(@NotNull Object o, @NotNull ValidationInfo validationInfo, IdentityHashSet<Entity> validatedEntities) {
        Validator.validate(o, validationInfo, validatedEntities);
    }

    @Override
    public Method getValidatableExecutorMethod() {
        return Validator.VALIDATABLE_EXECUTOR_METHOD;
    }
}
