/*
 * Records back-office actions as audit events (the events journal): each fire method builds a
 * UserEvent of a fixed type, puts its arguments into attributes and saves it. A deletion flag
 * picks between the ...Deleted and ...Restored event types.
 */
package resto.event;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AggregatorCommissionType;
import resto.back.accounting.PayInOutType;
import resto.back.accounting.TipsType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.MedicalAnalysisType;
import resto.back.employees.OperationInfoCommented;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.PersonalSessionClosedEvent;
import resto.back.employees.ScheduleType;
import resto.back.localTax.LocalTax;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.ScheduledIncoming;
import resto.back.payments.schedule.ScheduledPayment;
import resto.back.sales.OrderType;
import resto.back.store.AllergenGroup;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductScale;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.SalePoint;
import resto.config.RestaurantSection;
import resto.db.Guid;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.devices.AgentDevice;
import resto.front.Role;
import resto.front.ServiceFee;
import resto.front.User;
import resto.front.card.DiscountCard;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;
import resto.replication.ReplicationConfig;
import resto.utils.DateInterval;
import resto.utils.Named;

/**
 * Every member is static and the constructor is private, so no instance exists. Each fire method
 * except fireEvent starts its own builder through event(), adds attributes and saves in the same
 * call, and nothing is kept between calls.
 */
public class BackEvents implements UserEventFactory {

    /**
     * Blocks instantiation, so callers reach the class only through its static methods.
     */
    private BackEvents() {
    }

    /**
     * Starts a fresh builder for the given type. Event types are plain strings, so a misspelled
     * type here compiles and simply records a different, new type.
     */
    @NotNull
    private static UserEventBuilder event(@NotNull String eventType) {
        return new UserEventBuilder(eventType);
    }

    /**
     * The account is the side of the transaction the user worked with: the "to" account when
     * toFlag is set, else the "from" account.
     */
    private static void fireTransactionEvent(@NotNull String eventType, @NotNull AccountingTransaction transaction, boolean toFlag) {
        // Sum and comment are read from the transaction itself rather than passed in, so they show
        // its state at the moment of the call. For an edit, call after the new values are set on
        // the transaction.
        event(eventType)
                .setAttribute("transaction", transaction)
                .setAttribute("account", toFlag ? transaction.getAccountTo() : transaction.getAccountFrom())
                .setAttribute("sum", transaction.getSum())
                .setAttribute("comment", transaction.getComment())
                .getEvent().save();
    }

    /**
     * Shared by the advance and salary events. The user goes under "employee", the same key the
     * user events use, and account, sum and comment are stored as passed.
     */
    private static void firePayment(@NotNull String eventType, User user, Account account, BigDecimal sum, String comment) {
        event(eventType)
                .setAttribute("employee", user)
                .setAttribute("account", account)
                .setAttribute("sum", sum)
                .setAttribute("comment", comment)
                .getEvent().save();
    }

    private static void fireReplicationEvent(@NotNull String eventType, String replicationName, @Nullable DepartmentEntity department) {
        final UserEventBuilder builder = event(eventType).setAttribute("name", replicationName);
        builder.setDepartment(department);
        builder.getEvent().save();
    }

    /**
     * Created and updated events store only the entity under its key, with no before or after
     * values. The details of a change therefore come only from the entity object stored.
     */
    public static void fireAccountCreated(Account account) {
        event("accountCreated").setAttribute("account", account).getEvent().save();
    }

    public static void fireAccountUpdated(Account account) {
        event("accountUpdated").setAttribute("account", account).getEvent().save();
    }

    /**
     * The flag is a parameter here, so the event records what the caller says, whatever the
     * account's own state. Compare fireAllergenSetDeleted, which reads the flag from the entity.
     */
    public static void fireAccountDeleted(Account account, boolean deleted) {
        event(deleted ? "accountDeleted" : "accountRestored").setAttribute("account", account).getEvent().save();
    }

    public static void fireAllergenCreated(AllergenGroup allergenGroup) {
        event("allergenCreated").setAttribute("allergenGroup", allergenGroup).getEvent().save();
    }

    public static void fireAllergenUpdated(AllergenGroup allergenGroup) {
        event("allergenUpdated").setAttribute("allergenGroup", allergenGroup).getEvent().save();
    }

    /**
     * The type is read from allergenGroup.isDeleted() at call time, so call this after the flag is
     * changed. A group whose flag is already false records "allergenRestored", while calling
     * before the change records the opposite type.
     */
    public static void fireAllergenSetDeleted(AllergenGroup allergenGroup) {
        event(allergenGroup.isDeleted() ? "allergenDeleted" : "allergenRestored").setAttribute("allergenGroup", allergenGroup).getEvent().save();
    }

    public static void fireAggregatorCommissionTypeCreated(AggregatorCommissionType commissionType) {
        event("aggregatorCommissionTypeCreated").setAttribute("commissionType", commissionType).getEvent().save();
    }

    public static void fireAggregatorCommissionTypeUpdated(AggregatorCommissionType commissionType) {
        event("aggregatorCommissionTypeUpdated").setAttribute("commissionType", commissionType).getEvent().save();
    }

