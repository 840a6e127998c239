/*
 * Declares the per-run state that replication steps read and update. It holds the revision range,
 * the source and target pair, the config, extra deleted entities, missing entities, departments
 * and flags that callers can both set and read. The push type is stored, and isPushReplication is
 * derived from it. Sale events are recorded through one method and asked about through another, so
 * the record lives for as long as this context does.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;

public interface ReplicationContext {

    @NotNull
    ReplicationConfig getReplicationConfig();

    int getRevisionFrom();

    int getRevisionTo();

    @NotNull SourceTargetPair getSourceTargetPair();

    Date getDateFrom();

    @NotNull Set<CachedEntity> getAdditionalDeletedEntities();

    @NotNull Set<String> getModelChangeSet();

    @NotNull
    Collection<CachedEntityInfo> getMissingEntitiesInfo();

    <T> T getContextLocal(Object key, Function<ReplicationContext,T> function);

    @Nullable
    DepartmentEntity getTargetDepartmentForCriteria();

    Set<Guid> getTargetDepartmentsForFiltering();

    Map<Guid, Integer> getAdditionalDepartmentsRevisions();

    Collection<ReplicationContext> getAllContexts();

    boolean isRepeatReplication();

    void setRepeatReplication(boolean repeatReplication);

    boolean isDataExportRepeated();

    boolean isAlreadyCheckedEntitiesInDb();

    /**
     * Every type other than CLASSIC counts as push, so a newly added ReplicationType value is
     * treated as push unless this comparison changes.
     */
    default boolean isPushReplication() {
        return ReplicationType.CLASSIC != getPushReplicationType();
    }

    void setPushReplicationType(@NotNull ReplicationType replicationType);

    @NotNull
    ReplicationType getPushReplicationType();

    boolean isNeedCheckIseWithDiscountsInDb();

    void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb);

    void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent event);

    boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent event);
}
