/*
 * One value to copy from a product group to everything below it: the name of the field, and
 * whether it is written straight into the field (inside the entity's updating/update pair) or
 * through its setter (which tracks the change itself).
 */
package resto.back.store;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ProductGroupChildrenFillInfo {

    @NotNull
    private String fieldName;
    /**
     * False means the value is written straight into the field rather than through the setter.
     */
    private boolean fillBySetter;

    @ConstructorWithoutArgs
    protected ProductGroupChildrenFillInfo() {
    }

    public ProductGroupChildrenFillInfo(@NotNull String fieldName, boolean fillBySetter) {
        this.fieldName = fieldName;
        this.fillBySetter = fillBySetter;
    }

    public boolean isFillByField() {
        return !fillBySetter;
    }

    public boolean isFillBySetter() {
        return fillBySetter;
    }

    /**
     * Reads the field by reflection after getField has made it accessible, so private fields work
     * too; an access failure comes back as a RestoException.
     */
    @Nullable
    public Object getValue(@NotNull ProductTreeEntity entity) {
        try {
            return getField(entity).get(entity);
        } catch (IllegalAccessException e) {
            throw new RestoException("Cannot read field " + fieldName, e);
        }
    }

    public void setValue(@NotNull ProductTreeEntity entity, @Nullable Object value) {
        try {
            Field field = getField(entity);
            if (fillBySetter) {
                // For fieldName "taxCategory" this gives "setTaxCategory"; an empty fieldName
                // fails at charAt(0) with StringIndexOutOfBoundsException.
                String setterName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                Method setter = findSetter(entity.getClass(), setterName, field.getType());
                // An exception thrown inside the setter arrives wrapped in
                // InvocationTargetException, a ReflectiveOperationException, so it also surfaces
                // as RestoException.
                setter.invoke(entity, value);
            } else {
                // Writing null into a primitive field throws IllegalArgumentException, which this
                // catch does not wrap.
                field.set(entity, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new RestoException("Cannot write field " + fieldName, e);
        }
    }

    @NotNull
    private Field getField(@NotNull Object entity) {
        // Walks from the runtime class up to Object, so private fields declared in a superclass
        // are found; if a subclass redeclares the name, the most derived field wins.
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw RestoException.format("No field %s in %s", fieldName, entity.getClass().getName());
    }

    @NotNull
    private static Method findSetter(@NotNull Class<?> cls, @NotNull String name, @NotNull Class<?> type)
            throws NoSuchMethodException {
        // getMethods lists only public methods, inherited ones included; among overloads whose
        // parameter accepts the field type, the first one returned wins.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(type))
                return method;
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /**
     * Both the name and the mode take part, so the same field filled by setter and by field counts
     * as two entries.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProductGroupChildrenFillInfo && fieldName.equals(((ProductGroupChildrenFillInfo) o).fieldName)
                && fillBySetter == ((ProductGroupChildrenFillInfo) o).fillBySetter;
    }

    @Override
    public int hashCode() {
        // For example, fieldName "code" with fillBySetter true gives "code".hashCode() * 31 +
        // 1231; with false it adds 1237 instead.
        return fieldName.hashCode() * 31 + Boolean.hashCode(fillBySetter);
    }
}
