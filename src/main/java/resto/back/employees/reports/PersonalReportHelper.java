/*
 * Loads a waiter's sales for a date interval as two day-keyed multimaps of PersonalReportSaleInfo:
 * one entry per paid order from OrderPaymentEvent, one per dish from ItemSaleEvent. Both methods
 * build a Hibernate Criteria query inside a lambda handed to PropertyUtil.split1 with the
 * department set, and project five columns. Each row becomes a sale record keyed by the DateInfo
 * of its event date. The dish method takes an order map as input to fill in missing dish times, so
 * that map has to be built first, for example with getUserOrderSalesForPeriod.
 */
package resto.back.employees.reports;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInfo;

public class PersonalReportHelper {
    /**
     * Возвращает информацию по проданным блюдам официанта.
     *
     * @param intervalCriteria интервал за который искать события
     * @param user             официант
     * @param departments      подразделения
     * @param orderSaleInfos   информация по заказам, для определения времени продажи блюд
     * @return мультимап: ключом является дата продажи, значением - список объектов PersonalReportSaleInfo
     */
    public static Multimap<DateInfo, PersonalReportSaleInfo> getUserDishSalesForPeriod(@NotNull IntervalCriteria<Date> intervalCriteria,
                                                                                       @NotNull User user,
                                                                                       @Nullable Set<DepartmentEntity> departments,
                                                                                       @NotNull Multimap<DateInfo, PersonalReportSaleInfo> orderSaleInfos) {
        // The query is built inside the lambda from the departmentsPart it receives, so the
        // department restriction applies to that part only; the list split1 returns is what the
        // loop below reads.
        List<?> resultList = PropertyUtil.split1(departments,
                departmentsPart -> {
                    // Keeps only not-deleted dish events of this waiter in the interval with a
                    // positive DISH_DISCOUNT_SUM, so zero and negative sums never reach the
                    // report; the order is joined under alias ope so its STORNED flag can be
                    // tested, and a null flag counts the same as false.
                    Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class)
                            .add(ItemSaleEvent.DATE.satisfies(intervalCriteria))
                            .add(ItemSaleEvent.WAITER.isEqualTo(user))
                            .add(ItemSaleEvent.DEPARTMENT.isIn(departmentsPart))
                            .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                            .add(ItemSaleEvent.DISH_DISCOUNT_SUM.greaterThan(BigDecimal.ZERO))
                            .createAlias(ItemSaleEvent.ORDER.getName(), "ope")
                            .add(Restrictions.disjunction()
                                    .add(Restrictions.isNull("ope." + OrderPaymentEvent.STORNED.getName()))
                                    .add(Restrictions.eq("ope." + OrderPaymentEvent.STORNED.getName(), false)));

                    // The column order here fixes the row indexes read below (0 date, 1 sum, 2
                    // department, 3 print time, 4 order id); changing one side without the other
                    // breaks the casts.
                    ProjectionList projection = Projections.projectionList()
                            .add(ItemSaleEvent.DATE.value())
                            .add(ItemSaleEvent.DISH_DISCOUNT_SUM.value())
                            .add(ItemSaleEvent.DEPARTMENT.value())
                            .add(ItemSaleEvent.PRINT_TIME.value())
                            .add(ItemSaleEvent.ORDER_ID.value());

                    criteria.setProjection(projection);
                    return criteria.list();
                });

