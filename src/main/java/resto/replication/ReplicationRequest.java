/*
 * Describes what a requesting node asks an exporter to send: the lower revision bound overall and
 * per department, entities to send regardless of revision, the requester's installation id and
 * model change set, an optional replication config override and the replication type. Callers
 * build it through createExportRequest or createRequestForPushReplication, and can then chain
 * customConfig and withModelChangeSet on the same instance. On the exporting side,
 * getOrRefreshReplicationConfig picks either the override or the node's incoming config.
 */
package resto.replication;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Настройки запроса на репликацию.
 */
@DataClass
public class ReplicationRequest {
    //-------------------------------------------------- Constants ------------------------------------------------

    private static final RestoLogger LOG = RestoLogger.getLogger();

    //------------------------------------------------ Properties -------------------------------------------------

    /**
     * Узел, которому требуется выгрузить данные.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerNode serverNode;

    /**
     * Начало диапазона ревизий для синхронизации.
     */
    @DefaultNumber(0)
    private int revisionFrom;

    /**
     * Дополнительные диапазоны ревизий для некоторых департаментов.
     * Пары {идентификатор департамента -> нижняя ревизия}.
     */
    @DefaultNull
    @Nullable
    private Map<Guid, Integer> additionalDepartmentsRevisions = new LinkedHashMap<>();

    /**
     * Сущности, которые нужно передать удалённой ноде.
     */
    @DefaultNull
    @Nullable
    private Collection<CachedEntityInfo> missingEntities = new LinkedHashSet<>();

    /**
     * {@link ReplicationConfig Настройки репликации} (необязательный).
     */
    @DefaultNull
    @Nullable
    private ByValue<ReplicationConfig> configByValue;

    /**
     * Уникальный идентификатор экземпляра рекуестера.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String installationId;

    /**
     * Тип пуш-репликации, если она включена.
     */
    @org.jetbrains.annotations.NotNull
    private ReplicationType replicationType = ReplicationType.CLASSIC;

    /**
     * Список идентификаторов изменений, которые есть в модели ядра.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<String> modelChangeSet = Collections.emptySet();

    //-------------------------------------------------- Construction ---------------------------------------------

    @ConstructorWithoutArgs
    protected ReplicationRequest() {
        // The no-argument constructor leaves the two not-null fields unset for the data-class
        // machinery to fill in. Callers must go through the factory methods, which assign both
        // fields.
        this.serverNode = null;
        this.installationId = null;
    }

    /**
     * Создает запрос на экспорт данных для пуш-репликации.
     */
    public static ReplicationRequest createRequestForPushReplication(@org.jetbrains.annotations.NotNull ServerNode requesterNode,
                                                                     @org.jetbrains.annotations.NotNull RevisionConfig revisionConfig,
                                                                     @org.jetbrains.annotations.NotNull Guid installationId,
                                                                     @org.jetbrains.annotations.NotNull ReplicationType replicationType) {
        // Push requests never carry forced entities, so null is passed and missingEntities stays
        // an empty set.
        final ReplicationRequest result =
                createExportRequest(requesterNode, revisionConfig, null, installationId);

        // Setting any type other than CLASSIC makes isPushReplicationRequest return true for this
        // request.
        result.setPushReplicationType(replicationType);
        return result;
    }

    /**
     * Создает запрос на экспорт данных.
     */
    public static ReplicationRequest createExportRequest(@org.jetbrains.annotations.NotNull ServerNode serverNode,
                                                         @org.jetbrains.annotations.NotNull RevisionConfig revisionConfig,
                                                         @Nullable Collection<CachedEntityInfo> missingEntities,
                                                         @org.jetbrains.annotations.NotNull Guid installationId) {
        final ReplicationRequest result = new ReplicationRequest();

        result.serverNode = serverNode;
        result.revisionFrom = revisionConfig.getMainRevisionFrom();

        if (result.additionalDepartmentsRevisions == null) {
            result.additionalDepartmentsRevisions = new LinkedHashMap<>();
        }
        // Entries are copied into this request's own map, so later changes to the RevisionConfig
        // map do not reach the request. For example, a config with {dep1 -> 120} yields a request
        // whose map holds dep1 -> 120 while revisionFrom holds the main bound.
        if (revisionConfig.getAdditionalDepartmentsRevisions() != null) {
            result.additionalDepartmentsRevisions.putAll(revisionConfig.getAdditionalDepartmentsRevisions());
        }

        if (result.missingEntities == null) {
            result.missingEntities = new LinkedHashSet<>();
        }
        // A null argument means no forced entities. The LinkedHashSet keeps the first-seen order
        // and drops entries that are equal by equals, so passing [a, b, a] stores [a, b].
        if (missingEntities != null) {
            result.missingEntities.addAll(missingEntities);
        }
        // The Guid is stored in its formatted string form, which is the form getInstallationId
        // returns.
        result.installationId = installationId.format();
        // The DataReplicator service must already be registered in RestoServiceLocator before any
        // request is created, because every factory call passes through here.
        final DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
        // The unmodifiable wrapper is a read-only view of the set the replicator returns, not a
        // copy. Callers of getModelChangeSet cannot mutate it.
        result.modelChangeSet = Collections.unmodifiableSet(dataReplicator.getCurrentModelChangeSet());
        return result;
    }

