/*
 * Fills in the operational day of sale events that lack one and then recomputes their closed flag,
 * using three SQL statements run in a fixed order before entities load. The first pass copies the
 * day from the UserActionEvent row of type CSE that shares the event's session. The second falls
 * back to matching the event date against day intervals. The third reads the day ids that both
 * passes wrote.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Добавляет операционный день для событий продажи из связанного сеанса кассы и из операционных дней по датам
 */
public class ItemSaleEventsOperationalDaysUpgrade extends OldUpgradeScript {

    /**
     * Uses SQL Server update-from syntax; only events whose day is still null are touched, so
     * existing assignments survive.
     */
    private static final String UPDATE_ITEM_SALE_EVENTS_OPERATONAL_DAY =
            "update ItemSaleEvent set\n" +
            " ItemSaleEvent.session_operationalDayId = uae.session_operationalDayId\n" +
            "from UserActionEvent uae\n" +
            "where\n" +
            "uae.session_id = ItemSaleEvent.session_id and\n" +
            "uae.dtype = 'CSE' and\n" +
            "ItemSaleEvent.session_operationalDayId is null";

    /**
     * An event falls inside a day when openDate <= date and endDate is missing or later than the
     * date. For example, an event at 10:00 matches a day opened at 08:00 with no end. If no day
     * matches, the subquery yields null and the field stays null; top 1 limits the result to a
     * single id.
     */
    private static final String UPDATE_ITEM_SALE_EVENTS_OPERATONAL_DAY_BY_DATES =
            "update ItemSaleEvent\n" +
            "set\n" +
            " session_operationalDayId = \n" +
            " (\n" +
            "  select top 1 id\n" +
            "   from OperationalDay\n" +
            "   where openDate <= ItemSaleEvent.date and (endDate is null or endDate > ItemSaleEvent.date)\n" +
            " )\n" +
            "where\n" +
            "session_operationalDayId is null ";

    /**
     * Clears the flag only for events linked to a day whose status differs from the bound
     * parameter. Events with no day, or with a day in that status, keep their current value.
     */
    private static final String UPDATE_ITEM_SALE_EVENTS_DAY_STATE_QUERY =
            "update ItemSaleEvent set operationaldayclosed = 0\n" +
            "where exists (select 1 from operationalday d where d.status <> ?--status is not closed\n" +
            "and itemSaleEvent.session_operationaldayid = d.id)";


    @Override
    public void beforeLoadEntites() throws Exception {

        // Заполняем поле operationalDay у событий продаж, используя связанный с этим событием сеанс кассы
        DBUtil.execute(
            HibernateSession.getJDBCConnection(),
            UPDATE_ITEM_SALE_EVENTS_OPERATONAL_DAY
        );

        // Для продаж, оставшихся без операционного дня, берём первый день, в интервал которого попадает дата события
        DBUtil.execute(
            HibernateSession.getJDBCConnection(),
            UPDATE_ITEM_SALE_EVENTS_OPERATONAL_DAY_BY_DATES
        );

        // Сбрасываем признак operationalDayClosed у событий продажи, день которых имеет статус, отличный от 4
        DBUtil.prepareAndExecute(
            HibernateSession.getJDBCConnection(),
            UPDATE_ITEM_SALE_EVENTS_DAY_STATE_QUERY,
            4
        );

    }

    @NotNull
    @Override
    public String getId() {
        return "ItemSaleEventsOperationalDaysUpgrade";
    }
}
