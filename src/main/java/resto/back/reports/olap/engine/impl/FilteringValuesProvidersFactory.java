/*
 * Picks a provider of filter values for a report field's filter strategy.
 * createProviderForStrategy finds the matching group strategy in the field config's strategy map,
 * and createProviderForGroupStrategy then chooses by the strategy's runtime type: the strategy
 * itself, a payment provider, a reference-entity provider, or a provider built from the Java type
 * of the field's property. For property fields, the dotted property path is walked with class
 * metadata. Boolean and enum read functions may be replaced with maps that turn null into a
 * default constant. All members are static, and the only shared state is the fixed set of fallback
 * subclasses.
 */
package resto.back.reports.olap.engine.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.reports.MappedBoolean;
import resto.back.reports.olap.custom.payments.OrderPaymentTransactionStrategy;
import resto.back.reports.olap.custom.payments.PaymentFilterValuesProvider;
import resto.back.reports.olap.custom.transactions.ATransactionPropertyGroupStrategy;
import resto.back.reports.olap.custom.transactions.AccountingTransactionPartPropertyGroupStrategy;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.impl.filter.ConstantFilteringValuesProvider;
import resto.back.reports.olap.engine.impl.filter.PersistedEntityFilterValuesProvider;
import resto.back.reports.olap.engine.impl.filter.ReferenceEntityFilterValuesProvider;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.back.reports.olap.engine.impl.property.ReferenceFieldStrategy;
import resto.back.reports.olap.functions.FunctionChain;
import resto.back.reports.olap.functions.MapFunction;
import resto.back.reports.olap.functions.ObjectPropertyFunction;
import resto.back.sales.dao.OlapNullToDefault;
import resto.back.stock.ProductStockCookingEvent;
import resto.back.stock.ProductStockSoldExpiredEvent;
import resto.back.stock.ProductStockWriteoffEvent;
import resto.db.PersistedEntity;
import resto.db.hibernate.Property;
import resto.db.metadata.ClassMetaData;
import resto.utils.reflect.ReflectionUtil;

/**
 * Фабрика для создания поставщиков значений фильтрации для стратегий группировки или фильтрации
 * {@link resto.back.reports.olap.engine.FieldFilterStrategy}
 */
public class FilteringValuesProvidersFactory {

    /**
     * Fallback classes searched when a property path step names a field missing from the current
     * class. Only classes assignable to that class are tried, in the set's insertion order, so the
     * first one that declares the field wins.
     */
    private static final Set<Class<?>> KNOWN_SUBCLASSES = ImmutableSet.of(
            ProductStockCookingEvent.class,
            ProductStockSoldExpiredEvent.class,
            ProductStockWriteoffEvent.class
    );

    public static <T extends Comparable<?>, E> FilteringValuesProvider<T, E> createProviderForStrategy(FieldFilterStrategy<?, T, FilterCriteria<T>> filterStrategy) {
        Map<String, FieldGroupStrategy> groupStrategyMap = filterStrategy.getField().getConfig().getStrategiesMap(FieldGroupStrategy.class);
        // After-load filter strategies name their group strategy through getFilteringStrategyId,
        // while all others share their canonical id with it. If no group strategy is registered
        // under that id, the null lookup fails every instanceof test below and null is returned.
        final FieldGroupStrategy<?, T> groupStrategy = filterStrategy instanceof FieldAfterLoadFilterStrategy
                ? groupStrategyMap.get(((FieldAfterLoadFilterStrategy)filterStrategy).getFilteringStrategyId())
                : groupStrategyMap.get(filterStrategy.getCanonicalId());
        return createProviderForGroupStrategy(groupStrategy);
    }

