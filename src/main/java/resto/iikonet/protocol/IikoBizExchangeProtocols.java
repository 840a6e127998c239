/*
 * TODO-P8 header
 */
package resto.iikonet.protocol;

public enum IikoBizExchangeProtocols {
    CITY_EXPORT,
    CUSTOMERS_EXCHANGE,
    DELIVERY_ORDERS,
    DELIVERY_SETTINGS,
    EMPLOYEES_DATA,
    EVENTS,
    MOBILE_DELIVERY,
    NOMENCLATURE_EXPORT,
    NOTICES,
    OLAPS,
    ORGANIZATION_USERS,
    PAYMENT_TYPES,
    RABBIT_MQ,
    RMS_SETTINGS,
    STOP_LISTS
}
