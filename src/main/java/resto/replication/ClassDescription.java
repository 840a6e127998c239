/*
 * Holds the replication settings of one entity class: its name, the names of fields excluded from
 * replication, and the onlyNew, onlyUpdate and forceReplication flags. Excluded names are turned
 * into Field objects through ClassMetaData on the first getExcludedFields or validate call. At the
 * same time each field gets a trim value, which is written into an entity to blank that field.
 * restoreIgnoredFields copies those fields back from an existing entity into an incoming one, and
 * nullExcludedFields overwrites them with the trim values. The resolved class, fields and trim map
 * are transient caches kept out of equals and hashCode.
 */
package resto.replication;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.ObsoleteFields;
import resto.db.TypesUtil;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

@ObsoleteFields({"className", "loadLevel", "includedFields"})
@DataClassEntityField
public class ClassDescription {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Separator for setExcludedFieldsString: exactly one space character.
    private static final Pattern PATTERN = Pattern.compile(" ");

    @NotNull
    private final String replicatedClassName;

    @NotNull
    private List<String> excludedFieldNames = new ArrayList<String>();

    @DefaultBool(false)
    private boolean onlyNew = false;

    @DefaultBool(false)
    private boolean onlyUpdate =false;

    @DefaultBool(false)
    private boolean forceReplication = false;

    @Transient
    @Nullable
    private transient Class<?> replicatedClass;

    @Transient
    @Nullable
    private transient List<Field> excludedFields = null;

    @Transient
    @Nullable
    private transient volatile Map<Field, Object> excludedFieldTrimValues = null;

    public ClassDescription(Class<?> clazz) {
        this.replicatedClassName = clazz.getName();
        this.replicatedClass = clazz;
    }

    public ClassDescription(String className) {
        this.replicatedClassName = className;
        this.replicatedClass = null;
    }

    // Copies the name and the three flags only; excluded field names are not copied, so the copy
    // starts with an empty list.
    public ClassDescription(ClassDescription description) {
        this(description.getReplicatedClassName(),
                description.isOnlyNew(),
                description.isOnlyUpdate(),
                description.isForceReplication());
    }

    public ClassDescription(String className, boolean onlyNew, boolean onlyUpdate, boolean forceReplication) {
        this(className);

        // The two flags are mutually exclusive: passing true for both throws before any flag is
        // stored.
        if (onlyNew && onlyUpdate) {
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");
        }

        this.onlyNew = onlyNew;
        this.onlyUpdate =onlyUpdate;
        this.forceReplication = forceReplication;
    }

    // Leaves the name null, which makes isSupportedClass return false.
    protected ClassDescription() {
        this.replicatedClassName = null;
        this.replicatedClass = null;
    }

    // Resolves each excluded name against the metadata of the replicated class, then computes trim
    // values and stores an immutable list in the order the names were given. With validate false,
    // unknown or dotted names are only logged and skipped, but a duplicate always throws.
    private void parseExcludedFields(boolean validate, @org.jetbrains.annotations.NotNull ClassResolver classResolver) {
        Collection<Field> excluded = Sets.newLinkedHashSet();
        for (String excludedFieldName : excludedFieldNames) {
            int posDot = excludedFieldName.lastIndexOf('.');

            // Only bare field names are accepted: for "Order.sum" lastIndexOf('.') is 5, so it
            // goes to the error branch.
            if (posDot < 0) {
                Class<?> clazz = getReplicatedClass(classResolver);

                String fieldName = excludedFieldName;
                Field field = ClassMetaData.getMetaData(clazz).getField(fieldName);

                if (field == null) {
                    String errorMessage = String.format("Excluded field not found: %s.%s", clazz, fieldName);
                    processError(validate, errorMessage);
                    continue;
                }
                // LinkedHashSet.add returns false on a repeated field, for example when "price" is
                // listed twice.
                if (!excluded.add(field)) {
                    throw Exceptions.illegalArgument("Duplicate excluded field: %s", field);
                }
            } else {
                String errorMessage = String.format("%s in replication.xml has invalid value of excludedFields : '%s'",
                        getReplicatedClass(classResolver),
                        excludedFieldName);
                processError(validate, errorMessage);
            }
        }
        // now let's get default values for null
        if (excludedFieldTrimValues == null || !excludedFieldTrimValues.keySet().containsAll(excluded)) {
            Map<Field, Object> trimValues = new HashMap<Field, Object>();
            for (Field f : excluded) {
                Object defaultValue = ClassMetaData.getDefaultValue(f);
                // A field with no declared default that must not be null falls back to the default
                // null value for its type from ReflectionUtil; if that is also null, excluding the
                // field is rejected.
                if (defaultValue == null && ClassMetaData.isNotNull(f)) {
                    defaultValue = ReflectionUtil.getDefaultNullValue(f.getType());
                    if (defaultValue == null) {
                        throw Exceptions.illegalArgument(
                            "Excluded field which has @NotNull annotation and does not have default value: %s",
                            f
                        );
                    }
                }
                trimValues.put(f, defaultValue);
            }
            excludedFieldTrimValues = trimValues;
        }
        // Assigned last, so a throw in any earlier step leaves the previous value in place.
        excludedFields = ImmutableList.copyOf(excluded);
    }

