/*
 * Builds the snapshot of front entities that a client is sent for one group: its active reserves
 * and deliveries, plus the streets and customers newer than the revision the client already holds.
 * Both public methods collect reserves through getReserves, which adds the requested extra
 * reserves and then drops the excluded ones, and they filter deliveries through filterByExcluded.
 * createBackup reads streets and customers by plain revision. For front and delivery clients it
 * leaves out deleted customers, except those tied to active orders. createBackupByLocalRevision
 * instead pages streets and customers by local revision in batches of a configured size, and it
 * reports the last revision reached so the client can ask again from that point.
 */
package resto.frontnet.cache;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.RestoTempSession;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.Reserve;
import resto.front.reserve.dao.ReservesDao;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.UsesDB;
import resto.utils.LocalRevisionHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Holds only the four DAOs given to the constructor and keeps no other state, so every call reads
 * the database afresh.
 */
class FrontEntitiesBackupFactory {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ReservesDao reservesDao;

    @NotNull
    private final DeliveryDao deliveryDao;

    @NotNull
    private final StreetDao streetDao;

    @NotNull
    private final CustomerDao customerDao;

    FrontEntitiesBackupFactory(@NotNull ReservesDao reservesDao,
                               @NotNull DeliveryDao deliveryDao,
                               @NotNull StreetDao streetDao, @NotNull CustomerDao customerDao) {
        this.reservesDao = reservesDao;
        this.deliveryDao = deliveryDao;
        this.streetDao = streetDao;
        this.customerDao = customerDao;
    }

    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackup(@NotNull FrontEntitiesBackupRequest backupRequest) {
        final Group group = backupRequest.getGroup();
        // Reserves and deliveries are always sent in full for the group, whatever revision the
        // client knows; only streets and customers are incremental.
        final Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        final Collection<Reserve> resultReserves = getReserves(group, backupRequest, activeReserves);

        final Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        final Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);

        // A null known revision means no streets are read at all. A revision of 0, as
        // createEmptyForGroup sets, still triggers a read of every street newer than 0.
        final Collection<Street> streets = backupRequest.getStreetsKnownRevision() != null ?
                streetDao.getAllStreets(backupRequest.getStreetsKnownRevision()) :
                Collections.emptyList();

        final Integer customersRevision = backupRequest.getCustomersKnownRevision();
        final String clientType = ActivityManager.getLocalClientType();

        // Only front and delivery clients get the trimmed customer list. Any other client type
        // receives every customer newer than the known revision, deleted or not.
        final boolean excludeDeleted = ClientTypes.isFront(clientType) || ClientTypes.isDelivery(clientType);