    /**
     * Like the allergen method, this depends on commissionType.isDeleted() at the moment of the
     * call, not on a parameter.
     */
    public static void fireAggregatorCommissionTypeSetDeleted(AggregatorCommissionType commissionType) {
        event(commissionType.isDeleted() ? "aggregatorCommissionTypeDeleted" : "aggregatorCommissionTypeRestored").setAttribute("commissionType", commissionType).getEvent().save();
    }

    public static void fireCorporationCreated(Corporation corporation) {
        event("corporationCreated").setAttribute("corporation", corporation).getEvent().save();
    }

    public static void fireCorporationUpdated(Corporation corporation) {
        event("corporationUpdated").setAttribute("corporation", corporation).getEvent().save();
    }

    public static void fireCorporationDeleted(Corporation corporation, boolean deleted) {
        event(deleted ? "corporationDeleted" : "corporationRestored").setAttribute("corporation", corporation).getEvent().save();
    }

    public static void fireDiscountCardCreated(DiscountCard card) {
        event("discountCardCreated").setAttribute("card", card).getEvent().save();
    }

    public static void fireDiscountCardUpdated(DiscountCard card) {
        event("discountCardUpdated").setAttribute("card", card).getEvent().save();
    }

    /**
     * Takes no flag, so it records "discountCardDeleted" on every call.
     */
    public static void fireDiscountCardDeleted(DiscountCard card) {
        event("discountCardDeleted").setAttribute("card", card).getEvent().save();
    }

    public static void fireDiscountTypeCreated(DiscountType discountType) {
        event("discountTypeCreated").setAttribute("discountType", discountType).getEvent().save();
    }

    public static void fireDiscountTypeUpdated(DiscountType discountType) {
        event("discountTypeUpdated").setAttribute("discountType", discountType).getEvent().save();
    }

    /**
     * deleted=true records "discountTypeDeleted"; false records "discountTypeRestored".
     */
    public static void fireDiscountTypeDeleted(DiscountType discountType, boolean deleted) {
        event(deleted ? "discountTypeDeleted" : "discountTypeRestored").setAttribute("discountType", discountType).getEvent().save();
    }

    public static void fireItemCategoryCreated(ProductItemCategory itemCategory) {
        event("itemCategoryCreated").setAttribute("itemCategory", itemCategory).getEvent().save();
    }

    public static void fireItemCategoryUpdated(ProductItemCategory itemCategory) {
        event("itemCategoryUpdated").setAttribute("itemCategory", itemCategory).getEvent().save();
    }

    /**
     * Reads itemCategory.isDeleted(), so the call must follow the change of the flag on the
     * entity.
     */
    public static void fireItemCategorySetDeleted(ProductItemCategory itemCategory) {
        event(itemCategory.isDeleted() ? "itemCategoryDeleted" : "itemCategoryRestored").setAttribute("itemCategory", itemCategory).getEvent().save();
    }

    public static void fireJurPersonCreated(JurPerson jurPerson) {
        event("jurPersonCreated").setAttribute("jurPerson", jurPerson).getEvent().save();
    }

    public static void fireJurPersonUpdated(JurPerson jurPerson) {
        event("jurPersonUpdated").setAttribute("jurPerson", jurPerson).getEvent().save();
    }

    public static void fireJurPersonDeleted(JurPerson jurPerson, boolean deleted) {
        event(deleted ? "jurPersonDeleted" : "jurPersonRestored").setAttribute("jurPerson", jurPerson).getEvent().save();
    }

    public static void fireLocalTaxCreated(LocalTax localTax) {
        event("localTaxCreated").setAttribute("localTax", localTax).getEvent().save();
    }

    public static void fireLocalTaxUpdated(LocalTax localTax) {
        event("localTaxUpdated").setAttribute("localTax", localTax).getEvent().save();
    }

    /**
     * Local taxes use two methods instead of a flag. This one always records "localTaxDeleted",
     * and fireLocalTaxUnDeleted below records "localTaxRestored".
     */
    public static void fireLocalTaxDeleted(LocalTax localTax) {
        event("localTaxDeleted").setAttribute("localTax", localTax).getEvent().save();
    }

    public static void fireLocalTaxUnDeleted(LocalTax localTax) {
        event("localTaxRestored").setAttribute("localTax", localTax).getEvent().save();
    }

    public static void fireMedicalAnalysisCreated(MedicalAnalysisType medicalAnalysisType) {
        event("medicalAnalysisCreated").setAttribute("medicalAnalysisType", medicalAnalysisType).getEvent().save();
    }

    public static void fireMedicalAnalysisUpdated(MedicalAnalysisType medicalAnalysisType) {
        event("medicalAnalysisUpdated").setAttribute("medicalAnalysisType", medicalAnalysisType).getEvent().save();
    }

    /**
     * Despite the SetDeleted name, this takes an explicit flag like fireAccountDeleted and does
     * not read the entity's state.
     */
    public static void fireMedicalAnalysisSetDeleted(MedicalAnalysisType medicalAnalysisType, boolean deleted) {
        event(deleted ? "medicalAnalysisDeleted" : "medicalAnalysisRestored").setAttribute("medicalAnalysisType", medicalAnalysisType).getEvent().save();
    }

