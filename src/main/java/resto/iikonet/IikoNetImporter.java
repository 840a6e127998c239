/*
 * Base for one exchange run with iiko.biz that checks the license and connection and then hands
 * the local department to a subclass. doExchange is the entry point; it holds a per-instance lock
 * so runs of one importer never overlap, and it skips chain servers. Subclasses do the transfer in
 * doExchangeInDepartment, can turn an error result into a RestoException with
 * throwIfErrorOnIikoNet, and record the outcome as a user event through saveUserEvent. Any
 * RestoException escaping a run is recorded as a failure event before it is rethrown.
 */
package resto.iikonet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEventBuilder;
import resto.licensing.ExternalConnectionChecker;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

public abstract class IikoNetImporter {
    @NotNull
    protected final EntityManager em;
    /**
     * Per-instance monitor: two importer objects do not block each other.
     */
    protected final Object lock = new Object();

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected IikoNetImporter(@NotNull EntityManager em) {
        this.em = em;
    }

    public void doExchange(IikoBizExchangeParameters parameters) {
        Guid licenseId = LicenseService.getLicenseId();
        // Without a license id the call returns quietly, with no exception and no user event.
        if (licenseId == null)
            return;
        synchronized (lock) {
            try {
                // Runs inside the try, so a RestoException thrown by the connection check is also
                // recorded as a failed exchange.
                ExternalConnectionChecker.assertWorkWithIikoBiz();
                if (!ServerInstance.isChain()) {
                    ServerInstance serverInstance = getServerInstance();
                    DepartmentEntity department = serverInstance.getRmsDepartment();
                    doExchangeInDepartment(licenseId, department, parameters);
                } else {
                    // Chain servers never export, and this branch records no user event.
                    LOG.info("Skipping export from chain to iiko.biz.");
                }
            } catch (RestoException ex) {
                // The failure event is saved in its own HibernateSession.exec call and then the
                // same exception is rethrown to the caller. Only RestoException reaches this
                // branch; any other exception passes up with no event saved.
                HibernateSession.exec(this::saveFailUserEvent);
                throw ex;
            }
        }
    }

    private ServerInstance getServerInstance() {
        return em.callTransacted(() -> em.getSingleton(ServerInstance.class));
    }

    private Collection<DepartmentEntity> getAllDepartments() {
        return em.callTransacted(() -> em.getAllNotDeletedCopy(DepartmentEntity.class));
    }

    protected abstract void doExchangeInDepartment(Guid licenseId, DepartmentEntity department, IikoBizExchangeParameters parameters);

    /**
     * Turns an error result into a RestoException carrying the result's error text, which
     * doExchange then records as a failed exchange.
     */
    protected static void throwIfErrorOnIikoNet(@NotNull ReplicationResult result) {
        if (result.isError()) {
            throw new RestoException(result.getErrorText());
        }
    }

    @NotNull
    protected abstract String getUserEventType();

    protected abstract void setSpecificUserEventParameters(@NotNull UserEventBuilder userEventBuilder, @NotNull UploadRequest request, @NotNull ReplicationResult result, @NotNull IikoBizExchangeParameters parameters);

    /**
     * Resets the stored exchange progress only when the parameters ask for a forced reload;
     * otherwise the exchange continues from where it last stopped.
     */
    protected final void handleForceReload(IikoBizExchangeParameters parameters) {
        if (parameters.isForceReload()) {
            resetIikoNetExchangeEvent();
        }
    }

    protected abstract void resetIikoNetExchangeEvent();

    protected void saveUserEvent(@NotNull UploadRequest request, @NotNull ReplicationResult result, @NotNull IikoBizExchangeParameters parameters) {
        UserEventBuilder userEventBuilder = new UserEventBuilder(getUserEventType());
        userEventBuilder.setAttribute("exchangeWithIikoBizError", result.isError());
        // Subclass attributes are added only to successful exchanges; an error event carries just
        // the error flag.
        if (!result.isError()) {
            setSpecificUserEventParameters(userEventBuilder, request, result, parameters);
        }
        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    /**
     * Writes a bare event with the error flag set to true and no subclass attributes, because no
     * request or result is at hand when an exception has been thrown.
     */
    protected void saveFailUserEvent() {
        UserEventBuilder userEventBuilder = new UserEventBuilder(getUserEventType());
        userEventBuilder.setAttribute("exchangeWithIikoBizError", true);
        HibernateSession.get().save(userEventBuilder.getEvent());
    }
}
