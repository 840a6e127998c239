/*
 * Carries the outcome of registering a slave server, and packs the department, its parent chain,
 * the replication configs and the chain node into ByValue wrappers. Before packing, cleanEntity
 * nulls or recurses into every field marked CleanOnRmsReg. On the receiving side, the save methods
 * call restoreEntity. It copies those marked fields back from the copy already stored locally,
 * then merges each entity through the EntityManager. The static newInstance overloads all funnel
 * into the five-argument one, and replicationResult and secret are set afterwards through setters.
 */
package resto.replication.backoffice;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationResult;
import resto.replication.ServerNode;
import resto.utils.reflect.ReflectionUtil;

/**
 * Holds registration data, serialised as a DataClass. The final collections are always non-null
 * lists that this object owns.
 */
@DataClass
public class SlaveServerRegistrationResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final SlaveRegistrationStatus registrationStatus;

    @Nullable
    private final String message;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<ByValue<ReplicationConfig>> replicationConfigs;

    /**
     * Department the slave belongs to. Its CleanOnRmsReg fields are emptied when built through
     * newInstance.
     */
    @Nullable
    private final ByValue<DepartmentEntity> rmsDepartment;
    /**
     * Ancestors of rmsDepartment, from the nearest parent up to the root, with each entity cleaned
     * the same way as the department.
     */
    @org.jetbrains.annotations.NotNull
    private final List<ByValue<CorporatedEntity>> corporatedEntities;

    @Nullable
    private final ByValue<ServerNode> chainNode;

    /**
     * Not set by any constructor. The third newInstance overload or setReplicationResult fills it
     * in.
     */
    @DefaultNull @Nullable
    private ReplicationResult replicationResult;

    @Nullable
    private String secret;

    /**
     * @noinspection unused
     */
    @ConstructorWithoutArgs
    protected SlaveServerRegistrationResult() {
        // The lists start empty rather than null, so the getters and the save loops never see a
        // null list.
        this.replicationConfigs = new ArrayList<>();
        this.corporatedEntities = new ArrayList<>();
        this.registrationStatus = null;
        this.message = null;
        this.rmsDepartment = null;
        this.chainNode = null;
    }

    protected SlaveServerRegistrationResult(@org.jetbrains.annotations.NotNull SlaveRegistrationStatus registrationStatus,
                                            @Nullable String message, @org.jetbrains.annotations.NotNull List<ByValue<ReplicationConfig>> replicationConfigs,
                                            @Nullable ByValue<DepartmentEntity> rmsDepartment, @org.jetbrains.annotations.NotNull List<ByValue<CorporatedEntity>> corporatedEntities,
                                            @Nullable ByValue<ServerNode> chainNode) {
        // The caller's lists are copied into fresh ArrayLists, so later changes to the arguments
        // do not reach this object.
        this.replicationConfigs = new ArrayList<>();
        this.corporatedEntities = new ArrayList<>();
        this.registrationStatus = registrationStatus;
        this.message = message;
        this.replicationConfigs.addAll(replicationConfigs);
        this.rmsDepartment = rmsDepartment;
        this.corporatedEntities.addAll(corporatedEntities);
        this.chainNode = chainNode;
    }

    /**
     * Builds the cleaned hierarchy. For a department D with parent P and grandparent G,
     * rmsDepartment wraps D and corporatedEntities becomes [P, G].
     */
    @org.jetbrains.annotations.NotNull
    public static SlaveServerRegistrationResult newInstance(@org.jetbrains.annotations.NotNull SlaveRegistrationStatus registrationStatus,
                                                             @Nullable String message,
                                                             @org.jetbrains.annotations.NotNull List<ReplicationConfig> replicationConfigs,
                                                             @Nullable ServerNode chainNode,
                                                             @Nullable DepartmentEntity rmsDepartment) {
        // packing
        List<ByValue<CorporatedEntity>> corporatedEntities = Lists.newArrayList();
        // Stays null when no department is given. The department-free overloads leave both
        // rmsDepartment and corporatedEntities empty.
        ByValue<DepartmentEntity> rmsDepartmentByValue = null;
        if (rmsDepartment != null) {
            rmsDepartmentByValue = ByValue.deepCloneAndWrap(rmsDepartment);
            // Cleaning acts on the value inside the wrapper returned by deepCloneAndWrap, not on
            // the rmsDepartment argument.
            cleanEntity(rmsDepartmentByValue.value());

            // The walk reads getParent from the originals, while only the wrapped copies are
            // cleaned. It stops at the first entity whose parent is null.
            CorporatedEntity parent = rmsDepartment.getParent();
            while (parent != null) {
                ByValue<CorporatedEntity> parentByValue = ByValue.deepCloneAndWrap(parent);
                cleanEntity(parentByValue.value());
                corporatedEntities.add(parentByValue);
                parent = parent.getParent();
            }
        }

        // The configs are only wrapped here, and cleaning is not applied to them.
        List<ByValue<ReplicationConfig>> replicationConfigsByValue = replicationConfigs.stream()
                .map(ByValue::new)
                .collect(Collectors.toList());

        // A null chainNode gives a null chainNode field through nullSafeWrap.
        ByValue<ServerNode> chainNodeByValue = ByValue.nullSafeWrap(chainNode);

        return new SlaveServerRegistrationResult(registrationStatus, message, replicationConfigsByValue, rmsDepartmentByValue,
                corporatedEntities, chainNodeByValue);
    }

    /**
     * Walks every field that carries CleanOnRmsReg. With cleanInside it recurses into the field's
     * current value. Otherwise it replaces the value with ReflectionUtil's default null for the
     * field type. Access failures are rethrown as RestoException.
     */
    private static void cleanEntity(@org.jetbrains.annotations.NotNull Object object) {
        List<Field> fieldsToBeCleaned = ReflectionUtil.getAllAnnotatedFields(object, CleanOnRmsReg.class);
        for (Field field : fieldsToBeCleaned) {
            final CleanOnRmsReg annotation = field.getAnnotation(CleanOnRmsReg.class);
            try {
                final Object fieldValue = field.get(object);
                // Skipping null values also stops the recursion at empty nested fields.
                if (fieldValue == null) {
                    // ничего не делаем если уже null
                    continue;
                }
                if (annotation.cleanInside()) {
                    cleanEntity(fieldValue);        // исходное значение разворачиваем и обрабатываем
                } else {
                    // подставляем null-значение для типа поля
                    field.set(object, ReflectionUtil.getDefaultNullValue(field.getType()));
                }
            } catch (IllegalAccessException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    /**
     * Undoes cleanEntity on a received chainObject, using the locally stored rmsObject of the same
     * class. The annotated fields are taken from rmsObject's class and read from both objects.
     * Nothing is restored when there is no local copy.
     */
    private static void restoreEntity(@org.jetbrains.annotations.NotNull Object chainObject, @Nullable Object rmsObject) {
        if (rmsObject == null) return;
        List<Field> fieldsToBeRestored = ReflectionUtil.getAllAnnotatedFields(rmsObject, CleanOnRmsReg.class);
        try {
            for (Field field : fieldsToBeRestored) {
                final CleanOnRmsReg annotation = field.getAnnotation(CleanOnRmsReg.class);
                // chainObject must have the same annotated fields, which holds because the caller
                // loads rmsObject by chainObject's own class and id.
                final Object chainFieldValue = field.get(chainObject);
                final Object rmsFieldValue = field.get(rmsObject);
                // For a nested field, an empty chain value is replaced whole by the local value.
                // Otherwise the two nested objects are merged field by field.
                if (annotation.cleanInside()) {
                    // обрабатываем рекурсивно
                    if (chainFieldValue == null) {
                        // если у цепи пусто - берём значение из РМС
                        field.set(chainObject, rmsFieldValue);
                    } else {
                        // Recurses with the nested local value, which may be null and then ends at
                        // the null check above.
                        restoreEntity(chainFieldValue, rmsFieldValue);
                    }
                } else {
                    // просто подставляем значение полученное из РМС вместо пустышки в цепи
                    field.set(chainObject, rmsFieldValue);
                }
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Status-only result with no configs, department, node or message.
     */
    public static SlaveServerRegistrationResult newInstance(@org.jetbrains.annotations.NotNull SlaveRegistrationStatus status) {
        return newInstance(status, null, Collections.emptyList(), null, null);
    }

    public static SlaveServerRegistrationResult newInstance(@org.jetbrains.annotations.NotNull SlaveRegistrationStatus status, @Nullable String message) {
        return newInstance(status, message, Collections.emptyList(), null, null);
    }

    /**
     * Same packing as the five-argument overload with a null message, after which the two
     * setter-only fields are filled in.
     */
    public static SlaveServerRegistrationResult newInstance(@org.jetbrains.annotations.NotNull SlaveRegistrationStatus registrationStatus,
                                                             @org.jetbrains.annotations.NotNull List<ReplicationConfig> replicationConfigs,
                                                             ServerNode chainNode,
                                                             @org.jetbrains.annotations.NotNull DepartmentEntity rmsDepartment,
                                                             @Nullable ReplicationResult replicationResult,
                                                             @Nullable String secret) {
        SlaveServerRegistrationResult result = newInstance(registrationStatus, null, replicationConfigs, chainNode,
                rmsDepartment);
        result.setReplicationResult(replicationResult);
        result.setSecret(secret);
        return result;
    }

    /**
     * Expects rmsDepartment to be set. For [P, G] and D, it restores and saves P, then G, then D,
     * and builds the hierarchy from the saved D.
     */
    public CorporatedHierarchy saveAndGetCorporatedHierarchy() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<CorporatedEntity> corporatedEntity : corporatedEntities) {
            final CorporatedEntity chainEntity = corporatedEntity.value();
            // Loads the local version by the received entity's class and id, so that the cleaned
            // fields can be refilled before merging.
            final CorporatedEntity rmsEntity = em.get(chainEntity.getClass(), chainEntity.getId());

            restoreEntity(chainEntity, rmsEntity);      // восстановили очищенные поля
            mergeSaveOrUpdate(corporatedEntity);
        }
        final CorporatedEntity chainEntity = rmsDepartment.value();
        final CorporatedEntity rmsEntity = em.get(chainEntity.getClass(), chainEntity.getId());

        restoreEntity(chainEntity, rmsEntity);
        // The hierarchy is built from the entity that mergeSaveOrUpdate returns, not from the
        // received value.
        return CorporatedHierarchy.newInstanceFor(mergeSaveOrUpdate(rmsDepartment));
    }

    /**
     * Merges the wrapped value through the EntityManager found by the service locator and returns
     * what the manager gives back.
     */
    private static <T extends CachedEntity> T mergeSaveOrUpdate(ByValue<T> byValue) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        return entityManager.mergeSaveOrUpdate(byValue.value());
    }

    /**
     * Saves the received chain node as is. The cleaning and restoring steps are not applied to it.
     */
    public ServerNode saveAndGetChainNode() {
        return mergeSaveOrUpdate(chainNode);
    }

    /**
     * Saves each received config in order, with the same three steps applied to each one.
     */
    public void saveReplicationConfigs() {
        for (ByValue<ReplicationConfig> replicationConfig : replicationConfigs) {
            // The steps below run on the result of EntityUtil.deepClone rather than on the held
            // value, so each call starts from what was received.
            ReplicationConfig configCopy = EntityUtil.deepClone(replicationConfig.value());

            // The order matters: classes are cleaned up and department-specific data refreshed
            // before the copy is merged.
            configCopy.cleanupClasses();
            configCopy.refreshDepartmentSpecific();
            configCopy.mergeSaveOrUpdate();
        }
    }

    /**
     * Produces the entities in the order ancestors first from nearest to root, then the department
     * last. For [P, G] and D this gives [P, G, D].
     */
    public EntitiesExport<CachedEntity> getExportingCorporatedEntities() {
        List<CachedEntity> entities = corporatedEntities.stream()
                .map(v -> v.value())
                .collect(Collectors.toList());
        // Needs rmsDepartment to be set, like saveAndGetCorporatedHierarchy.
        entities.add(rmsDepartment.value());

        return new EntitiesExport<>(entities, null, null);
    }

    @org.jetbrains.annotations.NotNull
    public SlaveRegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @org.jetbrains.annotations.NotNull
    public List<ByValue<ReplicationConfig>> getReplicationConfigs() {
        // Callers get a read-only view, so the configs can only be changed through the
        // constructors.
        return Collections.unmodifiableList(replicationConfigs);
    }

    @Nullable
    public ByValue<DepartmentEntity> getRmsDepartment() {
        return rmsDepartment;
    }

    @org.jetbrains.annotations.NotNull
    public List<ByValue<CorporatedEntity>> getCorporatedEntities() {
        // Unlike getReplicationConfigs, this returns the internal list itself.
        return corporatedEntities;
    }

    @Nullable
    public ByValue<ServerNode> getChainNode() {
        return chainNode;
    }

    @Nullable
    public ReplicationResult getReplicationResult() {
        return replicationResult;
    }

    public void setReplicationResult(@Nullable ReplicationResult replicationResult) {
        this.replicationResult = replicationResult;
    }

    @Nullable
    public String getSecret() {
        return secret;
    }

    public void setSecret(@Nullable String secret) {
        this.secret = secret;
    }
}
