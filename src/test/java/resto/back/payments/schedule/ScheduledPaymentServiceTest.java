/*
 * The "scheduledPayment" RPC service: a daily payment request is saved with a generated number, the count of
 * payments it would give matches the payments generated (one a day of its period), and they are listed
 * as unpaid outgoing payments of the period. Once a payment has its transaction it is paid, and it can be
 * neither marked unpaid, deleted nor given a second transaction.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.payments.schedule.result.ChangePaymentStatusResult;
import resto.back.payments.schedule.result.CreateTransactionResult;
import resto.back.payments.schedule.result.DeletePaymentResult;
import resto.back.payments.schedule.result.GeneratePaymentsResult;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScheduledPaymentServiceTest {

    @Test
    void generatesDailyPaymentsOfRequest() {
        BackRpc.fixture();
        // start is today and end is two days later. EVERY_N_DAYS with 1 then gives one payment a
        // day over three days: today, +1 and +2.
        final Date start = DateUtils.toDate(LocalDate.now());
        final Date end = DateUtils.toDate(LocalDate.now().plusDays(2));
        // The empty document number is replaced on save; the check below requires the saved number
        // to be non-empty.
        final ScheduledPaymentRequest request = new ScheduledPaymentRequest(Guid.next(), "", new Date(),
                "Rent " + Guid.next(), start, end, new ScheduledPeriod(ScheduledPeriodType.EVERY_N_DAYS, 1), BigDecimal.TEN);

        final AbstractScheduledPaymentRequest saved = BackRpc.call(ScheduledPaymentService.class,
                "saveScheduledPaymentRequest", request);
        assertFalse(saved.getDocumentNumber().isEmpty());

        // The count is taken before generation with the same arguments, so it can be compared with
        // the number of payments actually generated.
        final int count = BackRpc.call(ScheduledPaymentService.class, "getGenerateScheduledPaymentsCount",
                List.of(saved), null);
        final List<?> generated = BackRpc.call(ScheduledPaymentService.class, "generateScheduledPayments",
                List.of(saved), null);
        assertEquals(3, generated.size());
        assertEquals(count, generated.size());

        // The list is filtered by request id, since other payments may fall in the same period.
        final List<AbstractScheduledPayment> payments = BackRpc.call(ScheduledPaymentService.class,
                "getScheduledPayments", start, end, ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT, false, null);
        assertEquals(3, payments.stream().filter(p -> saved.getId().equals(p.getPaymentRequestId())).count());
    }

    @Test
    void paymentWithTransactionCannotBeChangedOrDeleted() {
        BackRpc.fixture();
        final Date today = DateUtils.toDate(LocalDate.now());
        // SINGLE_TIME with start and end both today gives exactly one payment, read as get(0)
        // below.
        final ScheduledPaymentRequest request = new ScheduledPaymentRequest(Guid.next(), "", new Date(),
                "Lease " + Guid.next(), today, today, new ScheduledPeriod(ScheduledPeriodType.SINGLE_TIME, 0), BigDecimal.TEN);
        // Write-off and expense accounts are set from the cafe's accounts before the transaction
        // is created.
        request.setWriteoffAccount(CafeSetup.getCafe().getAccounts().getCashAssets());
        request.setExpenseAccount(CafeSetup.getCafe().getAccounts().getOtherExpense());
        final AbstractScheduledPaymentRequest saved = BackRpc.call(ScheduledPaymentService.class,
                "saveScheduledPaymentRequest", request);
        final List<GeneratePaymentsResult> generated = BackRpc.call(ScheduledPaymentService.class,
                "generateScheduledPayments", List.of(saved), null);
        final AbstractScheduledPayment payment = generated.get(0).getResult();

        // Each payment gets its own result: no errors, and an item that is now paid.
        final List<CreateTransactionResult> created = BackRpc.call(ScheduledPaymentService.class,
                "createScheduledPaymentsTransactions", List.of(payment));
        assertFalse(created.get(0).isHasErrors());
        assertTrue(created.get(0).getItem().isPaid());
        // Waits for a flush before the checks below, so they act on the paid payment.
        BackRpc.awaitFlush();

        // The paid item is passed with false, asking to mark it unpaid; the result must report an
        // error.
        final List<ChangePaymentStatusResult> unpaid = BackRpc.call(ScheduledPaymentService.class,
                "changePaidStatusOfScheduledPayments", List.of(created.get(0).getItem()), false);
        assertTrue(unpaid.get(0).isHasErrors());
        // Deletion goes by the generated payment's id and must also be refused.
        final List<DeletePaymentResult> deleted = BackRpc.call(ScheduledPaymentService.class,
                "deleteScheduledPayments", List.of(payment.getId()));
        assertTrue(deleted.get(0).isHasErrors());
        // A second transaction for the already paid item must fail.
        final List<CreateTransactionResult> again = BackRpc.call(ScheduledPaymentService.class,
                "createScheduledPaymentsTransactions", List.of(created.get(0).getItem()));
        assertTrue(again.get(0).isHasErrors());
    }
}
