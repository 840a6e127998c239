/*
 * Validation of beans and call arguments as a service (the Validator behind it): the one-argument
 * forms throw a ValidationException on errors, the others collect errors into a ValidationInfo.
 */
package resto.validate;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.utils.collect.IdentityHashSet;

public interface ValidationProvider {

    void validate(@NotNull Object bean) throws ValidationException;

    void validate(@NotNull String[] names, @NotNull Object[] values) throws ValidationException;

    void validate(@NotNull Object bean, @NotNull ValidationInfo validationInfo);

    void validate(@NotNull Object o, @NotNull ValidationInfo validationInfo, IdentityHashSet<Entity> validatedEntities);

    /**
     * The method that runs the objects' own checks; stack traces of validation errors are cut at it.
     */
    Method getValidatableExecutorMethod();
}
