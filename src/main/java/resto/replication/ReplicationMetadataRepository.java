/*
 * Builds the replication metadata for the INCOMING and OUTGOING modes once, at construction. Each
 * mode's class descriptions are validated and merged with the classes created by upgrade scripts.
 * Their excluded fields are then widened with the exclusions declared on described superclasses
 * and subclasses in the same mode. The constructor indexes every described class, and
 * buildAllParticipatingDataClasses walks the remaining persistent fields to collect the data
 * classes reachable from them. The other getters return the prepared metadata, the push metadata
 * and the user event config as stored.
 */
package resto.replication;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;
import resto.replication.validator.UserEventReplicationConfig;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;

public class ReplicationMetadataRepository {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     *  Измененные метаданные методом refreshExcludedFields
     */
    @NotNull
    private final Map<ReplicationMode, ReplicationMetadata> metadataMap;

    @NotNull
    private final ReplicationMetadata pushMetadata;

    /**
     * Все участвующие в репликации классы.
     */
    @NotNull
    private final ImmutableMap<Class<? extends CachedEntity>, ClassDescription> replicationClasses;

    @NotNull
    private final ClassesRegistry classesRegistry;

    @NotNull
    private final UserEventReplicationConfig userEventReplicationConfig;

    public ReplicationMetadataRepository(
        @NotNull ClassesRegistry classesRegistry,
        @NotNull Map<ReplicationMode, ReplicationMetadata> metadataMap,
        @NotNull UserEventReplicationConfig userEventReplicationConfig,
        Set<Class<? extends CachedEntity>> replicatedClassesFromUpgradeScripts,
        @NotNull ReplicationMetadata pushMetadata) {
        // Assigned first because updateClassDescriptions, called on the next line, validates and
        // resolves descriptions through classesRegistry.
        this.classesRegistry = classesRegistry;
        // updateClassDescriptions replaces the INCOMING and OUTGOING entries in the caller's own
        // map. That map must therefore be mutable and hold both modes, since a missing mode fails
        // with NullPointerException on getClasses. The copy taken here already holds the refreshed
        // metadata.
        this.metadataMap = ImmutableMap.copyOf(updateClassDescriptions(metadataMap, replicatedClassesFromUpgradeScripts));
        this.userEventReplicationConfig = userEventReplicationConfig;

        // Indexes from the same, now updated, map. When a class is described in more than one
        // mode, put keeps the description from whichever mode the map yields last.
        Map<Class<? extends CachedEntity>, ClassDescription> classes = Maps.newLinkedHashMap();
        for (ReplicationMetadata metadata : metadataMap.values()) {
            for (ClassDescription cd : metadata.getClasses()) {
                classes.put(cd.getReplicatedClass(classesRegistry).asSubclass(CachedEntity.class), cd);
            }
        }
        this.replicationClasses = ImmutableMap.copyOf(classes);
        // Push metadata is stored as given; it is neither validated nor refreshed for excluded
        // fields.
        this.pushMetadata = pushMetadata;
    }

    /**
     * Обновление метаданных ноды, так же в каждом <code>ClassDescription</code>.
     *
     * @param metaData        проинициализированные метадата ноды.
     * @param upgradeScriptClasses классы к которым относятся таблицы которые необходимо реплицировать, созданные во время проливки скрипта
     * @return метадата с обновлёнными исключаемыми полями
     */
    private Map<ReplicationMode, ReplicationMetadata> updateClassDescriptions(Map<ReplicationMode, ReplicationMetadata> metaData,
            Iterable<Class<? extends CachedEntity>> upgradeScriptClasses) {
        // Both modes are built from the same upgrade-script classes, so each such class joins
        // INCOMING and OUTGOING alike.
        Map<Class<? extends CachedEntity>, ClassDescription> incomingClassesMap = buildParticipatingDataClassesMap(upgradeScriptClasses,
                metaData.get(ReplicationMode.INCOMING).getClasses());
        Map<Class<? extends CachedEntity>, ClassDescription> outgoingClassesMap = buildParticipatingDataClassesMap(upgradeScriptClasses,
                metaData.get(ReplicationMode.OUTGOING).getClasses());

        // refreshExcludedFields changes the ClassDescription objects in place and returns the same
        // map. The new ReplicationMetadata wraps those same descriptions.
        ReplicationMetadata incomingMetaData = new ReplicationMetadata(refreshExcludedFields(incomingClassesMap).values());
        ReplicationMetadata outgoingMetaData = new ReplicationMetadata(refreshExcludedFields(outgoingClassesMap).values());

        metaData.put(ReplicationMode.INCOMING, incomingMetaData);
        metaData.put(ReplicationMode.OUTGOING, outgoingMetaData);
        return metaData;
    }

