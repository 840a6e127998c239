/*
 * The "accounts" RPC service: an account created with an opening balance has that balance (through its
 * opening transaction), and clearing the balance on update removes it again; deleting an account (or undoing
 * the deletion) takes its children along; a pay-in of a type the new database has brings its sum to the account.
 * The register records of a payroll's period read back without an employee filter hold an employee's bonus.
 * The last posting date of an account and a counteragent is that of the counteragent's postings on that account.
 */
package resto.back.accounting;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.employees.EmployeesService;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.newEmployee;
import static resto.back.reports.ServerCalls.newRole;

/**
 * Tests that read a balance or register records call BackRpc.awaitFlush between the write and the
 * read, so the read follows the posting calls before it. Services are called by method name
 * through BackRpc.call, and entities are read back through the EntityManager in read-only
 * transactions.
 */
public class AccountingServiceTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Being a long, it keeps products
     * such as 7 * DAY = 604,800,000 in long arithmetic.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void createsAccountWithOpeningBalance() throws ReflectiveOperationException {
        BackRpc.fixture();
        // The opening date lies a day back, so the balance() read at the current time falls after
        // the opening transaction.
        final Date opening = new Date(System.currentTimeMillis() - DAY);
        final BigDecimal sum = new BigDecimal("150");
        final Account account = newCashAccount(sum, opening);
        // The account is passed by value, with the same opening date and sum that were set on it.
        // The returned account must keep the client-made id.
        final Account created = BackRpc.call(AccountingService.class, "createAccount", new ByValue<>(account), false,
                opening, sum);
        assertEquals(account.getId(), created.getId());
        BackRpc.awaitFlush();
        // compareTo rather than equals, so a stored 150.00 still matches 150, because
        // BigDecimal.equals also compares scale.
        assertEquals(0, sum.compareTo(balance(created)));

        // The update passes zero as the new opening sum with the flag true. The balance afterwards
        // is expected back at zero.
        BackRpc.call(AccountingService.class, "updateAccount", new ByValue<>(created), BigDecimal.ZERO, opening, true);
        BackRpc.awaitFlush();
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(created)));
    }

    @Test
    void deletesAndRestoresAccountWithChildren() throws ReflectiveOperationException {
        BackRpc.fixture();
        // No opening sum or date here, so the parent gets no opening transaction.
        final Account parent = BackRpc.call(AccountingService.class, "createAccount",
                new ByValue<>(newCashAccount(null, null)), false, null, null);
        final Account child = newCashAccount(null, null);
        // The parent link is set before the child is created, so the child is stored already under
        // the parent.
        child.setParent(parent);
        BackRpc.call(AccountingService.class, "createAccount", new ByValue<>(child), false, null, null);

        // Only the parent is named, with false as the last argument, yet the child must come out
        // flagged deleted too.
        BackRpc.call(AccountingService.class, "setAccountDeleted", parent, true, false);
        assertTrue(stored(parent).isDeleted());
        assertTrue(stored(child).isDeleted());
        // The restore names only the parent again, now with true as the last argument, and the
        // child must be undeleted.
        BackRpc.call(AccountingService.class, "setAccountDeleted", parent, false, true);
        assertFalse(stored(child).isDeleted());
    }

    @Test
    void paysInByDepartmentsWithPayInTypeOfNewDatabase() throws ReflectiveOperationException {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Takes the first pay-in type of all stored types. If there is none, it yields null and
        // the next assertion fails with its message.
        final PayInOutType payIn = em.callTransactedReadonly(() -> em.getAll(PayInOutType.class).stream()
                .filter(type -> type.getTransactionType() == TransactionType.PAYIN).findFirst().orElse(null));
        assertNotNull(payIn, "No pay-in type in the new database");
        // orElseThrow fails the test with NoSuchElementException when every department is deleted.
        final DepartmentEntity department = em.callTransactedReadonly(() -> em.getAll(DepartmentEntity.class).stream()
                .filter(d -> !d.isDeleted()).findFirst().orElseThrow());
        final Account account = BackRpc.call(AccountingService.class, "createAccount",
                new ByValue<>(newCashAccount(null, null)), false, null, null);
        final BigDecimal sum = new BigDecimal("70");

        // The payIn type's own account is the other side. The map gives one department with 70, so
        // exactly one transaction is expected back.
        final Collection<AccountingTransaction> made = BackRpc.call(AccountingService.class,
                "addPayInOrOutByDepartments", account, null, payIn, new Date(), null, payIn.getAccount(),
                Map.of(department, sum), null, null, null, null, "pay-in");
        assertEquals(1, made.size());
        BackRpc.awaitFlush();
        // The account had no opening balance, so its balance for that department must equal the
        // single pay-in of 70.
        final BigDecimal balance = BackRpc.call(AccountingService.class, "getAccountBalanceForDepartment", new Date(),
                account, department);
        assertEquals(0, sum.compareTo(balance), balance + " after " + made);
    }

    @Test
    void payrollRecordsWithoutEmployeeFilter() {
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date now = new Date();
        // Posts a bonus of 40, dated now, for the employee in the department. The type is the
        // first one that is neither deleted nor a penalty.
        BackRpc.call(EmployeesService.class, "addPenaltyOrBonusTransaction", employee, DateInfo.of(now),
                first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty()), new BigDecimal("40"), "payroll", department);
        final String number = BackRpc.call(DocumentService.class, "getNextDocumentNumber", DocumentType.PAYROLL);
        // The period runs from 7 days before now to 1 day after, so the bonus dated now falls
        // inside it.
        final Payroll payroll = new Payroll(Guid.next(), number, new Date(now.getTime() - 7 * DAY), new Date(now.getTime() + DAY), department);
        // The save must validate; otherwise its error message is shown.
        final DocumentValidationResult saved = BackRpc.call(DocumentService.class, "saveOrUpdateDocument", payroll, null);
        assertTrue(saved.isValid(), saved.getErrorMessage());
        BackRpc.awaitFlush();

        // A null employee filter must still return the employee's records.
        final AccountRecordList list = BackRpc.call(AccountingService.class, "getRegisterRecordsByPayroll", payroll.getId(), null);
        // Sums the record amounts whose counteragent is the employee. With no such record the sum
        // stays zero and the assertion fails.
        final BigDecimal bonus = list.getRecords().stream().filter(r -> employee.getId().equals(r.getCounterAgent().getId()))
                .map(AccountRegisterRecord::getSum).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The bonus of 40 is expected as −40 in the register records.
        assertEquals(0, new BigDecimal("-40").compareTo(bonus), bonus.toString());
    }

    @Test
    void lastUpdateOfACounteragentIsOnTheGivenAccount() throws ReflectiveOperationException {
        final User employee = newEmployee(newRole(RoleScheduleType.BYTIME));
        // This gives the employee a posting on some other account, so a null result cannot come
        // from the counteragent having no postings at all.
        BackRpc.call(EmployeesService.class, "addPenaltyOrBonusTransaction", employee, DateInfo.of(new Date()),
                first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty()), new BigDecimal("40"), "bonus",
                first(DepartmentEntity.class, d -> !d.isDeleted()));
        final Account account = BackRpc.call(AccountingService.class, "createAccount",
                new ByValue<>(newCashAccount(null, null)), false, null, null);
        BackRpc.awaitFlush();
        // the employee's bonus is posted on another account, and this one has no posting at all
        final Date last = BackRpc.call(AccountingService.class, "getLastAccountUpdate", account, employee);
        assertNull(last);
    }

    /**
     * Reloads the account by id through the EntityManager, so the deletion flags checked come from
     * storage and not from the instance the test holds.
     */
    private static Account stored(Account account) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> em.get(Account.class, account.getId()));
    }

    /**
     * A new cash account with its opening balance, built without saving it as a client builds it.
     */
    public static Account newCashAccount(BigDecimal sum, Date opening) throws ReflectiveOperationException {
        // The constructor is looked up reflectively by its exact parameter list. A mismatch throws
        // NoSuchMethodException, and setAccessible lets a non-public constructor be called.
        final Constructor<Account> constructor = Account.class.getDeclaredConstructor(Guid.class, AccountType.class,
                String.class, String.class, String.class, boolean.class);
        constructor.setAccessible(true);
        // A fresh Guid in the code makes each account's code and name unique across calls and
        // runs.
        final String code = "acc" + Guid.next();
        final Account account = constructor.newInstance(Guid.next(), AccountType.CASH, code, "Cash " + code, "", false);
        // Null sum and date are stored as given, for accounts without an opening balance.
        account.setStartBalanceSum(sum);
        account.setStartBalanceDate(opening);
        return account;
    }

    private static BigDecimal balance(Account account) {
        // Balance at the current time, with a null department.
        return BackRpc.call(AccountingService.class, "getAccountBalanceForDepartment", new Date(), account, null);
    }
}
