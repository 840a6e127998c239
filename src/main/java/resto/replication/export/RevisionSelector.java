/*
 * Finds, for each replicated entity class, the largest and smallest revision in its table and the
 * largest revision recorded for it in DeletedEntity. getSelectedRevisions maps each class to a
 * table through mapClassToTable and groups the classes by table. generateSelect then builds one
 * UNION query with a subquery per table, and both queries run inside a single execReadonly block
 * on one JDBC connection. The rows are keyed by the value in the first column and matched back to
 * classes through remapClassToTable, and the result is wrapped in a SelectedRevision.
 */
package resto.replication.export;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Находит максимальные и минимальные ревизии таблиц в базе данных.
 */
public class RevisionSelector {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    @NotNull
    private HibernateConfiguration hibernateConfiguration;

    public RevisionSelector(@NotNull HibernateConfiguration hibernateConfiguration) {
        this.hibernateConfiguration = hibernateConfiguration;
    }

    /**
     * Always returns an entry for every class in replicatedClasses, and either revision value may
     * be null. targetDepartments only affects the AccountingTransaction subquery.
     */
    @NotNull
    public SelectedRevision getSelectedRevisions(@NotNull Collection<Class<? extends CachedEntity>> replicatedClasses,
                                                 @NotNull Set<Guid> targetDepartments) {

        // Классы PersistedEntity хранятся в общей таблице entity и различаются по полю type,
        // поэтому классы группируются по таблицам, чтобы на каждую таблицу был один select.
        Map<String, Set<Class<? extends CachedEntity>>> tableToClasses = new HashMap<>();
        // Holds the key under which each class's row appears in the query result, which can differ
        // from the table it is selected from.
        Map<Class<? extends CachedEntity>, String> classToTable = new HashMap<>();
        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            String table = mapClassToTable(cls);
            classToTable.put(cls, remapClassToTable(cls, table));
            // For example, two PersistedEntity classes A and B both land under "entity" and share
            // one subquery.
            tableToClasses.computeIfAbsent(table, k -> new HashSet<>());
            tableToClasses.get(table).add(cls);
        }