    /**
     * Обновление исключаемых полей в метаданных классов для данной ноды
     * с учётом исключаемых полей родительских и дочерних классов.
     *
     * @param classDescriptionMap - <Class<? extends CachedEntity>, метадата класса> map
     * @return измененные метаданные
     */
    private Map<Class<? extends CachedEntity>, ClassDescription> refreshExcludedFields(
        Map<Class<? extends CachedEntity>, ClassDescription> classDescriptionMap) {
        // The loop writes each result back before moving to the next class. A class processed
        // later in map order therefore reads the already widened trim values of classes processed
        // earlier.
        for (Class currentClass : classDescriptionMap.keySet()) {

            Map<Field, Object> excludedFieldDefaultValueMap = new LinkedHashMap<>();
            // Superclass entries go in first and subclass entries second. When both hold the same
            // Field, the subclass value replaces the superclass value, while the field keeps its
            // first position in the map.
            excludedFieldDefaultValueMap.putAll(getExcludedFieldsMapFromSuperClasses(classDescriptionMap, currentClass));
            excludedFieldDefaultValueMap.putAll(getExcludedFieldsMapFromSubClasses(classDescriptionMap, currentClass));

            // Names, Field list and trim values all come from one map, so the three setters get
            // them in the same order. Whatever the description held before is replaced, not
            // merged.
            ImmutableList<Field> excludedFields = ImmutableList.copyOf(excludedFieldDefaultValueMap.keySet());
            List<String> excludedFieldNames = excludedFields.stream().map(Field::getName).collect(Collectors.toList());

            classDescriptionMap.get(currentClass).setExcludedFieldNames(excludedFieldNames);
            classDescriptionMap.get(currentClass).setExcludedFields(excludedFields);
            classDescriptionMap.get(currentClass).setExcludedFieldTrimValues(excludedFieldDefaultValueMap);

        }
        return classDescriptionMap;
    }

    /**
     * Построение <code>Map<Class<? extends CachedEntity>, ClassDescription></code> из описаний классов
     * и классов, созданных во время проливки скрипта.
     *
     * @param upgradeScriptClasses классы, созданные во время проливки скрипта
     * @param descriptions описания классов из метаданных ноды
     * @return классы с их метаданными
     */
    private Map<Class<? extends CachedEntity>, ClassDescription> buildParticipatingDataClassesMap(
            Iterable<Class<? extends CachedEntity>> upgradeScriptClasses, Iterable<ClassDescription> descriptions) {
        // A LinkedHashMap keeps the metadata's declaration order, and that order later decides the
        // order in which refreshExcludedFields processes the classes.
        Map<Class<? extends CachedEntity>, ClassDescription> result = new LinkedHashMap<>();
        for (ClassDescription description : descriptions) {
            description.validate(classesRegistry);
            result.put(description.getReplicatedClass(classesRegistry).asSubclass(CachedEntity.class), description);
        }

        //добавление в метадату классов созданных во время проливки скрипта
        for (Class<? extends CachedEntity> usClass : upgradeScriptClasses) {
            ClassDescription description = new ClassDescription(usClass);
            description.validate(classesRegistry);
            result.put(usClass.asSubclass(CachedEntity.class), description);
        }
        return result;
    }

