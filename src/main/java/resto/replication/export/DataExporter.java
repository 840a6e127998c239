/*
 * Selects the entities of one class to export in a replication: the changed ones matching the
 * criterion, the forced ones, and the deletions, with the entities they reference.
 */
package resto.replication.export;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.replication.ReplicationContext;

public interface DataExporter<T extends CachedEntity> {

    EntitiesExport<T> getExportedData(@Nullable Criterion criterion,
                                      @Nullable Collection<Guid> forcedEntityIds,
                                      String rootAlias,
                                      ReplicationContext replicationContext,
                                      UpdatableConversionContext context);

    Class<T> getDataClass();
}
