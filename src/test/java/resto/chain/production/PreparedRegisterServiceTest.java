/*
 * The `preparedRegister` RPC service: a register built for a department and an order of goods (which can
 * have no assembly chart) is numbered, addressed to the department and leaves the goods out.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.P10Rpc;
import resto.core.RestoServiceLocator;
import resto.back.store.Product;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class PreparedRegisterServiceTest {

    @Test
    void registerOfGoodsOrderHasNoItems() {
        final Product goods = StoreRpc.newGoods("p10-prep");
        final DepartmentEntity department = P10Rpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Method create = op(PreparedRegisterService.class, "createPreparedRegisterDocument");
        final PreparedRegisterDocument document = P10Rpc.call(create, arg(create, "date", new Date()),
                arg(create, "departmentTo", department), arg(create, "incomingMap", Map.of(goods, BigDecimal.TEN)));
        assertNotNull(document.getDocumentNumber());
        assertEquals(department.getId(), document.getDepartmentTo().getId());
        assertTrue(document.getItems().isEmpty(), String.valueOf(document.getItems()));
    }
}
