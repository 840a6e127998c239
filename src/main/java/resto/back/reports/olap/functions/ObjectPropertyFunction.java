/*
 * Reads a property of an object by its dotted path ("order.sum"), field by field through
 * reflection. A null object, or a null met on the way, gives null.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.reflect.ReflectionUtil;

public class ObjectPropertyFunction implements Function<Object, Object> {
    @NotNull
    private final String propertyPath;
    @NotNull
    private final String[] path;

    public ObjectPropertyFunction(@NotNull String propertyPath) {
        this.propertyPath = propertyPath;
        this.path = StringUtils.split(propertyPath, '.');
    }

    @Nullable
    @Override
    public Object apply(@Nullable Object input) {
        Object result = input;
        for (String fieldName : path) {
            if (result == null) {
                return null;
            }
            result = ReflectionUtil.getFieldByReflection(result, fieldName);
        }
        return result;
    }

    @NotNull
    public String getPropertyPath() {
        return propertyPath;
    }

    @Override
    public String toString() {
        return "property(" + propertyPath + ")";
    }
}
