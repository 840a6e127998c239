/*
 * Reads and writes delivery terminals and their exchange-state records through the current
 * Hibernate session, criteria queries and revision-based loading. Throughout, an "active" terminal
 * is one that is not deleted and is registered, and the service layer relies on these active
 * queries to limit how many terminals may be registered. Writes go either through saveOrUpdate,
 * which attaches the given instance, or through merge, which copies a detached value onto the
 * session's instance. The not-deleted lookup at the end picks its strategy by whether a
 * transaction is already open.
 */
package resto.delivery.terminal.dao;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.devices.Terminal;
import resto.rpc.UsesDB;

public class DeliveryTerminalDao {

    @UsesDB(write=true, requiresSync = false)
    public void saveOrUpdate(@NotNull DeliveryTerminal terminal){
        // Attaches this exact instance to the current session, so later changes to it in the same
        // session are persisted too.
        HibernateSession.get().saveOrUpdate(terminal);
    }

    @UsesDB(write = true)
    public void merge(@NotNull DeliveryTerminal terminal){
        // Hibernate merge copies the given object's state onto the session's persistent instance
        // and leaves the argument itself detached.
        HibernateSession.get().merge(terminal);
    }

    @UsesDB(requiresSync = false)
    public @NotNull Collection<DeliveryTerminal> getAllDeliveryTerminals(int revision) {
        return HibernateUtil.getAllByRevision(DeliveryTerminal.class, revision);
    }

    @UsesDB(requiresSync = false)
    public @NotNull Collection<DeliveryTerminal> getActiveDeliveryTerminals(@NotNull Guid departmentEntityId) {
        // All three conditions must hold, so a registered terminal of another department, or a
        // deleted one, is excluded.
        return TypedCriteria.forClass(DeliveryTerminal.class)
                .add(DeliveryTerminal.DELETED.isEqualTo(false))
                .add(DeliveryTerminal.REGISTERED.isEqualTo(true))
                .add(DeliveryTerminal.DEPARTMENT_ENTITY_ID.isEqualTo(departmentEntityId))
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull Collection<DeliveryTerminal> getActiveDeliveryTerminals() {
        return TypedCriteria.forClass(DeliveryTerminal.class)
                .add(DeliveryTerminal.DELETED.isEqualTo(false))
                .add(DeliveryTerminal.REGISTERED.isEqualTo(true))
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull DeliveryTerminal getSingleActiveDeliveryTerminal() {
        // Declared @NotNull, unlike the uniqueResult lookups below, so callers expect exactly one
        // active terminal to exist.
        return TypedCriteria.forClass(DeliveryTerminal.class)
                .add(DeliveryTerminal.DELETED.isEqualTo(false))
                .add(DeliveryTerminal.REGISTERED.isEqualTo(true))
                .uniqueResultStrict();
    }

    @UsesDB(requiresSync = false)
    public @Nullable DeliveryTerminal tryGetByTerminal(@NotNull Terminal terminal) {
        return TypedCriteria.forClass(DeliveryTerminal.class)
                .add(DeliveryTerminal.TERMINAL.isEqualTo(terminal))
                .uniqueResult();
    }

    @UsesDB(requiresSync = false)
    public @NotNull DeliveryTerminal getDeliveryTerminalById(@NotNull Guid terminalId) {
        return HibernateUtil.fetchByIdStrict(DeliveryTerminal.class, terminalId);
    }

    @UsesDB(requiresSync = false)
    public @Nullable DeliveryTerminal tryGetDeliveryTerminalById(@NotNull Guid terminalId){
        return HibernateUtil.getById(DeliveryTerminal.class, terminalId);
    }

    @UsesDB(requiresSync = false)
    public @Nullable DeliveryTerminal getUnique(@NotNull Criterion... criteria) {
        // Criteria are combined as given, so with no arguments the lookup spans every delivery
        // terminal.
        return TypedCriteria.forClass(DeliveryTerminal.class).addAll(criteria).uniqueResult();
    }

    /** Возвращает состояние последней синхронизации ТВ с УПО */
    @UsesDB(requiresSync = false)
    public @Nullable DeliveryTerminalExchangeState getDeliveryTerminalExchangeState(@NotNull DeliveryTerminal deliveryTerminal) {
        // Matches on the terminal's id rather than the entity, so at most one state record per
        // terminal is expected.
        return TypedCriteria.forClass(DeliveryTerminalExchangeState.class)
                .add(DeliveryTerminalExchangeState.DELIVERY_TERMINAL_ID.isEqualTo(deliveryTerminal.getId()))
                .uniqueResult();
    }

    @UsesDB(requiresSync = false)
    public @NotNull Collection<DeliveryTerminalExchangeState> getDeliveryTerminalExchangeStates(int revision) {
        return HibernateUtil.getAllByRevision(DeliveryTerminalExchangeState.class, revision);
    }

    @UsesDB(requiresSync = false, write = true)
    public void saveDeliveryTerminalExchangeState(@NotNull DeliveryTerminalExchangeState deliveryTerminalExchangeState) {
        // Evicting the referenced terminal removes it from the session cache before the state is
        // saved, so pending changes on that terminal instance are not flushed with this save.
        HibernateSession.get().evict(deliveryTerminalExchangeState.getDeliveryTerminal());
        HibernateSession.get().save(deliveryTerminalExchangeState);
    }

    @SuppressWarnings("unchecked")
    public @NotNull Collection<DeliveryTerminal> getNotDeletedDeliveryTerminals(@NotNull Guid departmentId) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // A read-only transaction counts as well, so reads inside either kind go through the
        // entity manager instead of a fresh criteria query.
        final boolean transactionStarted = entityManager.isInsideTransaction() || entityManager.isInsideReadonlyTransaction();

        if (transactionStarted) {
            Collection<DeliveryTerminal> result = Lists.newArrayList();

            // Inside a transaction every terminal is loaded and filtered in memory, which yields
            // the same set as the criteria branch below.
            Iterable<DeliveryTerminal> deliveryTerminals = entityManager.getAll(DeliveryTerminal.class);

            for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {

                // Equality is checked on the argument, so a terminal whose department id is null
                // never matches, by the equals contract.
                if ((!deliveryTerminal.isDeleted()) && departmentId.equals(deliveryTerminal.getDepartmentEntityId())) {
                    result.add(deliveryTerminal);
                }
            }

            return result;
        } else {
            // Unlike getActiveDeliveryTerminals, registration is not checked here, so unregistered
            // but undeleted terminals are returned.
            return TypedCriteria.forClass(DeliveryTerminal.class)
                   .add(DeliveryTerminal.DELETED.isEqualTo(false))
                   .add(DeliveryTerminal.DEPARTMENT_ENTITY_ID.isEqualTo(departmentId))
                   .list();
        }
    }
}