    public static void fireOrderTypeCreated(OrderType orderType) {
        event("orderTypeCreated").setAttribute("orderType", orderType).getEvent().save();
    }

    public static void fireOrderTypeUpdated(OrderType orderType) {
        event("orderTypeUpdated").setAttribute("orderType", orderType).getEvent().save();
    }

    public static void fireOrderTypeDeleted(OrderType orderType, boolean deleted) {
        event(deleted ? "orderTypeDeleted" : "orderTypeRestored").setAttribute("orderType", orderType).getEvent().save();
    }

    public static void firePayInOutTypeCreated(PayInOutType payInOutType) {
        event("payInOutTypeCreated").setAttribute("payInOutType", payInOutType).getEvent().save();
    }

    public static void firePayInOutTypeUpdated(PayInOutType payInOutType) {
        event("payInOutTypeUpdated").setAttribute("payInOutType", payInOutType).getEvent().save();
    }

    public static void firePayInOutTypeDeleted(PayInOutType payInOutType, boolean deleted) {
        event(deleted ? "payInOutTypeDeleted" : "payInOutTypeRestored").setAttribute("payInOutType", payInOutType).getEvent().save();
    }

    /**
     * Same create, update and flag-driven delete or restore pattern as accounts, with the entity
     * under "paymentType".
     */
    public static void firePaymentTypeCreated(PaymentType paymentType) {
        event("paymentTypeCreated").setAttribute("paymentType", paymentType).getEvent().save();
    }

    public static void firePaymentTypeUpdated(PaymentType paymentType) {
        event("paymentTypeUpdated").setAttribute("paymentType", paymentType).getEvent().save();
    }

    public static void firePaymentTypeDeleted(PaymentType paymentType, boolean deleted) {
        event(deleted ? "paymentTypeDeleted" : "paymentTypeRestored").setAttribute("paymentType", paymentType).getEvent().save();
    }

    public static void firePenaltyOrBonusTypeCreated(PenaltyOrBonusType penaltyOrBonusType) {
        event("penaltyOrBonusTypeCreated").setAttribute("penaltyOrBonusType", penaltyOrBonusType).getEvent().save();
    }

    public static void firePenaltyOrBonusTypeUpdated(PenaltyOrBonusType penaltyOrBonusType) {
        event("penaltyOrBonusTypeUpdated").setAttribute("penaltyOrBonusType", penaltyOrBonusType).getEvent().save();
    }

    public static void firePenaltyOrBonusTypeDeleted(PenaltyOrBonusType penaltyOrBonusType, boolean deleted) {
        event(deleted ? "penaltyOrBonusTypeDeleted" : "penaltyOrBonusTypeRestored").setAttribute("penaltyOrBonusType", penaltyOrBonusType).getEvent().save();
    }

    public static void fireProductCreated(Product product) {
        event("productCreated").setAttribute("product", product).getEvent().save();
    }

    public static void fireProductUpdated(Product product) {
        event("productUpdated").setAttribute("product", product).getEvent().save();
    }

    public static void fireProductDeleted(Product product, boolean deleted) {
        event(deleted ? "productDeleted" : "productRestored").setAttribute("product", product).getEvent().save();
    }

    public static void fireProductGroupCreated(ProductGroup productGroup) {
        event("productGroupCreated").setAttribute("productGroup", productGroup).getEvent().save();
    }

    public static void fireProductGroupUpdated(ProductGroup productGroup) {
        event("productGroupUpdated").setAttribute("productGroup", productGroup).getEvent().save();
    }

    public static void fireProductGroupDeleted(ProductGroup productGroup, boolean deleted) {
        event(deleted ? "productGroupDeleted" : "productGroupRestored").setAttribute("productGroup", productGroup).getEvent().save();
    }

    public static void fireProductScaleCreated(ProductScale productScale) {
        event("productScaleCreated").setAttribute("productScale", productScale).getEvent().save();
    }

    public static void fireProductScaleUpdated(ProductScale productScale) {
        event("productScaleUpdated").setAttribute("productScale", productScale).getEvent().save();
    }

    /**
     * Reads productScale.isDeleted() at call time; calling before the flag changes records the
     * wrong one of the two types.
     */
    public static void fireProductScaleSetDeleted(ProductScale productScale) {
        event(productScale.isDeleted() ? "productScaleDeleted" : "productScaleRestored").setAttribute("productScale", productScale).getEvent().save();
    }

    public static void fireRemovalTypeCreated(RemovalType removalType) {
        event("removalTypeCreated").setAttribute("removalType", removalType).getEvent().save();
    }

    public static void fireRemovalTypeUpdated(RemovalType removalType) {
        event("removalTypeUpdated").setAttribute("removalType", removalType).getEvent().save();
    }

    public static void fireRemovalTypeDeleted(RemovalType removalType, boolean deleted) {
        event(deleted ? "removalTypeDeleted" : "removalTypeRestored").setAttribute("removalType", removalType).getEvent().save();
    }

    /**
     * Entity events for a replication configuration; the outcome of a replication run is recorded
     * separately, by fireDataReplicationSucceeded and fireDataReplicationFailed.
     */
    public static void fireReplicationConfigCreated(ReplicationConfig replicationConfig) {
        event("replicationConfigCreated").setAttribute("replicationConfig", replicationConfig).getEvent().save();
    }

