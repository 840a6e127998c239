/*
 * Protocol versions this server speaks for each kind of exchange with the cloud service; getName
 * is the version name reported to the cloud service.
 */
package resto.iikonet.protocol;

import org.jetbrains.annotations.NotNull;

public enum IikoBizExchangeProtocols implements IikoBizProtocol {
    DELIVERY_ORDERS("deliveryOrdersV1"),
    DELIVERY_SETTINGS("deliverySettingsV1"),
    MOBILE_DELIVERY("mobileDeliveryV1"),
    ORGANIZATION_USERS("organizationUsersV1"),
    PAYMENT_TYPES("paymentTypesV1"),
    STOP_LISTS("stopListsV1"),
    CUSTOMERS_EXCHANGE("customersExchangeV1"),
    NOMENCLATURE_EXPORT("nomenclatureExportV1"),
    CITY_EXPORT("cityExportV1"),
    RMS_SETTINGS("rmsSettingsV1"),
    OLAPS("olapsV1"),
    RABBIT_MQ("rabbitMqV1"),
    EMPLOYEES_DATA("employeesDataV1"),
    EVENTS("eventsV1"),
    NOTICES("noticesV1");

    @NotNull
    private final String name;

    IikoBizExchangeProtocols(@NotNull String name) {
        this.name = name;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }
}
