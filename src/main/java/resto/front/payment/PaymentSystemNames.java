/*
 * Names under which the known payment systems are stored, for code that must recognise them.
 */
package resto.front.payment;

public enum PaymentSystemNames {
    HOIST("hoist"),
    LUCKY_TICKET("luckyTicket"),
    EDELWEISS("edelweiss"),
    EPITOME("epitome"),
    PETROL_PLUS("petrolPlus"),
    IIKO_NET("iikoNet");

    private final String name;

    PaymentSystemNames(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
