/*
 * Builds the IncentiveCalculator for an incentive program, based on the program's incentive type
 * and compensation type. A static initializer fills one lookup table of factories once, when the
 * class loads. create reads the program's two types, finds the matching factory and lets it build
 * the calculator. Each factory chooses a filter list, a factor or price function and a time
 * function, and wraps them in a settings object. It then picks the calculator class from the
 * program's pay-once and payment-type flags. A pair of types with no entry is rejected with an
 * exception; there is no default calculator.
 */
package resto.incentive.calculator;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.RestoException;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveFilters;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.calculator.fixed.FixedDishPaymentTypeCalculator;
import resto.incentive.calculator.fixed.FixedOrderPaymentTypeCalculator;
import resto.incentive.calculator.fixed.FixedPaymentCalculator;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.calculator.revenue.RevenuePayOnceCalculator;
import resto.incentive.calculator.revenue.payment.DishRevenuePaymentTypeCalculator;
import resto.incentive.calculator.revenue.payment.DishRevenuePaymentTypePayOnceCalculator;
import resto.incentive.calculator.revenue.payment.OrderRevenuePaymentTypeCalculator;
import resto.incentive.calculator.revenue.payment.OrderRevenuePaymentTypePayOnceCalculator;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.settings.dish.DishSettings;
import resto.incentive.settings.order.OrderTimeAndValueSettings;
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.incentive.settings.revenue.DishRevenueSettings;
import resto.incentive.settings.revenue.OrderRevenueSettings;
import resto.utils.Pair;

/**
 * Holds only static state. TEMPLATES is private and is written only by the static block below, so
 * every call to create sees the same ten factories.
 */
public final class Calculators {
    // Calculator factories keyed by incentive type and compensation type
    private static final Map<Pair<IncentiveType, CompensationType>, CalculatorTemplate> TEMPLATES = new HashMap<Pair<IncentiveType, CompensationType>, CalculatorTemplate>();

    /**
     * Filter chain shared by the personal-revenue factories. It is built once at class load, so
     * its working-hours filter instance is reused by every calculator built from it. The
     * cooking-place chains below lack its employee, restaurant-section and negative-order-sum
     * checks, and this chain has no cooking-place-type check. Arrays.asList returns a fixed-size
     * list, so adding or removing entries throws.
     */
    public static final List<IncentiveItemFilter<CalculationItemSaleEvent>> DISH_FILTERS = Arrays.asList(
            IncentiveFilters.DISH_WITH_PRINT_TIME_FILTER,
            IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
            IncentiveFilters.DISH_RESTAURANT_SECTION_FILTER,
            IncentiveFilters.DISH_ORDER_NEGATIVE_SUM,
            IncentiveFilters.DISH_EMPLOYEE_FILTER,
            IncentiveFilters.DISH_TYPE_FILTER,
            IncentiveFilters.DISH_TIME_CONSTRAINT_FILTER,
            IncentiveFilters.DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
            IncentiveFilters.DISH_CONCEPTION_FILTER,
            IncentiveFilters.createWorkingHoursFilter(IncentiveHelper.GET_DISH_TIME)
    );