    /**
     * Получение поля - значения по умолчанию из иерархии Родительских классов по отношению к currentClass.
     *
     * @param classes   классы из метадата
     * @param currentClass исследуемый класс
     * @return Map c исключаемыми полями родительских классов и значением по умолчанию этих полей,
     *         на основании которых будет перезаписываться метадата currentClass.
     */
    private Map<Field, Object> getExcludedFieldsMapFromSuperClasses(Map<Class<? extends CachedEntity>, ClassDescription> classes,
            Class currentClass) {
        Map<Field, Object> fieldDefaultValueMap = new LinkedHashMap<>();
        // Only superclasses that have a description in this mode contribute. This set is a
        // HashSet, so when two ancestors exclude the same Field with different values, its
        // iteration order decides which value is kept.
        Set<Class<? extends CachedEntity>> superClassesFromMetaData = getSuperClassesFromMetaData(currentClass, classes.keySet());

        for (Class<? extends CachedEntity> aClass : superClassesFromMetaData) {
            ClassDescription description = classes.get(aClass);
            fieldDefaultValueMap.putAll(description.getExcludedFieldTrimValues());
        }
        return fieldDefaultValueMap;
    }

    /**
     * Получение собственных полей currentClass, исключённых в дочерних классах.
     *
     * @param classes   классы из метадата
     * @param currentClass исследуемый класс
     * @return Map c собственными полями currentClass и значением по умолчанию этих полей,
     * на основании которых будет перезаписываться метадата currentClass.
     */
    private Map<Field, Object> getExcludedFieldsMapFromSubClasses(Map<Class<? extends CachedEntity>, ClassDescription> classes,
            Class currentClass) {
        //Получение всех дочерних классов из метадата
        Set<Class<? extends CachedEntity>> subClassesFromMetaData = ReflectionUtil.getSubclasses(classes.keySet(), currentClass);
        // All exclusions of the described subclasses are pooled here. A later subclass overwrites
        // an earlier one's value for the same Field, in the set's iteration order.
        Map<Field, Object> allExcludedFieldMap = new LinkedHashMap<>();

        for (Class<? extends CachedEntity> aClass : subClassesFromMetaData) {
            ClassDescription description = classes.get(aClass);
            allExcludedFieldMap.putAll(description.getExcludedFieldTrimValues());
        }

        // Only fields that ClassMetaData lists for currentClass itself are kept. Field equality
        // compares declaring class, name and type, so a subclass exclusion carries over only when
        // it names a field declared on this very class.
        Collection<Field> ownFields = new HashSet<>();
        Map<Field, Object> ownExcludedFieldDefaultValueMap = new LinkedHashMap<>();

        //получение собственных полей текущего класса
        ownFields.addAll(ClassMetaData.getMetaData(currentClass).getFields());

        ownFields.stream()
                .filter(field -> allExcludedFieldMap.keySet().contains(field))
                .forEach(field -> ownExcludedFieldDefaultValueMap.put(field, allExcludedFieldMap.get(field)));
        return ownExcludedFieldDefaultValueMap;
    }

    /**
     * Получение всех родительских классов по отношению к classToScan из enabled классов
     *
     * @param classToScan   класс который надо исследовать
     * @param enabledClasses классы из метадата
     * @return родительские классы, присутствующие среди enabledClasses
     */
    private Set<Class<? extends CachedEntity>> getSuperClassesFromMetaData(Class classToScan,
                                                                           Set<Class<? extends CachedEntity>> enabledClasses) {
        // All superclasses of classToScan are reduced to those described in the current mode.
        Set<Class<? extends CachedEntity>> superClassesSet = new HashSet<>(ReflectionUtil.getAllSuperclasses(classToScan));
        superClassesSet.retainAll(enabledClasses);
        return superClassesSet;
    }

    /**
     * Seeds the result with every described class before any scan. processClass then treats them
     * as already seen and does not expand their registered subclasses. Each described class is
     * scanned with its own excluded fields, and the result is rebuilt on every call.
     */
    public Collection<Class<?>> buildAllParticipatingDataClasses() {
        Set<Class<?>> result = Sets.newHashSet();
        for (Class<? extends CachedEntity> replicatedEntity : replicationClasses.keySet()) {
            result.add(replicatedEntity);
        }
        for (Map.Entry<Class<? extends CachedEntity>, ClassDescription> entry : replicationClasses.entrySet()) {
            Class<? extends CachedEntity> replicatedEntity = entry.getKey();
            ClassDescription description = entry.getValue();
            processFieldsOf(result, replicatedEntity, description.getExcludedFields());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s data classes participating in replication", result.size()));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(Joiner.on("\n").join(result));
        }
        return result;
    }

