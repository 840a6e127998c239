/*
 * Records audit user events about customers by building named UserEvents with UserEventBuilder and
 * saving each one through the session returned by HibernateSession.get().
 * fireCustomerEventsIfNecessary compares a customer's new state with its previous state and hands
 * off to the blacklist check and then the consent check, and each check saves zero or more events.
 * The export and mass-processing methods save exactly one event every time they are called. Every
 * save needs the current Hibernate session, so callers must already be inside the database context
 * that the UsesDB annotations declare.
 */
package resto.front.customer.service;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Op;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEvent;
import resto.event.UserEventBuilder;
import resto.event.UserEventFactory;
import resto.front.customer.Customer;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "CustomerEvents")
public class CustomerEvents implements UserEventFactory {

    @UsesDB(write = true, requiresSync = false)
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static void fireCustomersListExcelExported() {
        
        // The export event carries only its name and no attributes.
        UserEventBuilder eventBuilder = new UserEventBuilder("customersListExcelExport");
        
        HibernateSession.get().save(eventBuilder.getEvent());
    }

    @UsesDB
    protected static void fireMassProcessingEvent(
            int processedCustomers,
            boolean isSuspendedProcessing,
            @Nullable Date consentDateFromNew,
            @Nullable Date consentDateToNew,
            int newConsentPeriod) {
        // Null consent dates are stored as attributes as they are, but newConsentPeriod is added
        // only when it is zero or more. For example, -1 leaves the period attribute out and 30
        // includes it.
        UserEvent event = new UserEventBuilder("massCustomersProcessing")
                .setAttribute("processedCustomers", processedCustomers)
                .setAttribute("consentDateFromNew", consentDateFromNew)
                .setAttribute("consentDateToNew", consentDateToNew)
                .setAttribute("customerProcessingSuspended", isSuspendedProcessing)
                .setAttribute("customerProcessingSuspended", isSuspendedProcessing)
                .setAttributeIfNeeded("newConsentPeriod", newConsentPeriod, newConsentPeriod >= 0)
                .getEvent();
        HibernateSession.get().save(event);
    }

    @UsesDB
    protected static void fireCustomerEventsIfNecessary(@NotNull Customer newCustomer, @Nullable Customer oldCustomer) {
        // The blacklist check runs before the consent check, so when both change, the blacklist
        // events are saved first.
        fireBlackListEvents(newCustomer, oldCustomer);
        fireConsentChangeEvents(newCustomer, oldCustomer);
    }


    /* #############################
    ############ черный список ############
   #############################*/
    @UsesDB
    private static void fireBlackListEvents(@NotNull Customer newCustomer, @Nullable Customer oldCustomer) {
        // A missing old customer or missing old blacklist info counts as not being in the
        // blacklist and as having a null reason.
        boolean wasInBlackList = nonNull(oldCustomer) && nonNull(oldCustomer.getBlackListInfo()) && oldCustomer.getBlackListInfo().isInBlackList();
        String oldBlackListReason = nonNull(oldCustomer) && nonNull(oldCustomer.getBlackListInfo()) ? oldCustomer.getBlackListInfo().getBlackListReason() : null;

        boolean isPutToBlackList = isPutToBlackList(newCustomer, wasInBlackList);
        boolean isRemoveFromBlackList = isRemoveFromBlackList(newCustomer, wasInBlackList);
        boolean isReasonChanged = isReasonChanged(newCustomer, oldBlackListReason);

        // For a given wasInBlackList, the add and remove checks cannot both be true. The
        // reason-change event is independent and can fire as well. For example, old in the list
        // with reason "A" and new in the list with reason "B" fires only blackListReasonChanged. A
        // first addition has a null old reason, so it fires only addedToBlackList.
        if (isPutToBlackList)
            fireBlackListEvent(newCustomer, "addedToBlackList");
        else if (isRemoveFromBlackList)
            fireBlackListEvent(newCustomer, "removedFromBlackList");

        if (isReasonChanged)
            fireBlackListEvent(newCustomer,  "blackListReasonChanged");
    }

