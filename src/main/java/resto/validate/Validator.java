/*
 * Validates object graphs reflectively: string lengths against column limits, numeric magnitudes,
 * dates, XML-legal characters, not-null fields and custom Validatable checks. The public validate
 * methods start validateRecursive, which dispatches on the runtime type, walks collections, maps
 * and ByValue wrappers, and hands application classes to a cached per-class Validator whose
 * validateComposite checks each field and recurses into nested objects. Errors are collected in
 * ValidationInfo objects, with ChildValidationInfo wrappers adding a path prefix per field or
 * element. One entity set is shared across a run so each entity is checked once and reference
 * cycles end.
 */
package resto.validate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Predicate;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.documents.Document;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.hibernate.dialect.DbDialect;
import resto.db.metadata.ClassMetaData;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.utils.XmlUtil;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;
import resto.utils.reflect.ReflectionUtil;

public class Validator {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Per-class cache filled lazily by getValidator; it is a plain HashMap, so every access goes
     * through that synchronized method.
     */
    private static final Map<Class, Validator> VALIDATORS = new HashMap<>();

    // 9 digits of the numeric precision are reserved for the fractional part
    public static final int MAX_DECIMAL_DIGITS = DbDialect.defineNumericPrecision() - 9;
    /**
     * Exclusive upper bound on absolute values; for example, a numeric precision of 28 leaves 19
     * integer digits and a bound of 1e19.
     */
    private static final double MAX_DECIMAL_VALUE = StrictMath.pow(10, MAX_DECIMAL_DIGITS);
    /**
     * Decides which values besides BigDecimal, Double and Float also go through validateNumber;
     * the same test is applied to fields and to values reached recursively.
     */
    private static final Predicate<Object> DECIMAL_NEEDS_VALIDATION_PREDICATE = Decimal.getPredicateForValidator(MAX_DECIMAL_VALUE);

    /**
     * Only classes whose name starts with this prefix are validated field by field; other types
     * not matched earlier are passed over without checks.
     */
    public static final String PACKAGE_PREFIX = "resto.";
    /**
     * Reflective handle to the private instance method validateComposite; invoking it needs a
     * Validator instance as the receiver.
     */
    public static final Method VALIDATABLE_EXECUTOR_METHOD;

    static {
        try {
            // Looked up by name and parameter types, so renaming validateComposite or changing its
            // signature makes class initialization fail through the rethrown exception.
            VALIDATABLE_EXECUTOR_METHOD = Validator.class.getDeclaredMethod("validateComposite", Object.class, IdentityHashSet.class, ValidationInfo.class);
        } catch (NoSuchMethodException e) {
            throw RestoException.rethrow(e);
        }
    }

    // Non-static, non-transient fields of the class and all its superclasses
    @NotNull private List<Field> fields;
    /**
     * True when the class carries Entity, MappedSuperclass or Embeddable; then every String field
     * gets a length check even without a Column annotation.
     */
    private boolean persisted;


