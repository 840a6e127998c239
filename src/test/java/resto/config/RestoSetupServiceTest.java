/*
 * The `restoSetup` RPC service: a new group is stored with the server's department, gets a new section, the section
 * a new table and the group a new point of sale, and deleting the group deletes its section and point of sale; the
 * delivery restrictions, auto-assign, delivery confirmation and auto-addition settings records of a new database
 * take the values sent; server properties saved to the server's settings file are read back from the file, and a
 * property that cannot change while the server runs is refused when applied at once; the venue image sent again
 * under its own id is kept.
 */
package resto.config;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.images.SavedImageRequest;
import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.XMLConverter;
import resto.front.autoAdditionSettings.AutoAdditionSettings;
import resto.front.autoAdditionSettings.AutoAdditionSettingsItem;
import resto.front.autoAdditionSettings.AutoAdditionType;
import resto.front.delivery.ActionOnValidationRejection;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ServerInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;
import static resto.front.FrontRpc.newEntity;
import static resto.front.FrontRpc.withField;

/**
 * Each test works against the one running server through ConfigRpc and gives what it creates a
 * name unique to the run (a UUID or System.nanoTime suffix), so repeated runs against the same
 * database do not meet records left by earlier runs.
 */
class RestoSetupServiceTest {

    /** A new entity named as the client names it, built as the client's converter builds it. */
    private static <T extends LocalizableNamePersistedEntity> T named(Class<T> cls, String name) {
        // The id comes from Guid.next() on the client side, so the test knows each entity's id
        // before sending it and can later look the server's copy up by that id.
        return withField(newEntity(cls, Guid.next()), "name", new LocalizableValue(name));
    }

    /**
     * Reads the server's stored copy inside a read transaction, so assertions check what the
     * service persisted and not the object the test built and sent.
     */
    private static <T extends LocalizableNamePersistedEntity> T stored(Class<T> cls, Guid id) {
        return ConfigRpc.read(() -> ConfigRpc.em().getStrict(cls, id));
    }

    /** Sends the auto-addition settings through the operation and returns their first item as stored. */
    private static AutoAdditionSettingsItem autoAddition(String operation, AutoAdditionSettings settings,
                                                         AutoAdditionSettingsItem item) {
        // The create, edit and delete operations take the same two parameter names, which lets
        // this one helper drive all three.
        final Method autoAdditionOp = op(RestoSetupService.class, operation);
        ConfigRpc.call(autoAdditionOp, arg(autoAdditionOp, "autoAdditionSettings", ByValue.wrap(settings)),
                arg(autoAdditionOp, "autoAdditionSettingsItem", item));
        // Returns item 0 of the stored singleton, which matches the single item each caller puts
        // into its settings.
        return ConfigRpc.read(() -> ConfigRpc.em().getSingleton(AutoAdditionSettings.class).getItems().get(0));
    }

