/*
 * Classifies classes by their annotations and converter registration, deciding which ones count as
 * atom, data, Hibernate-persisted or XML-convertible types; getDataClass builds on isDataClass to
 * find the nearest such class in an object's hierarchy.
 */
package resto.db;

import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for utility methods for types.
 */
public class TypesUtil {

    /**
     * Checks whether class represent an atomic class.
     * An atomic class is a non-interface class whose registered converter is an {@link AtomConverter}.
     * @param cls class to be checked
     * @return true if class represent an atomic class, false otherwise
     */
    public static boolean isAtomClass(Class<?> cls) {
        // Interfaces are excluded before the converter lookup, so they never count as atomic.
        return !cls.isInterface() &&
                XMLConverter.INSTANCE.getConverter(cls) instanceof AtomConverter;
    }

    /**
     * Checks whether class represent a data class.
     * A data class is a one with annotation {@link RootCachedEntity @RootCachedEntity}
     * or {@link DataClass @DataClass} or {@link DataClassEntityField @DataClassEntityField},
     * or one persisted by Hibernate.
     * @param cls class to be checked
     * @return true if class represent a data class, false otherwise
     */
    public static boolean isDataClass(Class<?> cls) {
        // The custom annotations are checked first and the Hibernate annotations last; any single
        // match is enough.
        return cls.isAnnotationPresent(RootCachedEntity.class) ||
               cls.isAnnotationPresent(DataClassEntityField.class) ||
               cls.isAnnotationPresent(DataClass.class) ||
               isHibernatePersisted(cls);
    }

    /**
     * Finds data class that corresponds to the given object.
     * @param obj object to find data class for
     * @param <T> type parameter of a returned class
     * @return data class which corresponds to the given object
     */
    @NotNull
    public static <T> Class<T> getDataClass(T obj) {
        Class<?> cls = obj.getClass();
        // Walks from the runtime class up the superclass chain and returns the first data class;
        // for example, an unannotated subclass of an @Entity class yields that entity class.
        do {
            if (isDataClass(cls)) {
                return (Class<T>) cls;
            }
            cls = cls.getSuperclass();
        } while (cls != null);

        // When no class in the chain is a data class, the runtime class itself is returned, so the
        // result is never null.
        return (Class<T>) obj.getClass();
    }

    /**
     * Always throws, because {@link #getDataClass(Object)} must not be called with a class instance.
     * @param cls class that was passed
     */
    @Deprecated
    public static void getDataClass(Class<?> cls) throws Exception {
        // When the argument's static type is Class, Java picks this more specific overload. Its
        // void result means such a call cannot be assigned as a Class, and the checked Exception
        // forces callers to handle it.
        throw new Exception("Do not pass class instance to getDataClass(): " + cls);
    }

    /**
     * Checks whether class is being persisted by Hibernate.
     * This happens if class is marked with
     * {@link javax.persistence.Entity @Entity} or {@link MappedSuperclass @MappedSuperclass}
     * or {@link Embeddable @Embeddable} annotation.
     * @param cls class to be checked
     * @return true, if this class is being persisted with Hibernate, false otherwise
     */
    public static boolean isHibernatePersisted(Class<?> cls) {
        return cls.isAnnotationPresent(javax.persistence.Entity.class)
                || cls.isAnnotationPresent(MappedSuperclass.class)
                || cls.isAnnotationPresent(Embeddable.class);
    }

    /**
     * Checks whether object of this class can be converted to XML.
     * Data classes annotated with {@link DataClass @DataClass} or
     * {@link DataClassEntityField @DataClassEntityField} annotation can
     * disable conversion through the annotation's convert attribute.
     * @param cls class to be checked
     * @return true, if this class can be converted to XML by default
     */
    public static boolean isConvertibleDataClass(Class<?> cls) {
        // Each custom annotation that is present must allow conversion, so a class carrying both
        // needs convert true on both; a class that is a data class only through @RootCachedEntity
        // or Hibernate annotations is always convertible.
        return isDataClass(cls)
               && (!cls.isAnnotationPresent(DataClass.class)
                       || cls.getAnnotation(DataClass.class).convert())
               && (!cls.isAnnotationPresent(DataClassEntityField.class)
                       || cls.getAnnotation(DataClassEntityField.class).convert());
    }

    /**
     * Checks whether dynamic update is enabled for instances of this class
     * @param cls class to be checked
     * @return true, if dynamic update is enabled for this class
     */
    public static boolean isDynamicUpdatesEnabled(Class<?> cls) {
        // Reads Hibernate's own Entity annotation, not javax.persistence.Entity; a class without
        // it returns false.
        return cls.isAnnotationPresent(org.hibernate.annotations.Entity.class)
                && cls.getAnnotation(org.hibernate.annotations.Entity.class).dynamicUpdate();
    }

}