    public static void fireReplicationConfigUpdated(ReplicationConfig replicationConfig) {
        event("replicationConfigUpdated").setAttribute("replicationConfig", replicationConfig).getEvent().save();
    }

    public static void fireReplicationConfigDeleted(ReplicationConfig replicationConfig, boolean deleted) {
        event(deleted ? "replicationConfigDeleted" : "replicationConfigRestored").setAttribute("replicationConfig", replicationConfig).getEvent().save();
    }

    public static void fireRoleCreated(Role role) {
        event("roleCreated").setAttribute("role", role).getEvent().save();
    }

    public static void fireRoleUpdated(Role role) {
        event("roleUpdated").setAttribute("role", role).getEvent().save();
    }

    public static void fireRoleDeleted(Role role, boolean deleted) {
        event(deleted ? "roleDeleted" : "roleRestored").setAttribute("role", role).getEvent().save();
    }

    public static void fireSalePointCreated(SalePoint salePoint) {
        event("salePointCreated").setAttribute("salePoint", salePoint).getEvent().save();
    }

    public static void fireSalePointUpdated(SalePoint salePoint) {
        event("salePointUpdated").setAttribute("salePoint", salePoint).getEvent().save();
    }

    public static void fireSalePointDeleted(SalePoint salePoint, boolean deleted) {
        event(deleted ? "salePointDeleted" : "salePointRestored").setAttribute("salePoint", salePoint).getEvent().save();
    }

    public static void fireScheduleTypeCreated(ScheduleType scheduleType) {
        event("scheduleTypeCreated").setAttribute("scheduleType", scheduleType).getEvent().save();
    }

    public static void fireScheduleTypeUpdated(ScheduleType scheduleType) {
        event("scheduleTypeUpdated").setAttribute("scheduleType", scheduleType).getEvent().save();
    }

    public static void fireScheduleTypeDeleted(ScheduleType scheduleType, boolean deleted) {
        event(deleted ? "scheduleTypeDeleted" : "scheduleTypeRestored").setAttribute("scheduleType", scheduleType).getEvent().save();
    }

    public static void fireServiceFeeCreated(ServiceFee serviceFee) {
        event("serviceFeeCreated").setAttribute("serviceFee", serviceFee).getEvent().save();
    }

    public static void fireServiceFeeUpdated(ServiceFee serviceFee) {
        event("serviceFeeUpdated").setAttribute("serviceFee", serviceFee).getEvent().save();
    }

    public static void fireServiceFeeDeleted(ServiceFee serviceFee, boolean deleted) {
        event(deleted ? "serviceFeeDeleted" : "serviceFeeRestored").setAttribute("serviceFee", serviceFee).getEvent().save();
    }

    /**
     * Store events here cover update and the delete or restore flag, with the store under "store".
     */
    public static void fireStoreUpdated(Store store) {
        event("storeUpdated").setAttribute("store", store).getEvent().save();
    }

    public static void fireStoreDeleted(Store store, boolean deleted) {
        event(deleted ? "storeDeleted" : "storeRestored").setAttribute("store", store).getEvent().save();
    }

    public static void fireTaxCategoryCreated(TaxCategory taxCategory) {
        event("taxCategoryCreated").setAttribute("taxCategory", taxCategory).getEvent().save();
    }

    public static void fireTaxCategoryUpdated(TaxCategory taxCategory) {
        event("taxCategoryUpdated").setAttribute("taxCategory", taxCategory).getEvent().save();
    }

    /**
     * Takes no flag, so it records "taxCategoryDeleted" on every call, including one made on
     * restore.
     */
    public static void fireTaxCategoryDeleted(TaxCategory taxCategory) {
        event("taxCategoryDeleted").setAttribute("taxCategory", taxCategory).getEvent().save();
    }

    public static void fireTipsTypeCreated(TipsType tipsType) {
        event("tipsTypeCreated").setAttribute("tipsType", tipsType).getEvent().save();
    }

    public static void fireTipsTypeUpdated(TipsType tipsType) {
        event("tipsTypeUpdated").setAttribute("tipsType", tipsType).getEvent().save();
    }

    /**
     * Reads tipsType.isDeleted(), so it must run after the new deleted state is set.
     */
    public static void fireTipsTypeSetDeleted(TipsType tipsType) {
        event(tipsType.isDeleted() ? "tipsTypeDeleted" : "tipsTypeRestored").setAttribute("tipsType", tipsType).getEvent().save();
    }

    /**
     * User events store the User under "employee", not "user"; the same key appears in the
     * payment, penalty, password and session events below.
     */
    public static void fireUserCreated(User user) {
        event("userCreated").setAttribute("employee", user).getEvent().save();
    }

    public static void fireUserUpdated(User user) {
        event("userUpdated").setAttribute("employee", user).getEvent().save();
    }

    public static void fireUserDeleted(User user, boolean deleted) {
        event(deleted ? "userDeleted" : "userRestored").setAttribute("employee", user).getEvent().save();
    }

    public static void fireDeviceCreated(AgentDevice device) {
        event("deviceCreated").setAttribute("device", device).getEvent().save();
    }

