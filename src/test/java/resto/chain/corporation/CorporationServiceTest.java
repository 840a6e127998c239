/*
 * The `corporation` RPC service on a restaurant server: the corporate hierarchy DbSetup made (corporation,
 * legal person, department of this server), the department's stores and codes, and the rule that the
 * server's own hierarchy is only updated with the ids of its own members.
 */
package resto.chain.corporation;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Reads go through ConfigRpc.read and RPC calls through ConfigRpc.call, with op giving the service
 * Method and arg binding a value to one of its parameter names.
 */
class CorporationServiceTest {

    @Test
    void readsHierarchyStoresAndDepartmentCodes() {
        // The server's own department, read from ReplicationDao, is the reference that the service
        // answers are checked against.
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final CorporatedHierarchy hierarchy = ConfigRpc.call(op(CorporationService.class, "getRMSCorporatedHierarchy"));
        assertNotNull(hierarchy);
        assertEquals(department.getId(), hierarchy.getDepartment().getId());
        assertNotNull(hierarchy.getCorporation());

        final Method getStores = op(CorporationService.class, "getStores");
        // The department from the hierarchy is passed back in, and it must have at least one
        // store.
        final List<?> stores = ConfigRpc.call(getStores, arg(getStores, "department", department));
        assertFalse(stores.isEmpty());

        final Map<?, ?> ids = ConfigRpc.call(op(CorporationService.class, "getDepartmentsAndStoresIds"));
        // A coarse check: the department id only has to occur somewhere in the printed values of
        // the id map.
        assertTrue(ids.values().toString().contains(department.getId().toString()), String.valueOf(ids));
    }

    @Test
    void ownHierarchyIsUpdatedOnlyWithItsOwnIds() {
        final Method update = op(CorporationService.class, "updateRMSCorporatedHierarchy");
        // The hierarchy is built for this server's own department, so the update below carries
        // only ids of its own members.
        final CorporatedHierarchy hierarchy = ConfigRpc.read(() ->
                CorporatedHierarchy.newInstanceFor(RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment()));
        // nanoTime makes the address new on every run, so the later assertion cannot pass on a
        // value left by an earlier run.
        final String address = "p10 street " + System.nanoTime();
        final DepartmentEntity department = ConfigRpc.read(() -> {
            // Deep-cloned so that changing the address touches only the copy sent in the update,
            // never the hierarchy's own department object.
            final DepartmentEntity copy = EntityUtil.deepClone(hierarchy.getDepartment());
            copy.setAddress(address);
            return copy;
        });
        ConfigRpc.call(update, arg(update, "corporation", ByValue.wrap(hierarchy.getCorporation())),
                arg(update, "jurPerson", ByValue.wrap(hierarchy.getJurPerson())),
                arg(update, "department", ByValue.wrap(department)));
        // The department is read again by id after the call, so the check sees the stored address;
        // the lambda returns null because read needs a result.
        ConfigRpc.read(() -> {
            assertEquals(address, ConfigRpc.em().getStrict(DepartmentEntity.class, department.getId()).getAddress());
            return null;
        });

        // A legal person with a fresh random id, under the same corporation, is not a member of
        // this server's hierarchy.
        final JurPerson other = ConfigRpc.read(() -> new JurPerson(Guid.next(), "p10 stranger", hierarchy.getCorporation()));
        // The same update, now carrying the foreign legal person, must fail.
        ConfigRpc.callFailing("corporation", "updateRMSCorporatedHierarchy",
                arg(update, "corporation", ByValue.wrap(hierarchy.getCorporation())),
                arg(update, "jurPerson", ByValue.wrap(other)),
                arg(update, "department", ByValue.wrap(department)));
    }
}
