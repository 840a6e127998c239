/*
 * Moves order payment events out of the shared UserActionEvent table into OrderPaymentEvent with
 * plain SQL before entities load. A count query first decides, through the upgradeNeeded field,
 * whether any payment events exist. If they do, an insert-select copies the listed columns plus
 * revision, and a delete then removes all order-related event types from the source. The copy must
 * run before the delete, since the delete also removes the rows being copied.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Копирование событий оплаты заказов в новую таблицу OrderPaymentEvent
 * <br/><br/>
 * Алгоритм:
 * Копируем события оплаты заказов в новую таблицу, пропуская события с отрицательной суммой заказа, если для
 * этого заказа есть несколько событий оплаты.
 *
 * Затем удаляем из старой таблицы все события, связанные с заказами.
 */
public class OrderEventHierarchyUpgrade extends OldUpgradeScript {
    /** Исходная таблица */
    private static final String OLD_TABLE = "UserActionEvent";
    /** Принимающая таблица */
    private static final String NEW_TABLE = "OrderPaymentEvent";
    /** Перечисление всех копируемых полей таблицы */
    private static final String FIELDS =
        "[id],[lastModifyNode],[date],[department],[auth_card_slip],[auth_user],[closeTime],[discount],[increase],"
        + "[isBanquet],[numGuests],[openTime],[order],[orderNum],[orderSum],[orderSumAfterDiscount],[prechequeTime],"
        + "[problemOpName],[problemPriority],[problemType],[receiptsSum],[restaurantSection],[session_group],"
        + "[session_id],[session_number],[session_operationalDayId],[storned],[tableNum],[user],[waiter],[cashRegister],"
        + "[cashier],[changeSum],[detailedCheque],[fiscalChequeNumber],[nonCashPaymentType],[sumCard],[sumCash],"
        + "[sumCredit],[sumPlanned],[sumPrepay],[unmodifiable],[writeoffPaymentType],[writeoffReason],[writeoffUser]";

    /** Поле revision: при отсутствии значения в старой таблице записывается нуль */
    private static final String OLD_FIELDS = ",isnull([revision], 0)";
    /**
     * Pairs with OLD_FIELDS: the source side substitutes zero for a null revision, and the target
     * side names the column.
     */
    private static final String NEW_FIELDS = ",[revision]";

    /** Условия выборки старых событий оплаты, которые хранились вместе с остальными событиями пользователя */
    private static final String OLD_ORDERS_CHECK_CLAUSE = "dtype = 'OPyE'";
    /**
     * Skips a negative-sum payment only when its order has more than one payment event. For
     * example, an order with events of 100 and -100 copies only the 100 row, while an order whose
     * sole event is -50 is copied as is.
     */
    private static final String OLD_ORDERS_SELECT_CLAUSE =
        "dtype = 'OPyE' " + "\n"
        + " and not ([ordersum] < 0 and [order] in (\n"
        + "select [order]\n"
        + "from UserActionEvent t1\n"
        + "where t1.dtype = 'OPyE'\n"
        + "group by t1.[order]\n"
        + "having count(*) > 1))";

    /** Все типы событий заказов, удаляемые из старой таблицы */
    private static final String OLD_ORDERS_CLEAN_CLAUSE = "dtype in ('OPyE', 'OPcE', 'OPpE', 'OPnE', 'OStE')";

    /**
     * A field rather than a local, because the result-set lambda cannot assign a local variable.
     */
    private boolean upgradeNeeded = false;

    @Override
    public void beforeLoadEntites() throws Exception {
        String sql = "select count(*) from UserActionEvent" + "\n" + " where " + OLD_ORDERS_CHECK_CLAUSE;
        if( log().isDebugEnabled() ) {
            log().debug(sql);
        }

        DBUtil.executeQuery(HibernateSession.getJDBCConnection(), sql, rs -> {
            try {
                // count(*) always returns exactly one row, so next() is called once without
                // checking its result.
                rs.next();
                upgradeNeeded = ( rs.getInt(1) > 0);
            } catch (SQLException e) {
                // The checked SQLException cannot leave the lambda directly, so it is wrapped in
                // RestoException.
                throw RestoException.wrap(e).format("Unable to upgrade database");
            }
        });

        // With zero payment events the delete is skipped too, so the other order event types stay
        // in the old table.
        if( !upgradeNeeded ) {
            // Исходных событий нет, делать нечего
            return;
        }

        sql =
            "insert into " + NEW_TABLE + "(" + FIELDS + NEW_FIELDS + ") \n"
            + " select " + FIELDS + OLD_FIELDS
            + " from " + OLD_TABLE + "\n"
            + " where " + OLD_ORDERS_SELECT_CLAUSE
        ;
        if( log().isDebugEnabled() ) {
            log().debug(sql);
        }

        DBUtil.execute(HibernateSession.getJDBCConnection(), sql);

        // Удаляем из старой таблицы все события заказов
        sql =
            "delete from " + OLD_TABLE + " where " + OLD_ORDERS_CLEAN_CLAUSE
        ;
        if( log().isDebugEnabled() ) {
            log().debug(sql);
        }

        DBUtil.execute(HibernateSession.getJDBCConnection(), sql);
    }

    @NotNull
    @Override
    public String getId() {
        return "OrderEventHierarchyUpgrade";
    }
}
