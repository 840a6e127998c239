/*
 * Answers client requests for customers and streets, picking one of two loading strategies from
 * the request. When the request carries neither a customers nor a streets database revision, data
 * is paged by local revision in batches, and the response reports where each entity type stopped.
 * Otherwise everything changed since the given database revisions is returned in one go, with no
 * paging and no revisions in the response. Both strategies write into a BrdDataLoadingResponse
 * that the caller supplies.
 */
package resto.front.delivery.service;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.address.service.StreetService;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.LocalRevisionHelper;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "brdDataLoading")
public class BrdDataLoadingService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static BrdDataLoadingResponse getAllBrdData(@NotNull @Arg("request") BrdDataLoadingRequest request) {
        // The remote entry point creates the response and hands it to the two-argument overload,
        // which fills it.
        final BrdDataLoadingResponse response = new BrdDataLoadingResponse();
        getAllBrdData(request, response);
        // The guard skips the String.format call, and the toString behind it, when debug logging
        // is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("BrdDataLoadingService.getAllBrdData response: %s", response));
        }
        return response;
    }

    public static void getAllBrdData(@NotNull BrdDataLoadingRequest request, @NotNull BrdDataLoadingResponse response) {
        // Either database revision being set sends the whole request down the database path, so
        // any local revisions in it are ignored. If all four revisions are null, the local path
        // runs with nothing to load and returns an empty response.
        if ((request.getStreetsRevision() == null) && (request.getCustomersRevision() == null)) {
            getBrdDataByLocalRevision(request, response);
        } else {
            getAllBrdDataByDBRevision(request, response);
        }
    }

    private static void getAllBrdDataByDBRevision(@NotNull BrdDataLoadingRequest request, @NotNull BrdDataLoadingResponse response) {
        final String clientType = ActivityManager.getLocalClientType();
        // Front and delivery clients never receive deleted customers; every other client type gets
        // all of them. Streets are not filtered this way.
        final boolean excludeDeleted = ClientTypes.isFront(clientType) || ClientTypes.isDelivery(clientType);

        // Each entity type is loaded only when its own revision is given, so a request with just
        // streetsRevision leaves customers empty.
        Integer customersRevision = request.getCustomersRevision();
        if (customersRevision != null) {
            final Collection<Customer> customers;
            if (excludeDeleted) {
                 customers = RestoServiceLocator.get(CustomerDao.class).getAllNotDeletedCustomers(customersRevision);
                 if (LOG.isDebugEnabled()) {
                     LOG.debug(String.format("Sending only not deleted customers to client '%s', %d total",
                                             clientType,
                                             customers.size()));
                 }
            } else {
                customers = RestoServiceLocator.get(CustomerDao.class).getAllCustomers(customersRevision);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending all customers to client '%s', %d total",
                                            clientType,
                                            customers.size()));
                }
            }
            response.getCustomers().addAll(customers);
        }

        Integer streetsRevision = request.getStreetsRevision();
        if (streetsRevision != null) {
            Collection<Street> streets = StreetService.getStreets(streetsRevision);
            response.getStreets().addAll(streets);
        }
    }

    private static void getBrdDataByLocalRevision(@NotNull BrdDataLoadingRequest request, @NotNull BrdDataLoadingResponse response) {
        // One batch size, read from properties, applies to both streets and customers.
        final int batchSize = RestoServiceLocator.get(RestoProperties.class).getCommonEntitiesUpdateBatchSize();

        Long streetsRevision = request.getStreetsLocalRevision();
        if (streetsRevision != null) {
            // Fetches one more row than the batch size and lets cropBatchByRevisionPart decide how
            // many of them to keep.
            final List<Street> streetsBatch = RestoServiceLocator.get(StreetDao.class).getStreetsBatch(streetsRevision, batchSize + 1);
            Collection<Street> streets = LocalRevisionHelper.cropBatchByRevisionPart(streetsBatch, batchSize);
            // A non-empty fetch that crops to nothing means the next local revision alone holds
            // more rows than one batch. Every row with exactly that revision (the first fetched
            // row's) is then loaded, whatever the batch size, so the client can move past it.
            if (!streetsBatch.isEmpty() && streets.isEmpty()) {
                final long nextRevision = LocalRevisionHelper.getLocalRevision(streetsBatch.get(0));
                streets = RestoServiceLocator.get(StreetDao.class).getStreetsWithExactLocalRevision(nextRevision);

                final int revision = LocalRevisionHelper.extractRevision(nextRevision);
                final int revisionPart = LocalRevisionHelper.extractRevisionPart(nextRevision);

                LOG.warn.format("Streets localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        revision, revisionPart, streets.size(), batchSize);
            }
            // The request's revision goes in alongside the rows, and the result is set on the
            // response as the revision the client continues from.
            final Long streetsLatestRevision = LocalRevisionHelper.getLastLocalRevision(streets, streetsRevision);

            response.getStreets().addAll(streets);
            response.setStreetsLocalRevision(streetsLatestRevision);

            LOG.info(String.format("Streets localRevision %s -> %s, count %s", streetsRevision, streetsLatestRevision, streets.size()));
        }
        // Customers repeat the streets logic step for step, with their own revision and the same
        // batch size.
        Long customersRevision = request.getCustomersLocalRevision();
        if (customersRevision != null) {
            final List<Customer> customersBatch = RestoServiceLocator.get(CustomerDao.class).getCustomersBatch(customersRevision, batchSize + 1);

            Collection<Customer> customers = LocalRevisionHelper.cropBatchByRevisionPart(customersBatch, batchSize);
            if (!customersBatch.isEmpty() && customers.isEmpty()) {
                final long nextRevision = LocalRevisionHelper.getLocalRevision(customersBatch.get(0));
                customers = RestoServiceLocator.get(CustomerDao.class).getCustomersWithExactLocalRevision(nextRevision);

                final int revision = LocalRevisionHelper.extractRevision(nextRevision);
                final int revisionPart = LocalRevisionHelper.extractRevisionPart(nextRevision);

                LOG.warn.format("Customers localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        revision, revisionPart, customers.size(), batchSize);
            }

            Long customersLatestRevision = LocalRevisionHelper.getLastLocalRevision(customers, customersRevision);

            response.getCustomers().addAll(customers);
            response.setCustomersLocalRevision(customersLatestRevision);

            LOG.info(String.format("Customers localRevision %s -> %s, count %s", customersRevision, customersLatestRevision, customers.size()));
        }
    }
}
