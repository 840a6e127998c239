/*
 * The `preparedRegister` RPC service: a register built for a department and an order of a dish (whose
 * assembly chart takes 0.5 of a semi-finished product, which takes 0.2 kg of a goods) and of a goods is
 * numbered, addressed to the department and lists the dish and the semi-finished product it needs, leaving
 * the goods out.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ProductsAssemblyChartServiceTest;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class PreparedRegisterServiceTest {

    @Test
    void registerListsPreparedProductsOfOrder() {
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-prep-dish");
        final Product semi = StoreRpc.newProduct(ProductType.PREPARED, "p10-prep-semi");
        final Product goods = StoreRpc.newGoods("p10-prep");
        ProductsAssemblyChartServiceTest.saveChart(dish, semi, "0.5");
        ProductsAssemblyChartServiceTest.saveChart(semi, goods, "0.2");
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Method create = op(PreparedRegisterService.class, "createPreparedRegisterDocument");
        final PreparedRegisterDocument document = ConfigRpc.call(create, arg(create, "date", new Date()),
                arg(create, "departmentTo", department),
                arg(create, "incomingMap", Map.of(dish, new BigDecimal("4"), goods, BigDecimal.TEN)));
        assertFalse(document.getDocumentNumber().isEmpty());
        assertEquals(department.getId(), document.getDepartmentTo().getId());
        final Map<Object, BigDecimal> amounts = document.getItems().stream()
                .collect(Collectors.toMap(item -> item.getProduct().getId(), PreparedRegisterItem::getAmount));
        assertEquals(2, amounts.size(), String.valueOf(amounts));
        assertEquals(0, new BigDecimal("4").compareTo(amounts.get(dish.getId())), String.valueOf(amounts));
        assertEquals(0, new BigDecimal("2").compareTo(amounts.get(semi.getId())), String.valueOf(amounts));
    }
}