    /**
     * Returns false when the new customer has no blacklist info, so no event fires in that case.
     */
    private static boolean isPutToBlackList(@NotNull Customer customer, boolean wasInBlackList) {
        return nonNull(customer.getBlackListInfo()) && customer.getBlackListInfo().isInBlackList() && !wasInBlackList;
    }

    private static boolean isRemoveFromBlackList(@NotNull Customer customer, boolean wasInBlackList) {
        // Removal needs the new customer to have blacklist info that is explicitly not in the
        // list. If the new info is null, no removal event fires even when the old customer was in
        // the list.
        return nonNull(customer.getBlackListInfo()) && !customer.getBlackListInfo().isInBlackList() && wasInBlackList;
    }

    private static boolean isReasonChanged(@NotNull Customer customer, @Nullable String oldBlackListReason) {
        // StringUtils.equals is null-safe, so a new reason that is null counts as a change from a
        // non-null old reason.
        return nonNull(customer.getBlackListInfo())
               && nonNull(oldBlackListReason)
               && !StringUtils.equals(customer.getBlackListInfo().getBlackListReason(), oldBlackListReason);
    }

    @UsesDB
    private static void fireBlackListEvent(@NotNull Customer customer, @NotNull String blackListEventName) {
        // When the new customer has no blacklist info, the event is saved without a
        // blackListReason attribute.
        UserEventBuilder eventBuilder = new UserEventBuilder(blackListEventName);
        eventBuilder.setAttribute("customer", customer);
        if (nonNull(customer.getBlackListInfo()))
            eventBuilder.setAttribute("blackListReason", customer.getBlackListInfo().getBlackListReason());

        HibernateSession.get().save(eventBuilder.getEvent());
    }


    /* #############################
           ############ согласие ############
       #############################*/
    @UsesDB
    private static void fireConsentChangeEvents(@NotNull Customer newCustomer, @Nullable Customer oldCustomer) {
        // A customer with no previous state produces no consent event.
        if (isNull(oldCustomer)) return;

        // Consent is compared with Objects.equals and the four dates with DateUtils.areEqual. A
        // difference in any one of them saves a single event that carries every old and new date
        // pair, not only the ones that changed.
        if (!(Objects.equals(newCustomer.getPersonalDataConsent(), oldCustomer.getPersonalDataConsent())
              && DateUtils.areEqual(newCustomer.getConsentDateFrom(), oldCustomer.getConsentDateFrom())
              && DateUtils.areEqual(newCustomer.getConsentDateTo(), oldCustomer.getConsentDateTo())
              && DateUtils.areEqual(newCustomer.getProcessingDateFrom(), oldCustomer.getProcessingDateFrom())
              && DateUtils.areEqual(newCustomer.getProcessingDateTo(), oldCustomer.getProcessingDateTo()))) {
            UserEvent event = new UserEventBuilder("customerConsentChanged")
                    .setAttribute("customer", newCustomer)
                    .setAttribute("consent", newCustomer.getPersonalDataConsent())
                    .setAttribute("consentDateFromOld", oldCustomer.getConsentDateFrom())
                    .setAttribute("consentDateFromNew", newCustomer.getConsentDateFrom())
                    .setAttribute("processingDateFromOld", oldCustomer.getProcessingDateFrom())
                    .setAttribute("processingDateFromNew", newCustomer.getProcessingDateFrom())
                    .setAttribute("consentDateToOld", oldCustomer.getConsentDateTo())
                    .setAttribute("consentDateToNew", newCustomer.getConsentDateTo())
                    .setAttribute("processingDateToOld", oldCustomer.getProcessingDateTo())
                    .setAttribute("processingDateToNew", newCustomer.getProcessingDateTo())
                    .getEvent();
            HibernateSession.get().save(event);
        }
    }




}
