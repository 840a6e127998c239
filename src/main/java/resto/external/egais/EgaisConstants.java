/*
 * Lifetimes, in days before the operation date, after which unfinished EGAIS work is no longer
 * looked at: unconfirmed incoming invoices shown to the front, and sale and unseal events that
 * still wait for processing.
 */
package resto.external.egais;

public final class EgaisConstants {

    /**
     * Сколько дней неподтвержденная накладная показывается на фронте.
     */
    public static final int MAX_UNCONFIRMED_INVOICE_LIFETIME = 30;

    /**
     * Сколько дней необработанная продажа пытается обработаться повторно.
     */
    public static final int MAX_UNPROCESSED_SALE_LIFETIME = 3;

    /**
     * Сколько дней необработанное вскрытие марки пытается обработаться повторно.
     */
    public static final int MAX_UNPROCESSED_MARK_LIFETIME = 3;

    private EgaisConstants() {
    }
}