    /**
     * Branch order matters: a strategy that is itself a provider is returned as-is before any more
     * specific type test. The result is null when groupStrategy is null, matches no branch, or is
     * a property field that yields neither a usable type nor a provider-implementing read
     * function.
     */
    @Nullable
    private static <T extends Comparable<?>, E> FilteringValuesProvider<T, E> createProviderForGroupStrategy(FieldGroupStrategy groupStrategy) {
        FilteringValuesProvider<T, E> result = null;
        if (groupStrategy instanceof FilteringValuesProvider) {
            result = (FilteringValuesProvider) groupStrategy;
        } else if (groupStrategy instanceof OrderPaymentTransactionStrategy) {
            result = new PaymentFilterValuesProvider(((OrderPaymentTransactionStrategy) groupStrategy).getTransactionResultFunction());
        } else if (groupStrategy instanceof ReferenceFieldStrategy) {
            ReferenceFieldStrategy referenceFieldStrategy = (ReferenceFieldStrategy) groupStrategy;
            Class baseEntityClass = referenceFieldStrategy.getReferencedClass();
            // The chain first reads the referenced object's property and then applies the
            // strategy's own read function to it, while entityFunction separately extracts the key
            // property.
            final Function readFunction = new FunctionChain(
                    new ObjectPropertyFunction(referenceFieldStrategy.getReferencedObjectProperty().getName()),
                    ((ReferenceFieldStrategy) groupStrategy).getReferencedPropertyReadFunction());
            final Function entityFunction = new ObjectPropertyFunction(referenceFieldStrategy.getKeyProperty().getName());
            result = createProviderForReferenceClass(baseEntityClass, readFunction, entityFunction);
        } else if (groupStrategy instanceof AbstractFieldStrategy) {
            AbstractFieldStrategy typedGroupStrategy = (AbstractFieldStrategy) groupStrategy;
            Function<E, T> readFunction = typedGroupStrategy.getReadFunction();
            if (groupStrategy.getField() instanceof PropertyField) {
                Property property = getProperty(groupStrategy);
                // Accounting transaction strategies resolve the property path against
                // AccountingTransactionPart rather than against the report's base entity class.
                Class baseEntityClass = groupStrategy instanceof AccountingTransactionPartPropertyGroupStrategy ||
                        groupStrategy instanceof ATransactionPropertyGroupStrategy ? AccountingTransactionPart.class : groupStrategy.getField().getConfig().getBaseEntityClass();
                Class<E> propertyType = (Class<E>) getPropertyFieldType(baseEntityClass, property);
                // A null type means some step of the property path could not be resolved, so only
                // the fallback below can supply a provider.
                if (propertyType != null) {
                    // This stays null when the strategy has no read function and no
                    // null-to-default mapping applies, which skips building a class-based
                    // provider.
                    readFunction = updateReadFunctionIfNecessary(groupStrategy, typedGroupStrategy, readFunction, propertyType);
                    if (readFunction != null) {
                        result = createProviderForClass(propertyType, readFunction);
                    }
                }
            }
            // Fallback for non-property fields, unresolved types or unsupported classes: a read
            // function that itself implements FilteringValuesProvider serves as the provider.
            if (result == null) {
                if (readFunction instanceof FilteringValuesProvider) {
                    result = (FilteringValuesProvider<T, E>) readFunction;
                }
            }
        }
        return result;
    }

    /**
     * An existing read function is kept unchanged. Otherwise a map from raw values to enum values
     * is built in two cases: a boolean property whose group strategy names an enum annotated with
     * OlapNullToDefault, or an enum property type carrying that annotation. Null is mapped to the
     * annotated default, and the resulting MapFunction is also stored on the strategy through
     * setReadFunction. The method returns null when neither case applies.
     */
    @Nullable
    private static <T extends Comparable<?>, E> Function<E, T> updateReadFunctionIfNecessary(FieldGroupStrategy groupStrategy, AbstractFieldStrategy<E, T, ?> typedGroupStrategy, Function<E, T> readFunction, Class<E> propertyType) {
        if (readFunction != null) {
            return readFunction;
        }
        Class<? extends Enum> enumClass = null;
        Map<E, T> replacementMap = null;
        if (ReflectionUtil.isAnyBoolean(propertyType) &&
                groupStrategy.getEnumClass() != null &&
                groupStrategy.getEnumClass().isAnnotationPresent(OlapNullToDefault.class)) {
            //Поиск преобразования для булевых значений
            enumClass = groupStrategy.getEnumClass();
            // Only enums implementing MappedBoolean get a map here; for any other enum
            // replacementMap stays null and the method returns null.
            if (MappedBoolean.class.isAssignableFrom(enumClass)) {
                MappedBoolean[] enums = (MappedBoolean[]) enumClass.getEnumConstants();
                // Maps.uniqueIndex throws if two constants report the same boolean value. For
                // example, constants YES (true) and NO (false) give true→YES and false→NO, and
                // with default NO the step below adds null→NO.
                Map<Boolean, MappedBoolean> booleanMap = Maps.uniqueIndex(Arrays.asList(enums), MappedBoolean.FUNCTION_BOOLEAN_VALUE);
                replacementMap = new HashMap<E, T>();
                for (Map.Entry<Boolean, MappedBoolean> entry : booleanMap.entrySet()) {
                    replacementMap.put((E) entry.getKey(), (T) entry.getValue());
                }
            }
        } else if (propertyType.isEnum() && propertyType.isAnnotationPresent(OlapNullToDefault.class)) {
            //Поиск преобразования для типа EnumClass
            enumClass = (Class<? extends Enum>) propertyType;
            replacementMap = new HashMap<>();
            // Every constant maps to itself, so in practice only null is translated, to the
            // default added below.
            for (Enum constant : enumClass.getEnumConstants()) {
                replacementMap.put((E) constant, (T) constant);
            }
        }
        if (replacementMap != null) {
            OlapNullToDefault olapNullToDefault = enumClass.getAnnotation(OlapNullToDefault.class);
            // Enum.valueOf throws IllegalArgumentException if the annotation's value names no
            // constant of enumClass.
            T defaultValue = (T)Enum.valueOf(enumClass, olapNullToDefault.value());
            replacementMap.put(null, defaultValue);
            MapFunction<E, T> mapFunction = new MapFunction<>(replacementMap);
            typedGroupStrategy.setReadFunction(mapFunction);
            return mapFunction;
        }
        return null;
    }

