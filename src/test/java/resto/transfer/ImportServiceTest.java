/*
 * The `import` RPC service: mapping elements of an external system are imported and read back by transfer
 * type and element type; deleted mappings are no longer listed.
 */
package resto.transfer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.config.P10Rpc;
import resto.db.ByValue;
import resto.db.Guid;
import resto.front.User;
import resto.transfer.employees.ExternalUser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ImportServiceTest {

    @Test
    void importsListsAndDeletesMappings() {
        final String transferType = "p10-" + UUID.randomUUID();
        final MappingElement element = new MappingElement(Guid.next(), transferType, "Product", Guid.next(), "ext-1");
        final Method importOp = op(ImportService.class, "importMappingElements");
        P10Rpc.call(importOp, arg(importOp, "mappingElements", List.of(ByValue.wrap(element))));

        final Method list = op(ImportService.class, "getMappingElements");
        final List<MappingElement> found = P10Rpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", List.of("Product")));
        assertEquals(1, found.size(), String.valueOf(found));
        assertEquals("ext-1", found.get(0).getExternalElementId());
        assertTrue(((List<?>) P10Rpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", List.of("User")))).isEmpty());

        final Method delete = op(ImportService.class, "deleteMappingElements");
        P10Rpc.call(delete, arg(delete, "mappingElements", found));
        assertTrue(((List<?>) P10Rpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", null))).isEmpty());
    }

    @Test
    void namesOnlyANamelessNewUserByItsId() {
        final ExternalUser nameless = new ExternalUser("17", null, null, null, null, null, null, null, null, null, null);
        final User created = P10Rpc.read(() -> {
            final User user = new User(Guid.next());
            ExternalUser.fillUserAttributes(nameless, user);
            return user;
        });
        assertFalse(created.getName() == null || created.getName().isBlank(), String.valueOf(created.getName()));
        final User named = P10Rpc.read(() -> {
            final User user = new User(Guid.next(), "Anna");
            ExternalUser.fillUserAttributes(nameless, user);
            return user;
        });
        assertEquals("Anna", named.getName());
    }
}