        // Built once before the session opens; the logged text is exactly what is executed.
        String select = generateSelect(tableToClasses, targetDepartments);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Select max revisions SQL query:%n%s", select));
        }

        // Keyed by the first result column: the discriminator value for the entity table, or the
        // table name for other tables.
        Map<String, Pair<Integer, Integer>> selectedRevisions = new LinkedHashMap<>();
        Map<String, Integer> selectedDeletedRevisions = new LinkedHashMap<>();
        HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            if (!select.isEmpty()) {
                DBUtil.executeQuery(connection, select, rs -> {
                    while (rs.next()) {
                        // Read as Number and narrowed to int; MAX or MIN over an empty table comes
                        // back as SQL NULL and stays null here.
                        Number max = (Number) rs.getObject(2);
                        Number min = (Number) rs.getObject(3);
                        selectedRevisions.put(rs.getString(1),
                                Pair.create(max == null ? null : max.intValue(), min == null ? null : min.intValue()));
                    }
                });
            }
            // Without this table the map stays empty, so every deleted-entity revision in the
            // result is null.
            if (DBUtil.tableExists(connection, "DeletedEntity")) {
                // Таблица DeletedEntity может отсутствовать в базе
                DBUtil.executeQuery(connection,
                        "SELECT entityType, MAX(revision) FROM DeletedEntity GROUP BY entityType", rs -> {
                            while (rs.next()) {
                                Number max = (Number) rs.getObject(2);
                                selectedDeletedRevisions.put(rs.getString(1), max == null ? null : max.intValue());
                            }
                        });
            }
        });
        // Iterates replicatedClasses again, so both result maps follow its iteration order.
        Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions = new LinkedHashMap<>();
        Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions = new LinkedHashMap<>();
        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            Pair<Integer, Integer> currentRevisions = selectedRevisions.get(classToTable.get(cls));
            // A class with no row gets a pair of nulls rather than no entry. This happens with a
            // skipped AccountingTransaction or an entity type with no rows, and the getters then
            // return null for both bounds.
            revisions.put(cls, currentRevisions != null ? currentRevisions : new Pair<>(null, null));
            // Looked up by the name ClassResolver gives the class, which must equal the entityType
            // value stored in DeletedEntity. It is null when no row matches.
            deletedEntitiesRevisions.put(cls,
                    selectedDeletedRevisions.get(RestoServiceLocator.get(ClassResolver.class).getName(cls)));
        }
        return SelectedRevision.create(revisions, deletedEntitiesRevisions);
    }

    // Для классов из таблицы entity ключом результата служит значение дискриминатора (имя класса)
    @NotNull
    private String remapClassToTable(@NotNull Class<? extends CachedEntity> cls, @NotNull String table) {
        String name = PersistedEntity.class.isAssignableFrom(cls) ? cls.getSimpleName() : table;
        return name;
    }

    @NotNull
    private String generateSelect(@NotNull Map<String, Set<Class<? extends CachedEntity>>> tableToClasses,
                                   @NotNull Set<Guid> targetDepartments) {

        List<String> selects = new ArrayList<>();
        for (Map.Entry<String, Set<Class<? extends CachedEntity>>> entry : tableToClasses.entrySet()) {
            String select;
            // Example: for classes A and B this gives "SELECT type, MAX(revision), MIN(revision)
            // FROM entity WHERE type IN ('A', 'B') GROUP BY type", one row per type that has rows.
            if (entry.getKey().equals("entity")) {
                String discriminatorName = "type";
                Set<String> discriminators = entry.getValue().stream()
                        .map(Class::getSimpleName)
                        .collect(Collectors.toSet());
                String condition = getInCondition(discriminatorName, discriminators);
                select = String.format("SELECT %s, MAX(revision), MIN(revision) FROM %s WHERE %s GROUP BY %s",
                        discriminatorName, entry.getKey(), condition, discriminatorName);
            } else if (entry.getKey().equals(AccountingTransaction.class.getSimpleName())) {
                // Ревизию отбираем только когда подразделение одно
                if (targetDepartments.size() == 1) {
                    // With one department d the condition is "department IN ('d')", using the
                    // Guid's toString form.
                    String propertyName = "department";
                    String condition = getInCondition(propertyName, targetDepartments);
                    select = String.format("SELECT '%s', MAX(revision), MIN(revision) FROM %s WHERE %s",
                            entry.getKey(), entry.getKey(), condition);
                } else {
                    LOG.debug.format("Skipping select max(revision) from AccountingTransaction: too many departments: %d",
                            targetDepartments.size());
                    // No subquery is added, so this table's classes end up with a null pair in
                    // getSelectedRevisions.
                    continue;
                }
            } else {
                // The table name is also emitted as a string literal in the first column, so it
                // matches the key stored in classToTable.
                select = String.format("SELECT '%s', MAX(revision), MIN(revision) FROM %s", entry.getKey(),
                        entry.getKey());
            }
            selects.add(select);
        }
        // Every subquery yields the same three columns (key, max, min), which UNION requires.
        String union = selects.stream().collect(Collectors.joining("\nUNION "));
        return union;
    }

    @NotNull
    private <T> String getInCondition(@NotNull String property, @NotNull Collection<T> values) {
        // Each value is quoted through toString and joined with commas, e.g. {x, y} gives "x', 'y"
        // wrapped as "('x', 'y')".
        String inList = values.stream().map(d -> "'" + d.toString() + "'").collect(Collectors.joining(", "));
        String condition = String.format("%s IN (%s)", property, inList);
        return condition;
    }

    @NotNull
    private <T extends CachedEntity> String mapClassToTable(@NotNull Class<T> cls) {
        String table;
        // All PersistedEntity subclasses share the entity table, so the mappings are not consulted
        // for them.
        if (PersistedEntity.class.isAssignableFrom(cls)) {
            table = "entity";
        } else {
            // ищем в маппинге таблиц
            table = Optional.of(hibernateConfiguration.getTableMappings())
                    .map(mappings -> mappings.get(DBUtil.toSafeCase(cls.getSimpleName())))
                    .map(Table::getName)
                    .orElse(null);

            // Falls back to Hibernate metadata by fully qualified class name when the table
            // mapping has no entry under the converted simple name.
            if (table == null) {
                // ищем в метаданных hibernate
                PersistentClass binding = hibernateConfiguration.getMetadata().getEntityBinding(cls.getName());
                if (binding != null) {
                    table = binding.getTable().getName();
                }
            }
        }
        // Fails fast so that getSelectedRevisions never builds a query against an unknown table.
        if (table == null) {
            throw new IllegalStateException(String.format("Entity class is not in hibernate mapping: %s",
                    cls.getSimpleName()));
        }
        return table;
    }
}