    static {
        // Static initializers run in text order, so TEMPLATES must stay declared above this block
        // for these puts to compile and run. This entry covers personal revenue paid as a fixed
        // payment.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.PERSONAL_REVENUE, CompensationType.FIXED_PAYMENT), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationItemSaleEvent, Date> timeFunction = IncentiveHelper.GET_DISH_TIME;
                // With payment-type filtering, the dish settings are wrapped in
                // PaymentTypeSettingsAdapter for FixedDishPaymentTypeCalculator. Otherwise the
                // generic FixedPaymentCalculator takes the bare DishSettings. Both branches build
                // a new settings object on each doCreate call and use the factor function resolved
                // from this program.
                if (program.isFilteringByPaymentTypes()) {
                    return new FixedDishPaymentTypeCalculator(
                            program,
                            new PaymentTypeSettingsAdapter<CalculationItemSaleEvent>(
                                    new DishSettings(DISH_FILTERS, IncentiveHelper.resolveDishFactorFunction(program), timeFunction)));
                } else {
                    return new FixedPaymentCalculator<>(
                            program,
                            new DishSettings(DISH_FILTERS, IncentiveHelper.resolveDishFactorFunction(program), timeFunction));
                }
            }
        });
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.PERSONAL_REVENUE, CompensationType.REVENUE_LEVEL), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationItemSaleEvent, Date> timeFunction = IncentiveHelper.GET_DISH_TIME;
                // The revenue settings take two filter lists. The first is DISH_FILTERS, the same
                // chain used for fixed payments. The second, passed after the price function,
                // keeps only the deletion/storno, employee and revenue-period checks. So a dish
                // with no print time, or one outside working hours, can pass the second list while
                // failing the first. The revenue-period filter is built from the same time
                // function as the settings.
                DishRevenueSettings settings = new DishRevenueSettings(
                        DISH_FILTERS,
                        IncentiveHelper.resolveDishFactorFunction(program),
                        timeFunction,
                        IncentiveHelper.GET_DISH_PRICE,
                        Arrays.asList(IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                IncentiveFilters.DISH_EMPLOYEE_FILTER,
                                IncentiveFilters.createRevenuePeriodFilter(timeFunction)));
                // Two flags choose one of four calculators. For example, isRevenuePayOnce true and
                // isFilteringByPaymentTypes false gives RevenuePayOnceCalculator, while both false
                // gives RevenueCalculator.
                if (program.isRevenuePayOnce()) {
                    if (program.isFilteringByPaymentTypes()) {
                        return new DishRevenuePaymentTypePayOnceCalculator(
                                program, new DishRevenuePaymentTypeSettings(settings));
                    } else {
                        // This branch still wraps the settings in DishRevenuePaymentTypeSettings,
                        // even though payment types are not filtered. Only the plain
                        // RevenueCalculator below receives the unwrapped DishRevenueSettings.
                        return new RevenuePayOnceCalculator<>(
                                program, new DishRevenuePaymentTypeSettings(settings));
                    }
                } else {
                    if (program.isFilteringByPaymentTypes()) {
                        return new DishRevenuePaymentTypeCalculator(program, new DishRevenuePaymentTypeSettings(settings));
                    } else {
                        return new RevenueCalculator<>(program, settings);
                    }
                }
            }
        });
        // Cooking-place revenue uses the same four-way choice as personal revenue, but over its
        // own dish filter chain.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.REVENUE_LEVEL), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationItemSaleEvent, Date> timeFunction = IncentiveHelper.GET_DISH_TIME;
                // Unlike DISH_FILTERS, this chain has the cooking-place-type check and lacks the
                // employee, restaurant-section and negative-order-sum checks. The list and its
                // working-hours filter are rebuilt on every doCreate call.
                List<IncentiveItemFilter<CalculationItemSaleEvent>> filters = Arrays.asList(
                        IncentiveFilters.DISH_WITH_PRINT_TIME_FILTER,
                        IncentiveFilters.COOKING_PLACE_TYPE_FILTER,
                        IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                        IncentiveFilters.DISH_TIME_CONSTRAINT_FILTER,
                        IncentiveFilters.DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                        IncentiveFilters.createWorkingHoursFilter(timeFunction),
                        IncentiveFilters.DISH_TYPE_FILTER,
                        IncentiveFilters.DISH_CONCEPTION_FILTER);
                // The revenue-side list here also drops the employee filter, keeping only the
                // deletion/storno and revenue-period checks.
                DishRevenueSettings settings = new DishRevenueSettings(
                        filters,
                        IncentiveHelper.resolveDishFactorFunction(program),
                        timeFunction,
                        IncentiveHelper.GET_DISH_PRICE,
                        Arrays.asList(
                                IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                IncentiveFilters.createRevenuePeriodFilter(timeFunction)));
                // This decision tree is written out separately from the one in the
                // personal-revenue factory, so a change to one is not picked up by the other.
                if (program.isRevenuePayOnce()) {
                    if (program.isFilteringByPaymentTypes()) {
                        return new DishRevenuePaymentTypePayOnceCalculator(
                                program, new DishRevenuePaymentTypeSettings(settings));
                    } else {
                        return new RevenuePayOnceCalculator<>(
                                program, new DishRevenuePaymentTypeSettings(settings));
                    }
                } else {
                    if (program.isFilteringByPaymentTypes()) {
                        return new DishRevenuePaymentTypeCalculator(program, new DishRevenuePaymentTypeSettings(settings));
                    } else {
                        return new RevenueCalculator<>(program, settings);
                    }
                }
            }
        });
        // The quantity factory always builds DishQuantityCalculator behind a
        // PaymentTypeSettingsAdapter, whatever isFilteringByPaymentTypes returns. In the slot
        // where the other dish factories pass resolveDishFactorFunction(program), it passes
        // GET_DISH_PRICE, so the program does not affect that function here.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.PERSONAL_REVENUE, CompensationType.QUANTITY), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                return new DishQuantityCalculator(program,
                        new PaymentTypeSettingsAdapter<CalculationItemSaleEvent>(
                                new DishSettings(DISH_FILTERS, IncentiveHelper.GET_DISH_PRICE, IncentiveHelper.GET_DISH_TIME)));
            }
        });
        // Cooking-place fixed payment combines the cooking-place filter chain with the same
        // fixed-payment branching used for personal revenue.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.FIXED_PAYMENT), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationItemSaleEvent, Date> timeFunction = IncentiveHelper.GET_DISH_TIME;
                // Same contents and order as the chain in the cooking-place revenue factory, but a
                // separate copy, so editing one does not change the other.
                List<IncentiveItemFilter<CalculationItemSaleEvent>> filters = Arrays.asList(
                        IncentiveFilters.DISH_WITH_PRINT_TIME_FILTER,
                        IncentiveFilters.COOKING_PLACE_TYPE_FILTER,
                        IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                        IncentiveFilters.DISH_TIME_CONSTRAINT_FILTER,
                        IncentiveFilters.DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                        IncentiveFilters.createWorkingHoursFilter(timeFunction),
                        IncentiveFilters.DISH_TYPE_FILTER,
                        IncentiveFilters.DISH_CONCEPTION_FILTER);
                if (program.isFilteringByPaymentTypes()) {
                    return new FixedDishPaymentTypeCalculator(
                            program,
                            new PaymentTypeSettingsAdapter<CalculationItemSaleEvent>(
                                    new DishSettings(filters, IncentiveHelper.resolveDishFactorFunction(program), timeFunction)));
                } else {
                    return new FixedPaymentCalculator<>(
                            program,
                            new DishSettings(filters, IncentiveHelper.resolveDishFactorFunction(program), timeFunction));
                }
            }
        });
        // Like the personal quantity factory, this ignores the payment-type flag and passes
        // GET_DISH_PRICE as the factor function. The cooking-place chain is inlined here as a
        // third separate copy.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.QUANTITY), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationItemSaleEvent, Date> timeFunction = IncentiveHelper.GET_DISH_TIME;
                return new DishQuantityCalculator(program,
                        new PaymentTypeSettingsAdapter<CalculationItemSaleEvent>(
                                new DishSettings(Arrays.asList(
                                        IncentiveFilters.DISH_WITH_PRINT_TIME_FILTER,
                                        IncentiveFilters.COOKING_PLACE_TYPE_FILTER,
                                        IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                        IncentiveFilters.DISH_TIME_CONSTRAINT_FILTER,
                                        IncentiveFilters.DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        IncentiveFilters.createWorkingHoursFilter(timeFunction),
                                        IncentiveFilters.DISH_TYPE_FILTER,
                                        IncentiveFilters.DISH_CONCEPTION_FILTER),
                                        IncentiveHelper.GET_DISH_PRICE,
                                        timeFunction)));
            }
        });
        // Order-level fixed payment works on CalculationOrderPaymentEvent instead of dish events.
        // It is timed by GET_ORDER_TIME and weighted by the order factor function resolved from
        // the program.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.ORDER, CompensationType.FIXED_PAYMENT), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                // The list is built once per call and used by both branches below, but each branch
                // builds its own OrderTimeAndValueSettings from it. Its working-hours filter is
                // created with the order time function, not the dish one.
                List<IncentiveItemFilter<CalculationOrderPaymentEvent>> filters = Arrays.asList(
                        IncentiveFilters.ORDER_NOT_STORNED_FILTER,
                        IncentiveFilters.ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                        IncentiveFilters.ORDER_CONTAINS_DISH_FILTER,
                        IncentiveFilters.ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
                        IncentiveFilters.ORDER_TIME_CONSTRAINT_FILTER,
                        IncentiveFilters.ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                        IncentiveFilters.createWorkingHoursFilter(IncentiveHelper.GET_ORDER_TIME),
                        IncentiveFilters.ORDER_CONCEPTION_FILTER);
                // Payment-type filtering wraps the order settings in PaymentTypeSettingsAdapter
                // for FixedOrderPaymentTypeCalculator. Otherwise the generic
                // FixedPaymentCalculator is given the order event type.
                if (program.isFilteringByPaymentTypes()) {
                    return new FixedOrderPaymentTypeCalculator(
                            program,
                            new PaymentTypeSettingsAdapter<CalculationOrderPaymentEvent>(
                                    new OrderTimeAndValueSettings(filters, IncentiveHelper.resolveOrderFactorFunction(program), IncentiveHelper.GET_ORDER_TIME)));
                } else {
                    return new FixedPaymentCalculator<>(
                            program,
                            new OrderTimeAndValueSettings(filters, IncentiveHelper.resolveOrderFactorFunction(program), IncentiveHelper.GET_ORDER_TIME));
                }
            }
        });
        // Order-level revenue uses the same four-way pay-once/payment-type choice as the dish
        // revenue factories, but with OrderRevenueSettings and order-specific calculators.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.ORDER, CompensationType.REVENUE_LEVEL), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                Function<CalculationOrderPaymentEvent, Date> timeFunction = IncentiveHelper.GET_ORDER_TIME;
                // The second list, passed after GET_ORDER_PRICE, differs from the first: it has no
                // ORDER_CONTAINS_DISH_FILTER and no working-hours filter, and adds a
                // revenue-period filter built from the same order time function. Both lists end
                // with the conception check.
                OrderRevenueSettings settings = new OrderRevenueSettings(
                        Arrays.asList(
                                IncentiveFilters.ORDER_NOT_STORNED_FILTER,
                                IncentiveFilters.ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                IncentiveFilters.ORDER_CONTAINS_DISH_FILTER,
                                IncentiveFilters.ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
                                IncentiveFilters.ORDER_TIME_CONSTRAINT_FILTER,
                                IncentiveFilters.ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                IncentiveFilters.createWorkingHoursFilter(IncentiveHelper.GET_ORDER_TIME),
                                IncentiveFilters.ORDER_CONCEPTION_FILTER),
                        IncentiveHelper.resolveOrderFactorFunction(program),
                        timeFunction,
                        IncentiveHelper.GET_ORDER_PRICE,
                        Arrays.asList(
                                IncentiveFilters.ORDER_NOT_STORNED_FILTER,
                                IncentiveFilters.ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                IncentiveFilters.ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
                                IncentiveFilters.ORDER_TIME_CONSTRAINT_FILTER,
                                IncentiveFilters.ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                IncentiveFilters.createRevenuePeriodFilter(timeFunction),
                                IncentiveFilters.ORDER_CONCEPTION_FILTER));
                // As in the dish factories, both pay-once branches wrap the settings in
                // OrderRevenuePaymentTypeSettings, and only the plain RevenueCalculator takes them
                // unwrapped.
                if (program.isRevenuePayOnce()) {
                    if (program.isFilteringByPaymentTypes()) {
                        return new OrderRevenuePaymentTypePayOnceCalculator(
                                program, new OrderRevenuePaymentTypeSettings(settings));
                    } else {
                        return new RevenuePayOnceCalculator<>(program,
                                new OrderRevenuePaymentTypeSettings(settings));
                    }
                } else {
                    if (program.isFilteringByPaymentTypes()) {
                        return new OrderRevenuePaymentTypeCalculator(program, new OrderRevenuePaymentTypeSettings(settings));
                    } else {
                        return new RevenueCalculator<>(program, settings);
                    }
                }
            }
        });
        // Courier orders with a fixed payment use ORDER_COURIER_FILTER in place of the waiter or
        // delivery-operator filter. The storno check comes after the two dish checks instead of
        // first.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.COURIER_ORDER, CompensationType.FIXED_PAYMENT), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                // A single settings object is built before branching. The payment-type branch
                // wraps that same instance in the adapter rather than building a second one, as
                // the ORDER factory does.
                OrderTimeAndValueSettings settings = new OrderTimeAndValueSettings(
                        Arrays.asList(
                                IncentiveFilters.ORDER_COURIER_FILTER,
                                IncentiveFilters.ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                IncentiveFilters.ORDER_CONTAINS_DISH_FILTER,
                                IncentiveFilters.ORDER_NOT_STORNED_FILTER,
                                IncentiveFilters.ORDER_TIME_CONSTRAINT_FILTER,
                                IncentiveFilters.ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                IncentiveFilters.createWorkingHoursFilter(IncentiveHelper.GET_ORDER_TIME),
                                IncentiveFilters.ORDER_CONCEPTION_FILTER),
                        IncentiveHelper.resolveOrderFactorFunction(program),
                        IncentiveHelper.GET_ORDER_TIME);
                if (program.isFilteringByPaymentTypes()) {
                    return new FixedOrderPaymentTypeCalculator(
                            program, new PaymentTypeSettingsAdapter<CalculationOrderPaymentEvent>(settings));
                } else {
                    return new FixedPaymentCalculator<>(program, settings);
                }
            }
        });
        // Courier quantity works on dish events, not order events, with DISH_ORDER_COURIER_FILTER
        // applied to each dish. Like the other quantity factories, it ignores the payment-type
        // flag and uses GET_DISH_PRICE as the factor function. Its chain has no print-time or
        // cooking-place-type check.
        TEMPLATES.put(new Pair<IncentiveType, CompensationType>(IncentiveType.COURIER_ORDER, CompensationType.QUANTITY), new CalculatorTemplate() {
            @Override
            public IncentiveCalculator doCreate(IncentiveProgram program) {
                return new DishQuantityCalculator(program,
                        new PaymentTypeSettingsAdapter<CalculationItemSaleEvent>(
                                new DishSettings(
                                        Arrays.asList(
                                                IncentiveFilters.DISH_ORDER_COURIER_FILTER,
                                                IncentiveFilters.DISH_TYPE_FILTER,
                                                IncentiveFilters.DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                                IncentiveFilters.DISH_TIME_CONSTRAINT_FILTER,
                                                IncentiveFilters.DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                                IncentiveFilters.createWorkingHoursFilter(IncentiveHelper.GET_DISH_TIME),
                                                IncentiveFilters.DISH_CONCEPTION_FILTER),
                                        IncentiveHelper.GET_DISH_PRICE,
                                        IncentiveHelper.GET_DISH_TIME)));
            }
        });
    }

    /**
     * Supported pairs are PERSONAL_REVENUE and COOKING_PLACE_TYPE_REVENUE with FIXED_PAYMENT,
     * REVENUE_LEVEL or QUANTITY; ORDER with FIXED_PAYMENT or REVENUE_LEVEL; and COURIER_ORDER with
     * FIXED_PAYMENT or QUANTITY. Any other pair, for example ORDER with QUANTITY, ends in the
     * exception below.
     */
    public static IncentiveCalculator create(IncentiveProgram program) {
        // A new Pair is built only as a lookup key, so finding an entry relies on Pair comparing
        // and hashing by its two values rather than by identity.
        CalculatorTemplate template = TEMPLATES.get(new Pair<IncentiveType, CompensationType>(program.getIncentiveType(), program.getCompensationType()));
        if (template != null) {
            // Calls create on the template; the factories in this class supply only doCreate.
            return template.create(program);
        } else {
            // RestoException.format returns the exception, which is thrown here, with the program
            // formatted into the message through %s.
            throw RestoException.format("Calculator template is not found: %s", program);
        }
    }
}