    /**
     * Walks from the class up to, but excluding, Object, so subclass fields come first and a
     * shadowed field appears once per declaring class.
     */
    private Validator(@NotNull Class cls) {
        this.fields = new ArrayList<>();
        for (Class base = cls; base != Object.class; base = base.getSuperclass())
            for (Field field : base.getDeclaredFields()) {
                if ((field.getModifiers() & Modifier.STATIC) == 0 && !field.isAnnotationPresent(Transient.class)) {
                    // Needed because fields are usually private; the later f.get would otherwise
                    // throw IllegalAccessException.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }

        persisted = cls.isAnnotationPresent(Entity.class) ||
                cls.isAnnotationPresent(MappedSuperclass.class) ||
                cls.isAnnotationPresent(Embeddable.class);
    }

    /**
     * Checks every collected field of bean by the type of its value, then runs the bean's own
     * Validatable check; field errors go straight into validationInfo, while nested objects get a
     * ChildValidationInfo prefixed with the field name.
     */
    private void validateComposite(@NotNull Object bean, @NotNull IdentityHashSet<resto.db.Entity> validatedEntities, @NotNull ValidationInfo validationInfo) {
        // Ensure we are dealing with entity object and not hibernate proxy
        // or uninitialized lazy storing
        EntityUtil.ensureInitialized(bean);

        // Read once per bean from the current service call context and applied to every String
        // field below.
        boolean validateXmlChars =
                ServiceMethodCaller.getValidationContext().isEnableValidationOfXmlCharacters();

        // iterate over fields and their members
        for (Field f : fields) {
            Object value;
            try {
                value = f.get(bean);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access field " + f + " of " + bean.getClass(), e);
            }

            // Branch order matters: booleans and CachedEntity values are caught before the generic
            // non-null branch, which would otherwise recurse into them.
            if (value != null && ReflectionUtil.isAnyBoolean(value.getClass())) {
                // nop
            } else if (value instanceof CachedEntity) {
                // nop
            } else if (value instanceof String) {
                // validate length of db-mapped fields
                if ((f.isAnnotationPresent(Column.class) || persisted) &&
                        !f.isAnnotationPresent(Type.class) &&
                        !(f.isAnnotationPresent(Lob.class))) {
                    // Default limit when only the class is persisted; a Column annotation supplies
                    // its own length, so with length 50 a 60-character value records 'Max len: 50,
                    // actual: 60'.
                    int maxlen = 255;
                    if (f.isAnnotationPresent(Column.class))
                        maxlen = f.getAnnotation(Column.class).length();

                    int len = ((String) value).length();
                    if (len > maxlen) {
                        validationInfo.error(String.format("String value is too long: %s. Max len: %d, actual: %d. String: %s",
                                f.getName(), maxlen, len, value), null);
                    }
                }

                // validate xml valid characters
                if (validateXmlChars) {
                    validateStringXmlChars(validationInfo, f.getName(), (String) value);
                }
            } else if ((value instanceof BigDecimal) ||
                    (value instanceof Double) ||
                    (value instanceof Float) ||
                    DECIMAL_NEEDS_VALIDATION_PREDICATE.test(value)) {
                // validate big numerics
                validateNumber(validationInfo, f.getName(), (Number) value);
            } else if (value instanceof Date) {
                // Both java.time types are converted to Date so one DateUtils check covers all
                // three date kinds.
                DateUtils.validateDateInternal(validationInfo, f.getName(), (Date) value);
            } else if (value instanceof LocalDate) {
                DateUtils.validateDateInternal(validationInfo, f.getName(), DateUtils.toDate((LocalDate) value));
            } else if (value instanceof LocalDateTime) {
                DateUtils.validateDateInternal(validationInfo, f.getName(), DateUtils.toDate((LocalDateTime) value));
            } else if (value != null) {
                // entities referenced through @ManyToOne are not validated as children
                boolean isChild = !(value instanceof resto.db.Entity) || !f.isAnnotationPresent(ManyToOne.class);

                // Non-entity values and entities held by other relations recurse with validateBean
                // false, so a PersistedEntity child is skipped there and only its id and cycle
                // checks are not reached either.
                if (isChild) {
                    ChildValidationInfo childValidationInfo = createChildValidationInfoFor(validationInfo, value, f.getName());
                    validateRecursive(value, childValidationInfo, validatedEntities, false);
                }
            } else if (ClassMetaData.isNotNull(f)) {
                // null field
                validationInfo.error("Field must be not null: " + f.getName() + " in " + bean.getClass(), null);
            }
        }

        // custom validation of the object itself
        if (bean instanceof Validatable) {
            // A failing custom check becomes an error carrying the exception instead of aborting
            // validation of the rest of the graph; the stack trace is logged only at debug level.
            try {
                ((Validatable)bean).validate(validationInfo);
            } catch (Exception e) {
                String message = "Validation of object failed " + bean + ": " + e.getMessage();
                if (LOG.isDebugEnabled())
                    LOG.debug(message, e);
                validationInfo.error(message, e);
            }
        }
    }

    /**
     * Builds the path prefix for a nested object from the field name and class name, adding the id
     * for entities plus the document number or name; the Document test comes first, so Document
     * formatting wins over the Named entity format.
     */
    private static ChildValidationInfo createChildValidationInfoFor(ValidationInfo parentValidationInfo, Object child, String fieldName) {
        ChildValidationInfo childValidationInfo;
        if (child instanceof Document) {
            childValidationInfo = new ChildValidationInfo(parentValidationInfo, "%s(%s:%s) '%s':\n",
                    fieldName, child.getClass().getName(), ((Document) child).getId(), ((Document) child).getDocumentNumber());
        } else if (child instanceof resto.db.Entity && child instanceof Named) {
            childValidationInfo = new ChildValidationInfo(parentValidationInfo, "%s(%s:%s) '%s':\n",
                    fieldName, child.getClass().getName(), ((resto.db.Entity) child).getId(), ((Named) child).getName());
        } else if (child instanceof resto.db.Entity) {
            childValidationInfo = new ChildValidationInfo(parentValidationInfo, "%s(%s:%s):\n",
                    fieldName, child.getClass().getName(), ((resto.db.Entity) child).getId());
        } else {
            childValidationInfo = new ChildValidationInfo(parentValidationInfo, "%s(%s):\n",
                    fieldName, child.getClass().getName());
        }
        return childValidationInfo;
    }

    /**
     * Creates and caches one Validator per class on first use; synchronized because VALIDATORS is
     * an unsynchronized HashMap shared by all callers.
     */
    @NotNull
    private static synchronized Validator getValidator(@NotNull Class cls) {
        Validator validator = VALIDATORS.get(cls);
        if (validator == null) {
            validator = new Validator(cls);
            VALIDATORS.put(cls, validator);
        }

        return validator;
    }

    private static void validateStringXmlChars(
            @NotNull ValidationInfo info,
            @NotNull String name,
            @NotNull String s
    ) {
        // Only the first invalid code point is reported, in hex, together with the string after
        // every invalid code point has been replaced.
        OptionalInt invalidCodepoint = XmlUtil.getFirstInvalidCodePointForXml10(s);
        if (invalidCodepoint.isPresent()) {
            String description = String.format(
                    "String value of property '%s' contains invalid XML character 0x%x: %s",
                    name, invalidCodepoint.getAsInt(),
                    XmlUtil.replaceNonValidCodePointsForXml10(s)
            );
            info.error(description);
        }
    }

    private static void validateNumber(@NotNull ValidationInfo info, @NotNull String name, @NotNull Number number) {
        // Compares the absolute double value with the exclusive bound: with a bound of 1e19, 1e19
        // itself is rejected while 9.99e18 passes; NaN never satisfies the comparison and passes,
        // infinities are rejected.
        if (Math.abs(number.doubleValue()) >= MAX_DECIMAL_VALUE) {
            info.error(String.format(
                    "Decimal value is too large: %s. Upper bound: %s, actual: %s",
                    name, MAX_DECIMAL_VALUE, number
            ), null);
        }
    }

    /**
     * Dispatches one value by runtime type. validateBean is true for roots and ByValue contents
     * and false for values reached through fields or collections, where a PersistedEntity is
     * returned from at once.
     */
    private static void validateRecursive(
            @NotNull Object bean,
            @NotNull ValidationInfo validationInfo,
            @NotNull IdentityHashSet<resto.db.Entity> validatedEntities,
            boolean validateBean
    ) {
        // nothing to fetch beyond persisted entity
        if (!validateBean && bean instanceof PersistedEntity)
            return;

        // if entity already checked
        if (bean instanceof resto.db.Entity) {
            // add returns false for an entity already in the set, which stops revisits and cycles;
            // the set lives for the whole run started by a public validate call.
            if (!validatedEntities.add((resto.db.Entity) bean))
                return;

            // An empty id is recorded as an error, but validation of the entity continues.
            if (Guid.EMPTY.equals(((resto.db.Entity) bean).getId())) {
                validationInfo.error("ID must be not null and not empty");
            }
        }

        // check type of object
        Class<?> cls = TypesUtil.getDataClass(bean);

        // perform checks for builtin classes
        if (cls.isEnum() || cls == Guid.class) {
        } else if (ReflectionUtil.isCollection(cls)) {
            if (bean instanceof Map) {
                Map map = (Map) bean;

                // Keys and values are validated as two separate groups under 'keySet ' and 'values
                // ' prefixes, so errors are not tied to a particular entry.
                validateRecursive(
                        map.keySet(),
                        new ChildValidationInfo(validationInfo, "keySet "),
                        validatedEntities, false
                );
                validateRecursive(
                        map.values(),
                        new ChildValidationInfo(validationInfo, "values "),
                        validatedEntities, false
                );
            } else if (bean instanceof Collection) {
                int idx = 0;
                for (Object el : (Collection) bean) {
                    // Null elements are skipped without any error.
                    if (el != null)
                        validateRecursive(
                                el,
                                new ChildValidationInfo(validationInfo, "[%d]: ", idx),
                                validatedEntities,
                                false);
                    // The index advances even for skipped nulls, so reported positions match the
                    // collection: in [a, null, b] an error in b is prefixed '[2]: '.
                    ++idx;
                }
            }
        } else if (bean instanceof String) {
            // A bare string, such as a collection element or parameter, gets only the XML
            // character check, since there is no field annotation to take a length limit from.
            boolean validateXmlChars =
                    ServiceMethodCaller.getValidationContext().isEnableValidationOfXmlCharacters();
            if (validateXmlChars) {
                validateStringXmlChars(validationInfo, "", (String) bean);
            }
        } else if ((bean instanceof BigDecimal) ||
                (bean instanceof Double) ||
                (bean instanceof Float) ||
                DECIMAL_NEEDS_VALIDATION_PREDICATE.test(bean)
        ) {
            validateNumber(validationInfo, "", (Number) bean);
        } else if (bean instanceof ByValue) {
            // The wrapped value is validated with validateBean true, so a PersistedEntity inside a
            // ByValue is checked rather than skipped.
            validateRecursive(
                    ((ByValue) bean).value(),
                    new ChildValidationInfo(validationInfo, "value "),
                    validatedEntities, true
            );
        } else if (cls.getName().startsWith(PACKAGE_PREFIX)) {
            // application classes are validated field by field
            Validator validator = getValidator(cls);
            validator.validateComposite(bean, validatedEntities, validationInfo);
        }
    }

    /**
     * Labels the root 'this' through a child wrapper and throws ValidationException if any error
     * was recorded; the error state is read from the outer SimpleValidationInfo, not from the
     * wrapper.
     */
    public static void validate(@NotNull Object bean) throws ValidationException {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        ChildValidationInfo childValidationInfo =
                createChildValidationInfoFor(validationInfo, bean, "this");
        Validator.validate(bean, childValidationInfo);
        if (validationInfo.isError())
            throw new ValidationException(validationInfo);
    }

    /**
     * Starts a fresh entity set, so entities checked by earlier calls are checked again; errors
     * are only collected here, never thrown.
     */
    public static void validate(@NotNull Object bean, @NotNull ValidationInfo validationInfo) {
        IdentityHashSet<resto.db.Entity> validatedEntities = new IdentityHashSet<>();
        validateRecursive(bean, validationInfo, validatedEntities, true);
    }

    /**
     * Lets callers share one entity set across several calls so an entity reached from more than
     * one root is checked once.
     */
    public static void validate(
            @NotNull Object bean,
            @NotNull ValidationInfo validationInfo,
            IdentityHashSet<resto.db.Entity> validatedEntities) {
        validateRecursive(bean, validationInfo, validatedEntities, true);
    }

    /**
     * Validates named values, prefixing errors with each name; null values are skipped, names
     * needs at least as many entries as values, and the shared entity set keeps an entity passed
     * twice from being checked twice.
     */
    public static void validate(@NotNull String[] names, @NotNull Object[] values) throws ValidationException {
        IdentityHashSet<resto.db.Entity> validatedEntities = new IdentityHashSet<>();
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != null)
                validateRecursive(
                        values[i],
                        new ChildValidationInfo(validationInfo, "%s: ", names[i]),
                        validatedEntities, true
                );
        }

        if (validationInfo.isError())
            throw new ValidationException(validationInfo);
    }
}
