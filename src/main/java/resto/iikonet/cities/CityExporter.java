/*
 * Uploads changed cities, streets and regions to the remote server and records how far the export
 * has got. An exchange runs inside HibernateSession.execAndUpdateRevision. It first handles the
 * forced-reload flag, then authorizes with the CRM id and collects every item whose revision is
 * above the last exported one. It sends them through IikoBizRestCitiesClient and saves an
 * IikoNetCitiesExportEvent holding the new revision and server id. A user event is saved both when
 * items are sent and when there is nothing to send, with counts added by
 * setSpecificUserEventParameters.
 */
package resto.iikonet.cities;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionManager;
import resto.event.UserEventBuilder;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.front.address.service.CityExporterClient;
import resto.iikonet.IikoBizExchangeParameters;
import resto.iikonet.IikoNetImporter;
import resto.iikonet.ReplicationResult;
import resto.iikonet.UploadRequest;
import resto.iikonet.UploadType;
import resto.iikonet.dao.IikoNetDao;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;

public class CityExporter extends IikoNetImporter implements CityExporterClient {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final IikoNetDao iikoNetDao;
    @NotNull
    private final CityDao cityDao;
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final IikoBizRestCitiesClient client;
    private final boolean forceReload;

    public CityExporter(@NotNull EntityManager em,
                        @NotNull IikoNetDao iikoNetDao,
                        @NotNull CityDao cityDao,
                        @NotNull StreetDao streetDao,
                        @NotNull IikoBizRestCitiesClient client,
                        boolean forceReload) {
        super(em);
        this.iikoNetDao = iikoNetDao;
        this.cityDao = cityDao;
        this.streetDao = streetDao;
        this.client = client;
        this.forceReload = forceReload;
    }

    @Override
    protected void doExchangeInDepartment(Guid licenseId, DepartmentEntity department, IikoBizExchangeParameters parameters){
        LOG.info("JMS: Start export cities");
        // handleForceReload runs before doExchangeInternal reads the export event, so whatever it
        // changes is seen by that read, and both steps share one execAndUpdateRevision call.
        HibernateSession.execAndUpdateRevision(() -> {
            handleForceReload(parameters);
            // The cast requires CityExportParameters, as doExchange() passes; any other parameter
            // type fails here with ClassCastException.
            doExchangeInternal(LicenseService.processAndGetCrmIdNotNull(), (CityExportParameters) parameters);
        });
        LOG.info("JMS: Export cities done");
    }

    @Override
    protected @NotNull String getUserEventType() {
        return "citiesExportEvent";
    }

    @Override
    protected void setSpecificUserEventParameters(@NotNull UserEventBuilder builder, @NotNull UploadRequest request,
            @NotNull ReplicationResult result, @NotNull IikoBizExchangeParameters parameters) {
        // Counts are read from the request, so a run with nothing to send reports zero for all
        // three.
        CitiesUploadRequest cityUploadRequest = (CitiesUploadRequest) request;
        builder.setAttribute("citiesExportedQuantity", cityUploadRequest.getCities().size());
        builder.setAttribute("streetsExportedQuantity", cityUploadRequest.getStreets().size());
        builder.setAttribute("regionsExportedQuantity", cityUploadRequest.getRegions().size());
        builder.setAttribute("forceReload", parameters.isForceReload());
    }

    @Override
    protected void resetIikoNetExchangeEvent() {
        iikoNetDao.resetIikoNetCitiesExportEvent();
    }

    public void doExchange() {
        doExchange(new CityExportParameters(forceReload));
    }