    // Throws the message when raiseExceptionOnError is true; otherwise it logs the message as a
    // warning with ", ignoring..." appended.
    private void processError(boolean raiseExceptionOnError, String errorMessage) {
        if (raiseExceptionOnError) {
            throw Exceptions.illegalArgument(errorMessage);
        } else {
            // but still log error
            LOG.warn(errorMessage + ", ignoring...");
        }
    }

    public boolean isAssignableFrom(Class<?> from) {
        // Resolves the class through the ClassResolver from RestoServiceLocator and caches it;
        // true when from is the replicated class or a subtype of it.
        final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        Class<?> replicatedClass = getReplicatedClass(classResolver);
        return replicatedClass != null && replicatedClass.isAssignableFrom(from);
    }

    /**
     * Восстанавливает проигнорированные replication.xml поля: копирует значения исключённых полей
     * из existing сущности в incoming сущность.
     *
     * @param incomingEntity входящая сущность (не обязательно полностью инициализированная)
     * @param existingEntity уже существующая сущность
     */
    public void restoreIgnoredFields(Object incomingEntity, Object existingEntity) {
        final Class<?> incomingClass = incomingEntity.getClass();

        // TypesUtil.getDataClass is applied to the existing entity only, and its result must equal
        // the runtime class of incoming exactly, or the call throws.
        if (TypesUtil.getDataClass(existingEntity) != incomingClass) {
            throw Exceptions.illegalArgument(
                "Existing entity is not same class as incoming: %s != %s",
                existingEntity.getClass().getName(),
                incomingEntity.getClass().getName()
            );
        }

        // Entities whose class this description does not cover are left untouched.
        if (isAssignableFrom(incomingClass)) {
            // Both entities are initialized before their fields are read or written by reflection.
            EntityUtil.ensureInitialized(incomingEntity);
            EntityUtil.ensureInitialized(existingEntity);

            for (Field f : getExcludedFields()) {
                // Skips excluded fields declared on a class that is not a supertype of the
                // incoming class.
                if (f.getDeclaringClass().isAssignableFrom(incomingClass)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("trying to restore field " + f + " from cache");
                    }
                    try {
                        Object value = f.get(existingEntity);
                        f.set(incomingEntity, value);
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("field " + f + " restored to value " + value);
                        }
                    } catch (Exception e) {
                        LOG.warn.format(e, "Could not restore field %s", f);
                    }
                }
            }
        }
    }

    // Writes each applicable excluded field's trim value by field name through ReflectionUtil.
    // getExcludedFields runs first, which builds the trim map if the field list was not yet
    // resolved. A failure is logged for that field and the loop goes on.
    public void nullExcludedFields(Object entity) {
        EntityUtil.ensureInitialized(entity);
        for (Field f : getExcludedFields()) {
            if (f.getDeclaringClass().isAssignableFrom(entity.getClass())) {
                Object defaultValue = excludedFieldTrimValues.get(f);
                try {
                    ReflectionUtil.setFieldByReflection(entity, f.getName(), defaultValue);
                } catch (Exception e) {
                    LOG.warn.format(e, "Could not set field %s to %s", f.getName(), defaultValue);
                }
            }
        }
    }

    // Strict parse: unknown or dotted excluded names throw instead of being skipped, and the
    // resolved list replaces any cached one.
    public void validate(ClassResolver classResolver) {
        parseExcludedFields(true, classResolver);
    }

    // False when the name is null or the ClassResolver from RestoServiceLocator does not know it.
    public boolean isSupportedClass() {
        return replicatedClassName != null &&
            RestoServiceLocator.get(ClassResolver.class).isKnownClass(replicatedClassName);
    }

    public String getReplicatedClassName() {
        return replicatedClassName;
    }

    public List<String> getExcludedFieldNames() {
        return excludedFieldNames;
    }

    public void setExcludedFieldNames(List<String> excludedFieldNames) {
        // Dropping the cached Field list makes the next getExcludedFields resolve the new names.
        this.excludedFieldNames = excludedFieldNames;
        this.excludedFields = null;
    }

    public Map<Field, Object> getExcludedFieldTrimValues() {
        return excludedFieldTrimValues;
    }

    public void setExcludedFieldTrimValues(Map<Field, Object> excludedFieldTrimValues) {
        this.excludedFieldTrimValues = excludedFieldTrimValues;
    }

    public boolean isOnlyNew() {
        return onlyNew;
    }

    public void setOnlyNew(boolean onlyNew) {
        this.onlyNew = onlyNew;
    }

    public boolean isOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    // Copies both flags together, so this instance ends up with exactly the combination that cd
    // has.
    public void setOnlyNewAndOnlyUpdate(ClassDescription cd) {
        this.onlyNew = cd.isOnlyNew();
        this.onlyUpdate = cd.isOnlyUpdate();
    }

    public boolean isForceReplication() {
        return forceReplication;
    }

    public void setForceReplication(boolean forceReplication) {
        this.forceReplication = forceReplication;
    }

    @org.jetbrains.annotations.NotNull
    public List<Field> getExcludedFields() {
        // Lazy and lenient resolution: invalid names are logged and left out instead of thrown.
        if (this.excludedFields == null) {
            parseExcludedFields(false, RestoServiceLocator.get(ClassResolver.class));
        }
        return excludedFields;
    }

    // Stored as given, without being checked against excludedFieldNames or the trim map.
    public void setExcludedFields(List<Field> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public Class<?> getReplicatedClass(ClassResolver classResolver) {
        if (replicatedClass == null) {
            // Resolved by name once and then cached; the Class constructor makes this step
            // unnecessary.
            replicatedClass = classResolver.forName(replicatedClassName).asSubclass(Object.class);
        }
        return replicatedClass;
    }

    public void setExcludedFieldsString(String excludedFieldsString) {
        // Trims the outer whitespace and splits on single spaces, so " id name " gives ["id",
        // "name"]. Arrays.asList returns a fixed-size list, so names cannot later be added to the
        // list returned by getExcludedFieldNames.
        final List<String> split = Arrays.asList(PATTERN.split(excludedFieldsString.trim()));
        this.setExcludedFieldNames(split);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassDescription that = (ClassDescription) o;
        // Equality uses the name, the ordered excluded names and the flags; the cached class,
        // fields and trim values are ignored.
        return Objects.equals(replicatedClassName, that.replicatedClassName) &&
                Objects.equals(excludedFieldNames, that.excludedFieldNames) &&
                onlyNew == that.onlyNew &&
                onlyUpdate == that.onlyUpdate &&
                forceReplication == that.forceReplication;
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicatedClassName, excludedFieldNames, onlyNew, onlyUpdate, forceReplication);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getReplicatedClassName());
        // Excluded names are shown only when there are any, for example "X, exclude: [a, b]".
        if (!excludedFieldNames.isEmpty()) {
            stringBuilder.append(", exclude: [");
            stringBuilder.append(Joiner.on(", ").join(excludedFieldNames));
            stringBuilder.append("]");
        }
       return stringBuilder.toString();
    }
}
