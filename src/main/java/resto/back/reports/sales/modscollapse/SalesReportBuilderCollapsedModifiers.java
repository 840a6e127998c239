/*
 * Sales of a period taken from the dish sale events, with modifiers collapsed into the dish they
 * were sold with: a modifier's sum, VAT and discount add to its dish's row, while only dish sales
 * add to the quantity. The cost is the period's average unit write-off cost of each sold product
 * (from its session write-off transactions) times the amount sold, so a modifier's cost also goes
 * to its dish. Rows are keyed by product and conception, plus the business day when grouped by
 * day; deleted sales and sales written off at the cash register are left out.
 */
package resto.back.reports.sales.modscollapse;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.reports.DateDetalization;
import resto.back.reports.sales.DishSale;
import resto.back.reports.sales.DishSaleKey;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.CorporationService;
import resto.config.Conception;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.TypedProjection;
import resto.event.RestoEvent;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

public final class SalesReportBuilderCollapsedModifiers {

    private SalesReportBuilderCollapsedModifiers() {
    }

    @NotNull
    public static List<DishSale> selectSales(@NotNull Date dateFrom, @NotNull Date dateTo,
                                             @Nullable Collection<Store> stores, boolean groupByDay) {
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        TypedProjection<Product> projDish = ItemSaleEvent.DISH_INFO.typedGroupValue();
        TypedProjection<Product> projSoldWith = ItemSaleEvent.SOLD_WITH_DISH.typedGroupValue();
        TypedProjection<Conception> projConception = ItemSaleEvent.CONCEPTION.typedGroupValue();
        TypedProjection<BigDecimal> projSum = ItemSaleEvent.DISH_SUM.typedSum();
        TypedProjection<BigDecimal> projAmount = ItemSaleEvent.DISH_AMOUNT.typedSum();
        TypedProjection<BigDecimal> projNds = ItemSaleEvent.NDS_SUM.typedSum();
        TypedProjection<BigDecimal> projDiscount = ItemSaleEvent.DISH_DISCOUNT_SUM.typedSum();
        @Nullable TypedProjection<Date> projDay = groupByDay ? createDayProjection() : null;

        ProjectionBuilder builder = new ProjectionBuilder();
        builder.appendAll(projDish, projSoldWith, projConception, projSum, projAmount, projNds, projDiscount);
        if (projDay != null) {
            builder.append(projDay);
        }
        Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class)
                .add(RestoEvent.DATE.satisfies(dateCriteria))
                .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                .add(ItemSaleEvent.WRITOFF_PAYMENT_TYPE.isNull());
        if (stores != null && !stores.isEmpty()) {
            criteria.add(PropertyValuesAllowedRaw.ofLegacy(ItemSaleEvent.STORE).isIn(stores));
        }

        Map<Product, BigDecimal> unitCosts = loadUnitCosts(dateCriteria, stores);
        Map<DishSaleKey, DishSale> sales = new HashMap<>();
        for (CriteriaResult row : builder.buildAndList(criteria)) {
            Product soldProduct = row.get(projDish);
            if (soldProduct == null) {
                continue;
            }
            Product soldWith = row.get(projSoldWith);
            boolean modifier = soldWith != null;
            // The day projection gives the start of the following day, as for transactions.
            Date day = projDay != null && row.get(projDay) != null ? DateUtils.toStartOfThePreviousDay(row.get(projDay)) : null;
            DishSaleKey key = new DishSaleKey(null, day, modifier ? soldWith : soldProduct, row.get(projConception), null);
            DishSale sale = sales.computeIfAbsent(key, DishSale::new);

            BigDecimal sum = DecimalUtils.guardNulls(row.get(projSum));
            BigDecimal amount = DecimalUtils.guardNulls(row.get(projAmount));
            BigDecimal nds = DecimalUtils.guardNulls(row.get(projNds));
            BigDecimal discount = DecimalUtils.guardNulls(row.get(projDiscount));
            BigDecimal unitCost = unitCosts.get(soldProduct);
            BigDecimal cost = unitCost != null ? unitCost.multiply(amount) : BigDecimal.ZERO;

            sale.setSum(sale.getSum().add(sum));
            sale.setSumWithoutNds(sale.getSumWithoutNds().add(sum.subtract(nds)));
            sale.setSumWithoutDiscount(sale.getSumWithoutDiscount().add(sum.add(discount)));
            sale.setCost(sale.getCost().add(cost));
            sale.setCostWithoutNds(sale.getCostWithoutNds().add(cost));
            if (!modifier) {
                sale.setAmount(sale.getAmount().add(amount));
            }
        }
        return new ArrayList<>(sales.values());
    }

    /**
     * Average write-off cost of one unit of each product sold in the period, from its session
     * write-off transactions; products written off in zero total amount get no cost.
     */
    @NotNull
    private static Map<Product, BigDecimal> loadUnitCosts(@NotNull IntervalCriteria<Date> dateCriteria,
                                                          @Nullable Collection<Store> stores) {
        TypedProjection<Product> projProduct = AccountingTransaction.TO.getProduct().typedGroupValue();
        TypedProjection<Decimal> projAmount = AccountingTransaction.TO.getAmount().typedSum();
        TypedProjection<Decimal> projSum = AccountingTransaction.SUM.typedSum();
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.appendAll(projProduct, projAmount, projSum);

        Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.SESSION_WRITEOFF));
        if (stores != null && !stores.isEmpty()) {
            criteria.add(AccountingTransaction.FROM.getAccount().isIn(stores));
        }

        Map<Product, BigDecimal> result = new HashMap<>();
        for (CriteriaResult row : builder.buildAndList(criteria)) {
            Product product = row.get(projProduct);
            BigDecimal amount = DecimalUtils.guardNulls(row.get(projAmount)).toBigDecimal();
            if (product == null || amount.signum() == 0) {
                continue;
            }
            BigDecimal sum = DecimalUtils.guardNulls(row.get(projSum)).toBigDecimal();
            result.put(product, sum.divide(amount, MathContext.DECIMAL64));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static TypedProjection<Date> createDayProjection() {
        return DateDetalization.DAY.getHandler()
                .getTypedProjection(CorporationService.getCorporation().getDateFormatSettings(), RestoEvent.DATE.getName());
    }
}
