/*
 * The `department` RPC service: the menu change documents that `menu.createMenuChangeDocuments` makes from a
 * template (one dish) for this server's department are found by department and business day, and not on another day.
 */
package resto.chain.menu;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateInterval;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class DepartmentServiceTest {

    @Test
    void menuChangeDocumentsByDepartmentAndDay() {
        // The department is this server's own department as the replication DAO reports it,
        // fetched inside the server's executor through ConfigRpc.read.
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-dish");
        final MenuTemplate template = new MenuTemplate(Guid.next(), "p10-dep-" + UUID.randomUUID(), null);
        // The template gets a single item for the new dish; createMenuChangeDocuments later builds
        // the documents from this template.
        template.addMenuTemplateItem(new MenuTemplateItem(0, dish, null, new BigDecimal("100"), Map.of()));
        final Method save = op(MenuService.class, "saveOrUpdateMenuTemplate");
        // The template must be saved before createMenuChangeDocuments, which finds it only by
        // templateId.
        ConfigRpc.call(save, arg(save, "menuTemplate", ByValue.wrap(template)));
        final long dayMillis = 86_400_000L;
        // nextInt(400, 4000) gives 400 to 3999 days ahead, so each run most likely lands on a
        // business day of its own; for example, 500 adds 43,200,000,000 ms.
        final Date begin = new Date(System.currentTimeMillis() + dayMillis * ThreadLocalRandom.current().nextInt(400, 4000));
        final Method create = op(MenuService.class, "createMenuChangeDocuments");
        // The same date as begin and end makes the documents cover exactly one business day.
        ConfigRpc.call(create, arg(create, "templateId", template.getId()), arg(create, "departmentIds", List.of(department.getId())),
                arg(create, "beginDate", begin), arg(create, "endDate", begin), arg(create, "deletePreviousMenu", false));

        final Method find = op(DepartmentService.class, "getMenuChangeDocumentsByDepartmentAndDate");
        // awaitCall repeats the lookup every 300 ms for up to 20 s until the result is non-empty,
        // because the database read may run before the created documents are flushed.
        final Collection<TreeMenuChangeDocument> found = ConfigRpc.awaitCall((Collection<TreeMenuChangeDocument> c) -> !c.isEmpty(), find,
                arg(find, "dateInterval", new DateInterval(begin, begin)), arg(find, "departments", Set.of(department)));
        assertFalse(found.isEmpty());
        // Every document found must list this department; the collection is printed if the check
        // fails.
        assertTrue(found.stream().allMatch(d -> d.getDepartments().contains(department)), String.valueOf(found));

        // Two days before begin; for example, if begin is 500 days ahead, this is 498 days ahead.
        final Date dayBefore = new Date(begin.getTime() - 2 * dayMillis);
        final Collection<TreeMenuChangeDocument> before = ConfigRpc.call(find,
                arg(find, "dateInterval", new DateInterval(dayBefore, dayBefore)), arg(find, "departments", Set.of(department)));
        // Other documents may exist on that day, so the check covers only overlap: none of the ids
        // found for begin may turn up here.
        assertTrue(before.stream().noneMatch(d -> found.stream().anyMatch(f -> f.getId().equals(d.getId()))));
    }
}
