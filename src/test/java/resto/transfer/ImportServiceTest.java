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

import static org.junit.jupiter.api.Assertions.assertEquals;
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
}
