/*
 * Remote "deliveryTerminal" service that lists delivery terminals and changes their registered,
 * deleted and other settings. Every change is gated by a CALL_CENTER or DELIVERY license. Without
 * CALL_CENTER, at most one terminal may be active: before a terminal becomes registered, or is
 * undeleted, the service refuses if any active terminal already exists. Each change first saves a
 * "deliveryTerminalSettingsChanged" user event carrying the new name and flags, then persists the
 * terminal through DeliveryTerminalDao in the same session.
 */
package resto.delivery.terminal.service;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.event.UserEventBuilder;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

/**
 * Сервис ТВ доставки.
 */
@RemoteService(name = "deliveryTerminal")
@RefuseWhileStarting
public class DeliveryTerminalService {

    @NotTransacted
    @NotLicensed
    public static boolean isCallCenter() {
        // Besides gating access, this also lifts the single-active-terminal limit applied in the
        // setters below.
        return LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue());
    }

    @NotTransacted
    @NotLicensed
    public static boolean isDelivery() {
        return LicenseService.isModulePresent(ModuleId.DELIVERY.getValue());
    }

    private static void checkIsCallCenterOrDeliveryModuleLicensed() {
        // Passes when either module is present, e.g. a DELIVERY-only license is enough.
        if(!isCallCenter() && !isDelivery()) {
            throw RestoException.format("Module CALL_CENTER or DELIVERY are not licensed.");
        }
    }

    private static void checkIsCallCenterModuleLicensed() {
        if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue())) {
            throw RestoException.format("Module CALL_CENTER not licensed.");
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    public static @NotNull Collection<DeliveryTerminal> getAllDeliveryTerminals(@Arg("revision") int revision) {
        return RestoServiceLocator.get(DeliveryTerminalDao.class).getAllDeliveryTerminals(revision);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    public static void setDeliveryTerminalRegistered(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId,
                                                     @Arg("registered") boolean registered) {
        checkIsCallCenterOrDeliveryModuleLicensed();

        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);

        // Unregistering is never checked, only a switch to registered without CALL_CENTER.
        // Example: terminal A is active and B is registered here, so the active list holds A and
        // the call throws before B changes.
        if (registered && (!isCallCenter()))
            checkThereIsNoActiveTerminals(deliveryTerminalDao);

        // The strict lookup is declared @NotNull, so the id must refer to a stored terminal.
        DeliveryTerminal deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(deliveryTerminalId);
        deliveryTerminal.setRegistered(registered);

        // The event is built from the already-changed entity, so it reports the new flags.
        fireDeliveryTerminalSettingsChangedEvent(deliveryTerminal);

        deliveryTerminalDao.saveOrUpdate(deliveryTerminal);
    }

    private static void checkThereIsNoActiveTerminals(DeliveryTerminalDao deliveryTerminalDao) {
        // Counts every active terminal, including the one being changed if it is already active.
        Collection<DeliveryTerminal> deliveryTerminals = deliveryTerminalDao.getActiveDeliveryTerminals();
        if(!deliveryTerminals.isEmpty())
            throw RestoException.format("cannot register more than one delivery terminal");
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    public static void setDeliveryTerminalDeleted(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId,
                                                  @Arg("deleted") boolean deleted) {
        checkIsCallCenterOrDeliveryModuleLicensed();

        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);

        // Restoring a deleted terminal goes through the same limit as registering, even though it
        // does not set registered.
        if (!deleted && (!isCallCenter()))
            checkThereIsNoActiveTerminals(deliveryTerminalDao);

        DeliveryTerminal deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(deliveryTerminalId);
        deliveryTerminal.setDeleted(deleted);
        // Deleting also unregisters, so a deleted terminal can never remain active; undeleting
        // leaves registered as it was.
        if(deleted)
            deliveryTerminal.setRegistered(false);
        fireDeliveryTerminalSettingsChangedEvent(deliveryTerminal);

        deliveryTerminalDao.saveOrUpdate(deliveryTerminal);
    }

    public static @NotNull Collection<DeliveryTerminalExchangeState> getDeliveryTerminalExchangeStates(int revision) {
        // The license check runs before the DAO read, so an unlicensed caller gets an exception
        // instead of data.
        checkIsCallCenterOrDeliveryModuleLicensed();
        return RestoServiceLocator.get(DeliveryTerminalDao.class).getDeliveryTerminalExchangeStates(revision);
    }

    @Op(waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    public static void saveDeliveryTerminal(@Arg("terminal") @NotNull ByValue<DeliveryTerminal> terminal) {
        checkIsCallCenterOrDeliveryModuleLicensed();

        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        // The incoming value is a detached copy from the client, not the session's instance.
        DeliveryTerminal deliveryTerminal = terminal.value();

        if (deliveryTerminal.isRegistered() && (!isCallCenter()))
        {
            // Loading the stored copy lets the limit apply only on a change from unregistered to
            // registered. Example: resaving an already registered terminal skips the check even
            // though it counts itself as active.
            DeliveryTerminal oldTerminal = deliveryTerminalDao.getDeliveryTerminalById(deliveryTerminal.getId());
            if(!oldTerminal.isRegistered())
                checkThereIsNoActiveTerminals(deliveryTerminalDao);
        }

        fireDeliveryTerminalSettingsChangedEvent(deliveryTerminal);

        // Merge is used because the argument is detached; its state is copied onto the persistent
        // instance.
        deliveryTerminalDao.merge(deliveryTerminal);
    }

    private static void fireDeliveryTerminalSettingsChangedEvent(DeliveryTerminal deliveryTerminal){
        UserEventBuilder deliveryTerminalEvent = new UserEventBuilder("deliveryTerminalSettingsChanged");
        deliveryTerminalEvent.setAttribute("deliveryTerminalName", deliveryTerminal.getFullName());
        deliveryTerminalEvent.setAttribute("deliveryTerminalIsDeleted", deliveryTerminal.isDeleted());
        deliveryTerminalEvent.setAttribute("deliveryTerminalIsRegistered", deliveryTerminal.isRegistered());

        // The event is saved in the current session, so it is stored in the same transaction as
        // the terminal change.
        HibernateSession.get().save(deliveryTerminalEvent.getEvent());
    }
}
