/*
 * Contract for a server data replicator: it reacts to a replication error by scheduling a forced
 * import of missing entries when needed, and reports each call center's last revision.
 */
package resto.replication;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface ServerAbstractDataReplicator {

    void scheduleForcedImportOfMissingEntriesIfNeeded(Throwable e);

    /**
     * @return для каждого кол-центра: <br>
     *         КЛЮЧ - идентификатор department кол-центра,<br>
     *         ЗНАЧЕНИЕ - последнюю ревизию
     */
    @NotNull
    Map<Guid, Integer> getCallCenterLastRevisionsByDepartment();
}