    @Test
    void setsUpGroupWithSectionTableAndPointOfSale() {
        final String name = "p10-group-" + UUID.randomUUID();
        final Group group = withField(named(Group.class, name), "serviceMode", GroupServiceMode.TABLE_SERVICE);
        final Method addGroup = op(RestoSetupService.class, "addGroup");
        // addGroup answers Boolean.TRUE, and the assertion relies on that exact value.
        assertEquals(Boolean.TRUE, ConfigRpc.call(addGroup, arg(addGroup, "group", ByValue.wrap(group))));
        assertEquals(name, stored(Group.class, group.getId()).getName());
        assertEquals(ConfigRpc.read(() -> ServerInstance.getCurrent().getRmsDepartment()).getId(),
                stored(Group.class, group.getId()).getDepartment().getId());

        // The section refers to the group through its field and is also sent with the groupId
        // argument of addRestorauntSection.
        final RestaurantSection section = withField(named(RestaurantSection.class, name + " hall"), "group", group);
        final Method addSection = op(RestoSetupService.class, "addRestorauntSection");
        assertEquals(Boolean.TRUE, ConfigRpc.call(addSection, arg(addSection, "groupId", group.getId()),
                arg(addSection, "restorauntSection", ByValue.wrap(section))));

        final Table table = withField(named(Table.class, "Table 7"), "num", 7);
        final Method refreshSection = op(RestoSetupService.class, "refreshSectionProperties");
        ConfigRpc.call(refreshSection,
                arg(refreshSection, "valSection", ByValue.wrap(stored(RestaurantSection.class, section.getId()))),
                arg(refreshSection, "changedCpt", Map.of()), arg(refreshSection, "deletedTbl", List.of()),
                arg(refreshSection, "changedTbl", List.of()),
                arg(refreshSection, "newTbl", List.of(ByValue.wrap(table))),
                arg(refreshSection, "restoredTbl", List.of()),
                arg(refreshSection, "waiterCanOpenOthersOrders", true),
                arg(refreshSection, "roundTablesInSectionSchema", false));

        final PointOfSale pointOfSale = named(PointOfSale.class, name + " cash");
        final Method refreshGroup = op(RestoSetupService.class, "refreshGroupProperties");
        // As with the section, only newPos carries anything, so the single point of sale is the
        // only addition to the group.
        ConfigRpc.call(refreshGroup, arg(refreshGroup, "valGroup", ByValue.wrap(stored(Group.class, group.getId()))),
                arg(refreshGroup, "deletedCpt", List.of()), arg(refreshGroup, "changedCpt", Map.of()),
                arg(refreshGroup, "newCpt", Map.of()), arg(refreshGroup, "deletedPos", List.of()),
                arg(refreshGroup, "changedPos", List.of()),
                arg(refreshGroup, "newPos", List.of(ByValue.wrap(pointOfSale))),
                arg(refreshGroup, "restoredPos", List.of()));
        // All checks run in one read and walk from the stored group to its sections and tables;
        // the lambda returns null only because read needs a value.
        ConfigRpc.read(() -> {
            final Group saved = ConfigRpc.em().getStrict(Group.class, group.getId());
            final RestaurantSection hall = saved.getRestaurantSections().iterator().next();
            assertEquals(List.of(section.getId()),
                    saved.getRestaurantSections().stream().map(RestaurantSection::getId).toList());
            assertEquals(List.of(7), hall.getTables().stream().map(Table::getNum).toList());
            assertTrue(hall.isWaiterCanOpenOthersOrders());
            assertEquals(List.of(name + " cash"), saved.getPointsOfSale().stream().map(PointOfSale::getName).toList());
            return null;
        });

        final Method deleteGroup = op(RestoSetupService.class, "deleteGroup");
        // deleteGroup gets the stored group, and the checks after it expect the group, its section
        // and its point of sale to be still readable but flagged deleted.
        ConfigRpc.call(deleteGroup, arg(deleteGroup, "group", stored(Group.class, group.getId())));
        ConfigRpc.read(() -> {
            assertTrue(ConfigRpc.em().getStrict(Group.class, group.getId()).isDeleted());
            assertTrue(ConfigRpc.em().getStrict(RestaurantSection.class, section.getId()).isDeleted());
            assertTrue(ConfigRpc.em().getStrict(PointOfSale.class, pointOfSale.getId()).isDeleted());
            return null;
        });
    }

