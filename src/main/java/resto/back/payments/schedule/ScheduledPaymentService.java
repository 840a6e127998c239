/*
 * Provides remote operations for scheduled outgoing payments and incomings: the requests that
 * describe them, the dated payment rows generated from those requests, their paid flag, and the
 * cash-book transactions created for them. Requests are stored as documents through
 * DocumentService, while generated payments live in two tables, one for outgoing payments and one
 * for incomings. Each mutating path chooses its table, permission, error message and event from
 * the payment type. A payment that already has a transaction in its own department is refused
 * status changes, edits and deletes, and that check runs once before and once inside the database
 * transaction. Department scope comes from filterDepartments, and every request, payment and cash
 * order number is drawn from DocumentNumberManager through a document passed to it.
 */
package resto.back.payments.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.payments.schedule.result.ChangePaymentStatusResult;
import resto.back.payments.schedule.result.CreateTransactionResult;
import resto.back.payments.schedule.result.DeletePaymentResult;
import resto.back.payments.schedule.result.GeneratePaymentsResult;
import resto.back.payments.schedule.result.GetTransactionResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.BackEvents;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

/**
 * Registered as the remote service scheduledPayment; every public method below is a static
 * operation marked with Op.
 */
@RemoteService(name = "scheduledPayment")
public class ScheduledPaymentService {

    /**
     * All operations are static, so the service keeps no per-instance state.
     */
    protected ScheduledPaymentService() {
    }

