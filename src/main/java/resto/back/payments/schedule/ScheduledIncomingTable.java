/*
 * Timetable of the generated scheduled incomings. Each one is its own key, keyed by its id, and
 * lies on its due date.
 */
package resto.back.payments.schedule;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

public class ScheduledIncomingTable extends TimeTable<Guid, ScheduledIncoming> {

    public ScheduledIncomingTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(ScheduledIncoming.class, AbstractScheduledPayment.ID, itemDaoFactory);
    }
}