    public static void fireDeviceUpdated(AgentDevice device) {
        event("deviceUpdated").setAttribute("device", device).getEvent().save();
    }

    /**
     * Takes no flag, so it records "deviceDeleted" on every call.
     */
    public static void fireDeviceDeleted(AgentDevice device) {
        event("deviceDeleted").setAttribute("device", device).getEvent().save();
    }

    /**
     * Start, stop and test each record their own type with only the device attached; no result or
     * error detail is stored.
     */
    public static void fireDeviceStarted(AgentDevice device) {
        event("deviceStarted").setAttribute("device", device).getEvent().save();
    }

    public static void fireDeviceStopped(AgentDevice device) {
        event("deviceStopped").setAttribute("device", device).getEvent().save();
    }

    public static void fireDeviceTested(AgentDevice device) {
        event("deviceTested").setAttribute("device", device).getEvent().save();
    }

    /**
     * Assembly chart events store the product under the same "product" key as the product events,
     * so only the type string tells them apart.
     */
    public static void fireAssemblyChartCreated(Product product) {
        event("assemblyChartCreated").setAttribute("product", product).getEvent().save();
    }

    public static void fireAssemblyChartUpdated(Product product) {
        event("assemblyChartUpdated").setAttribute("product", product).getEvent().save();
    }

    public static void fireAssemblyChartDeleted(Product product) {
        event("assemblyChartDeleted").setAttribute("product", product).getEvent().save();
    }

    public static void fireFastMenuCreated(RestaurantSection section) {
        event("fastMenuCreated").setAttribute("section", section).getEvent().save();
    }

    /**
     * The change type is spelled "fastMenuChanged" rather than the "...Updated" used elsewhere, so
     * searches by type need that spelling.
     */
    public static void fireFastMenuChanged(RestaurantSection section) {
        event("fastMenuChanged").setAttribute("section", section).getEvent().save();
    }

    public static void fireFastMenuDeleted(RestaurantSection section) {
        event("fastMenuDeleted").setAttribute("section", section).getEvent().save();
    }

    /**
     * These three events carry only a free-text comment with no entity attached, so any
     * identifying detail has to be in that text.
     */
    public static void fireIikoCardObjectCreated(String comment) {
        event("cardObjectCreated").setAttribute("comment", comment).getEvent().save();
    }

    public static void fireIikoCardObjectModified(String comment) {
        event("cardObjectModified").setAttribute("comment", comment).getEvent().save();
    }

    public static void fireIikoCardObjectDeleted(String comment) {
        event("cardObjectDeleted").setAttribute("comment", comment).getEvent().save();
    }

    /**
     * For a transaction with accountFrom A and accountTo B, toFlag true records B and false
     * records A. Sum and comment are the same either way.
     */
    public static void fireAccountingTransactionAdded(AccountingTransaction transaction, boolean toFlag) {
        fireTransactionEvent("accountingTransactionAdded", transaction, toFlag);
    }

    public static void fireAccountingTransactionEdited(AccountingTransaction transaction, boolean toFlag) {
        fireTransactionEvent("accountingTransactionEdited", transaction, toFlag);
    }

    public static void fireAccountingTransactionDeleted(AccountingTransaction transaction, boolean toFlag) {
        fireTransactionEvent("accountingTransactionDeleted", transaction, toFlag);
    }

    /**
     * Advance and salary share firePayment and differ only in the type string.
     */
    public static void fireAdvanceMade(User user, Account account, BigDecimal sum, String comment) {
        firePayment("advanceMade", user, account, sum, comment);
    }

    public static void fireSalaryMade(User user, Account account, BigDecimal sum, String comment) {
        firePayment("salaryMade", user, account, sum, comment);
    }

    /**
     * Stores the document's Guid and the paid sum, not the document object.
     */
    public static void fireInvoicePaid(Guid documentId, BigDecimal sum) {
        event("invoicePaid").setAttribute("documentId", documentId).setAttribute("sum", sum).getEvent().save();
    }

    /**
     * oldPrice is passed in, but newPrice is read from product.getDefaultSalePrice() at call time,
     * so call after the new price is set. Passing 100 while the product holds 120 records oldPrice
     * 100 and newPrice 120; calling too early records 100 twice.
     */
    public static void fireDefaultSalePriceChanged(Product product, BigDecimal oldPrice) {
        event("defaultSalePriceChanged").setAttribute("product", product).setAttribute("oldPrice", oldPrice)
                .setAttribute("newPrice", product.getDefaultSalePrice()).getEvent().save();
    }

    public static void fireAttendanceEntryCreated(EmployeeAttendanceEntry attendance) {
        event("attendanceEntryCreated").setAttribute("attendance", attendance).getEvent().save();
    }

    /**
     * Records only the entry, so capture any detail needed later before the entry is removed.
     */
    public static void fireAttendanceEntryDeleted(EmployeeAttendanceEntry attendance) {
        event("attendanceEntryDeleted").setAttribute("attendance", attendance).getEvent().save();
    }