    private void doExchangeInternal(String crmId, CityExportParameters parameters) {
        IikoNetCitiesExportEvent exportEvent = iikoNetDao.getIikoNetCitiesExportEvent();
        // With no stored event the server id is null, which both authorize and the request
        // receive, meaning no server is known yet.
        UUID knownServerId = exportEvent != null ? exportEvent.getServerId().toUUID() : null;
        ReplicationResult authReplicationResult = client.authorize(crmId, knownServerId, LicenseService.getCurrentLicenseHwId(),
                UploadType.CITIES_UPLOAD);
        if (authReplicationResult.isError()) {
            // The fail user event is saved in its own HibernateSession.exec before
            // throwIfErrorOnIikoNet, so it is recorded before the exception leaves this method.
            HibernateSession.exec(() -> saveFailUserEvent());
            throwIfErrorOnIikoNet(authReplicationResult);
        }
        // -1 means nothing has been exported yet; in getRegions a region at revision 0 passes 0 >
        // -1, so a first run includes every region.
        int lastExportedRevision = (exportEvent != null) ? exportEvent.getLastExportedRevision() : -1;
        // Read before the items, so a change committed while they are read and sent stays above the
        // revision saved for the next run.
        int maxExportedRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();

        Collection<resto.front.address.Street> streetsToExport = streetDao.getAllStreets(lastExportedRevision);
        Collection<resto.front.address.City> citiesToExport = cityDao.getAllCities(lastExportedRevision);
        Collection<resto.front.reserve.Region> regionsToExport = getRegions(lastExportedRevision);

        CitiesUploadRequest request = new CitiesUploadRequest(crmId, knownServerId, parameters.isForceReload());

        // When nothing changed, a success is recorded with a new id from Guid.next() and the
        // export event is left untouched, so the next run starts from the same revision.
        if (streetsToExport.isEmpty() && citiesToExport.isEmpty() && regionsToExport.isEmpty()) {
            LOG.info("JMS: last cities, streets and regions update already uploaded");
            saveUserEvent(request, new CitiesReplicationResult(Guid.next().toUUID(), true, null), parameters);
        } else {
            for (resto.front.address.City city : citiesToExport) {
                request.getCities().add(new City(city));
            }
            for (resto.front.address.Street street : streetsToExport) {
                request.getStreets().add(new resto.customer.address.Street(street));
            }
            for (resto.front.reserve.Region region : regionsToExport) {
                request.getRegions().add(new resto.customer.address.Region(region));
            }
            // sendCities throws on a null reply, and an error result throws at the next line. Both
            // happen before the export event is updated, so a failed upload leaves the stored
            // revision as it was.
            CitiesReplicationResult result = client.sendCities(request);
            throwIfErrorOnIikoNet(result);
            createOrUpdateExchangeEvent(exportEvent, knownServerId, result, maxExportedRevision);
            saveUserEvent(request, result, parameters);
        }
    }

    /**
     * Filters in memory: all regions are loaded and only those with a revision strictly above
     * knownRevision are kept. For example, with knownRevision 5, regions at revisions 5 and 6
     * yield only the one at 6.
     */
    private static Collection<resto.front.reserve.Region> getRegions(int knownRevision) {
        //noinspection unchecked
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<resto.front.reserve.Region> regions = Lists.newArrayList();
        for (resto.front.reserve.Region region : em.getAll(resto.front.reserve.Region.class)) {
            if (region.getRevision() > knownRevision) {
                regions.add(region);
            }
        }
        return regions;
    }

    private void createOrUpdateExchangeEvent(IikoNetCitiesExportEvent exportEvent, UUID knownServerId, CitiesReplicationResult result,
                                             int maxExportedRevision){
        // knownServerId is non-null only when exportEvent exists, so resetServer is never called
        // on null. If server A was known and the result names server B, only the server is reset
        // to B, and the revision and date are not advanced in this branch.
        if (knownServerId != null && !knownServerId.equals(result.getServerId())){
            exportEvent.resetServer(Guid.parseUUID(result.getServerId()));
        } else {
            // The saved revision is the highest committed revision before the items were read, not
            // the highest among the items sent, so the next run asks only for changes after that point.
            if (exportEvent == null) {
                exportEvent = new IikoNetCitiesExportEvent(maxExportedRevision, new Date(), Guid.parseUUID(result.getServerId()));
            } else {
                exportEvent.setLastExportedRevision(maxExportedRevision);
                exportEvent.setLastExchangeDate(new Date());
            }
        }
        // Both branches reach this save, so the event created on the first successful upload is
        // persisted.
        iikoNetDao.saveIikoNetExchangeEvent(exportEvent);
    }
}
