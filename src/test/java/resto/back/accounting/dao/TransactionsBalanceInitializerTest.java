/*
 * TransactionsBalanceInitializer, as the weekly database task runs it (calculateSummarizedTransactions): the
 * transactions dated before the period start are summed per month into ATransactionSum, and the flag of a
 * running recalculation is cleared afterwards.
 */
package resto.back.accounting.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingService;
import resto.back.accounting.AccountingServiceTest;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Moves the account's opening transaction into the past with direct SQL and runs the summarizing
 * task. The finally block undoes these changes for the shared database.
 */
class TransactionsBalanceInitializerTest {

    /**
     * Counts summary rows for one account and month start that hold exactly 70. The column name
     * "sum" is quoted so it is read as an identifier.
     */
    private static final String SUMS = "SELECT COUNT(*) FROM ATransactionSum WHERE account = ? AND dateFrom = ? AND \"sum\" = 70";

    @Test
    void sumsTransactionsBeforePeriodStartByMonth() throws Exception {
        BackRpc.fixture();
        final Date opening = new Date();
        final Account account = BackRpc.call(AccountingService.class, "createAccount",
                new ByValue<>(AccountingServiceTest.newCashAccount(new BigDecimal("70"), opening)), false,
                opening, new BigDecimal("70"));
        BackRpc.awaitFlush();
        // The id is bound as java.util.UUID for the SQL parameters.
        final UUID accountId = UUID.fromString(account.getId().toString());
        // the opening transaction is moved in the database to the month before the period start
        final LocalDate month = DateUtils.toLocalDate(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate())
                .withDayOfMonth(1).minusMonths(1);
        try {
            // The transaction is dated on the 4th day of the month before the period start. For
            // example, a period start of 15 March gives month = 1 February and a date of 4
            // February 00:00.
            execute("UPDATE AccountingTransaction SET date = ? WHERE to_account = ?",
                    Timestamp.valueOf(month.plusDays(3).atStartOfDay()), accountId);

            TransactionsBalanceInitializer.calculateSummarizedTransactions();

            assertFalse(TransactionsBalanceInitializer.isRecalculationInProgress());
            // The summary row of that month must be keyed by the month's first day, as
            // java.sql.Date, and hold the opening sum of 70.
            assertEquals(1, BackRpc.awaitCount(SUMS, accountId, java.sql.Date.valueOf(month)));
        } finally {
            // Removes the rows the task wrote for the account and restores the transaction's
            // original date, whether or not the assertions passed.
            execute("DELETE FROM ATransactionBalance WHERE account = ?", accountId);
            execute("DELETE FROM ATransactionSum WHERE account = ?", accountId);
            execute("UPDATE AccountingTransaction SET date = ? WHERE to_account = ?", new Timestamp(opening.getTime()),
                    accountId);
        }
    }

    private static void execute(String sql, Object... params) throws SQLException {
        // Opens a new connection on every call, to the fixture's database, with the fixture's
        // credentials. Try-with-resources closes the statement and the connection.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/"
                + BackRpc.fixture().getDbName(), ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }
}
