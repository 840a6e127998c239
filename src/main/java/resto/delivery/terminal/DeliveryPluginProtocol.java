/*
 * Versions of the exchange protocol between the server and the delivery plugin of a terminal, in
 * the order they appeared. A terminal reports the version it speaks; a feature named here can be
 * used with a terminal whose version is at least the feature's version.
 */
package resto.delivery.terminal;

public enum DeliveryPluginProtocol {
    ZERO_VERSION(0),
    BASIC(1),
    ADDRESSLINE1LINE2(2),
    DELIVERY_ORDER_GUESTS(3),
    SELF_SERVICE(4),
    IIKO_CARD_5(5),
    NULLABLE_CUSTOMER(6),
    STATUSES_CONFIRMATION_AND_DELIVERED_WITH_CLOSED_SPLIT(7),
    MULTIPLE_CASH_REGISTERS(8),
    IIKO_CARD_51(9),
    IIKONET_SIMPLE_AUTHORIZATION_AND_MARKETING_CAMPAIGNS(10),
    EXTERNAL_PAYMENT_SYSTEMS_WRITEOFF_AND_VOUCHER_SUPPORT(11),
    MULTI_DISCOUNTS(12),
    MARKETING_SOURCE(13),
    DELAY_PREDICTION(14),
    DELIVERY_DURATION_TIME(15),
    DELIVERY_NUMBER_SEQUENT(16),
    EXCHANGE_BY_DTOS(17),
    DELIVERY_FRONT_EVENTS_GENERATION(18),
    UAE_ADDRESSING_SYSTEM_INCREASE_DETAILS_LENGTH(19),
    PDP_NEW_CONSENTS(20),
    ORDER_LOCATION(21),
    ORDER_TYPE(22),
    CORPIT_SERVICE(23);

    private final int version;

    DeliveryPluginProtocol(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