    @Test
    void deliverySettingsRecordsTakeValuesSent() {
        // Deep-cloning the stored singleton gives a copy the test can change and send back without
        // touching the server's own object.
        final DeliveryRestrictions restrictions = ConfigRpc.read(() -> XMLConverter.INSTANCE.deepClone(
                ByValue.wrap(ConfigRpc.em().getSingleton(DeliveryRestrictions.class)), false).value());
        // The original duration is kept so the test can check the change and then send the old
        // value back at the end.
        final long duration = restrictions.getDefaultDeliveryDurationInMinutes();
        restrictions.setDefaultDeliveryDurationInMinutes(duration + 77);
        final AutoAssignDeliveryTerminalSettings autoAssign = new AutoAssignDeliveryTerminalSettings();
        autoAssign.setAutoAssignExternalDeliveries(true);
        autoAssign.setActionOnValidationRejection(ActionOnValidationRejection.REJECT);
        final Method restrictionsOp = op(RestoSetupService.class, "updateDeliveryRestrictions");
        ConfigRpc.call(restrictionsOp, arg(restrictionsOp, "deliveryRestrictions", ByValue.wrap(restrictions)),
                arg(restrictionsOp, "autoAssignSettings", ByValue.wrap(autoAssign)));

        final DeliveryConfirmationSettings confirmation = new DeliveryConfirmationSettings();
        confirmation.setConfirmationEnabled(true);
        confirmation.setConfirmAllowedIntervalInMinutes(90);
        confirmation.setConfirmPaidOrdersCountNeeded(3);
        confirmation.setSumLimitation(true);
        confirmation.setSumLimit(new BigDecimal("500"));
        confirmation.setForbidForCityPhone(true);
        confirmation.setAddressComparsionMode(DeliveryConfirmationAddressComparsionMode.COMPARE_FLAT);
        final Method confirmationOp = op(RestoSetupService.class, "updateDeliveryConfirmationSettings");
        ConfigRpc.call(confirmationOp, arg(confirmationOp, "deliveryConfirmationSettings", ByValue.wrap(confirmation)));

        final Product added = StoreRpc.newGoods("auto-added");
        final Product initiator = StoreRpc.newGoods("auto-initiator");
        // One item: the added product, counted per guest, quantity 2, set off by the one initiator
        // product.
        final AutoAdditionSettingsItem item = new AutoAdditionSettingsItem(added, AutoAdditionType.PER_GUEST,
                new BigDecimal("2"), Set.of(initiator));
        final AutoAdditionSettings autoAddition = new AutoAdditionSettings();
        autoAddition.getItems().add(item);
        // Create, edit and delete go through the same helper, each returning item 0 as stored
        // afterwards.
        final AutoAdditionSettingsItem created = autoAddition("createAutoAdditionSettings", autoAddition, item);
        assertEquals(added.getId(), created.getProduct().getId());
        assertEquals(AutoAdditionType.PER_GUEST, created.getAutoAdditionType());
        // BigDecimal is compared with compareTo because equals also compares scale: 2 and 2.00 are
        // equal by compareTo but not by equals.
        assertEquals(0, new BigDecimal("2").compareTo(created.getQuantity()));
        assertEquals(Set.of(initiator.getId()),
                created.getInitiatorProducts().stream().map(Product::getId).collect(Collectors.toSet()));
        // The same item object is changed and sent again, so the edit refers to the item the
        // create stored.
        item.setQuantity(new BigDecimal("3"));
        final AutoAdditionSettingsItem edited = autoAddition("editAutoAdditionSettings", autoAddition, item);
        assertEquals(0, new BigDecimal("3").compareTo(edited.getQuantity()));
        // Deletion is sent as the item flagged deleted, and the stored item is expected to remain
        // with its flag set.
        item.setDeleted(true);
        assertTrue(autoAddition("deleteAutoAdditionSettings", autoAddition, item).isDeleted());

        ConfigRpc.read(() -> {
            final EntityManager em = ConfigRpc.em();
            assertEquals(duration + 77,
                    em.getSingleton(DeliveryRestrictions.class).getDefaultDeliveryDurationInMinutes());
            final AutoAssignDeliveryTerminalSettings savedAutoAssign =
                    em.getSingleton(AutoAssignDeliveryTerminalSettings.class);
            assertTrue(savedAutoAssign.isAutoAssignExternalDeliveries());
            assertEquals(ActionOnValidationRejection.REJECT, savedAutoAssign.getActionOnValidationRejection());
            final DeliveryConfirmationSettings saved = em.getSingleton(DeliveryConfirmationSettings.class);
            assertTrue(saved.isConfirmationEnabled() && saved.isSumLimitation() && saved.isForbidForCityPhone());
            assertEquals(90, saved.getConfirmAllowedIntervalInMinutes());
            assertEquals(3, saved.getConfirmPaidOrdersCountNeeded());
            assertEquals(0, new BigDecimal("500").compareTo(saved.getSumLimit()));
            assertEquals(DeliveryConfirmationAddressComparsionMode.COMPARE_FLAT, saved.getAddressComparsionMode());
            return null;
        });
        // the settings of the new database again, for the other tests of the server
        restrictions.setDefaultDeliveryDurationInMinutes(duration);
        // The auto-assign and confirmation records are sent back as newly constructed objects,
        // holding only their default values.
        ConfigRpc.call(restrictionsOp, arg(restrictionsOp, "deliveryRestrictions", ByValue.wrap(restrictions)),
                arg(restrictionsOp, "autoAssignSettings", ByValue.wrap(new AutoAssignDeliveryTerminalSettings())));
        ConfigRpc.call(confirmationOp, arg(confirmationOp, "deliveryConfirmationSettings",
                ByValue.wrap(new DeliveryConfirmationSettings())));
    }

