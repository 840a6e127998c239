/*
 * The `import` RPC service: mapping elements of an external system are imported and read back by transfer
 * type and element type; deleted mappings are no longer listed. Menu groups are saved parents first, and an
 * R-Keeper dish sold with a link to a modifier group absent from the menu is still imported. An imported
 * user without name parts is named only when it has no name yet. Local ids that clash with stored ones are
 * refused when the caller asks for them to be validated.
 */
package resto.transfer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.config.ConfigRpc;
import resto.db.ByValue;
import resto.db.Guid;
import resto.front.User;
import resto.transfer.employees.ExternalUser;
import resto.transfer.menu.ExternalMenuGroup;
import resto.transfer.rkeeper.RKeeperItem;
import resto.transfer.rkeeper.RKeeperMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * The import methods are called through ConfigRpc, and entities are read through ConfigRpc.read.
 */
class ImportServiceTest {

    @Test
    void importsListsAndDeletesMappings() {
        // A transfer type that is new on every run ensures that each list below holds only this
        // test's elements.
        final String transferType = "p10-" + UUID.randomUUID();
        // The element maps a new local id of type "Product" to the external id "ext-1".
        final MappingElement element = new MappingElement(Guid.next(), transferType, "Product", Guid.next(), "ext-1");
        final Method importOp = op(ImportService.class, "importMappingElements");
        ConfigRpc.call(importOp, arg(importOp, "mappingElements", List.of(ByValue.wrap(element))));

        final Method list = op(ImportService.class, "getMappingElements");
        final List<MappingElement> found = ConfigRpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", List.of("Product")));
        // Exactly one element is expected, because the transfer type is unique to this run.
        assertEquals(1, found.size(), String.valueOf(found));
        assertEquals("ext-1", found.get(0).getExternalElementId());
        // The same transfer type filtered by the type "User" gives nothing, which shows the
        // element-type filter applies.
        assertTrue(((List<?>) ConfigRpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", List.of("User")))).isEmpty());

        final Method delete = op(ImportService.class, "deleteMappingElements");
        ConfigRpc.call(delete, arg(delete, "mappingElements", found));
        // After the delete, the query with a null element-type list also finds nothing.
        assertTrue(((List<?>) ConfigRpc.call(list, arg(list, "transferType", transferType),
                arg(list, "elementTypes", null))).isEmpty());
    }

    @Test
    void refusesClashingLocalIdsWhenAskedToValidate() {
        // At least two users must already be stored, or get(1) throws.
        final List<User> users = ConfigRpc.read(() -> new ArrayList<>(ConfigRpc.em().getAll(User.class)));
        final User taken = users.get(0);
        final User other = users.get(1);
        final int takenLocalId = ConfigRpc.read(taken::getLocalId);
        final int otherLocalId = ConfigRpc.read(other::getLocalId);
        final Method setLocalIds = op(ImportService.class, "setLocalIds");
        // The call tries to give the second user the first user's local id. With
        // validateUniqueness set, callFailing expects the call to be refused.
        ConfigRpc.callFailing("import", "setLocalIds", arg(setLocalIds, "newLocalIds", Map.of(other, takenLocalId)),
                arg(setLocalIds, "validateUniqueness", true));
        // The user is re-read by id, which confirms the refused call left the stored local id
        // unchanged.
        assertEquals(otherLocalId, (int) ConfigRpc.read(() -> ConfigRpc.em().get(User.class, other.getId()).getLocalId()));
        // Setting a user to its own current local id is no clash, so this call succeeds.
        ConfigRpc.call(setLocalIds, arg(setLocalIds, "newLocalIds", Map.of(other, otherLocalId)),
                arg(setLocalIds, "validateUniqueness", true));
    }

    @Test
    void namesOnlyANamelessNewUserByItsId() {
        // Only the first argument is set, and every other one is null, so the user has no name
        // parts.
        final ExternalUser nameless = new ExternalUser("17", null, null, null, null, null, null, null, null, null, null);
        final User created = ConfigRpc.read(() -> {
            final User user = new User(Guid.next());
            ExternalUser.fillUserAttributes(nameless, user);
            return user;
        });
        // A new user without a name still ends up with a non-blank name.
        assertFalse(created.getName() == null || created.getName().isBlank(), String.valueOf(created.getName()));
        final User named = ConfigRpc.read(() -> {
            // A user that already has a name keeps it when attributes with no name parts are
            // filled in.
            final User user = new User(Guid.next(), "Anna");
            ExternalUser.fillUserAttributes(nameless, user);
            return user;
        });
        assertEquals("Anna", named.getName());
    }

    @Test
    void menuGroupsAreSortedParentsFirst() {
        final ProductGroup parent = new ProductGroup(Guid.next(), "parent", null);
        final ProductGroup child = new ProductGroup(Guid.next(), "child", parent);
        // The child is placed before its parent, with an unrelated group between them, so the sort
        // has to reorder them.
        final List<ProductGroup> groups = new ArrayList<>(List.of(child, new ProductGroup(Guid.next(), "other", null), parent));
        ExternalMenuGroup.sortBeforeSave(groups);
        // Only the relative order of parent and child is checked; where the unrelated group lands
        // is left free.
        assertTrue(groups.indexOf(parent) < groups.indexOf(child), String.valueOf(groups));
    }

    @Test
    void rkeeperSoldDishLinkedToAnAbsentModifierGroupIsImported() throws Exception {
        // The random sifr, at least 1,000,000, makes a clash with stored items unlikely. link =
        // sifr - 1 names an item that is not in the menu.
        final int sifr = ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
        final RKeeperItem dish = new RKeeperItem();
        // These fields have no setters used here, so they are set by reflection. The name and code
        // are derived from the sifr, and the price is 10.
        for (Object[] value : new Object[][]{{"sifr", sifr}, {"name", "p10-rk-" + sifr}, {"code", "rk" + sifr}, {"link", sifr - 1},
                {"price", BigDecimal.TEN}}) {
            final Field field = RKeeperItem.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(dish, value[1]);
        }
        final RKeeperMenu menu = new RKeeperMenu();
        menu.setLoadCookingPlaceFromMenu(true);
        menu.getMenuItems().put(sifr, dish);
        final Method importOp = op(ImportService.class, "importRKeeperMenuAndSales");
        final Date now = new Date();
        final ExternalOrder order = new ExternalOrder(1, 1, 0, 0, 0, now, now, 1);
        // The order sells one unit of the dish, referenced by its sifr, at a price of 10.
        order.setItems(List.of(new ExternalOrderItem(1, sifr, BigDecimal.ONE, BigDecimal.TEN)));
        // Sales are passed in, but with importSales false only the menu is imported.
        ConfigRpc.call(importOp, arg(importOp, "menu", menu), arg(importOp, "externalCafeSessions",
                List.of(new ExternalCafeSession(1, 1, now, now, 0, 0, List.of(order)))), arg(importOp, "importSales", false));
        // The dish is found by its unique name, and its modifiers must be empty since the linked
        // group does not exist.
        assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getAll(Product.class).stream()
                .anyMatch(p -> ("p10-rk-" + sifr).equals(p.getName()) && p.getModifiers().isEmpty())));
    }
}
