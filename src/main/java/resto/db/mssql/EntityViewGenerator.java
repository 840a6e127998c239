/*
 * Produces SQL Server DDL that defines one view per persisted entity class, turning values kept in
 * the xml column of the entity table into typed columns. generateViews walks the given classes
 * and, for each PersistedEntity subtype, emits a drop-if-exists statement followed by a create
 * statement. The create statement selects id, a class name and one column per simple field, found
 * recursively through embedded data classes. It limits rows to the registered subclass names.
 * Field types are mapped through the Hibernate type resolver and the dialect, both looked up on
 * every call.
 */
package resto.db.mssql;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.dialect.Dialect;
import org.hibernate.type.Type;
import org.hibernate.type.TypeResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.DdlInfo;
import resto.utils.log4j.RestoLogger;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static java.lang.String.format;
import static resto.utils.Exceptions.illegalArgument;
import static resto.utils.Exceptions.illegalState;

/**
 * Генерирует представления для сущностей для получения данных сущности БД.
 */
public class EntityViewGenerator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Matches the slash that joins nested field paths, so it can be replaced to form a column
     * name.
     */
    private static final Pattern PATTERN = Pattern.compile("/");
    /**
     * Every class is scanned, but only PersistedEntity subtypes yield views.
     */
    private Collection<? extends Class<?>> classes;
    private final Dialect dialect;
    
    public EntityViewGenerator(Dialect dialect, Collection<? extends Class<?>> classes) {
        this.classes = classes;
        this.dialect = dialect;
    }

    /**
     * Returns statements in pairs, drop then create, so running them in order replaces any
     * existing view; class Order yields a drop of _Order followed by its create.
     */
    public List<DdlInfo> generateViews() {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Generating views for classes:\n" + Joiner.on("\n").join(classes));
        }

        List<DdlInfo> views = newArrayList();
        for (Class<?> convertedClass : classes) {
            if (PersistedEntity.class.isAssignableFrom(convertedClass)) {
                // The view name uses only the simple name, so it carries no package.
                String viewName = "_" + convertedClass.getSimpleName();
                String dropViewSql = SqlServerHelper.getDropViewIfExistsSql(viewName);
                views.add(DdlInfo.newCustom(null, null, dropViewSql));
                String createViewSql = getCreateXmlViewSql(convertedClass, viewName);
                views.add(DdlInfo.newCustom(null, null, createViewSql));
            }
        }
        return views;
    }

    private String getCreateXmlViewSql(@NotNull Class<?> cls, @NotNull String viewName) {
        List<String> columnDefinitions = buildColumnDefinitions(cls);
        ClassesRegistry clsRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        List<String> subclassesNames = newArrayList(clsRegistry.getSubclassesNames(cls));
        // Sorting keeps the generated SQL identical across runs whatever order the registry
        // returns.
        Collections.sort(subclassesNames);
        // An unregistered class fails here rather than producing a view with an empty type list.
        if (subclassesNames.isEmpty()) {
            throw illegalState("No subclasses of %s found, class is not registered?", cls);
        }
        // The %n separators put the column list on its own lines; e.g. subclasses B and A give a
        // filter of type in ('A', 'B').
        return format("create view [%s] as select%n%s%nfrom entity where type in (%s)",
                viewName,
                Joiner.on(",\n").join(columnDefinitions),
                Joiner.on(", ").join(transform(subclassesNames, s -> "'" + s + "'")));
    }

    /**
     * Columns come out as id, then class, then every field path in alphabetical order.
     */
    private List<String> buildColumnDefinitions(Class<?> cls) {

        // Nested fields appear with slash paths such as address/city.
        Map<String, Class<?>> fieldToTypeMap = getFieldToTypeMap(cls);
        List<String> fieldsSorted = newArrayList(fieldToTypeMap.keySet());
        Collections.sort(fieldsSorted);

        List<String> columnDefinitions = newArrayList();
        columnDefinitions.add("id");

        String clsXPath = SqlServerHelper.getXmlXPathValue("xml", "@cls", "varchar(255)");
        // Uses the cls attribute of the xml when present and falls back to the type column
        // otherwise.
        columnDefinitions.add(format("coalesce(%s, type) as class", clsXPath));

        for (String fieldName : fieldsSorted) {

            Class<?> fieldType = fieldToTypeMap.get(fieldName);

            String xmlXPathValue;
            // Dates are read as text of up to 30 characters, and only the first 23 are converted
            // to datetime.
            if (Date.class.isAssignableFrom(fieldType)) {
                String strXPath = SqlServerHelper.getXmlXPathValue("xml", fieldName, "varchar(30)");
                xmlXPathValue = format("convert(datetime, left(%s, 23))", strXPath);
            } else if ((boolean.class == fieldType) || (Boolean.class == fieldType)) {
                String strXPath = SqlServerHelper.getXmlXPathValue("xml", fieldName, "varchar(5)");
                xmlXPathValue = format(" case %s when 'true' then 1 else 0 end", strXPath);
            } else if (BigDecimal.class == fieldType) {
                String strXPath = SqlServerHelper.getXmlXPathValue("xml", fieldName, "varchar(40)");
                // decimal(19,9) leaves 10 digits before the point and 9 after.
                xmlXPathValue = format("convert(decimal(%d,%d), %s)", 19, 9, strXPath);
            } else {
                // Enums arrive here as String and references as Guid, so all remaining types go
                // through the dialect's type name.
                String fieldTypeName = getBasicTypeName(fieldType);
                xmlXPathValue = SqlServerHelper.getXmlXPathValue("xml", fieldName, fieldTypeName);
            }

            // If the field element carries a null attribute the column is NULL, otherwise the
            // typed value; for address/city the check reads address/city/@null.
            String nullXPath = SqlServerHelper.getXmlXPathValue("xml", fieldName + "/@null", "varchar(1)");
            xmlXPathValue = format("case when %s is null then %s else null end", nullXPath, xmlXPathValue);
            // address/city becomes the column [address_city].
            String columnName = PATTERN.matcher(fieldName).replaceAll("_");
            String columnDefinition = format("%s as [%s]", xmlXPathValue, columnName);
            columnDefinitions.add(columnDefinition);
        }

        return columnDefinitions;
    }

    /**
     * Строит карту всех простых полей данного класса с полным путём. Поля вложенных объектов записываются
     * как объект/поле_внутри_объекта.
     */
    private static Map<String,Class<?>> getFieldToTypeMap(@NotNull Class<?> cls) {
        // A HashMap gives no order; buildColumnDefinitions sorts the keys itself.
        Map<String, Class<?>> fieldToTypeMap = Maps.newHashMap();
        List<Field> fields = ClassMetaData.getMetaData(cls).getFields();

        for (Field field : fields) {
            String fieldName = field.getName();
            Class<?> type = field.getType();
            // Returns the type the value is stored as, or null when the field is not stored as a
            // simple value.
            Class<?> typeName = getBasicType(type);
            if (typeName != null) {
                fieldToTypeMap.put(fieldName, typeName);
            } else if (!type.isInterface() && !type.isEnum() && TypesUtil.isDataClass(type)){
                Map<String, Class<?>> embeddedFields = getFieldToTypeMap(field.getType());
                for (Map.Entry<String, Class<?>> entry : embeddedFields.entrySet()) {
                    // Nested keys get this field's name as a prefix, so two levels give
                    // outer/inner/field.
                    fieldToTypeMap.put(fieldName + "/" + entry.getKey(), entry.getValue());
                }
            }
        }

        return fieldToTypeMap;
    }

    /**
     * Возвращает Java-тип, под которым значение поля типа {@code type} хранится как простое значение,
     * или null, если такого типа нет.
     */
    @Nullable
    private static Class<?> getBasicType(@NotNull Class<?> type) {
        TypeResolver typeResolver = RestoServiceLocator.get(HibernateConfiguration.class).getMetadataImplementor().getTypeResolver();
        // A type Hibernate knows by class name is stored as itself.
        if (typeResolver.basic(type.getName()) != null){
            return type;
        } else if (type.isEnum()) {
            // Enum fields are stored as strings.
            return String.class;
        } else if (type == Guid.class || CachedEntity.class.isAssignableFrom(type)) {
            // References to cached entities are stored as their Guid.
            return Guid.class;
        } else if (type.isInterface()) {
            // интерфейс, который реализует хотя бы одна кэшируемая сущность, хранится как ссылка (Guid)
            ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
            // A single cached-entity implementor is enough to treat the interface as a Guid
            // reference.
            Set<? extends Class<?>> subClasses = registry.getSubClasses(type);
            for (Class<?> subClass : subClasses) {
                if (CachedEntity.class.isAssignableFrom(subClass))
                    return Guid.class;
            }
            // If no implementor is a cached entity, the field is skipped.
            return null;
        }
        else return null;
    }

    @Nullable
    private String getBasicTypeName(@NotNull Class<?> type) {
        TypeResolver typeResolver = RestoServiceLocator.get(HibernateConfiguration.class).getMetadataImplementor().getTypeResolver();
        Type basicType = typeResolver.basic(type.getName());
        if (basicType != null) {
            // Uses the first SQL type code of the Hibernate type; the mapping passed to sqlTypes
            // is null.
            int sqlType = basicType.sqlTypes(null)[0];
            return dialect.getCastTypeName(sqlType);
        } else if (type == Guid.class) {
            // Guid values are read with the dialect's VARCHAR type name.
            return dialect.getTypeName(Types.VARCHAR);
        } else {
            // Thrown for a type that is neither known to the resolver nor Guid.
            throw illegalArgument("Unknown basic type: %s", type);
        }
    }
}