    @Test
    void savesServerPropertyToFileAndReadsItBack() {
        // System.nanoTime makes the property name unique to the run, so the values read back
        // cannot come from an earlier run.
        final String name = "p10-test-property-" + System.nanoTime();
        final Method set = op(RestoSetupService.class, "setServerProperty");
        // applyImmediate false with saveToFile true only writes the value to the settings file.
        ConfigRpc.call(set, arg(set, "name", name), arg(set, "value", "v1"), arg(set, "applyImmediate", false),
                arg(set, "saveToFile", true));
        final Method getSaved = op(RestoSetupService.class, "getSavedServerProperty");
        // loadFromMemory false makes the lookup read the file, so getting v1 back shows the write
        // reached the file.
        assertEquals("v1", ConfigRpc.call(getSaved, arg(getSaved, "name", name), arg(getSaved, "loadFromMemory", false)));

        final Method getAll = op(RestoSetupService.class, "getServerProperties");
        // Only the presence of the key is asserted; the message shows the whole map when it is
        // missing.
        final Map<String, String> values = ConfigRpc.call(getAll, arg(getAll, "propertyNames", List.of(name)));
        assertTrue(values.containsKey(name), String.valueOf(values));
    }

    @Test
    void refusesToApplyPropertyThatCannotChangeOnline() {
        final Method set = op(RestoSetupService.class, "setServerProperty");
        // callFailing returns the raw response body; a made-up property name with applyImmediate
        // true is refused, and the body then holds a success element set to false.
        final String body = ConfigRpc.callFailing("restoSetup", "setServerProperty",
                arg(set, "name", "p10-unknown-" + System.nanoTime()), arg(set, "value", "x"),
                arg(set, "applyImmediate", true), arg(set, "saveToFile", false));
        assertTrue(body.contains("<success>false</success>"), body);
    }

    @Test
    void restoImageSentAgainUnderItsIdIsKept() {
        // A fresh id, so both calls address an image no earlier run has stored.
        final Guid imageId = Guid.next();
        final Method set = op(RestoSetupService.class, "setRestoImage");
        ConfigRpc.call(set, arg(set, "imageDto", new SavedImageRequest(imageId, "AQID", "p10 venue image")));
        ConfigRpc.call(set, arg(set, "imageDto", new SavedImageRequest(imageId, "BAUG", "p10 venue image")));
        // The synchronizer is flushed before the read so that the read sees what both calls wrote.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        final Method get = op(RestoSetupService.class, "getRestoImage");
        assertEquals("BAUG", ConfigRpc.call(get, arg(get, "imageId", imageId)));
    }
}
