/*
 * Decides, by reflection over a class's own declared fields and their annotations, which fields
 * are persisted, which become constructor arguments, and which count as required or as read-only
 * collections. getPersistedFields is the base filter that isSimpleEnum and getConstructorFields
 * build on. getConstructorFields walks up the superclass chain and memoizes each class's result in
 * a shared static map, so every ancestor is computed once and reused.
 */
package resto.tool.classconverter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.RestoValidatorProvider;
import resto.localization.enums.LocalizableEnum;
import resto.utils.reflect.ReflectionUtil;

/**
 * Вспомогательный класс.
 */
public class ConverterHelper {

    /**
     * Cache from class to its constructor fields, filled only by getConstructorFields and never
     * cleared; the stored list is the same instance handed back to callers, so modifying a
     * returned list changes later results for that class.
     */
    private static final Map<Class<?>, List<Field>> CONSTRUCTOR_FIELDS = Maps.newHashMap();

    /**
     * Holds only static helpers, so no instances are allowed.
     */
    private ConverterHelper() {}

    /**
     * Проверяет, является ли класс простым enum'ом: без сохраняемых полей и не локализуемым.
     * @param cls класс enum'а
     * @return является простым enum'ом.
     */
    public static boolean isSimpleEnum(@NotNull Class<?> cls) {

        // Enum constants and the values array are static fields, so only an extra instance field
        // makes an enum non-simple; an enum implementing LocalizableEnum is never simple either.
        return cls.isEnum() && getPersistedFields(cls).isEmpty() && !LocalizableEnum.class.isAssignableFrom(cls);
    }

    /**
     * Возвращает нестатические, несинтетические поля класса без аннотации {@link Transient}.
     * @param cls класс свойств
     * @return поля класса, которые сохраняются в БД при создании / редактировании объекта.
     */
    public static @NotNull List<Field> getPersistedFields(@NotNull Class<?> cls) {

        List<Field> fields = Lists.newArrayList();

        // Only fields declared on this class itself are seen, not inherited ones, and reflection
        // gives no ordering guarantee for them.
        for (final Field field : cls.getDeclaredFields()) {

            // The bit test excludes static fields; the synthetic check drops compiler-added fields
            // such as an inner class's reference to its enclosing instance.
            if (0 == (field.getModifiers() & Modifier.STATIC)
                    && !field.isAnnotationPresent(Transient.class)
                    && !field.isSynthetic()) {

                fields.add(field);
            }
        }

        return fields;
    }

    /**
     * Возвращает поля класса и его предков, которые должны быть аргументами конструктора.
     * Результат кэшируется.
     *
     * @param cls класс, для которого требуется произвести поиск
     * @return поля, не являющиеся коллекциями и не имеющие значения по умолчанию,
     * кроме серверных полей, исключённых из аргументов конструктора через {@link resto.db.ConverterProperties}
     */
    public static @NotNull List<Field> getConstructorFields(@NotNull Class<?> cls) {

        // An empty list is cached too, so a class with no constructor fields is also answered from
        // the map.
        if (CONSTRUCTOR_FIELDS.containsKey(cls)) {

            //noinspection ConstantConditions
            return CONSTRUCTOR_FIELDS.get(cls);
        }

        List<Field> fields = Lists.newArrayList();

        // Recursion stops at Object or when there is no superclass; ancestor fields come first.
        // Example: B extends A, A declares x, B declares y, so B yields [x, y] and A's [x] is
        // cached along the way.
        if (cls.getSuperclass() != null && cls.getSuperclass() != Object.class) {

            fields.addAll(getConstructorFields(cls.getSuperclass()));
        }

        for (Field persistedField : getPersistedFields(cls)) {

            ConverterProperties p = persistedField.getAnnotation(ConverterProperties.class);

            // A field is skipped only when it disables the constructor argument and is also
            // server-side only; with createConstructorArg false but a getter still generated, it
            // falls through to the checks below.
            if (p != null && !p.createConstructorArg() && isServerSideOnly(persistedField)) {

                continue;
            }

            Class<?> fieldType = persistedField.getType();

            // Collections and fields with a default value never become constructor arguments.
            if (!ReflectionUtil.isCollection(fieldType)
                    && !ClassMetaData.hasDefaultValue(persistedField)) {

                fields.add(persistedField);
            }
        }

        // Stored after the superclass entry, which the recursive call has already cached.
        CONSTRUCTOR_FIELDS.put(cls, fields);

        return fields;
    }

    /**
     * Проверяет, что для поля не создаются ни поле, ни геттер, ни сеттер.
     */
    @SuppressWarnings("ConstantConditions")
    public static boolean isServerSideOnly(@NotNull Field persistedField) {

        // With no annotation the field is never server-side only.
        ConverterProperties p = persistedField.getAnnotation(ConverterProperties.class);

        return p != null
                && !p.createField()
                && !p.createGetter()
                && !p.createSetter();
    }

    /**
     * Проверяет, является ли поле коллекцией, помеченной как not null.
     * @param field проверяемое поле класса
     * @return поле является коллекцией только для чтения
     */
    public static boolean isReadonlyCollection(@NotNull Field field) {

        // Both conditions are needed: a nullable collection, or a not-null non-collection, is not
        // read-only.
        return ReflectionUtil.isCollection(field.getType()) && ClassMetaData.isNotNull(field);
    }

    /**
     * Проверяет, является ли поле обязательным для заполнения.
     * @param field проверяемое поле
     * @return обязательное для заполнения поле
     */
    public static boolean isRequiredField(@NotNull Field field) {

        // Any default annotation makes the field optional even if it carries a not-null
        // validation; for example a not-null string with a default-string annotation is not
        // required, and neither is a read-only collection.
        return !field.isAnnotationPresent(DefaultString.class)
                && !field.isAnnotationPresent(DefaultNumber.class)
                && !field.isAnnotationPresent(DefaultBool.class)
                && !isReadonlyCollection(field)
                && RestoValidatorProvider.isNotNullValidationPresent(field);
    }
}
