/*
 * Repairs the deleted flags of corporate entities before entities load. It gathers the departments
 * used by postings and item sales, plus the current server's department in non-chain editions.
 * Every kept department is restored together with its whole parent chain, and then one corporation
 * is picked to keep. Any other corporation is removed outright, and every other corporate entity
 * outside the kept set is flagged deleted. The id set built in the first loop drives both later
 * steps.
 */
package resto.db.upgrade.script.v1_2;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.customization.EditionManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.utils.Exceptions;

/**
 * <ul>
 * <li>Отделы, которые не удалены, либо упоминаются в проводках или продажах, либо являются отделом текущего
 * сервера, помечаются неудаленными вместе со всей цепочкой родителей
 * <li>Из всех корпораций выбирается одна (по возможности неудаленная и не названная "Моя корпорация"),
 * остальные корпорации удаляются
 * <li>Все прочие корпоративные объекты, не попавшие в эти цепочки, помечаются удаленными
 * </ul>
 */
public class UndeleteCorporationEntities extends OldUpgradeScript {
    /**
     * Empty parameter array for the queries below, which take no parameters.
     */
    private static final Object[] NO_ARGS = new Object[0];

    public void beforeLoadEntites() throws Exception {
        // ID отдела текущего сервера (только для несетевой редакции).
        Guid currentDepartmentId = null;

        if (!EditionManager.INSTANCE.current().isChain()) {
            // Reads the ServerInstance singleton and its current node to find the department of
            // this server. In chain editions this lookup is skipped and the id stays null.
            ServerInstance instance =
                    getEntityDao().getSingleton(ServerInstance.class);

            ServerNode serverNode = getEntityDao().get(instance.getCurrentNode());

            currentDepartmentId = serverNode.getRmsDepartment() != null
                                      ? serverNode.getRmsDepartment().getId()
                                      : null;
        }

        Set<Guid> liveDepartments = Sets.newHashSet();
        // Wraps the Hibernate JDBC connection in a single-connection data source with
        // suppressClose set to true, so JdbcTemplate does not close the shared connection.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(
                new SingleConnectionDataSource(HibernateSession.getJDBCConnection(), true));

        liveDepartments.addAll(
                jdbcTemplate.query("select distinct(department) from accountingtransaction", NO_ARGS, new GuidRowMapper()));

        liveDepartments.addAll(
                jdbcTemplate.query("select distinct(department) from itemsaleevent", NO_ARGS, new GuidRowMapper()));

        // In chain editions, or when the node has no department, the value added here is null.
        liveDepartments.add(currentDepartmentId);

        Set<Guid> notDeletedEntities = Sets.newHashSet();
        for (DepartmentEntity departmentEntity : getEntityDao().getAll(DepartmentEntity.class)) {
            if (departmentEntity.isDeleted() && !liveDepartments.contains(departmentEntity.getId())) {
                // удаленный отдел, который не упоминается в продажах и проводках, оставляем удаленным
                continue;
            }
            // Если отдел не удален или удален, но при этом упоминается в продажах или проводках, помечаем
            // неудаленной всю цепочку его родителей.
            CorporatedEntity corporatedEntity = departmentEntity;
            // Walks up through getParent() until the lookup returns null. Each id on the way is
            // recorded, and each flagged ancestor is undeleted and saved, so a used department
            // keeps its whole chain. For example, department D under legal person J under
            // corporation C adds D, J and C.
            while (corporatedEntity != null) {
                notDeletedEntities.add(corporatedEntity.getId());
                if (corporatedEntity.isDeleted()) {
                    corporatedEntity.setDeleted(false);
                    getEntityDao().update(corporatedEntity);
                }
                corporatedEntity = getEntityDao().get(corporatedEntity.getParent());
            }
        }

        Guid corporationId = null;
        for (Corporation corporation : getEntityDao().getAll(Corporation.class)) {
            // The first corporation is always taken. A later one replaces it only if it is in the
            // kept set and its name differs from the escaped literal, so the last such corporation
            // in iteration order wins.
            if (corporationId == null || (notDeletedEntities.contains(corporation.getId())
                                          && !"\u041c\u043e\u044f \u043a\u043e\u0440\u043f\u043e\u0440\u0430\u0446\u0438\u044f".equals(corporation.getName()))) {
                corporationId = corporation.getId();
            }
        }

        // Reached only when there is no Corporation entity at all.
        if (corporationId == null) {
            throw Exceptions.illegalState(
                    "No corporation found! It must have been created by RmsChainRegistrationUpgrade.");
        }

        // The chosen corporation is undeleted and added to the kept set even if no department
        // chain led to it.
        Corporation corporation = getEntityDao().get(Corporation.class, corporationId);
        if (corporation.isDeleted()) {
            corporation.setDeleted(false);
            getEntityDao().update(corporation);
        }
        notDeletedEntities.add(corporationId);

        for (CorporatedEntity entity : getEntityDao().getAll(CorporatedEntity.class)) {
            // Other corporations are deleted from storage, not just flagged. Remaining entities
            // outside the kept set get the deleted flag, and entities already flagged are not
            // written again.
            if (entity instanceof Corporation && !corporationId.equals(entity.getId())) {
                getEntityDao().delete(entity);
            }
            else if (!notDeletedEntities.contains(entity.getId()) && !entity.isDeleted()) {
                entity.setDeleted(true);
                getEntityDao().update(entity);
            }
        }
    }

    @Override
    public void afterLoadEntites() {}

    @NotNull
    public String getId() {
        return "UndeleteCorporationEntities3";
    }

    /**
     * Maps the first column of each row, the raw department bytes, to a Guid.
     */
    private static class GuidRowMapper implements RowMapper {
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            byte[] bytes = rs.getBytes(1);
            return Guid.fromByteArray(bytes);
        }
    }
}
