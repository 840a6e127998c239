/*
 * The `consolidatedOrder` RPC service: a consolidated order saved for a business day and department is found
 * by selectConsolidatedOrder; saving another one for the same day replaces it, and deleteOnly clears the day.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ConsolidatedOrderServiceTest {

    @Test
    void savedOrderIsSelectedReplacedAndDeleted() {
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        // a day of its own in the future, after any closed period
        final Date day = new Date(System.currentTimeMillis() + 86_400_000L * ThreadLocalRandom.current().nextInt(400, 4000));
        final Method save = op(ConsolidatedOrderService.class, "saveConsolidatedOrderDocument");
        final Method select = op(ConsolidatedOrderService.class, "selectConsolidatedOrder");

        final ConsolidatedOrderDocument first = new ConsolidatedOrderDocument(day, "p10-co-1", department);
        ConfigRpc.call(save, arg(save, "document", first), arg(save, "deleteOnly", false));
        final ConsolidatedOrderDocument second = new ConsolidatedOrderDocument(day, "p10-co-2", department);
        ConfigRpc.call(save, arg(save, "document", second), arg(save, "deleteOnly", false));

        final ConsolidatedOrderDocument selected = ConfigRpc.awaitCall(
                (ConsolidatedOrderDocument d) -> d != null && d.getId().equals(second.getId()), select,
                arg(select, "date", day), arg(select, "departmentTo", department));
        assertEquals(second.getId(), selected == null ? null : selected.getId());

        ConfigRpc.call(save, arg(save, "document", second), arg(save, "deleteOnly", true));
        assertNull(ConfigRpc.awaitCall(d -> d == null, select, arg(select, "date", day), arg(select, "departmentTo", department)));
    }
}