    /**
     * The entry already holds its new dates, so the previous ones are passed separately as
     * oldDateFrom and oldDateTo.
     */
    public static void fireAttendanceEntryUpdated(Date oldDateFrom, Date oldDateTo, EmployeeAttendanceEntry attendance) {
        event("attendanceEntryUpdated").setAttribute("attendance", attendance)
                .setAttribute("oldDateFrom", oldDateFrom).setAttribute("oldDateTo", oldDateTo).getEvent().save();
    }

    /**
     * maximumDays is stored as an int and closeDate as passed, alongside the entry that was
     * closed.
     */
    public static void fireAttendanceEntryAutoClosed(EmployeeAttendanceEntry attendance, int maximumDays, Date closeDate) {
        event("attendanceEntryAutoClosed").setAttribute("attendance", attendance)
                .setAttribute("maximumDays", maximumDays).setAttribute("closeDate", closeDate).getEvent().save();
    }

    /**
     * The interval is stored as its two bounds, not as the interval object. The deleted flag is an
     * attribute rather than a choice of type, so both outcomes share "attendanceEntryMerged".
     */
    public static void fireAttendanceEntryMerge(EmployeeAttendanceEntry attendance, DateInterval sessionInterval, boolean deleted) {
        event("attendanceEntryMerged").setAttribute("attendance", attendance)
                .setAttribute("dateFrom", sessionInterval.getDateFrom()).setAttribute("dateTo", sessionInterval.getDateTo())
                .setAttribute("deleted", deleted).getEvent().save();
    }

    /**
     * The overload is chosen by the second argument. A Date records "personalSessionIgnored" with
     * restrictingDate, and an int records "personalSessionIgnoredTooLong" with maximumDays. Both
     * copy the employee and the open and close dates from the closed-session event.
     */
    public static void fireIgnoreEvent(PersonalSessionClosedEvent closeEvent, Date restrictingDate) {
        event("personalSessionIgnored").setAttribute("employee", closeEvent.getEmployee())
                .setAttribute("dateOpened", closeEvent.getDateOpened()).setAttribute("dateClosed", closeEvent.getDateClosed())
                .setAttribute("restrictingDate", restrictingDate).getEvent().save();
    }

    /**
     * Passing a null Integer selects this overload and fails on unboxing with NullPointerException
     * before any event is built.
     */
    public static void fireIgnoreEvent(PersonalSessionClosedEvent closeEvent, int maximumDays) {
        event("personalSessionIgnoredTooLong").setAttribute("employee", closeEvent.getEmployee())
                .setAttribute("dateOpened", closeEvent.getDateOpened()).setAttribute("dateClosed", closeEvent.getDateClosed())
                .setAttribute("maximumDays", maximumDays).getEvent().save();
    }

    /**
     * Records the attendance entry passed in, instead of a restricting date or a day limit.
     */
    public static void fireIgnoreEventAssignedAutoClosedAttendance(PersonalSessionClosedEvent closeEvent, EmployeeAttendanceEntry attendance) {
        event("personalSessionIgnoredAutoClosed").setAttribute("employee", closeEvent.getEmployee())
                .setAttribute("dateOpened", closeEvent.getDateOpened()).setAttribute("dateClosed", closeEvent.getDateClosed())
                .setAttribute("attendance", attendance).getEvent().save();
    }

    /**
     * The date is set only when non-null; a null date leaves the builder's own date untouched.
     */
    public static void firePenaltyOrBonusAssigned(@Nullable Date date, BigDecimal sum, User user, String comment, PenaltyOrBonusType type) {
        final UserEventBuilder builder = event("penaltyOrBonusAssigned");
        if (date != null) {
            builder.setDate(date);
        }
        // The type object goes under "penaltyOrBonusType", the same key the type's create, update
        // and delete events use.
        builder.setAttribute("employee", user).setAttribute("sum", sum).setAttribute("comment", comment)
                .setAttribute("penaltyOrBonusType", type).getEvent().save();
    }

    /**
     * The comment is taken from cancelInfo, not from the transaction, so the record holds the
     * cancellation's comment.
     */
    public static void firePenaltyOrBonusCanceled(PenaltyOrBonusTransaction transaction, OperationInfoCommented cancelInfo) {
        event("penaltyOrBonusCanceled").setAttribute("transaction", transaction)
                .setAttribute("comment", cancelInfo.getComment()).getEvent().save();
    }

    /**
     * Records only the transaction, so its state at call time is what gets stored.
     */
    public static void firePenaltyOrBonusUpdated(PenaltyOrBonusTransaction transaction) {
        event("penaltyOrBonusUpdated").setAttribute("transaction", transaction).getEvent().save();
    }

    /**
     * Only the user is attached; no password value goes into the event.
     */
    public static void firePasswordChanged(User user) {
        event("passwordChanged").setAttribute("employee", user).getEvent().save();
    }

    /**
     * Permission and state are stored as their name() strings, not as objects, so the journal
     * keeps plain constant names.
     */
    public static void firePermissionChanged(SimplePermissionOwner owner, Permission permission, PermissionState state) {
        event("permissionChanged").setAttribute("owner", owner).setAttribute("permission", permission.name())
                .setAttribute("state", state.name()).getEvent().save();
    }