        // A set, so a customer returned by both queries below is sent only once, as judged by
        // Customer's equality.
        final Collection<Customer> customers = Sets.newHashSet();
        // As with streets, a null revision leaves the customer collection empty.
        if (customersRevision != null) {
            if (excludeDeleted) {
                Collection<Customer> notDeleted = customerDao.getAllNotDeletedCustomers(customersRevision);
                Collection<Customer> deletedForActiveOrders = customerDao.getDeletedCustomersForActiveOrders(customersRevision);

                customers.addAll(notDeleted);
                customers.addAll(deletedForActiveOrders);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending only %d not deleted customers, %d deleted for active orders to client '%s'",
                            notDeleted.size(), deletedForActiveOrders.size(), clientType));
                }
            } else {
                Collection<Customer> all = customerDao.getAllCustomers(customersRevision);
                customers.addAll(all);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending all customers to client '%s', %d total",
                            clientType, customers.size()));
                }
            }
        }

        return new FrontEntitiesBackup(resultReserves, resultDeliveries, streets, customers);
    }

    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackupByLocalRevision(@NotNull FrontEntitiesBackupRequest backupRequest) {
        final Group group = backupRequest.getGroup();
        final Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        final Collection<Reserve> resultReserves = getReserves(group, backupRequest, activeReserves);

        final Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        final Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);

        // Read on every call, so a change to the configured batch size takes effect on the next
        // request.
        int batchSize = RestoServiceLocator.get(RestoProperties.class).getCommonEntitiesUpdateBatchSize();

        Collection<Street> streets = Collections.emptyList();
        Long streetsRevision = backupRequest.getStreetsKnownLocalRevision();
        // Starts equal to the known revision, so a null request value is sent back as null,
        // together with an empty list.
        Long streetsLatestRevision = streetsRevision;
        if (streetsRevision != null) {
            // Asks for one row more than batchSize, for example 501 rows for a batch size of 500,
            // so the crop below can tell whether the rows go on past the limit.
            List<Street> streetsBatch = streetDao.getStreetsBatch(streetsRevision, batchSize + 1);
            streets = LocalRevisionHelper.cropBatchByRevisionPart(streetsBatch, batchSize);
            // Reached only when a non-empty batch crops to nothing. In that case the reply may
            // hold more than batchSize streets.
            if (!streetsBatch.isEmpty() && streets.isEmpty()) {
                // выборка батчем превысила batchSize, тянем все с ревизией первого элемента батча
                long revision = LocalRevisionHelper.getLocalRevision(streetsBatch.get(0));
                streets = streetDao.getStreetsWithExactLocalRevision(revision);
                // The combined local revision is split here only to make the warning readable.
                int rev = LocalRevisionHelper.extractRevision(revision);
                int revPart = LocalRevisionHelper.extractRevisionPart(revision);
                LOG.warn.format("Streets localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        rev, revPart, streets.size(), batchSize);
            }
            // Computed from the streets actually returned, with the known revision passed
            // alongside. The result is sent to the client as the point to resume from.
            streetsLatestRevision = LocalRevisionHelper.getLastLocalRevision(streets, streetsRevision);
            LOG.info(String.format("Streets localRevision %s -> %s, count %s", streetsRevision, streetsLatestRevision, streets.size()));
        }

        Collection<Customer> customers = Collections.emptyList();
        Long customersRevision = backupRequest.getCustomersKnownLocalRevision();
        Long customersLatestRevision = customersRevision;
        if (customersRevision != null) {
            // Same batching as for streets above: the same batch size plus one, and the same
            // fallback to a single exact local revision.
            List<Customer> customersBatch = customerDao.getCustomersBatch(customersRevision, batchSize + 1);
            customers = LocalRevisionHelper.cropBatchByRevisionPart(customersBatch, batchSize);
            if (!customersBatch.isEmpty() && customers.isEmpty()) {
                // выборка батчем превысила batchSize, тянем все с ревизией первого элемента батча
                long revision = LocalRevisionHelper.getLocalRevision(customersBatch.get(0));
                customers = customerDao.getCustomersWithExactLocalRevision(revision);
                int rev = LocalRevisionHelper.extractRevision(revision);
                int revPart = LocalRevisionHelper.extractRevisionPart(revision);
                LOG.warn.format("Customers localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        rev, revPart, customers.size(), batchSize);
            }
            customersLatestRevision = LocalRevisionHelper.getLastLocalRevision(customers, customersRevision);
            LOG.info(String.format("Customers localRevision %s -> %s, count %s", customersRevision, customersLatestRevision, customers.size()));
        }

        // This constructor carries the two latest local revisions; createBackup uses the variant
        // without them.
        return new FrontEntitiesBackup(resultReserves, resultDeliveries, streetsLatestRevision, streets, customersLatestRevision, customers);
    }

    /**
     * Starts from the active reserves, adds the included reserves that are not already there, and
     * then removes the excluded ones, so exclusion wins. For example, active {A, B}, included {B,
     * C} and excluded {A} give [B, C]. Active reserves keep their place first, followed by the
     * added ones in the order the DAO returns them.
     */
    @UsesDB
    @NotNull
    private Collection<Reserve> getReserves(@NotNull Group group,
                                            @NotNull FrontEntitiesBackupRequest backupRequest,
                                            @NotNull Collection<Reserve> activeReserves) {

        final Collection<Guid> includedReserves = backupRequest.getIncludedReserves();
        final Collection<Guid> excludedReserves = backupRequest.getExcludedReserves();

        List<Reserve> result = new ArrayList<>(activeReserves);

        // The extra lookup by id runs only when the client asked for specific reserves, and it
        // goes through RestoTempSession.exec.
        if (!includedReserves.isEmpty()) {
            // Duplicates are detected by id, not by object equality, so a reserve already in the
            // active list is never added twice.
            final Set<Guid> existingIds = activeReserves.stream().map(Entity::getId).collect(Collectors.toSet());
            Collection<Reserve> additionalReserves = RestoTempSession
                    .exec(() -> reservesDao.getByIds(group, includedReserves));
            for (Reserve reserve : additionalReserves) {
                if (!existingIds.contains(reserve.getId())) {
                    result.add(reserve);
                }
            }
        }

        if (!excludedReserves.isEmpty()) {
            return filterByExcluded(excludedReserves, result);
        }

        return result;
    }

    /**
     * Returns a new list in source order, keeping every entity whose id is not in excluded; an
     * empty excluded collection keeps all of them.
     */
    @NotNull
    private static <T extends CachedEntity> Collection<T> filterByExcluded(
            @NotNull Collection<Guid> excluded, @NotNull Collection<T> sourceList) {
        return sourceList
                .stream()
                .filter(data -> !excluded.contains(data.getId()))
                .collect(Collectors.toList());
    }
}
