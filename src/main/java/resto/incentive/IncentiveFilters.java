/*
 * Defines the predicates that narrow a calculation's dish sale events (CalculationItemSaleEvent)
 * or order payment events (CalculationOrderPaymentEvent) down to those that count toward one
 * employee under an IncentiveProgram. Each filter is an IncentiveItemFilter whose filter method
 * removes rejected elements from the collection passed in, in place, using program settings and
 * lookups on the CalculationContext such as the order of a dish, the delivery of an order and the
 * session of an order. Most filters are stateless shared constants. Generic factories build
 * filters that need a date or session-id extractor. Filters applied one after another each see
 * only what the earlier ones left, so the caller's collection must be mutable and is changed by
 * every call.
 */
package resto.incentive;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.IncentiveBase;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.SessionBase;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.User;
import resto.front.delivery.DeliveryStatus;
import resto.front.order.discount.DiscountPeriod;
import resto.incentive.calculator.Calculators;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationDelivery;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.strategy.SingleSessionSelector;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.time.PeriodScheduleItem;

/**
 * Holds only static filters and factory methods, so nothing keeps state between calls and the
 * shared constants may be reused across programs and employees.
 */
public final class IncentiveFilters {

    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private IncentiveFilters() {
    }

    /**
     * Builds a filter that keeps only items whose date, taken through timeFunction, falls within
     * the program's revenue start and end dates; for other revenue calculation types every item is
     * kept.
     */
    public static <T> IncentiveItemFilter<T> createRevenuePeriodFilter(final Function<T, Date> timeFunction) {
        return new IncentiveItemFilter<T>("REVENUE_PERIOD_FILTER_GENERIC") {
            @Override
            public void filter(Collection<T> items, IncentiveProgram program, CalculationContext context, User employee) {
                // The check runs once per call, so a program that is not PERIOD-based leaves the
                // collection untouched.
                if (program.getRevenueCalculationType() == RevenueCalculationType.PERIOD) {
                    final Date revenueStartDate = program.getRevenueStartDate();
                    final Date revenueEndDate = program.getRevenueEndDate();
                    // Removal goes through the explicit iterator so elements can be dropped while
                    // walking the collection without a ConcurrentModificationException.
                    for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
                        T item = iterator.next();
                        // Both bounds are inclusive; for example, with a start of the 1st and an
                        // end of the 10th, an item dated exactly at the end instant is kept.
                        final IntervalCriteria<Date> interval = IntervalCriteria.betweenInclusive(revenueStartDate, revenueEndDate);
                        Date date = timeFunction.apply(item);
                        if (!IntervalCriteria.contains(interval, date)) {
                            iterator.remove();
                        }
                    }
                }
            }
        };
    }

    /**
     * Оставить только позиции, отданные на печать кухни
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_WITH_PRINT_TIME_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_WITH_PRINT_TIME_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram settings, CalculationContext context, User employee) {
                    // A dish is kept only if it has a print time, which is also the time
                    // DISH_TIME_CONSTRAINT_FILTER reads for DISH_ADDED_TO_ORDER.
                    items.removeIf(item -> item.getPrintTime() == null);
                }
            };

    /**
     * Убрать заказы, не содержащие подходящих блюд (если поиск не по всему меню).
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_CONTAINS_DISH_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_CONTAINS_DISH_FILTER") {
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // With ALL_MENU every order qualifies, so the per-order dish lookup in
                    // IncentiveHelper is skipped entirely.
                    if (program.getSearchInfo().getSearchType() == SearchType.ALL_MENU) {
                        return;
                    }
                    items.removeIf(item -> !IncentiveHelper.containsDish(program, item, context));
                }
            };

    /**
     * Убрать заказы не для курьера
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_COURIER_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_COURIER_FILTER") {
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> items, IncentiveProgram settings,
                                   CalculationContext context, User employee) {
                    // Passes the courier id as the assignee, so an order survives only if it has a
                    // non-cancelled delivery whose courier is this employee.
                    items.removeIf(item -> isFilterDelivery(item, context, employee, CalculationDelivery::getCourierId));
                }
            };

    /**
     * Убрать блюда заказов не для курьера
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_ORDER_COURIER_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_ORDER_COURIER_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User employee) {
                    // Same courier rule as ORDER_COURIER_FILTER, applied per dish through the
                    // dish's order id, so every dish of a qualifying order is kept or dropped
                    // together.
                    items.removeIf(item -> isFilterDelivery(item, context, employee, CalculationDelivery::getCourierId));
                }
            };

    /**
     * Returns true when the event should be removed; userIdFunction picks which person on the
     * delivery must match (courier or delivery operator), letting several filters share this
     * logic.
     */
    private static boolean isFilterDelivery(IncentiveBase event, CalculationContext context, User employee,
                                            Function<CalculationDelivery, Guid> userIdFunction) {
        // Отсеять, если доставки нет, она отменена или сотрудник на неё не назначен
        final CalculationDelivery delivery = context.getOrderDelivery(event.getOrderId());

        // The null check comes first so getStatus is never called on a missing delivery; a
        // delivery with no assigned person also gives true, because employee.getId() never equals
        // null.
        return delivery == null || delivery.getStatus() == DeliveryStatus.CANCELLED ||
                !employee.getId().equals(userIdFunction.apply(delivery));
    }

    /**
     * Убрать позиции с отрицательной суммой со скидкой
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_ORDER_NEGATIVE_SUM =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_ORDER_NEGATIVE_SUM") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // Only a strictly negative discounted sum removes the dish; a dish with a zero
                    // sum, such as a fully discounted one, is kept.
                    items.removeIf(item -> ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(item).signum() < 0);
                }
            };

    /**
     * Keeps only dishes whose type matches the program's search settings; with ALL_MENU the filter
     * does nothing.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_TYPE_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_TYPE_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User user) {
                    SearchInfo searchInfo = program.getSearchInfo();
                    if (searchInfo.getSearchType() == SearchType.ALL_MENU) {
                        return;
                    }

                    // Matching is delegated to IncentiveHelper.dishTypeMatched, so this filter
                    // only decides whether the check applies at all.
                    items.removeIf(item -> !IncentiveHelper.dishTypeMatched(program, item));
                }
            };

    /**
     * Заказ, в котором текущий сотрудник является или официантом, или оператором доставки
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER") {
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> orders, IncentiveProgram program,
                                   CalculationContext context, User employee) {
                    // An order is kept if the employee is its waiter; otherwise it survives only
                    // as a non-cancelled delivery whose delivery operator is the employee. Because
                    // of the short-circuit, the delivery lookup runs only for orders the employee
                    // did not serve as waiter.
                    orders.removeIf(order -> !employee.getId().equals(order.getWaiterId()) &&
                            isFilterDelivery(order, context, employee, CalculationDelivery::getDeliveryOperatorId));
                }
            };

    /**
     * Позиция принадлежит текущему сотруднику
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_EMPLOYEE_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_EMPLOYEE_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram settings,
                                   CalculationContext context, User employee) {
                    // A dish is kept only when its waiter id equals the employee's id; a dish
                    // without a waiter is always removed.
                    items.removeIf(item -> !employee.getId().equals(item.getWaiterId()));
                }
            };

    /**
     * Соответствие типу готовящего места.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> COOKING_PLACE_TYPE_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("COOKING_PLACE_TYPE_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // Не задано - не фильтруем
                    if (program.getCookingPlaces() == null) {
                        return;
                    }

                    // A null cooking-place list keeps everything, but an empty list makes
                    // noneMatch true for every dish and removes them all; a dish whose
                    // cooking-place type id is null is also removed.
                    items.removeIf(item -> program.getCookingPlaces().stream().noneMatch(c -> c.getId().equals(item.getCookingPlaceTypeId())));
                }
            };

    /**
     * Соответствие отделению ресторана.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_RESTAURANT_SECTION_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("RESTAURANT_SECTION_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // Не задано - не фильтруем
                    if (program.getRestaurantSections() == null) {
                        return;
                    }

                    // Same null-versus-empty rule as the cooking-place filter: null keeps every
                    // dish, an empty section list removes every dish.
                    items.removeIf(item -> program.getRestaurantSections().stream().noneMatch(r -> r.getId().equals(item.getRestaurantSectionId())));
                }
            };

    /**
     * Убрать удалённые позиции, а также позиции сторнированных заказов
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER") {
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // Any deletion status other than NOT_DELETED removes the dish, as does a
                    // missing order. The null test comes before isStorned, so a dish without an
                    // order is removed rather than failing.
                    items.removeIf(item -> item.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED ||
                            context.getDishOrder(item) == null || context.getDishOrder(item).isStorned());
                }
            };


    /**
     * Убрать сторнированные заказы
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_NOT_STORNED_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_NOT_STORNED_FILTER") {
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> orders,
                                   IncentiveProgram program, CalculationContext context, User employee) {
                    // Drops orders flagged as storned; all other orders pass unchanged.
                    orders.removeIf(CalculationOrderPaymentEvent::isStorned);
                }
            };

    /**
     * Отсечь заказы, в которых нет неудалённых блюд
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_CONTAINS_NOT_DELETED_DISH_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_CONTAINS_NOT_DELETED_DISH_FILTER") {
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> orders, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // An order with no dishes, or with only deleted ones, is removed; for example,
                    // an order whose two dishes were both deleted with a write-off is dropped.
                    orders.removeIf(order -> {
                        Collection<CalculationItemSaleEvent> dishes = context.getOrderDishes(order);
                        if (dishes == null || dishes.isEmpty()) {
                            return true;
                        }
                        // This removeIf runs on the collection returned by context.getOrderDishes,
                        // so deleted dishes are taken out of that collection itself, not out of a
                        // local copy.
                        dishes.removeIf(dish -> dish.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED);

                        return dishes.isEmpty();
                    });
                }
            };

    /**
     * Попадает ли время блюда в заданный период. Если тип времени не указан, то берется время закрытия заказа.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_TIME_CONSTRAINT_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_TIME_CONSTRAINT_FILTER") {
                // Applies the program's time-constraint schedule to dishes, choosing which
                // timestamp of the dish or its order is compared against the schedule periods.
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    // The iterator is created before the null check, but when there is no
                    // constraint period the method returns without touching the collection.
                    Iterator<CalculationItemSaleEvent> iterator = items.iterator();
                    DiscountPeriod constraintPeriod = program.getTimeConstraintPeriod();
                    if (constraintPeriod == null) {
                        return;
                    }
                    List<PeriodScheduleItem> periods = constraintPeriod.getPeriods();
                    TimeConstraintType timeConstraintType = program.getTimeConstraintType();

                    // Если время не задано отдельно, берем время закрытия заказа
                    if (timeConstraintType == null) {
                        while (iterator.hasNext()) {
                            CalculationItemSaleEvent item = iterator.next();
                            CalculationOrderPaymentEvent order = context.getDishOrder(item);
                            // Every dish in this branch needs a resolvable order with a close
                            // time; a null close time fails the whole calculation with
                            // IllegalStateException rather than silently dropping the dish.
                            LocalDateTime constraintTime = DateUtils.toLocalDateTime(order.getCloseTime());
                            if (constraintTime == null) {
                                throw new IllegalStateException(String.format("Order close time cannot be null for order: %s and item: %s",
                                        order, item));
                            }
                            LocalDateTime sessionCloseTime = DateUtils.toLocalDateTime(context.getSessionByOrderId(item).getCloseDate());
                            // A dish is removed when no schedule period is active at the close
                            // time; an empty period list makes allMatch true, so every dish is
                            // removed.
                            if (periods.stream().allMatch(p -> !p.isActiveAt(constraintTime)) || constraintTime.isAfter(sessionCloseTime)) {
                                iterator.remove();
                            }
                        }
                        return;
                    }

                    // Если время задано, то селектим по заданному типу времени
                    while (iterator.hasNext()) {
                        CalculationItemSaleEvent item = iterator.next();

                        LocalDateTime constraintTime;
                        // Each constraint type maps to a different timestamp, and any case that
                        // yields null removes the dish in the final check.
                        switch (timeConstraintType) {
                            case DISH_ADDED_TO_ORDER:
                                // DISH_ADDED_TO_ORDER reads the print time, so unprinted dishes
                                // get a null time and are removed.
                                constraintTime = DateUtils.toLocalDateTime(item.getPrintTime());
                                break;
                            case ORDER_CLOSED:
                                constraintTime = DateUtils.toLocalDateTime(context.getDishOrder(item).getCloseTime());
                                break;
                            case ORDER_CREATED:
                                constraintTime = DateUtils.toLocalDateTime(context.getDishOrder(item).getOpenTime());
                                break;
                            case ORDER_DELIVERED:
                                // For a non-delivery order there is no delivery time, so the dish
                                // is removed; for a delivery order, the delivery's actual time is
                                // tested against the schedule.
                                if (context.getDishOrder(item).isDelivery()) {
                                    CalculationDelivery delivery = context.getOrderDelivery(context.getDishOrder(item).getOrderId());
                                    constraintTime = DateUtils.toLocalDateTime(delivery.getActualTime());
                                } else {
                                    constraintTime = null;
                                }
                                break;
                            // Any constraint type not handled above leaves the time null, which
                            // removes every dish.
                            default:
                                constraintTime = null;
                        }

                        // The null check comes first so the stream never sees a null time; a dish
                        // survives only if at least one period is active at its chosen time.
                        if (constraintTime == null || periods.stream().allMatch(p -> !p.isActiveAt(constraintTime))) {
                            iterator.remove();
                        }
                    }
                }
            };

    /**
     * Убрать заказы, не удовлетворяющие временным ограничениям.
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_TIME_CONSTRAINT_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_TIME_CONSTRAINT_FILTER") {
                // The order-level counterpart of DISH_TIME_CONSTRAINT_FILTER, reading times
                // straight from the order instead of looking the order up per dish.
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    Iterator<CalculationOrderPaymentEvent> iterator = items.iterator();
                    DiscountPeriod constraintPeriod = program.getTimeConstraintPeriod();
                    if (constraintPeriod == null) {
                        return;
                    }
                    List<PeriodScheduleItem> periods = constraintPeriod.getPeriods();
                    TimeConstraintType timeConstraintType = program.getTimeConstraintType();

                    // Если время не задано отдельно, берем время закрытия заказа
                    if (timeConstraintType == null) {
                        while (iterator.hasNext()) {
                            CalculationOrderPaymentEvent order = iterator.next();
                            LocalDateTime constraintTime = DateUtils.toLocalDateTime(order.getCloseTime());
                            if (constraintTime == null) {
                                throw new IllegalStateException(String.format("Order close time cannot be null: %s", order));
                            }
                            // An order that closed after its session closed is removed even when
                            // the schedule matches, as in the dish version.
                            LocalDateTime sessionCloseTime = DateUtils.toLocalDateTime(context.getSessionByOrderId(order).getCloseDate());
                            if (periods.stream().allMatch(p -> !p.isActiveAt(constraintTime)) || constraintTime.isAfter(sessionCloseTime)) {
                                iterator.remove();
                            }
                        }
                        return;
                    }

                    // Если время задано, то селектим по заданному типу времени
                    while (iterator.hasNext()) {
                        CalculationOrderPaymentEvent order = iterator.next();

                        LocalDateTime constraintTime;
                        // There is no DISH_ADDED_TO_ORDER case here, so with that type every order
                        // falls to the default branch and is removed.
                        switch (timeConstraintType) {
                            case ORDER_CLOSED:
                                constraintTime = DateUtils.toLocalDateTime(order.getCloseTime());
                                break;
                            case ORDER_CREATED:
                                constraintTime = DateUtils.toLocalDateTime(order.getOpenTime());
                                break;
                            case ORDER_DELIVERED:
                                if (order.isDelivery()) {
                                    CalculationDelivery delivery = context.getOrderDelivery(order.getOrderId());
                                    constraintTime = DateUtils.toLocalDateTime(delivery.getActualTime());
                                } else {
                                    constraintTime = null;
                                }
                                break;
                            default:
                                constraintTime = null;
                        }

                        // Same rule as the dish filter: no resolvable time, or no active period at
                        // that time, removes the order.
                        if (constraintTime == null || periods.stream().allMatch(p -> !p.isActiveAt(constraintTime))) {
                            iterator.remove();
                        }
                    }
                }
            };

    /**
     * Оставить позиции, концепция которых входит в программу.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_CONCEPTION_FILTER =
            new IncentiveItemFilter<CalculationItemSaleEvent>("DISH_CONCEPTION_FILTER") {
                // Keeps dishes whose conception is among the program's conceptions; a null program
                // list keeps everything.
                @Override
                public void filter(Collection<CalculationItemSaleEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    if (program.getConceptions() == null) {
                        // Концепции не заданы - не фильтруем
                        return;
                    }

                    Iterator<CalculationItemSaleEvent> iterator = items.iterator();
                    EntityManager em = RestoServiceLocator.get(EntityManager.class);
                    // Loads the predefined NO_CONCEPTION entity once per call, before the loop, so
                    // that dishes without a real conception can be matched against a program that
                    // lists this entity.
                    Conception noConception = em.getStrict(Conception.class, PredefinedGuids.NO_CONCEPTION.getId());
                    while (iterator.hasNext()) {
                        CalculationItemSaleEvent item = iterator.next();
                        // Conception ids that the predicate marks as meaning no conception are
                        // mapped to the predefined entity's id, so comparison is always by id
                        // against the program's list.
                        Guid itemConception = Conception.PREDICATE_ID_IS_NO_CONCEPTION.apply(item.getConceptionId())
                                ? noConception.getId() : item.getConceptionId();
                        // An empty program list removes every dish, unlike a null one.
                        if (program.getConceptions().stream().noneMatch(c -> c.getId().equals(itemConception))) {
                            iterator.remove();
                        }
                    }
                }
            };

    /**
     * Оставить заказы, концепция сеанса которых входит в программу.
     */
    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_CONCEPTION_FILTER =
            new IncentiveItemFilter<CalculationOrderPaymentEvent>("ORDER_CONCEPTION_FILTER") {
                // Judges each order by the conception of its session, not of its dishes; a null
                // program list keeps all orders.
                @Override
                public void filter(Collection<CalculationOrderPaymentEvent> items, IncentiveProgram program,
                                   CalculationContext context, User user) {
                    if (program.getConceptions() == null) {
                        // Концепции не заданы - не фильтруем
                        return;
                    }

                    Iterator<CalculationOrderPaymentEvent> iterator = items.iterator();
                    EntityManager em = RestoServiceLocator.get(EntityManager.class);
                    Conception noConception = em.getStrict(Conception.class, PredefinedGuids.NO_CONCEPTION.getId());
                    while (iterator.hasNext()) {
                        CalculationOrderPaymentEvent order = iterator.next();
                        // A session without a conception is treated as the predefined
                        // NO_CONCEPTION entity, so a program that lists that entity keeps such
                        // orders.
                        Conception conception = context.getSessionByOrderId(order).getConception();
                        Conception orderConception = conception == null ? noConception : conception;
                        // Unlike the dish filter, which compares ids, membership here uses
                        // contains on Conception objects and so depends on Conception equality.
                        if (!program.getConceptions().contains(orderConception)) {
                            iterator.remove();
                        }
                    }
                }
            };


    /**
     * The dish and order variants share one implementation and differ only in the element type
     * used to read the session id.
     */
    public static final IncentiveItemFilter<CalculationItemSaleEvent> DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER
            = createSucceededAtMainProgramFilter(SessionBase::getSessionId);

    public static final IncentiveItemFilter<CalculationOrderPaymentEvent> ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER
            = createSucceededAtMainProgramFilter(SessionBase::getSessionId);

    /**
     * Builds a filter for dependent programs: an item stays only if the employee already qualified
     * under the program's main program in the item's session. Qualification is read from the
     * payments recorded for the main program, or from revenue totals compared against its lowest
     * revenue level.
     */
    public static <T extends IncentiveBase> IncentiveItemFilter<T> createSucceededAtMainProgramFilter(final Function<T, Guid> getSessionId) {
        return new IncentiveItemFilter<T>("SUCCEEDED_AT_MAIN_PROGRAM_FILTER_GENERIC") {
            @Override
            public void filter(Collection<T> items, IncentiveProgram program, CalculationContext context, User employee) {
                // No main program or an inactive one means there is nothing to depend on, and
                // every item is kept.
                IncentiveProgram mainProgram = program.getMainProgram();
                if (mainProgram == null) {
                    return;
                }
                if (!mainProgram.isActive()) {
                    return;
                }

                IntervalCriteria<Date> availabilityPeriod = mainProgram.getAvailabilityPeriod();

                List<CloseSessionEvent> applicableSessions;
                // In multi-session mode only sessions closed within the main program's
                // availability period count. In single-session mode a session outside that period
                // removes every item and returns early.
                if (context.isMultiSession()) {
                    applicableSessions = context.collectSessions().stream()
                            .filter(session -> IntervalCriteria.contains(availabilityPeriod, session.getCloseDate()))
                            .collect(Collectors.toList());
                } else {
                    if (!IntervalCriteria.contains(availabilityPeriod, context.getSingleSession().getCloseDate())) {
                        items.clear();
                        return;
                    }
                    applicableSessions = Collections.singletonList(context.getSingleSession());
                }

                IntervalCriteria<Date> period = mainProgram.getRevenuePeriod();
                // The loaded-data service is looked up once per call and reused both for payment
                // lookup and for the revenue sums in the REVENUE_LEVEL branch.
                LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);

                // Начисления сотруднику по основной программе за период
                final AtomicReference<Collection<IncentivePayment>> periodPaymentsRef = new AtomicReference<>();
                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                // Payments are read inside runTransacted, and the AtomicReference carries the
                // result out of the lambda, which cannot assign a local variable.
                em.runTransacted(() -> {
                    Collection<IncentivePayment> periodPayments = data.findEmployeeProgramPayments(employee.getId(), mainProgram,
                            period);
                    periodPaymentsRef.set(periodPayments);
                });
                Collection<IncentivePayment> periodPayments = periodPaymentsRef.get();

                // The compensation type is read once per call, and only QUANTITY and REVENUE_LEVEL
                // are handled; any other type throws on the first item, and an empty collection
                // never reaches the switch.
                CompensationType compensationType = mainProgram.getCompensationType();

                for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
                    T item = iterator.next();
                    switch (compensationType) {
                        case QUANTITY:
                            // For an informational main program, payments are calculated for this
                            // context through a fresh IncentiveData and a SingleSessionSelector
                            // and replace the loaded ones; this recalculation runs again for each
                            // item.
                            if (mainProgram.isInformational()) {
                                IncentiveData incentiveData = new IncentiveData(mainProgram, Calculators.create(mainProgram),
                                        context.getDepartment(), new SingleSessionSelector());
                                incentiveData.setContexts(Collections.singletonList(context));
                                periodPayments = IncentiveHelper.collectInformationalProgramPayments(incentiveData, employee);
                            }

                            // An item is kept only if some payment belongs to the item's session
                            // and that session is applicable; for example, payments for sessions A
                            // and B keep items of session B only if B closed within the
                            // availability period.
                            if (periodPayments.stream().noneMatch(payment -> payment.getSessionId().equals(getSessionId.apply(item)) &&
                                    applicableSessions.contains(context.getSessionByOrderId(item)))) {
                                iterator.remove();
                            }
                            break;
                        case REVENUE_LEVEL:
                            // The entry threshold is the smallest revenue level; for levels 1000
                            // and 5000 an employee needs at least 1000. An empty level map makes
                            // Collections.min throw NoSuchElementException.
                            BigDecimal levelToSucceed = Collections.min(mainProgram.getRevenueLevelNames().keySet());
                            CloseSessionEvent session = context.getSessionBySessionId(item);
                            // Items from sessions outside the availability period are removed
                            // before any revenue is summed.
                            if (!applicableSessions.contains(session)) {
                                iterator.remove();
                                break;
                            }
                            switch (mainProgram.getRevenueCalculationType()) {
                                case MONTH:
                                    // For monthly revenue, any single payment in the period is
                                    // enough to keep the item.
                                    if (periodPayments.isEmpty()) {
                                        // Нет ни одного начисления
                                        iterator.remove();
                                    }
                                    break;
                                case PERIOD:
                                case ALL:
                                    // The revenue period is anchored at the session close date, or
                                    // at the current time for a session that is still open; null
                                    // revenue entries count as zero, so entries of 400, null and
                                    // 700 sum to 1100 and pass a level of 1000.
                                    IntervalCriteria<Date> revenuePeriod = mainProgram.getRevenuePeriod(session.getCloseDate() != null
                                            ? session.getCloseDate() : new Date());
                                    BigDecimal revenueSum = data.getRevenueEntries(Collections.singleton(employee), mainProgram,
                                            revenuePeriod).stream()
                                            .map(entry -> entry.getRevenue() != null ? entry.getRevenue() : BigDecimal.ZERO)
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    if (revenueSum.compareTo(levelToSucceed) < 0) {
                                        iterator.remove();
                                    }
                                    break;
                                case SHIFT:
                                    // For SHIFT only the revenue of the item's own session is
                                    // summed, so each session must reach the threshold by itself.
                                    BigDecimal sum = data.getRevenueEntries(Collections.singleton(session),
                                            mainProgram, employee).stream()
                                            .map(entry -> entry.getRevenue() != null ? entry.getRevenue() : BigDecimal.ZERO)
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    if (sum.compareTo(levelToSucceed) < 0) {
                                        iterator.remove();
                                    }
                                    break;
                                // A revenue calculation type outside the handled ones aborts the
                                // whole filter with a RestoException.
                                default:
                                    throw RestoException.format("Unknown revenue calculation type: %s",
                                            mainProgram.getRevenueCalculationType());
                            }
                            break;
                        // Any compensation type other than QUANTITY or REVENUE_LEVEL aborts the
                        // filter on the first item.
                        default:
                            throw RestoException.format("Unknown or incompatible compensation type: %s",
                                    compensationType);
                    }
                }
            }
        };
    }

    /**
     * Builds a filter that keeps an item only if the employee takes part in the program at the
     * item's time, as decided by IncentiveParticipationFilter.
     */
    public static <T> IncentiveItemFilter<T> createWorkingHoursFilter(final Function<T, Date> timeFunction) {
        return new IncentiveItemFilter<T>("WORKING_HOURS_FILTER_GENERIC") {
            @Override
            public void filter(Collection<T> items, IncentiveProgram program, CalculationContext context,
                               User employee) {
                // The participation filter is opened once for the whole collection and closed by
                // try-with-resources when the loop ends, including when a lookup throws.
                try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                    for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
                        T item = iterator.next();
                        Date dishTime = timeFunction.apply(item);
                        DepartmentEntity department = context.getDepartment();
                        // Only the current employee is passed as a candidate, so the result is
                        // either that employee or empty.
                        Set<User> participants = participationFilter.getParticipants(dishTime, department,
                                Collections.singleton(employee));
                        // An empty participant set means the employee was not taking part at the
                        // item's time in the context's department, so the item is removed.
                        if (participants.isEmpty()) {
                            iterator.remove();
                        }
                    }
                }
            }
        };
    }

    /**
     * Фильтры по сотруднику, а также отсекающие удаленные и сторнированные заказы и блюда и заказы
     * не подходящих концепций.
     */
    public static final Set<? extends IncentiveItemFilter<? extends IncentiveBase>> EMPLOYEE_AND_NOT_DELETED_FILTERS
            = Sets.newHashSet(
            ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
            ORDER_COURIER_FILTER,
            DISH_EMPLOYEE_FILTER,
            DISH_ORDER_COURIER_FILTER,
            DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
            ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
            ORDER_NOT_STORNED_FILTER,
            ORDER_CONCEPTION_FILTER
    );
}