    private static Property getProperty(FieldGroupStrategy groupStrategy) {
        return ((PropertyField) groupStrategy.getField()).getProperty();
    }

    @Nullable
    private static Class<?> getPropertyFieldType(Class<?> cls, Property<?> property) {
        // Walks a dotted property path one field at a time. For "a.b", the type of field a on cls
        // becomes the class in which b is looked up, and the type of b is returned.
        final String[] fields = StringUtils.split(property.getName(), '.');
        for (String fieldName : fields) {
            Field field = ClassMetaData.getMetaData(cls).getField(fieldName);
            if (field != null) {
                cls = field.getType();
            }
            else {
                // A field missing on the declared type may exist only on a subclass, so the known
                // subclasses are tried. The whole path is abandoned with null if none of them
                // declares it.
                cls = findFieldInKnownSubclasses(cls, fieldName);
                if (cls == null) {
                    return null;
                }
            }
        }
        return cls;
    }

    @Nullable
    private static Class<?> findFieldInKnownSubclasses(@NotNull Class<?> baseClass, @NotNull String fieldName) {
        return KNOWN_SUBCLASSES.stream()
                .filter(baseClass::isAssignableFrom)
                .map(ClassMetaData::getMetaData)
                .map(meta -> meta.getField(fieldName))
                .filter(Objects::nonNull)
                .map(Field::getType)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private static <T extends Comparable<?>, E> FilteringValuesProvider<T, E> createProviderForClass(Class<E> propertyClass, Function<E, T> function) {
        // PersistedEntity is tested first, then boolean, then enum; any other type gets no
        // provider.
        if (PersistedEntity.class.isAssignableFrom(propertyClass)) {
            return new PersistedEntityFilterValuesProvider(propertyClass, function);
        } else if (ReflectionUtil.isAnyBoolean(propertyClass)) {
            // Booleans get a fixed candidate set of true, false and null.
            return new ConstantFilteringValuesProvider<>(Sets.newHashSet((E) Boolean.TRUE, (E)Boolean.FALSE, null), function);
        } else if (propertyClass.isEnum()) {
            Class<? extends Enum> enumClass = (Class<? extends Enum>) propertyClass;
            List<E> values = new ArrayList<>(Arrays.asList((E[]) enumClass.getEnumConstants()));
            OlapNullToDefault nullToDefaultAnnotation = enumClass.getAnnotation(OlapNullToDefault.class);
            // Null becomes an extra candidate only for enums annotated with OlapNullToDefault,
            // which matches the null-to-default mapping built in updateReadFunctionIfNecessary.
            if (nullToDefaultAnnotation != null) {
                values.add(null);
            }
            return new ConstantFilteringValuesProvider<>(values, function);
        } else {
            return null;
        }
    }

    private static <T extends Comparable<?>, E, Q extends Comparable<?>> FilteringValuesProvider<T, Q> createProviderForReferenceClass(Class<E> referenceClass, Function<E, T> function, Function<E, Q> entityFunction) {
        return new ReferenceEntityFilterValuesProvider(referenceClass, function, entityFunction);
    }

    /**
     * Returns a new instance built with the no-argument ConstantFilteringValuesProvider
     * constructor on every call.
     */
    public static <T extends Comparable<?>, E> FilteringValuesProvider<T, E> getEmptyFilteringValuesProvider() {
        return new ConstantFilteringValuesProvider<T, E>();
    }
}