    /**
     * Records only the owner, with no detail of which permissions changed.
     */
    public static void firePermissionsChanged(SimplePermissionOwner owner) {
        event("permissionsChanged").setAttribute("owner", owner).getEvent().save();
    }

    /**
     * Either value may be null and is passed to setAttribute unchanged under oldValue and
     * newValue.
     */
    public static void fireCorporationConsentPeriodEvent(Corporation corporation, @Nullable Integer oldConsentPeriodDays, @Nullable Integer newConsentPeriodDays) {
        event("corporationConsentPeriodChanged").setAttribute("corporation", corporation)
                .setAttribute("oldValue", oldConsentPeriodDays).setAttribute("newValue", newConsentPeriodDays).getEvent().save();
    }

    /**
     * The ints are boxed into the same oldValue and newValue keys the consent-period event uses,
     * so only the type string tells them apart.
     */
    public static void fireMoneyPrecisionChanged(Corporation corporation, int oldPrecision, int newPrecision) {
        event("moneyPrecisionChanged").setAttribute("corporation", corporation)
                .setAttribute("oldValue", oldPrecision).setAttribute("newValue", newPrecision).getEvent().save();
    }

    public static void fireDepartmentRegistration(DepartmentEntity department) {
        event("departmentRegistered").setAttribute("department", department).getEvent().save();
    }

    public static void fireDepartmentUnregistration(DepartmentEntity department) {
        event("departmentUnregistered").setAttribute("department", department).getEvent().save();
    }

    public static void fireDepartmentUpdated(DepartmentEntity department) {
        event("departmentUpdated").setAttribute("department", department).getEvent().save();
    }

    /**
     * "periodCloseDateUpdated" and "periodClosingDateUpdated" are two distinct types, each
     * carrying only the department, so calling the wrong method records the other type.
     */
    public static void firePeriodCloseDateUpdated(DepartmentEntity department) {
        event("periodCloseDateUpdated").setAttribute("department", department).getEvent().save();
    }

    public static void firePeriodClosingDateUpdated(DepartmentEntity department) {
        event("periodClosingDateUpdated").setAttribute("department", department).getEvent().save();
    }

    /**
     * Success and failure share fireReplicationEvent and differ only in type; no error detail is
     * stored for a failure.
     */
    public static void fireDataReplicationSucceeded(String replicationName, @Nullable DepartmentEntity department) {
        fireReplicationEvent("dataReplicationSucceeded", replicationName, department);
    }

    public static void fireDataReplicationFailed(String replicationName, @Nullable DepartmentEntity department) {
        fireReplicationEvent("dataReplicationFailed", replicationName, department);
    }

    /**
     * Request events for create, update, delete and undelete have fixed types. They use the word
     * "Undeleted" rather than the "Restored" wording elsewhere.
     */
    public static void fireSchedulePaymentRequestCreatedEvent(AbstractScheduledPaymentRequest request) {
        event("schedulePaymentRequestCreated").setAttribute("request", request).getEvent().save();
    }

    public static void fireSchedulePaymentRequestUpdatedEvent(AbstractScheduledPaymentRequest request) {
        event("schedulePaymentRequestUpdated").setAttribute("request", request).getEvent().save();
    }

    public static void fireSchedulePaymentRequestDeletedEvent(AbstractScheduledPaymentRequest request) {
        event("schedulePaymentRequestDeleted").setAttribute("request", request).getEvent().save();
    }

    public static void fireSchedulePaymentRequestUndeletedEvent(AbstractScheduledPaymentRequest request) {
        event("schedulePaymentRequestUndeleted").setAttribute("request", request).getEvent().save();
    }

    /**
     * count is stored with the request as an int, and zero is recorded like any other value.
     */
    public static void fireSchedulePaymentsGeneratedEvent(AbstractScheduledPaymentRequest request, int count) {
        event("schedulePaymentsGenerated").setAttribute("request", request).setAttribute("count", count).getEvent().save();
    }