    public ReplicationRequest customConfig(ReplicationConfig config) {
        // Delegates to the ByValue overload, which stores whatever nullSafeWrap produces.
        return customConfig(ByValue.nullSafeWrap(config));
    }

    /**
     * Добавляет переопределённые настройки.
     */
    public ReplicationRequest customConfig(@Nullable ByValue<ReplicationConfig> config) {
        // Passing null removes the override, so getOrRefreshReplicationConfig goes back to the
        // node's INCOMING config and toString prints null for config.classes.
        this.configByValue = config;
        return this;
    }

    /**
     * Задаёт список идентификаторов изменений, подключенных в модель ядра.
     */
    public ReplicationRequest withModelChangeSet(Iterable<String> newModelChangeSet) {
        // The ids are copied into a new HashSet, so later changes to the caller's iterable do not
        // affect this request. Duplicate ids collapse and iteration order is not kept.
        this.modelChangeSet = Collections.unmodifiableSet(Sets.newHashSet(newModelChangeSet));
        return this;
    }

    //----------------------------------------------- Properties/JSON ----------------------------------------------

    /**
     * Возвращает узел, которому требуется выгрузить данные.
     *
     * @return узел.
     */
    @org.jetbrains.annotations.NotNull
    public ServerNode getServerNode() {
        return serverNode;
    }

    /**
     * Начало диапазона ревизий для синхронизации.
     */
    public int getRevisionFrom() {
        return revisionFrom;
    }

    /**
     * Дополнительные диапазоны ревизий для некоторых департаментов.
     * Пары {идентификатор департамента -> нижняя ревизия}.
     */
    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    /**
     * Unlike the factory path, this setter can store null, so readers of
     * getAdditionalDepartmentsRevisions must handle a null map.
     */
    public void setAdditionalDepartmentsRevisions(@Nullable Map<Guid, Integer> additionalDepartmentsRevisions) {
        this.additionalDepartmentsRevisions = additionalDepartmentsRevisions;
    }

    /**
     * Сущности, которые нужно передать удалённой ноде.
     */
    @Nullable
    public Collection<CachedEntityInfo> getMissingEntities() {
        return missingEntities;
    }

    /**
     * Возвращает обновлённые переопределённые настройки репликации, а если их нет — входящие настройки для узла.
     *
     * @return настройки.
     */
    @org.jetbrains.annotations.NotNull
    public ReplicationConfig getOrRefreshReplicationConfig() {
        // When an override is present, its stored value is passed through
        // ReplicationService.refreshReplicationConfig before being returned. Without one, the
        // config is looked up for serverNode in INCOMING mode, so the result depends on the
        // requester node.
        return configByValue != null ? ReplicationService.refreshReplicationConfig(this.configByValue.value()) : ReplicationService.getConfigForNode(this.serverNode, ReplicationMode.INCOMING);
    }

    @Nullable
    public ReplicationConfig unwrapConfigByValue() {
        // Returns the override exactly as stored, without the refresh that
        // getOrRefreshReplicationConfig applies, or null when no override was given.
        return configByValue != null ? (ReplicationConfig) configByValue.value() : null;
    }

    /**
     * Уникальный идентификатор экземпляра рекуестера.
     */
    @org.jetbrains.annotations.NotNull
    public String getInstallationId() {
        return installationId;
    }

    /**
     * Список идентификатров изменений, подключенных в модель ядра.
     */
    @org.jetbrains.annotations.NotNull
    public Set<String> getModelChangeSet() {
        return modelChangeSet;
    }

    public boolean isPushReplicationRequest() {
        // The field defaults to CLASSIC, so requests made by createExportRequest alone report
        // false here.
        return ReplicationType.CLASSIC != replicationType;
    }

    public void setPushReplicationType(@org.jetbrains.annotations.NotNull final ReplicationType type) {
        this.replicationType = type;
    }

    @org.jetbrains.annotations.NotNull
    public ReplicationType getPushReplicationType() {
        return replicationType;
    }
    //--------------------------------------------- Object -------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // config.classes prints null when there is no override. Otherwise it prints the size of
        // the override's class collection as reported by CollectionsUtil.tryGetSize. Missing
        // entities are printed under the label "forced entities".
        return String.format("ReplicationRequest{serverNode=%s, config.classes=%d, revisionFrom=%d, additional revisions=%s, forced entities=%s}",
                this.serverNode, this.configByValue == null ? null : CollectionsUtil.tryGetSize(this.configByValue.value().getClasses()), this.revisionFrom, this.additionalDepartmentsRevisions, this.missingEntities);
    }
}
