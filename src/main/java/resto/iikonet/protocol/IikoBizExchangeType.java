/*
 * Kinds of data exchange with the cloud service, under their wire names. Each kind names the enum
 * of its protocol versions, whose value can be overridden by the server setting
 * iikobiz-<enum's simple name>.
 */
package resto.iikonet.protocol;

import org.jetbrains.annotations.NotNull;

public enum IikoBizExchangeType {
    DELIVERY_ORDERS("deliveryOrders"),
    DELIVERY_SETTINGS("deliverySettings"),
    MOBILE_DELIVERY("mobileDelivery"),
    ORGANIZATION_USERS("organizationUsers"),
    PAYMENT_TYPES("paymentTypes"),
    STOP_LISTS("stopLists"),
    CUSTOMERS_EXCHANGE("customersExchange"),
    NOMENCLATURE_EXPORT("nomenclatureExport"),
    CITY_EXPORT("cityExport"),
    RMS_SETTINGS("rmsSettings"),
    OLAPS("olaps"),
    RABBIT_MQ("rabbitMq"),
    EMPLOYEES_DATA("employeesData"),
    EVENTS("events"),
    NOTICES("notices");

    @NotNull
    private final String name;

    IikoBizExchangeType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Class<? extends IikoBizProtocol> getProtocolClass() {
        return IikoBizExchangeProtocols.class;
    }
}