    /**
     * For a data class that is not yet in the result, adds each registered subclass and scans each
     * newly added one with no exclusions. aClass itself enters the result only if getSubClasses
     * returns it.
     */
    private void processClass(Set<Class<?>> resultReplicatedEntities, Class<?> aClass) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processClass(%s)", aClass));
        }
        if (TypesUtil.isDataClass(aClass)) {
            boolean wasNotProcessed = !resultReplicatedEntities.contains(aClass);
            if (wasNotProcessed) {
                // Fields typed with these base classes are not expanded into their registered
                // subclasses.
                if (aClass != Entity.class && aClass != CachedEntity.class && aClass != PersistedEntity.class
                        && aClass!= LocalizableNamePersistedEntity.class) {
                    for (Class<?> subClass : classesRegistry.getSubClasses(aClass)) {
                        // add returns false for a subclass already collected, which stops the
                        // recursion when entity fields refer back to each other.
                        wasNotProcessed = resultReplicatedEntities.add(subClass);
                        if (wasNotProcessed) {
                            processFieldsOf(resultReplicatedEntities, subClass, Collections.emptyList());
                        }
                    }
                }
            }
        }
    }

    private void processFieldsOf(Set<Class<?>> resultReplicatedEntities, Class<?> aClass, Collection<Field> excludedFields) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processFieldsOf(%s, %s excludedFields)", aClass, excludedFields.size()));
        }
        // Interfaces are returned without scanning any of their fields.
        if (aClass.isInterface()) {
            return;
        }
        ClassMetaData<?> classMetaData = ClassMetaData.getMetaData(aClass);
        Iterable<Field> allFields = classMetaData.getAllFields();
        //пропускаем поля, исключённые из репликации
        Iterable<Field> fields = Iterables.filter(allFields, Predicates.not(Predicates.in(excludedFields)));
        for (Field field : fields) { //добавляем только не транзиентные поля
            if (!classMetaData.isTransientField(field)) {
                Class<?> fieldType = field.getType();
                processClass(resultReplicatedEntities, fieldType);
                // For collection fields the element types are visited as well. A List<Order>
                // field, for example, visits List and then Order. Only type arguments that are
                // plain classes count, so wildcards, type variables and nested parameterized
                // arguments are skipped.
                if (ReflectionUtil.isCollection(fieldType)) {
                    GenericType genericCollectionType = GenericType.of(field.getGenericType());
                    for (Type type : genericCollectionType.getActualTypeArguments()) {
                        if (type instanceof Class<?> collectionTypeArgument) {
                            processClass(resultReplicatedEntities, collectionTypeArgument);
                        }
                    }
                }
            }
        }
    }

    /**
     * Сет классов, для которых реплицируется метадата.
     *
     * @return сет классов, для которых реплицируется метадата
     */
    @NotNull
    public ImmutableSet<Class<? extends CachedEntity>> getReplicationClasses() {
        // Holds only the directly described classes across all modes, upgrade-script classes
        // included. Classes reached only through fields appear in buildAllParticipatingDataClasses
        // instead.
        return replicationClasses.keySet();
    }

    public ReplicationMetadata getMetadata(ReplicationMode mode) {
        // Returns null for a mode with no entry. For INCOMING and OUTGOING it is the metadata
        // refreshed at construction.
        return metadataMap.get(mode);
    }

    @NotNull
    public ReplicationMetadata getPushMetadata() {
        return pushMetadata;
    }

    @NotNull
    public UserEventReplicationConfig getUserEventReplicationConfig() {
        return userEventReplicationConfig;
    }

    @Override
    public String toString() {
        return String.format("ReplicationMetadataRepository{replicationClasses.size=%d}", replicationClasses.size());
    }
}