    public static void fireSchedulePaymentUpdatedEvent(AbstractScheduledPaymentRequest request, ScheduledPayment payment) {
        event("schedulePaymentUpdated").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    public static void fireSchedulePaymentDeletedEvent(AbstractScheduledPaymentRequest request, ScheduledPayment payment) {
        event("schedulePaymentDeleted").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    /**
     * Records the request and payment as they are at call time, so call after the status has been
     * set.
     */
    public static void fireScheduledPaymentStatusChanged(AbstractScheduledPaymentRequest request, ScheduledPayment payment) {
        event("scheduledPaymentStatusChanged").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    public static void fireScheduledPaymentTransactionCreated(AbstractScheduledPaymentRequest request, ScheduledPayment payment) {
        event("scheduledPaymentTransactionCreated").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    /**
     * The incoming-request methods take the same AbstractScheduledPaymentRequest type as the
     * payment ones, so only the type string separates the two families.
     */
    public static void fireScheduleIncomingRequestCreatedEvent(AbstractScheduledPaymentRequest request) {
        event("scheduleIncomingRequestCreated").setAttribute("request", request).getEvent().save();
    }

    public static void fireScheduleIncomingRequestUpdatedEvent(AbstractScheduledPaymentRequest request) {
        event("scheduleIncomingRequestUpdated").setAttribute("request", request).getEvent().save();
    }

    public static void fireScheduleIncomingRequestDeletedEvent(AbstractScheduledPaymentRequest request) {
        event("scheduleIncomingRequestDeleted").setAttribute("request", request).getEvent().save();
    }

    public static void fireScheduleIncomingRequestUndeletedEvent(AbstractScheduledPaymentRequest request) {
        event("scheduleIncomingRequestUndeleted").setAttribute("request", request).getEvent().save();
    }

    public static void fireScheduleIncomingGeneratedEvent(AbstractScheduledPaymentRequest request, int count) {
        event("scheduleIncomingsGenerated").setAttribute("request", request).setAttribute("count", count).getEvent().save();
    }

    /**
     * A ScheduledIncoming goes under "payment", the key also used for ScheduledPayment, so the key
     * alone does not show which kind is stored.
     */
    public static void fireScheduleIncomingUpdatedEvent(AbstractScheduledPaymentRequest request, ScheduledIncoming payment) {
        event("scheduleIncomingUpdated").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    public static void fireScheduleIncomingDeletedEvent(AbstractScheduledPaymentRequest request, ScheduledIncoming payment) {
        event("scheduleIncomingDeleted").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    public static void fireScheduledIncomingStatusChanged(AbstractScheduledPaymentRequest request, ScheduledIncoming payment) {
        event("scheduledIncomingStatusChanged").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    public static void fireScheduledIncomingTransactionCreated(AbstractScheduledPaymentRequest request, ScheduledIncoming payment) {
        event("scheduledIncomingTransactionCreated").setAttribute("request", request).setAttribute("payment", payment).getEvent().save();
    }

    /**
     * Two overloads: without an error this records "dbBackupCreated", and with a Throwable it
     * records "dbBackupFailed". The backup type is stored as its name() string.
     */
    public static void fireDbBackupEventOccurs(DatabaseBackupType type) {
        event("dbBackupCreated").setAttribute("type", type.name()).getEvent().save();
    }

    /**
     * The comment is the text RestoException.getAllCausesMessage builds from the error, with "\n"
     * as the separator.
     */
    public static void fireDbBackupEventOccurs(DatabaseBackupType type, Throwable error) {
        event("dbBackupFailed").setAttribute("type", type.name())
                .setAttribute("comment", RestoException.getAllCausesMessage("\n", error)).getEvent().save();
    }

    /**
     * Carries no attributes; the type string alone makes the record.
     */
    public static void fireDbIndexesAutoRebuilt() {
        event("dbIndexesAutoRebuilt").getEvent().save();
    }

    public static void fireProductsImportedFromRKeeper() {
        event("productsImportedFromRKeeper").getEvent().save();
    }

    /**
     * success is an attribute, so successful and failed menu imports share the type "importMenu".
     */
    public static void fireImportMenu(boolean success) {
        event("importMenu").setAttribute("success", success).getEvent().save();
    }

    public static void fireImportStuff(boolean success) {
        event("importStuff").setAttribute("success", success).getEvent().save();
    }

    /**
     * The caller picks the type. success, comment and file may each be null and are passed to
     * setAttribute unchanged.
     */
    public static void fireImportEvent(String eventType, @Nullable Boolean success, @Nullable String comment, @Nullable String file) {
        event(eventType).setAttribute("success", success).setAttribute("comment", comment)
                .setAttribute("file", file).getEvent().save();
    }

    /**
     * The path goes under "file", the key fireImportEvent and the other exports also use.
     */
    public static void fireExportedTo1C(String path) {
        event("exportedTo1C").setAttribute("file", path).getEvent().save();
    }

    public static void fireExportedToStoreHouse(String path) {
        event("exportedToStoreHouse").setAttribute("file", path).getEvent().save();
    }

    /**
     * Each department is mapped through Named.FUNCTION_NAME, and the results are joined with ", "
     * in the collection's iteration order. Two departments give one string with a comma between
     * them, an empty collection gives "", and a null mapped value makes Joiner throw
     * NullPointerException.
     */
    public static void fireExportToFinForma(Date operDay, Collection<DepartmentEntity> departments, int exportedDays, String exportPath, boolean manual, boolean success) {
        event("exportedToFinForma").setAttribute("date", operDay)
                .setAttribute("departments", Joiner.on(", ").join(Iterables.transform(departments, Named.FUNCTION_NAME)))
                .setAttribute("exportedDays", exportedDays).setAttribute("file", exportPath)
                .setAttribute("manual", manual).setAttribute("success", success).getEvent().save();
    }

    /**
     * success is the only attribute; a failed posting records the same type with false.
     */
    public static void fireLicensePosted(boolean success) {
        event("licensePosted").setAttribute("success", success).getEvent().save();
    }

    /**
     * Records the device under the type "connectionCodeRequested"; no code value is stored.
     */
    public static void fireGetConnectionCode(AgentDevice device) {
        event("connectionCodeRequested").setAttribute("device", device).getEvent().save();
    }

    /**
     * Saves an event built elsewhere. Unlike the other methods, it sets no type or attributes and
     * relies on the caller's event being complete.
     */
    public static void fireEvent(UserEvent event) {
        event.save();
    }
}
