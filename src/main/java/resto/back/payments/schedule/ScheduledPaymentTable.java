/*
 * Timetable of the generated scheduled payments. Each one is its own key, keyed by its id, and
 * lies on its due date.
 */
package resto.back.payments.schedule;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

public class ScheduledPaymentTable extends TimeTable<Guid, ScheduledPayment> {

    public ScheduledPaymentTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(ScheduledPayment.class, AbstractScheduledPayment.ID, itemDaoFactory);
    }
}
