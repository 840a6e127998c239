/*
 * Holds one Bean Validation Validator built from the default factory at class load. It reads that
 * validator's class metadata to list the constraint annotations declared for a field's property.
 * ClassMetaData.isNotNull uses isNotNullValidationPresent to detect a javax.validation NotNull
 * constraint.
 */
package resto.db.metadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.metadata.BeanDescriptor;
import javax.validation.metadata.ConstraintDescriptor;
import javax.validation.metadata.PropertyDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Validator provider
 */
public class RestoValidatorProvider {

    /**
     * If no Bean Validation provider is available, buildDefaultValidatorFactory throws and class
     * initialization fails.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Return shared validator.
     *
     * @return Validator returned by default validation factory.
     */
    public static Validator getValidator() {
        return VALIDATOR;
    }

    /** Check if javax.validation NotNull constraint is present on specified field */
    public static boolean isNotNullValidationPresent(@NotNull Field field) {
        return getAnnotations(field).stream().anyMatch(annotation -> annotation instanceof javax.validation.constraints.NotNull);
    }

    /** Return list of constraint annotations for specified field */
    @NotNull
    public static Collection<Annotation> getAnnotations(@NotNull Field field) {
        Collection<Annotation> result = new ArrayList<>();

        Class<?> cls = field.getDeclaringClass();
        // Metadata is looked up on the declaring class by property name, so constraints declared
        // on a same-named getter are included too.
        BeanDescriptor beanDescriptor = VALIDATOR.getConstraintsForClass(cls);

        if (beanDescriptor != null) {
            PropertyDescriptor constraints = beanDescriptor.getConstraintsForProperty(field.getName());
            // getConstraintsForProperty returns null when the property has no constraints, and the
            // result then stays empty.
            if (constraints != null) {
                for (ConstraintDescriptor<?> descriptor: constraints.getConstraintDescriptors()) {
                    // Only the top-level annotation of each descriptor is added; constraints it is
                    // composed of are not expanded.
                    result.add(descriptor.getAnnotation());
                }
            }
        }
        return result;
    }
}
