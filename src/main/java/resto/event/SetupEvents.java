/*
 * Records venue setup changes as audit events (the events journal): groups and their main cash
 * register, restaurant sections and their table schemas, product overrides, auto-additions and
 * venue settings. Each fire method builds a UserEvent of a fixed type and saves it at once.
 */
package resto.event;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.config.tableseditor.RestaurantSectionSchema;
import resto.front.CafeSetup;
import resto.front.autoAdditionSettings.AutoAdditionSettingsItem;

/**
 * It has only static methods and a private constructor, so it is never instantiated and callers
 * use the fire methods directly.
 */
public class SetupEvents implements UserEventFactory {

    private SetupEvents() {
    }

    /**
     * Each call makes a fresh builder, so no event state is shared between fire calls.
     */
    @NotNull
    private static UserEventBuilder event(@NotNull String eventType) {
        return new UserEventBuilder(eventType);
    }

    /**
     * Group, section and schema events each carry exactly one attribute, keyed group, section or
     * schema, whose value is the object passed in.
     */
    private static void fireGroupEvent(@NotNull String eventType, @NotNull Group group) {
        event(eventType).setAttribute("group", group).getEvent().save();
    }

    private static void fireSectionEvent(@NotNull String eventType, @NotNull RestaurantSection section) {
        event(eventType).setAttribute("section", section).getEvent().save();
    }

    private static void fireSchemaEvent(@NotNull String eventType, @NotNull RestaurantSectionSchema schema) {
        event(eventType).setAttribute("schema", schema).getEvent().save();
    }

    /**
     * The item itself is not attached: its product is stored, and its quantity goes under the key
     * amount. getEvent().save() writes the event as soon as it is built.
     */
    private static void fireAutoAdditionEvent(@NotNull String eventType, @NotNull AutoAdditionSettingsItem item) {
        event(eventType)
                .setAttribute("product", item.getProduct())
                .setAttribute("amount", item.getQuantity())
                .getEvent().save();
    }

    public static void fireCafeGroupCreated(Group group) {
        fireGroupEvent("cafeGroupCreated", group);
    }

    public static void fireCafeGroupUpdated(Group group) {
        fireGroupEvent("cafeGroupUpdated", group);
    }

    public static void fireCafeGroupDeleted(Group group) {
        fireGroupEvent("cafeGroupDeleted", group);
    }

    public static void fireCafeGroupRestored(Group group) {
        fireGroupEvent("cafeGroupRestored", group);
    }

    public static void fireCafeGroupMainCashChanged(Group group) {
        fireGroupEvent("cafeGroupMainCashChanged", group);
    }

    /**
     * This carries the same group attribute as the other group events, so only the type string
     * tells this case apart.
     */
    public static void fireCafeGroupMainCashNotPresent(Group group) {
        fireGroupEvent("cafeGroupMainCashNotPresent", group);
    }

    public static void fireSectionAdded(RestaurantSection section) {
        fireSectionEvent("cafeSectionAdded", section);
    }

    public static void fireCafeSectionUpdated(RestaurantSection section) {
        fireSectionEvent("cafeSectionUpdated", section);
    }

    public static void fireCafeSectionDeleted(RestaurantSection section) {
        fireSectionEvent("cafeSectionDeleted", section);
    }

    /**
     * It is saved with the type cafeSectionRestored, which follows the other section types rather
     * than this method's longer name.
     */
    public static void fireCafeRestaurantSectionRestored(RestaurantSection section) {
        fireSectionEvent("cafeSectionRestored", section);
    }

    public static void fireSchemaCreated(RestaurantSectionSchema schema) {
        fireSchemaEvent("sectionSchemaCreated", schema);
    }

    public static void fireSchemaUpdated(RestaurantSectionSchema schema) {
        fireSchemaEvent("sectionSchemaUpdated", schema);
    }

    public static void fireSchemaDeleted(RestaurantSectionSchema schema) {
        fireSchemaEvent("sectionSchemaDeleted", schema);
    }

    /**
     * Both product override events carry only the product; the group or section it was overridden
     * for is not attached.
     */
    public static void fireProductOverrideCafeGroup(Product product) {
        event("productOverrideCafeGroup").setAttribute("product", product).getEvent().save();
    }

    public static void fireProductOverrideCafeSection(Product product) {
        event("productOverrideCafeSection").setAttribute("product", product).getEvent().save();
    }

    public static void fireAutoAdditionSettingsCreated(AutoAdditionSettingsItem item) {
        fireAutoAdditionEvent("autoAdditionSettingsCreated", item);
    }

    public static void fireAutoAdditionSettingsEdited(AutoAdditionSettingsItem item) {
        fireAutoAdditionEvent("autoAdditionSettingsEdited", item);
    }

    public static void fireAutoAdditionSettingsDeleted(AutoAdditionSettingsItem item) {
        fireAutoAdditionEvent("autoAdditionSettingsDeleted", item);
    }

    /**
     * The whole CafeSetup goes in as the cafe attribute; no list of the changed settings is
     * attached.
     */
    public static void fireCafeSettingsUpdated(CafeSetup cafe) {
        event("cafeSettingsUpdated").setAttribute("cafe", cafe).getEvent().save();
    }

    /**
     * It is saved with the type loyaltySettingsUpdated and no attributes are set on it.
     */
    public static void fireIikoCard51SettingsUpdated() {
        event("loyaltySettingsUpdated").getEvent().save();
    }
}
