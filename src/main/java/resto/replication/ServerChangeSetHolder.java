/*
 * Builds, once at startup, a fingerprint of what this server supports for replication and which
 * upgrade scripts its database has run. initialize() gathers change ids from the model adapter and
 * from the import and export processors into one sorted set. It also reads the UpgradeScripts
 * table into a list. Both are stored unmodifiable, with a SHA-256 hash of their sorted,
 * comma-joined names. The getters only return these cached values, so initialize() must run before
 * any of them is called.
 */
package resto.replication;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.replication.processor.DataProcessor;
import resto.utils.DateUtils;
import resto.utils.HashUtils;

public class ServerChangeSetHolder implements ServerComponent {

    private ReplicationModelAdapter replicationModelAdapter;
    private CompositeDataImporter compositeDataImporter;
    private CompositeDataExporter compositeDataExporter;

    @NotNull private Set<String> serverChangeSet;
    @NotNull private String serverChangeSetHash;
    @NotNull private List<ExecutedScriptDto> executedScripts;
    @NotNull private String executedScriptsHash;

    public ServerChangeSetHolder(@NotNull ReplicationModelAdapter replicationModelAdapter,
                                 @NotNull CompositeDataImporter compositeDataImporter,
                                 @NotNull CompositeDataExporter compositeDataExporter) {
        this.replicationModelAdapter = replicationModelAdapter;
        this.compositeDataImporter = compositeDataImporter;
        this.compositeDataExporter = compositeDataExporter;
    }

    @NotNull
    public Set<String> getServerChangeSet() {
        return serverChangeSet;
    }

    @NotNull
    public String getServerChangeSetHash() {
        return serverChangeSetHash;
    }

    @NotNull
    public List<ExecutedScriptDto> getExecutedScripts() {
        return executedScripts;
    }

    @NotNull
    public String getExecutedScriptsHash() {
        return executedScriptsHash;
    }

    @Override
    public void initialize() {
        // The set is computed once and wrapped unmodifiable, so callers share it read-only and the
        // hash taken next stays in step with it.
        serverChangeSet = Collections.unmodifiableSet(getServerChangeSetInternal());
        serverChangeSetHash = getServerChangeSetHash(serverChangeSet);

        executedScripts = Collections.unmodifiableList(getExecutedScriptsInternal());
        executedScriptsHash = getExecutedScriptsHash(executedScripts);
    }

    @NotNull
    private Set<String> getServerChangeSetInternal() {
        // Null ids are dropped from each of the three sources, so a component that declares no
        // change id contributes nothing.
        Set<String> modelChangeAdapters =
            replicationModelAdapter.getCurrentModelChangeSet().stream()
                                                              .filter(Objects::nonNull)
                                                              .collect(Collectors.toSet());

        Set<String> importProcessorsChangeSet =
            compositeDataImporter.getProcessors()
                                 .stream()
                                 .map(DataProcessor::getChangeId)
                                 .filter(Objects::nonNull)
                                 .collect(Collectors.toSet());

        Set<String> exportProcessorsChangeSet =
            compositeDataExporter.getProcessors()
                                 .stream()
                                 .map(DataProcessor::getChangeId)
                                 .filter(Objects::nonNull)
                                 .collect(Collectors.toSet());

        // When all three sources are empty, the shared empty set is returned; it still hashes the
        // same as an empty TreeSet would, since both join to the same string.
        if (modelChangeAdapters.isEmpty()
            && importProcessorsChangeSet.isEmpty()
            && exportProcessorsChangeSet.isEmpty()) {
            return Collections.emptySet();
        }

        // A TreeSet both merges ids repeated across sources and keeps them in natural string
        // order.
        Set<String> result = new TreeSet<>();
        result.addAll(modelChangeAdapters);
        result.addAll(importProcessorsChangeSet);
        result.addAll(exportProcessorsChangeSet);

        return result;
    }

    private static List<ExecutedScriptDto> getExecutedScriptsInternal() {
        return HibernateSession.execReadonly(() -> {
            // Rows come newest first; this order is kept in executedScripts but does not affect
            // its hash.
            String sql = "SELECT ExecutedScript, ExecutionDate, BuildNumber FROM UpgradeScripts" +
                        " ORDER BY ExecutionDate DESC";
            return DBUtil.executeQueryForList(
                HibernateSession.getJDBCConnection(),
                sql,
                rs -> {
                    String executedScript = rs.getString(1);
                    // The JDBC timestamp is turned into a LocalDateTime and then into a
                    // java.util.Date through DateUtils.
                    Date executionDate = DateUtils.toDate(rs.getTimestamp(2).toLocalDateTime());
                    String buildNumber = rs.getString(3);
                    return new ExecutedScriptDto(executedScript, executionDate, buildNumber);
                });
        });
    }

    private static String getExecutedScriptsHash(List<ExecutedScriptDto> executedScripts) {
        // Only script names feed the hash; dates and build numbers are ignored, and the names are
        // re-sorted. For example, names read as [b, a] are joined as "a,b" before hashing, so two
        // servers with the same scripts get equal hashes whatever their run dates.
        String scripts = executedScripts.stream()
                                        .map(ExecutedScriptDto::getExecutedScript)
                                        .sorted(Comparator.comparing(Function.identity()))
                                        .collect(Collectors.joining(","));
        return HashUtils.sha256Hash(scripts);
    }

    private static String getServerChangeSetHash(Set<String> serverChangeSet) {
        // Sorting does not depend on the set's own order, so any Set with the same ids yields the
        // same joined string and the same hash.
        String joinedIds = serverChangeSet.stream().sorted(Comparator.comparing(Function.identity()))
                                             .collect(Collectors.joining(","));
        return HashUtils.sha256Hash(joinedIds);
    }
}
