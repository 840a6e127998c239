/*
 * RPC service "purchasingReport": the purchasing report of a period without incoming invoices is empty.
 */
package resto.back.reports.purchasing;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.store.Store;
import resto.front.User;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.server;

class PurchasingReportServiceTest {

    @Test
    void reportOfAPeriodWithoutInvoices() {
        server();
        final Date to = new Date();
        final Collection<PurchasingReportRecord> records = call(new TypeToken<Collection<PurchasingReportRecord>>() {}.getType(),
                "purchasingReport", "buildReport", arg("dateFrom", Date.class, new Date(to.getTime() - DateUtils.MILLIS_PER_DAY)),
                arg("dateTo", Date.class, to), arg("suppliers", new TypeToken<Set<User>>() {}.getType(), null),
                arg("stores", new TypeToken<Set<Store>>() {}.getType(), null));
        assertTrue(records.isEmpty(), records.toString());
    }
}
