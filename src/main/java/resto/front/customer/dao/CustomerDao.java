/*
 * Data access for Customer rows: lookups by id, phone, external id and counteragent codes,
 * revision-based change feeds, and writes that go through a revision check. Most reads pass their
 * results to the entity lock manager chosen in the constructor before returning them. The batch
 * feed works in two steps. getNextLocalRevision first finds the upper (revision, revisionPart)
 * bound of the next batch, and getCustomersBatch then loads every row between the caller's
 * position and that bound. initialize must run before the DAO is used, because it registers the
 * listener that refreshes revisionPart whenever a customer is created or updated.
 */
package resto.front.customer.dao;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.WithAfterLoad;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryStatus;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.replication.GlobalRevisionHelper;
import resto.rpc.UsesDB;
import resto.utils.LocalRevisionHelper;
import resto.utils.collect.CollectionsUtil;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.entitylock.EntityLockManagerNull;
import resto.validate.Validator;

public class CustomerDao implements ServerComponent {
    @NotNull
    private final EntityManager entityManager;
    /**
     * Either the injected lock manager or an EntityLockManagerNull tagged "Customer", depending on
     * a property read once at construction; every locking call in this class goes through this
     * field.
     */
    private final EntityLockManager entityLockManager;

    public CustomerDao(@NotNull EntityManager entityManager,
                       @NotNull RestoProperties restoProperties,
                       @NotNull EntityLockManager entityLockManager) {
        this.entityManager = entityManager;

        // The property is read only here, so changing it has no effect on a DAO that already
        // exists.
        this.entityLockManager = restoProperties.isEntityAdvisoryLockingCustomerEnabled()
            ? entityLockManager
            : new EntityLockManagerNull("Customer");
    }