        // PersonalReportSaleInfo does not override equals or hashCode, so the HashMultimap
        // compares values by identity and two rows with equal fields still become two entries.
        Multimap<DateInfo, PersonalReportSaleInfo> result = HashMultimap.create();
        for (Object o : resultList) {
            Object[] row = (Object[]) o;
            Date date = (Date) row[0];
            BigDecimal sum = (BigDecimal) row[1];
            DepartmentEntity department = (DepartmentEntity) row[2];
            Date saleTime = (Date) row[3];
            Guid orderId = (Guid) row[4];

            DateInfo day = DateInfo.of(date);
            // Если время продажи не заполнено, берем его из заказа за тот же день
            if(saleTime == null) {
                // Only entries under the same day are searched, matched by order id; an order
                // stored under a different DateInfo is not found. Example: a dish of order X sold
                // on day D with no print time, and one entry for X under D with time 14:05, gets
                // 14:05.
                List<PersonalReportSaleInfo> saleInfos = orderSaleInfos.get(day).stream().filter(info -> Objects.equals(info.getOrderId(), orderId)).collect(Collectors.toList());
                // With zero matches saleTime stays null; several entries for one order on one day
                // are treated as inconsistent input and abort the whole call with a
                // RestoException.
                if (saleInfos.size() == 1) {
                    PersonalReportSaleInfo saleInfo = saleInfos.get(0);
                    saleTime = saleInfo.getSaleTime();
                } else if(saleInfos.size() > 1){
                    throw RestoException.format("Although not more than one order with id %s was expected, %d have been found: %s", orderId, saleInfos.size(), saleInfos);
                }
            }
            result.put(day, new PersonalReportSaleInfo(orderId, sum, department, date, saleTime));
        }
        return result;
    }

    /**
     * Возвращает информацию по проданным заказам официанта.
     *
     * @param intervalCriteria интервал за который искать события
     * @param user             официант
     * @param departments      подразделения
     * @return мультимап: ключом является дата продажи, значением - список объектов PersonalReportSaleInfo
     */
    public static Multimap<DateInfo, PersonalReportSaleInfo> getUserOrderSalesForPeriod(@NotNull IntervalCriteria<Date> intervalCriteria,
                                                                                        @NotNull User user,
                                                                                        @Nullable Set<DepartmentEntity> departments) {
        // Same query pattern as for dishes, but on order payments: not deleted, order not storned
        // per CRITERION_ORDER_NOT_STORNED, and SUM_AFTER_DISCOUNT above zero.
        List<?> resultList = PropertyUtil.split1(departments,
                departmentsPart -> {
                    Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class)
                            .add(OrderPaymentEvent.DATE.satisfies(intervalCriteria))
                            .add(OrderPaymentEvent.WAITER.isEqualTo(user))
                            .add(OrderPaymentEvent.DEPARTMENT.isIn(departmentsPart))
                            .add(OrderPaymentEvent.CRITERION_NOT_DELETED)
                            .add(OrderPaymentEvent.CRITERION_ORDER_NOT_STORNED)
                            .add(OrderPaymentEvent.SUM_AFTER_DISCOUNT.greaterThan(BigDecimal.ZERO));

                    // Index 3 is CLOSE_TIME, so in this map saleTime means the order close time,
                    // which is the value the dish method takes for dishes without a print time.
                    ProjectionList projection = Projections.projectionList()
                            .add(OrderPaymentEvent.DATE.value())
                            .add(OrderPaymentEvent.SUM_AFTER_DISCOUNT.value())
                            .add(OrderPaymentEvent.DEPARTMENT.value())
                            .add(OrderPaymentEvent.CLOSE_TIME.value())
                            .add(OrderPaymentEvent.ORDER_ID.value());

                    criteria.setProjection(projection);
                    return criteria.list();
                });

        Multimap<DateInfo, PersonalReportSaleInfo> result = HashMultimap.create();
        for (Object o : resultList) {
            Object[] row = (Object[]) o;
            Date date = (Date) row[0];
            BigDecimal sum = (BigDecimal) row[1];
            DepartmentEntity department = (DepartmentEntity) row[2];
            Date closeTime = (Date) row[3];
            Guid orderId = (Guid) row[4];

            // No lookup happens here; closeTime is stored as the query returns it, null included.
            result.put(DateInfo.of(date), new PersonalReportSaleInfo(orderId, sum, department, date, closeTime));
        }
        return result;
    }
}