    /**
     * Returns requests relevant to the inclusive range from..to, limited to the caller's
     * department scope; needs the view-requests permission.
     */
    @Op
    public static List<AbstractScheduledPaymentRequest> getScheduledPaymentsRequests(@Arg("from") @NotNull Date from,
                                                                                     @Arg("to") @NotNull Date to,
                                                                                     @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST);
        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        // Both ends are included, so a one-off request starting exactly at from or at to is still
        // returned.
        IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenInclusive(from, to);
        // Loads every request and filters in memory. A periodical request is kept when its own
        // start..end range overlaps the search range: with a search over days 10 to 20, a request
        // running from day 1 to day 15 is kept. A non-periodical request is kept only when its
        // start lies inside the range. A request whose department collection is null is kept for
        // any scope; otherwise at least one of its departments must be in the filtered list.
        return RestoServiceLocator.get(EntityManager.class)
                .getAll(AbstractScheduledPaymentRequest.class).stream()
                .filter(r -> r.getPeriod().getType().isPeriodical() ?
                        IntervalCriteria.intersects(searchInterval, getInterval(r.getStart(), r.getEnd())) :
                        IntervalCriteria.contains(searchInterval, r.getStart()))
                .filter(r -> r.getDepartments() == null || r.getDepartments().stream().anyMatch(filteredDepartments::contains))
                .collect(Collectors.toList());
    }

    /**
     * Inclusive range covering a request's whole lifetime, used only for the overlap test of
     * periodical requests.
     */
    private static IntervalCriteria<Date> getInterval(Date start, Date end) {
        return IntervalCriteria.betweenInclusive(start, end);
    }

    /**
     * Returns generated payments and/or incomings whose due date falls between from and the end of
     * the day of to, optionally narrowed by type and paid flag and always narrowed to the caller's
     * department scope.
     */
    @Op
    public static List<AbstractScheduledPayment> getScheduledPayments(@Arg("from") @NotNull Date from,
                                                                      @Arg("to") @NotNull Date to,
                                                                      @Arg("type") @Nullable ScheduledPaymentType type,
                                                                      @Arg("isPaid") @Nullable Boolean isPaid,
                                                                      @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        Collection<AbstractScheduledPayment> result = new ArrayList<>();
        // Moves the upper bound to the start of the next calendar day: converting to a local date
        // drops the time of day, then one day is added. A to value at any time on day D therefore
        // yields a bound at the start of day D+1, so payments due late on day D are not lost.
        Date strictTo =  DateUtils.toDate(DateUtils.toLocalDate(to).plusDays(1L));
        // With no type, both tables are read and both view permissions are required. A type
        // matching neither branch adds nothing, so the result is empty.
        if (type == null) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS);
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_INCOMINGS);
            // The table query only preselects rows by range; exact due-date, department, type and
            // paid checks follow in the stream below.
            result.addAll(RestoServiceLocator.get(ScheduledPaymentTable.class).getAllByIntersection(from, strictTo));
            result.addAll(RestoServiceLocator.get(ScheduledIncomingTable.class).getAllByIntersection(from, strictTo));
        } else if (type == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS);
            result.addAll(RestoServiceLocator.get(ScheduledPaymentTable.class).getAllByIntersection(from, strictTo));
        } else if (type == ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_INCOMINGS);
            result.addAll(RestoServiceLocator.get(ScheduledIncomingTable.class).getAllByIntersection(from, strictTo));
        }

        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        // The lower bound from is included and the upper bound is the widened strictTo computed
        // above.
        IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenIncludingLower(from, strictTo);
        // A payment survives only if its department is in the filtered scope, its type equals the
        // requested one when a type was given, and its paid flag matches isPaid when isPaid is not
        // null; a null isPaid returns paid and unpaid alike.
        return result.stream()
                .filter(p -> IntervalCriteria.contains(searchInterval, p.getDueDate()))
                .filter(p -> filteredDepartments.contains(p.getDepartment()))
                .filter(p -> type == null || p.getPaymentType().equals(type))
                .filter(p -> isPaid == null || isPaid.equals(p.isPaid()))
                .collect(Collectors.toList());
    }

    /**
     * Saves a request as a PROCESSED document and fires a created or updated event matching its
     * payment type; needs the edit-requests permission.
     */
    @Op
    public static AbstractScheduledPaymentRequest saveScheduledPaymentRequest(@Arg("paymentRequest") @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);
        // A request saved without a number gets the next number from the request numbering
        // sequence before it is stored.
        if (paymentRequest.getDocumentNumber().isEmpty()) {
            paymentRequest.setDocumentNumber(getNextPaymentRequestNumber(paymentRequest));
        }
        // Existence must be read before saving, because after saveDocumentWithStatus the request
        // would always be found and every save would look like an update.
        boolean exists = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, paymentRequest.getId()) != null;
        DocumentService.saveDocumentWithStatus(paymentRequest, DocumentStatus.PROCESSED);
        // Only the outgoing type fires payment-request events; every other payment type fires
        // incoming-request events.
        if (paymentRequest.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            if (exists) {
                BackEvents.fireSchedulePaymentRequestUpdatedEvent(paymentRequest);
            } else {
                BackEvents.fireSchedulePaymentRequestCreatedEvent(paymentRequest);
            }
        } else {
            if (exists) {
                BackEvents.fireScheduleIncomingRequestUpdatedEvent(paymentRequest);
            } else {
                BackEvents.fireScheduleIncomingRequestCreatedEvent(paymentRequest);
            }
        }
        return paymentRequest;
    }

    /**
     * Deletes each listed request through DocumentService and fires a deleted event per request,
     * in list order.
     */
    @Op
    public static void deleteScheduledPaymentsRequests(@Arg("paymentRequestsIds") @NotNull List<Guid> requestsIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Guid id : requestsIds) {
            AbstractScheduledPaymentRequest request = em.getStrict(AbstractScheduledPaymentRequest.class, id);
            // The request's own document type tells DocumentService which kind of document to
            // delete.
            DocumentService.deleteIncomingDocument(id, request.getType());
            // Here the event is picked by document type: only SCHEDULED_INCOMING_REQUEST counts as
            // incoming, and any other document type fires the payment-request event.
            if (request.getType() == DocumentType.SCHEDULED_INCOMING_REQUEST) {
                BackEvents.fireScheduleIncomingRequestDeletedEvent(request);
            } else {
                BackEvents.fireSchedulePaymentRequestDeletedEvent(request);
            }
        }
    }

    /**
     * Restores each listed request with status PROCESSED, the same status
     * saveScheduledPaymentRequest assigns, and fires an undeleted event per request.
     */
    @Op
    public static void undeleteScheduledPaymentsRequests(@Arg("paymentRequestsIds") @NotNull List<Guid> requestsIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Guid id : requestsIds) {
            AbstractScheduledPaymentRequest request = em.getStrict(AbstractScheduledPaymentRequest.class, id);
            DocumentService.unDeleteIncomingDocumentWithStatus(id, request.getType(), DocumentStatus.PROCESSED);
            if (request.getType() == DocumentType.SCHEDULED_INCOMING_REQUEST) {
                BackEvents.fireScheduleIncomingRequestUndeletedEvent(request);
            } else {
                BackEvents.fireSchedulePaymentRequestUndeletedEvent(request);
            }
        }
    }

    /**
     * Creates one payment or incoming per due date and per department for each request, stores it,
     * and returns one result per created row.
     */
    @Op
    public static List<GeneratePaymentsResult> generateScheduledPayments(@Arg("paymentRequests") @NotNull List<AbstractScheduledPaymentRequest> paymentRequests,
                                                                         @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        // The edit permission for each payment type present in the list is required before
        // anything is created, so a missing permission stops the whole batch before any row is
        // written.
        Set<ScheduledPaymentType> types = paymentRequests.stream().map(AbstractScheduledPaymentRequest::getPaymentType).distinct().collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        }
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);
        }

        // The caller's department scope is computed once and then intersected with each request's
        // own departments.
        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        List<GeneratePaymentsResult> result = new ArrayList<>();
        for (AbstractScheduledPaymentRequest request: paymentRequests) {
            boolean isPayment = request.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // The iterator walks the request's schedule and yields each due date in turn.
            ScheduledPeriodIterator iterator = new ScheduledPeriodIterator(request);
            Collection<DepartmentEntity> actualDepartments = getActualDepartments(request.getDepartments(), filteredDepartments);
            while (iterator.hasNext()) {
                Date dueDate = iterator.next();
                for (DepartmentEntity department: actualDepartments) {
                    // Every created row takes its own number from the per-kind sequence, so one
                    // due date across two departments consumes two numbers.
                    String number = isPayment ? getNextPaymentNumber(department) : getNextIncomingNumber(department);
                    if (isPayment) {
                        ScheduledPayment payment = new ScheduledPayment(Guid.next(), number, dueDate, department, request);
                        RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem(payment, true);
                        result.add(new GeneratePaymentsResult(request, payment));
                    } else {
                        ScheduledIncoming incoming = new ScheduledIncoming(Guid.next(), number, dueDate, department, request);
                        RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem(incoming, true);
                        result.add(new GeneratePaymentsResult(request, incoming));
                    }
                }
            }
            if (isPayment) {
                // The generated-event count is dates times departments: a request with 3 due dates
                // over 2 departments reports 6, matching the six rows added to the result.
                BackEvents.fireSchedulePaymentsGeneratedEvent(request, iterator.getCount() * actualDepartments.size());
            } else {
                BackEvents.fireScheduleIncomingGeneratedEvent(request, iterator.getCount() * actualDepartments.size());
            }
        }
        return result;
    }

    /**
     * Returns how many rows generateScheduledPayments would create for the same arguments, using
     * the same permission checks and the same dates-times-departments product, without writing
     * anything.
     */
    @Op
    public static int getGenerateScheduledPaymentsCount(@Arg("paymentRequests") @NotNull List<AbstractScheduledPaymentRequest> paymentRequests,
                                                        @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        Set<ScheduledPaymentType> types = paymentRequests.stream().map(AbstractScheduledPaymentRequest::getPaymentType).collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        }
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);
        }
        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        int result = 0;
        for (AbstractScheduledPaymentRequest request: paymentRequests) {
            Collection<DepartmentEntity> actualDepartments = getActualDepartments(request.getDepartments(), filteredDepartments);
            ScheduledPeriodIterator iterator = new ScheduledPeriodIterator(request);
            // A fresh iterator per request; getCount is read without advancing it, and the sum
            // covers all requests, for example 4 dates by 1 department plus 2 by 3 gives 10.
            result += iterator.getCount() * actualDepartments.size();
        }
        return result;
    }

    /**
     * Sets the paid flag on each payment and returns one result per payment, with errors collected
     * into the result rather than thrown, so one refused payment does not stop the others.
     */
    @Op
    @UsesDB
    public static List<ChangePaymentStatusResult> changePaidStatusOfScheduledPayments(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments,
                                                                                      @Arg("isPaid") boolean isPaid) {
        // The edit permission for each payment type present in the list is required up front.
        Set<ScheduledPaymentType> types = payments.stream().map(AbstractScheduledPayment::getPaymentType).distinct().collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        }
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);
        }

        List<ChangePaymentStatusResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment: payments) {
            ChangePaymentStatusResult paymentResult = new ChangePaymentStatusResult(payment);
            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // The transaction lookup only runs for numbered payments. When one exists, marking as
            // paid reports that the transaction already exists, and marking as unpaid reports that
            // modification is not allowed.
            if (!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
                if (isPaid) {
                    String message = isPayment ?
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists,
                                    payment.getName(), payment.getNumber()) :
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists,
                                    payment.getName(), payment.getNumber());
                    paymentResult.addError(message);
                } else {
                    String message = isPayment ?
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                                    payment.getName(), payment.getNumber()) :
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                                    payment.getName(), payment.getNumber());
                    paymentResult.addError(message);
                }
            }
            if (!paymentResult.isHasErrors()) {
                // The rest of the work for this payment runs in one database transaction, so
                // numbering, the store and the events go together.
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // An unnumbered payment gets a fresh number instead of a transaction lookup; a
                    // numbered one is checked again inside the transaction, so a transaction
                    // created after the first check still blocks the change.
                    if (payment.getNumber().isEmpty()) {
                        String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                        payment.setNumber(number);
                    } else if (isTransactionExists(payment)) {
                        if (isPaid) {
                            String message = isPayment ?
                                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists,
                                            payment.getName(), payment.getNumber()) :
                                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists,
                                            payment.getName(), payment.getNumber());
                            paymentResult.addError(message);
                        } else {
                            String message = isPayment ?
                                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                                            payment.getName(), payment.getNumber()) :
                                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                                            payment.getName(), payment.getNumber());
                            paymentResult.addError(message);
                        }
                    }

                    if (!paymentResult.isHasErrors()) {
                        // The new flag goes on a deep clone, and the clone is what gets stored,
                        // passed to the event and returned, while the caller's object keeps its
                        // old paid value; a number assigned above is already on the original
                        // before cloning.
                        AbstractScheduledPayment modifiedPayment = EntityUtil.deepClone(payment);
                        modifiedPayment.setPaid(isPaid);
                        if (isPayment) {
                            RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) modifiedPayment, true);
                        } else {
                            RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) modifiedPayment, true);
                        }
                        // The owning request is looked up only to be passed along with the
                        // status-changed event.
                        AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class)
                                .get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                        if (isPayment) {
                            BackEvents.fireScheduledPaymentStatusChanged(paymentRequest, (ScheduledPayment) modifiedPayment);
                        } else {
                            BackEvents.fireScheduledIncomingStatusChanged(paymentRequest, (ScheduledIncoming) modifiedPayment);
                        }
                        paymentResult.setResult(modifiedPayment);
                    }
                });
            }
            result.add(paymentResult);
        }
        return result;
    }

    /**
     * Creates a cash-book transaction for each payment, marks it paid and stores it; results carry
     * errors per payment instead of throwing. Needs the cash-book edit permission rather than the
     * scheduled-payment permissions.
     */
    @Op
    @UsesDB
    public static List<CreateTransactionResult> createScheduledPaymentsTransactions(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_CASH_BOOK);

        List<CreateTransactionResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment: payments) {
            CreateTransactionResult paymentResult = new CreateTransactionResult(payment);
            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // The three checks below all run, so one payment can collect up to three errors: a
            // missing write-off or expense account, an existing transaction for a numbered
            // payment, and a due date in the department's closed period.
            if (!isValidPaymentFields(payment)) {
                String message = isPayment ?
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentMissingRequiredFields,
                                payment.getName(), payment.getNumber()) :
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingMissingRequiredFields,
                                payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }
            if (!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
                String message = isPayment ?
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists,
                                payment.getName(), payment.getNumber()) :
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists,
                                payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }
            if (payment.getDepartment().isDateInClosedPeriod(payment.getDueDate())) {
                String message = isPayment ?
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionNotAllowedInClosedPeriod,
                                payment.getName(), payment.getNumber()) :
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionNotAllowedInClosedPeriod,
                                payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }

            if (!paymentResult.isHasErrors()) {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // As in the status change, an unnumbered payment is numbered inside the
                    // transaction and a numbered one is checked again for an existing transaction.
                    if (payment.getNumber().isEmpty()) {
                        String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                        payment.setNumber(number);
                    } else if (isTransactionExists(payment)) {
                        String message = isPayment ?
                                LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists,
                                        payment.getName(), payment.getNumber()) :
                                LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists,
                                        payment.getName(), payment.getNumber());
                        paymentResult.addError(message);
                    }

                    if (!paymentResult.isHasErrors()) {
                        // The order number stays empty unless the money moves through a cash
                        // account: an outgoing payment whose write-off account is CASH, or an
                        // incoming whose expense account is CASH, gets one from that kind's own
                        // per-department order sequence.
                        String orderNumber = "";
                        if (isPayment && payment.getWriteoffAccount() != null && payment.getWriteoffAccount().getType() == AccountType.CASH) {
                            orderNumber = getNextPaymentOrderNumber(payment.getDepartment());
                        }
                        if (!isPayment && payment.getExpenseAccount() != null && payment.getExpenseAccount().getType() == AccountType.CASH) {
                            orderNumber = getNextIncomingOrderNumber(payment.getDepartment());
                        }

                        // The transaction comment names the payment and its number, with separate
                        // wording for payments and incomings.
                        String comment = isPayment ?
                                LocalizationUtil.getMessage(RestoServerResources.SCHEDULEDPAYMENTTRANSACTION_COMMENT,
                                        payment.getName(), payment.getNumber()) :
                                LocalizationUtil.getMessage(RestoServerResources.SCHEDULEDINCOMINGTRANSACTION_COMMENT,
                                        payment.getName(), payment.getNumber());

                        // The transaction is built from the payment itself and saved before the
                        // payment is marked paid, so both writes fall inside the same database
                        // transaction.
                        ScheduledPaymentTransaction tx = new ScheduledPaymentTransaction(Guid.next(), orderNumber, payment);
                        tx.setComment(comment);
                        tx.save();

                        // Unlike changePaidStatusOfScheduledPayments, the caller's payment object
                        // itself is marked paid, stored, and sent with both the status-changed and
                        // transaction-created events.
                        payment.setPaid(true);
                        AbstractScheduledPaymentRequest request = RestoServiceLocator.get(EntityManager.class)
                                .get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                        if (isPayment) {
                            RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) payment, true);
                            BackEvents.fireScheduledPaymentStatusChanged(request, (ScheduledPayment) payment);
                            BackEvents.fireScheduledPaymentTransactionCreated(request, (ScheduledPayment) payment);
                        } else {
                            RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) payment, true);
                            BackEvents.fireScheduledIncomingStatusChanged(request, (ScheduledIncoming) payment);
                            BackEvents.fireScheduledIncomingTransactionCreated(request, (ScheduledIncoming) payment);
                        }

                        // The result carries the saved transaction, not the payment.
                        paymentResult.setResult(tx);
                    }
                });
            }
            result.add(paymentResult);
        }
        return result;
    }

    /**
     * For each payment, reports the first transaction found in the payment's own department, or
     * leaves the result empty when there is none.
     */
    @Op
    @UsesDB
    public static List<GetTransactionResult> getExistsScheduledPaymentsTransactions(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments) {
        List<GetTransactionResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment: payments) {
            GetTransactionResult paymentResult = new GetTransactionResult(payment);
            List<ScheduledPaymentTransaction> transactions = getTransactions(payment);
            if (!transactions.isEmpty()) {
                // Only the first entry of the department-filtered list is returned, in the order
                // the DAO supplied.
                paymentResult.setResult(transactions.get(0));
            }
            result.add(paymentResult);
        }
        return result;
    }

    /**
     * Stores an edited or new payment and returns it; a payment with an existing transaction is
     * refused with a DisplayableException instead of a result object.
     */
    @Op
    @UsesDB
    public static AbstractScheduledPayment saveScheduledPayment(@Arg("payment") @NotNull AbstractScheduledPayment payment) {
        boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
        if (isPayment) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        } else {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);
        }

        // The pre-check only applies to numbered payments, matching the other operations, and it
        // throws so the caller receives the localized message directly.
        if (!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
            String message = isPayment ?
                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                            payment.getName(), payment.getNumber()) :
                    LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                            payment.getName(), payment.getNumber());
            throw new DisplayableException(message);
        } else {
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                // Inside the transaction an unnumbered payment is numbered, while a numbered one
                // is checked again and the throw aborts the transaction.
                if (payment.getNumber().isEmpty()) {
                    String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                    payment.setNumber(number);
                } else if (isTransactionExists(payment)) {
                    String message = isPayment ?
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                                    payment.getName(), payment.getNumber()) :
                            LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                                    payment.getName(), payment.getNumber());
                    throw new DisplayableException(message);
                }

                // The stored copy is read before insertOrUpdateItem overwrites it, so its paid
                // flag can be compared with the incoming one.
                AbstractScheduledPayment oldPayment = RestoServiceLocator.get(EntityManager.class)
                        .get(AbstractScheduledPayment.class, payment.getId());
                // A payment not yet stored never counts as a status change; only a stored one
                // whose paid flag differs fires the extra status event.
                boolean isStatusChanged = oldPayment != null && !Objects.equals(payment.isPaid(), oldPayment.isPaid());
                AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class)
                        .get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                if (isPayment) {
                    RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) payment, true);
                    // The updated event fires on every save, new or existing, before any
                    // status-changed event.
                    BackEvents.fireSchedulePaymentUpdatedEvent(paymentRequest, (ScheduledPayment) payment);
                    if (isStatusChanged) {
                        BackEvents.fireScheduledPaymentStatusChanged(paymentRequest, (ScheduledPayment) payment);
                    }
                } else {
                    RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) payment, true);
                    BackEvents.fireScheduleIncomingUpdatedEvent(paymentRequest, (ScheduledIncoming) payment);
                    if (isStatusChanged) {
                        BackEvents.fireScheduledIncomingStatusChanged(paymentRequest, (ScheduledIncoming) payment);
                    }
                }
            });
        }

        return payment;
    }

    /**
     * Deletes payments by id and returns one result per id; ids with no stored payment produce a
     * result with no error and delete nothing.
     */
    @Op
    @UsesDB
    public static List<DeletePaymentResult> deleteScheduledPayments(@Arg("paymentsIds") @NotNull List<Guid> paymentsIds) {
        // Types are read from the stored payments so the needed edit permissions are known before
        // any deletion; ids without a stored payment are left out of this check.
        Set<ScheduledPaymentType> types = paymentsIds.stream()
                .map(id -> RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPayment.class, id))
                .filter(Objects::nonNull)
                .map(AbstractScheduledPayment::getPaymentType)
                .collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        }
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);
        }

        List<DeletePaymentResult> result = new ArrayList<>();
        for (Guid id: paymentsIds) {
            DeletePaymentResult paymentResult = new DeletePaymentResult(id);
            AbstractScheduledPayment payment = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPayment.class, id);
            if (payment == null) {
                result.add(paymentResult);
                continue;
            }
            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;

            // Unlike the other operations there is no number check here, so the transaction lookup
            // runs for every stored payment.
            if (isTransactionExists(payment)) {
                String message = isPayment ?
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                                payment.getName(), payment.getNumber()) :
                        LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                                payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }
            if (!paymentResult.isHasErrors()) {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // Checked again inside the transaction so that the lookup and the delete
                    // happen together.
                    if (isTransactionExists(payment)) {
                        String message = isPayment ?
                                LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed,
                                        payment.getName(), payment.getNumber()) :
                                LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed,
                                        payment.getName(), payment.getNumber());
                        paymentResult.addError(message);
                    }

                    if (!paymentResult.isHasErrors()) {
                        if (isPayment) {
                            // The row is deleted by id from its type's table, and the owning
                            // request is then looked up for the deleted event.
                            RestoServiceLocator.get(ScheduledPaymentTable.class).deleteItem(id, true);
                            AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class)
                                    .get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                            BackEvents.fireSchedulePaymentDeletedEvent(paymentRequest, (ScheduledPayment) payment);
                        } else {
                            RestoServiceLocator.get(ScheduledIncomingTable.class).deleteItem(id, true);
                            AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class)
                                    .get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                            BackEvents.fireScheduleIncomingDeletedEvent(paymentRequest, (ScheduledIncoming) payment);
                        }
                    }
                });
            }
            result.add(paymentResult);
        }
        return result;
    }

    /**
     * The next request number comes from DocumentNumberManager for the request document itself.
     */
    @NotNull
    private static String getNextPaymentRequestNumber(@Arg("paymentRequest") @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(paymentRequest);
    }

    /**
     * Payment and incoming numbers come from DocumentNumberManager using a department-bound stub
     * document of the matching kind, giving each kind its own sequence.
     */
    @NotNull
    private static String getNextPaymentNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getPaymentStub(department));
    }

    @NotNull
    private static String getNextIncomingNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getIncomingStub(department));
    }

    /**
     * Cash order numbers use two further stub kinds, kept apart from the payment and incoming
     * number sequences.
     */
    @NotNull
    private static String getNextPaymentOrderNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getPaymentOrderStub(department));
    }

    @NotNull
    private static String getNextIncomingOrderNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getIncomingOrderStub(department));
    }

    /**
     * These documents are built only to be handed to DocumentNumberManager and are not stored by
     * this class.
     */
    @NotNull
    private static AbstractDocument getPaymentStub(@NotNull DepartmentEntity department) {
        return new ScheduledPaymentStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getIncomingStub(@NotNull DepartmentEntity department) {
        return new ScheduledIncomingStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getPaymentOrderStub(@NotNull DepartmentEntity department) {
        return new OutgoingScheduledPaymentOrderStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getIncomingOrderStub(@NotNull DepartmentEntity department) {
        return new IncomingScheduledPaymentOrderStubDocument(department);
    }

    /**
     * Resolves the department scope for a caller. On a chain server it is the given collection, or
     * all departments when null, minus deleted ones: passing two departments with one deleted
     * leaves one. On any other server the argument is ignored and the scope is only the current
     * instance's RMS department.
     */
    @NotNull
    private static Collection<DepartmentEntity> filterDepartments(@Nullable Collection<DepartmentEntity> departments) {
        if (ServerInstance.isChain()) {
            return (departments == null ?
                    RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class) :
                    departments).stream()
                    .filter(d -> !d.isDeleted())
                    .collect(Collectors.toList());
        } else {
            return Collections.singletonList(ServerInstance.getCurrent().getRmsDepartment());
        }
    }

    /**
     * Combines a request's departments with the caller's scope. With both null every stored
     * department is returned, or an empty list if none is found. With one null the other is used
     * unchanged. Otherwise the request's departments are kept in their order when the caller's
     * scope contains them: request A, B, C with scope B, C, D gives B, C.
     */
    @NotNull
    private static Collection<DepartmentEntity> getActualDepartments(@Nullable Collection<DepartmentEntity> paymentRequestDepartments,
                                                                     @Nullable Collection<DepartmentEntity> userDepartments) {
        if (paymentRequestDepartments == null && userDepartments == null) {
            Collection<DepartmentEntity> allDepartments = RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class);
            return allDepartments != null ? allDepartments : Collections.emptyList();
        } else if (paymentRequestDepartments == null) {
            return userDepartments;
        } else if (userDepartments == null) {
            return paymentRequestDepartments;
        } else {
            return paymentRequestDepartments.stream().filter(userDepartments::contains).collect(Collectors.toList());
        }
    }

    /**
     * A payment needs both a write-off and an expense account before a transaction can be created
     * for it.
     */
    private static boolean isValidPaymentFields(AbstractScheduledPayment payment) {
        return payment.getWriteoffAccount() != null && payment.getExpenseAccount() != null;
    }

    /**
     * A payment counts as having a transaction only when one exists in the payment's own
     * department.
     */
    private static boolean isTransactionExists(AbstractScheduledPayment payment) {
        List<ScheduledPaymentTransaction> transactions = getTransactions(payment);
        return !transactions.isEmpty();
    }

    /**
     * The DAO result is narrowed to transactions whose department is set and equal to the
     * payment's department; transactions without a department are dropped.
     */
    @UsesDB
    private static List<ScheduledPaymentTransaction> getTransactions(AbstractScheduledPayment payment) {
        Collection<ScheduledPaymentTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class).getByScheduledPayment(payment);
        return transactions.stream()
                .filter(t -> t.getDepartment() != null && t.getDepartment().equals(payment.getDepartment()))
                .collect(Collectors.toList());
    }

}