    @Override
    public void initialize() {
        // The listener is registered on the shared EntityManager for the Customer class, so it
        // applies to customer writes beyond those made by this DAO.
        entityManager.addListener(Customer.class, new CustomerRevisionPartListener());
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getAllCustomers(int revision) {
        // Returns customers of every deletion state whose revision is past the given one, and
        // locks all of them.
        final Collection<Customer> result = HibernateUtil.getAllByRevision(Customer.class, revision);

        entityLockManager.lockAllEntities(result);

        return result;
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getAllNotDeletedCustomers(int revision) {
        final Collection<Customer> result = TypedCriteria
                .forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                .add(Customer.DELETED.isEqualTo(false))
                .list();

        entityLockManager.lockAllEntities(result);

        return result;
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getAllNotDeletedCustomersInBlackList(int revision) {
        // Unlike the neighbouring queries, this result is returned without passing through
        // entityLockManager.
        return TypedCriteria
                .forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                .add(Customer.DELETED.isEqualTo(false))
                .add(Customer.IS_IN_BLACK_LIST.isEqualTo(true))
                .list();
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getAllNotDeletedCustomersWithCounteragentInfo(
            @Nullable String code,
            @Nullable String accountingReasonCode) {
        // With neither code given, no query runs and the result is empty, which avoids a query
        // that would return every non-deleted customer.
        if (code == null && accountingReasonCode == null) {
            return Collections.emptyList();
        }

        final TypedCriteria<Customer> criteria = TypedCriteria
                .forClass(Customer.class)
                .add(Customer.DELETED.isEqualTo(false));

        // The counteragent code takes priority: when it is present, accountingReasonCode is
        // ignored even if it is not null.
        if (code != null) {
            criteria.add(Customer.COUNTERAGENT_CODE.isEqualTo(code));
        } else {
            criteria.add(Customer.COUNTERAGENT_ACCOUNT_REASON_CODE.isEqualTo(accountingReasonCode));
        }

        return criteria.list();
    }

    @UsesDB
    @NotNull
    public List<Customer> getCustomersBatch(
            long localRevision,
            int batchSize) {
        // Splits the packed local revision into its two parts, so callers can resume the feed from
        // a single long value.
        final int revision = LocalRevisionHelper.extractRevision(localRevision);
        final int revisionPart = LocalRevisionHelper.extractRevisionPart(localRevision);

        return getCustomersBatch(revision, revisionPart, batchSize);
    }

    @UsesDB
    @NotNull
    public List<Customer> getCustomersBatch(
            int revision,
            int revisionPart,
            int batchSize) {

        // Computes the inclusive upper bound first; if it equals the caller's own position, no
        // later rows exist and the empty list is returned without the main query.
        final long nextLocalRevision = getNextLocalRevision(revision, revisionPart, batchSize);

        if (LocalRevisionHelper.getLocalRevision(revision, revisionPart) == nextLocalRevision) {
            return Collections.emptyList();
        }

        final int maxRevision = LocalRevisionHelper.extractRevision(nextLocalRevision);
        final int maxRevisionPart = LocalRevisionHelper.extractRevisionPart(nextLocalRevision);

        // The two disjunctions compare (revision, revisionPart) as a pair: strictly after
        // (revision, revisionPart) and at most (maxRevision, maxRevisionPart), ordered the same
        // way and capped at batchSize. For example, starting from (5,2) with bound (6,0), the rows
        // (5,3), (5,4) and (6,0) match, while (5,2) and (6,1) do not.
        final TypedCriteria<Customer> criteria = TypedCriteria
                .forClass(Customer.class)
                .add(Restrictions.disjunction()
                        .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                        .add(Restrictions.conjunction()
                                .add(Customer.REVISION_PROPERTY.isEqualTo(revision))
                                .add(Customer.REVISION_PART_PROPERTY.greaterThan(revisionPart))
                        )
                )
                .add(Restrictions.disjunction()
                        .add(Customer.REVISION_PROPERTY.lessThan(maxRevision))
                        .add(Restrictions.conjunction()
                                .add(Customer.REVISION_PROPERTY.isEqualTo(maxRevision))
                                .add(Customer.REVISION_PART_PROPERTY.lessOrEquals(maxRevisionPart))
                        )
                )
                .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION)
                .addOrder(Customer.REVISION_PROPERTY, true)
                .addOrder(Customer.REVISION_PART_PROPERTY, true)
                .setMaxResults(batchSize);

        return criteria.list();
    }

    private static long getNextLocalRevision(int revision, int revisionPart, int batchSize) {
        // Rows of the same revision with a greater part come before rows of greater revisions;
        // the last of the first batchSize rows is the upper bound of the batch.
        final Query queryRevisionsGrater = HibernateSession
            .get()
            .createQuery("  select c.revision, c.revisionPart           \n" +
                         "    from Customer c                           \n" +
                         "   where c.revision > :revision               \n" +
                         "order by c.revision, c.revisionPart           \n")
            .setInteger("revision", revision)
            .setMaxResults(batchSize);

        // noinspection unchecked
        final List<Object[]> listRevisionsGrater = queryRevisionsGrater.list();

        // Covers the rest of the starting revision; a plain revision > :revision query would skip
        // these rows.
        final Query queryRevisionsEqualPartsGrater = HibernateSession
            .get()
            .createQuery("  select c.revision, c.revisionPart         \n" +
                         "    from Customer c                         \n" +
                         "   where c.revision = :revision             \n" +
                         "     and c.revisionPart > :revisionPart     \n" +
                         "order by c.revision, c.revisionPart         \n")
            .setInteger("revision", revision)
            .setInteger("revisionPart", revisionPart)
            .setMaxResults(batchSize);

        // noinspection unchecked
        final List<Object[]> listRevisionsEqualPartsGrater = queryRevisionsEqualPartsGrater.list();

        // The equal-revision rows go first because their pairs sort before any greater revision.
        // Example with revision 5, part 2 and batchSize 3, where the table holds (5,3), (5,4),
        // (6,0) and (7,1): the first list is (5,3), (5,4), the second is (6,0), (7,1), the
        // concatenation is limited to (5,3), (5,4), (6,0), and the bound becomes (6,0).
        final List<Object[]> revisions = Stream
            .concat(listRevisionsEqualPartsGrater.stream(), listRevisionsGrater.stream())
            .limit(batchSize)
            .collect(Collectors.toList());

        // Defaults to the caller's own position, which getCustomersBatch reads as the signal that
        // nothing newer exists.
        long result = LocalRevisionHelper.getLocalRevision(revision, revisionPart);

        if (!revisions.isEmpty()) {
            final Object[] lastRow = CollectionsUtil.lastOf(revisions);
            // Projection values are read through Number, so the conversion does not depend on the
            // exact boxed type returned for these columns.
            final int maxRevision = ((Number) lastRow[0]).intValue();
            final int maxRevisionPart = ((Number) lastRow[1]).intValue();

            result = LocalRevisionHelper.getLocalRevision(maxRevision, maxRevisionPart);
        }

        return result;
    }

    @UsesDB
    @NotNull
    public List<Customer> getCustomersWithExactLocalRevision(long localRevision) {
        // The same split as in getCustomersBatch, here used to load exactly one (revision,
        // revisionPart) pair rather than a range.
        final int revision = LocalRevisionHelper.extractRevision(localRevision);
        final int revisionPart = LocalRevisionHelper.extractRevisionPart(localRevision);

        return getCustomersWithExactLocalRevision(revision, revisionPart);
    }

    @UsesDB
    @NotNull
    public List<Customer> getCustomersWithExactLocalRevision(
            int revision,
            int revisionPart) {

        final TypedCriteria<Customer> criteria = TypedCriteria
                .forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.isEqualTo(revision))
                .add(Customer.REVISION_PART_PROPERTY.isEqualTo(revisionPart))
                .addOrder(Customer.REVISION_PROPERTY, true)
                .addOrder(Customer.REVISION_PART_PROPERTY, true);

        return criteria.list();
    }

    @UsesDB
    @Nullable
    public Customer getCustomerByIdNullable(@NotNull Guid customerId) {
        // The lock is requested by id before the read, so it is taken even when no row exists and
        // null is returned.
        entityLockManager.lock(Customer.class, customerId);
        return HibernateUtil.getById(Customer.class, customerId);
    }

    @UsesDB
    @NotNull
    public Customer getCustomerById(@NotNull Guid customerId) {
        entityLockManager.lock(Customer.class, customerId);

        // Same lookup as getCustomerByIdNullable, except that a missing row raises RestoException
        // with the id in its message instead of returning null.
        final Customer customer = HibernateUtil.getById(Customer.class, customerId);

        if (customer == null) {
            throw RestoException.format("Cannot find customer with id %s", customerId);
        }

        return customer;
    }

    @UsesDB(write = true)
    public void saveOrUpdateCustomer(@NotNull Customer customer) {
        // The lock is taken before the current row is read, so the revision comparison below and
        // the write that follows happen under that lock.
        entityLockManager.lockEntity(customer);

        final Customer existingCustomer = HibernateUtil.getById(Customer.class, customer.getId());

        // GlobalRevisionHelper compares the stored row, which may be null for a new customer, with
        // the incoming one. When it declines the update, nothing is validated or written and the
        // call returns silently.
        if (GlobalRevisionHelper.isShouldUpdate(existingCustomer, customer)) {
            // revisionPart is refreshed before validation and the write, so the stored row carries
            // the new value and batch readers see it as changed.
            LocalRevisionHelper.updateRevisionPart(customer);
            Validator.validate(customer);
            HibernateSession.get().saveOrUpdate(customer);
        }
    }

    @UsesDB(write = true)
    public void mergeCustomer(@NotNull Customer customer) {
        // Locks by class and id instead of by entity, but otherwise follows the same check,
        // refresh, validate and write order as saveOrUpdateCustomer.
        entityLockManager.lock(Customer.class, customer.getId());

        final Customer existingCustomer = HibernateUtil.getById(Customer.class, customer.getId());

        if (GlobalRevisionHelper.isShouldUpdate(existingCustomer, customer)) {
            LocalRevisionHelper.updateRevisionPart(customer);
            Validator.validate(customer);
            // Hibernate merge copies the state onto the session's instance; the customer object
            // passed in is not made persistent itself.
            HibernateSession.get().merge(customer);
        }
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getCustomersByPhone(
            @NotNull String phone,
            boolean filterDeletedCustomers,
            @Nullable Integer maxResults) {

        // The query text is built up in pieces, and each optional clause below has a matching
        // parameter or limit bound further down under the same condition.
        final StringBuilder queryString = new StringBuilder(
                "SELECT DISTINCT c FROM Customer c " +
                        "JOIN c.phones ph             " +
                        "WHERE ph.phoneNumber = :phone");

        if (filterDeletedCustomers) {
            queryString.append(" AND c.deleted = :deleted");
        }

        // The descending revision order is added only when the result is limited, so the limit
        // keeps the most recently revised matches.
        if (maxResults != null) {
            queryString.append(" ORDER BY c.revision DESC");
        }

        final Query query = HibernateSession.get().createQuery(queryString.toString());

        query.setString("phone", phone);

        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }

        // The deleted parameter is bound only when its clause was appended, because binding a name
        // absent from the HQL would fail.
        if (filterDeletedCustomers) {
            query.setBoolean("deleted", false);
        }

        // noinspection unchecked
        final Collection<Customer> result = query.list();

        // Runs the after-load step on the loaded customers before they are locked and returned.
        WithAfterLoad.afterLoad(result);

        entityLockManager.lockAllEntities(result);

        return result;
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getCustomersByPhones(
            @NotNull Collection<String> phones,
            boolean filterDeletedCustomers,
            @Nullable Integer maxResults) {

        // An empty collection is rejected with RestoException before any query is built, because
        // it would leave the IN () list empty.
        if (phones.isEmpty()) {
            throw RestoException.format("phones is empty");
        }

        // DISTINCT is needed because the join on phones would return a customer once for each of
        // its numbers that matches the list.
        final StringBuilder queryString = new StringBuilder(
                "SELECT DISTINCT c                    " +
                        "FROM Customer c                    " +
                        "JOIN c.phones ph                  " +
                        "WHERE ph.phoneNumber IN (:phones)"
        );

        if (filterDeletedCustomers) {
            queryString.append(" AND c.deleted = :deleted");
        }

        if (maxResults != null) {
            queryString.append(" ORDER BY c.revision DESC");
        }

        final Query query = HibernateSession.get().createQuery(queryString.toString());

        query.setParameterList("phones", phones);

        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }

        if (filterDeletedCustomers) {
            query.setBoolean("deleted", false);
        }

        // noinspection unchecked
        final Collection<Customer> result = query.list();

        WithAfterLoad.afterLoad(result);

        entityLockManager.lockAllEntities(result);

        return result;
    }

    @UsesDB
    @Nullable
    public Customer getCustomerByIikoNetId(@NotNull Guid customerIikoNetId) {
        // uniqueResult returns null when no row matches and fails if more than one customer shares
        // this id; getAllCustomersByIikoNetId accepts any number of matches.
        final Customer customer = TypedCriteria
                .forClass(Customer.class)
                .add(Customer.IIKO_BIZ_ID.isEqualTo(customerIikoNetId))
                .uniqueResult();

        entityLockManager.lockEntity(customer);

        return customer;
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getAllCustomersByIikoNetId(@NotNull Guid customerIikoNetId) {
        final Collection<Customer> result = TypedCriteria
                .forClass(Customer.class)
                .add(Customer.IIKO_BIZ_ID.isEqualTo(customerIikoNetId))
                .list();

        entityLockManager.lockAllEntities(result);

        return result;
    }

    @UsesDB
    @NotNull
    public List<Customer> getCustomersByIds(@NotNull List<Guid> customersIds) {
        // The query is written for one part of the id list, which PropertyUtil.split1 supplies, so
        // each IN list holds only that part of customersIds.
        return PropertyUtil.split1(
            customersIds,
            customersIdsPart -> TypedCriteria
                .forClass(Customer.class)
                .add(Customer.ID.isIn(customersIdsPart))
                .list()
        );
    }

    @UsesDB(write = true)
    public void resetBindings() {
        // A bulk HQL update clears the iikoNetId binding on every customer and moves each row's
        // revision one past the value in DBVersion, so revision-based feeds return them all again.
        // Because the update goes straight to the database, the listener from initialize does not
        // run, no entity locks are taken, and revisionPart stays as it was.
        HibernateSession
                .get()
                .createQuery("update Customer set " +
                        "iikoBizInfo_iikoNetId = null, " +
                        "   revision = (select revision+1 from DBVersion)"
                )
                .executeUpdate();
    }

    @UsesDB
    @NotNull
    public Collection<Customer> getDeletedCustomersForActiveOrders(int revision) {
        // A Set is used so that a customer found through both a delivery and a reserve is returned
        // only once.
        final Set<Customer> result = Sets.newHashSet();

        // Finds deleted customers, changed after the given revision, that are still referenced by
        // a delivery that is neither cancelled nor closed.
        final Criteria deliveriesCriteria =
                HibernateSession
                        .get()
                        .createCriteria(Delivery.class)
                        .add(Delivery.STATUS.isNotIn(DeliveryStatus.CANCELLED, DeliveryStatus.CLOSED))
                        .createAlias(Delivery.CUSTOMER.getName(), "customer")
                        .add(Restrictions.eq("customer.deleted", true))
                        .add(Restrictions.gt("customer.revision", revision));

        result.addAll(ProjectionBuilder.list(deliveriesCriteria, Delivery.CUSTOMER.typedDistinctValue()));

        // The same search for reserves, where only the CLOSED status counts as finished.
        final Criteria reservesCriteria =
                HibernateSession
                        .get()
                        .createCriteria(Reserve.class)
                        .add(Reserve.STATUS.isNotEqualTo(ReserveStatus.CLOSED))
                        .createAlias(Reserve.CUSTOMER.getName(), "customer")
                        .add(Restrictions.eq("customer.deleted", true))
                        .add(Restrictions.gt("customer.revision", revision));

        result.addAll(ProjectionBuilder.list(reservesCriteria, Reserve.CUSTOMER.typedDistinctValue()));

        // The result is passed to the after-load step but never to entityLockManager, unlike the
        // other customer reads.
        WithAfterLoad.afterLoad(result);

        return result;
    }

    /**
     * Refreshes revisionPart on each create and update event that the EntityManager reports for a
     * Customer.
     */
    private static class CustomerRevisionPartListener extends AbstractObjectEventListener<Customer> {

        @Override
        public void onCreated(Customer customer) {
            LocalRevisionHelper.updateRevisionPart(customer);
        }

        @Override
        public void onUpdating(Customer customer) {
            LocalRevisionHelper.updateRevisionPart(customer);
        }
    }
}
