/*
 * Compares what the purchases in a date range actually cost with what they would have cost had
 * each product been bought at its recommended supplier's price, and lists the products where that
 * would have saved money. buildData runs getAveragePrices twice, once in hypothetical mode and
 * once in real mode, and each run loads the period's invoices again through processInvoices. The
 * hypothetical run swaps in cheaper recommended prices and adds up the savings per product. The
 * real run collects the suppliers actually used. getCouldSaveRecords then joins the two record
 * lists by product into report rows.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;

@SuppressWarnings("ConstantConditions")
public class FoodcostCouldSaveDataBuilder {

    @NotNull
    private final Date researchPeriodDateFrom;
    @NotNull
    private final Date researchPeriodDateTo;
    @Nullable
    private final Set<DepartmentEntity> departments;
    /**
     * Product to recommended supplier and per-unit price; only read here, while processInvoices
     * keeps its own local map of changed prices layered on top of it.
     */
    @NotNull
    private final Map<Product, SupplierPrice> recommendedPrices;


    public FoodcostCouldSaveDataBuilder(@NotNull Date researchPeriodDateFrom,
                                        @NotNull Date researchPeriodDateTo,
                                        @Nullable Set<DepartmentEntity> departments,
                                        @NotNull Map<Product, SupplierPrice> recommendedPrices) {
        this.researchPeriodDateFrom = DateUtils.copyDate(researchPeriodDateFrom);
        this.researchPeriodDateTo = DateUtils.copyDate(researchPeriodDateTo);
        // May be null; it is passed to the DAO query as it stands.
        this.departments = departments;
        this.recommendedPrices = recommendedPrices;
    }

    /**
     * Returns the real total, the hypothetical total and the per-product rows; the two passes
     * share nothing except the recommendedPrices field.
     */
    public FoodcostCouldSaveData buildData() {
        Collection<FoodcostAveragePriceRecord> hypotheticalAveragePrices = new ArrayList<>();
        // The hypothetical pass gets null in place of a suppliers map, so it collects no current
        // suppliers.
        BigDecimal hypotheticalCost = getAveragePrices(hypotheticalAveragePrices, null, true);

        Map<Product, Set<User>> currentSuppliers = new HashMap<>();
        Collection<FoodcostAveragePriceRecord> realAveragePrices = new ArrayList<>();
        // The real pass fills currentSuppliers with every supplier that delivered each product in
        // the period.
        BigDecimal realCost = getAveragePrices(realAveragePrices, currentSuppliers, false);

        return new FoodcostCouldSaveData(
                realCost,
                hypotheticalCost,
                getCouldSaveRecords(realAveragePrices, hypotheticalAveragePrices, currentSuppliers)
        );
    }

    /**
     * Pairs each hypothetical record with the real records of the same product. The real pass
     * builds at most one record per product from a map, so each hypothetical record yields at most
     * one row.
     */
    private static List<FoodcostCouldSaveRecord> getCouldSaveRecords(@NotNull Iterable<FoodcostAveragePriceRecord> realAveragePrices,
                                                                     @NotNull Iterable<FoodcostAveragePriceRecord> hypotheticalAveragePrices,
                                                                     @NotNull Map<Product, Set<User>> suppliers) {
        List<FoodcostCouldSaveRecord> result = new ArrayList<>();
        for (FoodcostAveragePriceRecord hypotheticalRecord : hypotheticalAveragePrices) {
            Product product = hypotheticalRecord.getProduct();
            for (FoodcostAveragePriceRecord periodRecord : realAveragePrices) {
                BigDecimal amount = periodRecord.getAmount();
                // Real records with zero or negative total amount are skipped, so such a product
                // gives no row even when a saving was computed for it.
                if (product.equals(periodRecord.getProduct()) && amount.compareTo(BigDecimal.ZERO) > 0) {
                    User recommendedSupplier = hypotheticalRecord.getSupplier();
                    BigDecimal possibleEconomy = hypotheticalRecord.getPossibleEconomy();
                    // A product missing from the map gets an empty set rather than null, which
                    // keeps the record's non-null field filled.
                    Set<User> currentSuppliers = suppliers.getOrDefault(product, new HashSet<>());
                    if (recommendedSupplier == null) {
                        throw Exceptions.illegalState("Error during 'Could save' report creation. recommendedSupplier must not be null!");
                    }
                    result.add(
                            new FoodcostCouldSaveRecord(
                                    product,
                                    currentSuppliers,
                                    amount,
                                    periodRecord.getAveragePrice(),
                                    recommendedSupplier,
                                    hypotheticalRecord.getAveragePrice(),
                                    possibleEconomy
                            )
                    );
                }
            }
        }
        return result;
    }

    /**
     * Fills resultRecords with one averaged record per product and returns the summed invoice cost
     * from processInvoices. The cost counts every line, including those of products later dropped
     * for a zero average price.
     */
    private BigDecimal getAveragePrices(@NotNull Collection<FoodcostAveragePriceRecord> resultRecords,
                                        @Nullable Map<Product, Set<User>> suppliers,
                                        boolean accordingToRecommendPrices) {
        // мapа со списком <цена - массса> для каждого продукта/полуфабриката
        Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts = Maps.newHashMap();
        // Map продукт - возможная экономия
        Map<Product, BigDecimal> productsAndEconomies = Maps.newHashMap();
        BigDecimal invoicesCost = processInvoices(pricesAndAmounts, productsAndEconomies, suppliers, accordingToRecommendPrices);

        // Проходимся по полученной мапе
        pricesAndAmounts.forEach((product, prices) -> {
            // Вычисляем средню.ю цену
            BigDecimal averagePrice = FoodcostBuilder.calculateAveragePrice(prices);
            // и тотал
            BigDecimal amount = DecimalUtils.sum(prices, pair -> pair.getSecondStrict());

            if (DecimalUtils.areEqual(averagePrice, BigDecimal.ZERO)) {
                // не добавляем продукты с нулевыми ценами
                return;
            }

            // Hypothetical records are kept only when the product has a recommended supplier and a
            // non-zero accumulated saving, so products already bought at or below the recommended
            // price drop out.
            if (accordingToRecommendPrices) {
                SupplierPrice recommendedPrice = recommendedPrices.getOrDefault(product, null);
                User supplier = recommendedPrice == null ? null : recommendedPrice.getSupplier();
                BigDecimal possibleEconomy = productsAndEconomies.getOrDefault(product, BigDecimal.ZERO);
                if (supplier != null && !DecimalUtils.areEqual(possibleEconomy, BigDecimal.ZERO)) {
                    resultRecords.add(
                            new FoodcostAveragePriceRecord(product, supplier, averagePrice, amount, possibleEconomy)
                    );
                }
            } else {
                // Real records carry no supplier and zero economy; only their average price and
                // amount are used later.
                resultRecords.add(
                        new FoodcostAveragePriceRecord(product, null, averagePrice, amount, BigDecimal.ZERO)
                );
            }
        });

        return invoicesCost;
    }

    /**
     * Walks the invoices newest first and, for every line, records a (price, amount) pair, adds
     * price × amount to the total and, in real mode, notes the supplier. In hypothetical mode the
     * price may first be swapped for the recommended one.
     */
    private BigDecimal processInvoices(@NotNull Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts,
                                       @NotNull Map<Product, BigDecimal> productsAndEconomies,
                                       @Nullable Map<Product, Set<User>> suppliers,
                                       boolean accordingToRecommendPrices) {
        Collection<IncomingInvoice> invoices = getIncomingInvoices();
        BigDecimal invoicesCost = BigDecimal.ZERO;
        // изменённые цены рекомендуемых поставщиков
        Map<Product, SupplierPrice> changedPrices = Maps.newHashMap();
        // поехали пробегать по документам
        for (IncomingInvoice invoice : invoices) {
            // Проскип, если у документа нет поставщика
            User supplier = invoice.getSupplier();
            // Invoices with no supplier add nothing to the cost, the prices or the suppliers.
            if (supplier == null)
                continue;
            // Сумма строим для каждой приходной накладной
            BigDecimal invoiceCost = BigDecimal.ZERO;
            // пробегаем по позициям накладной
            for (IncomingInvoiceItem item : invoice.getItems()) {
                // Цена продукта за единицу
                BigDecimal currentPrice = FoodcostBuilder.getPricePerUnit(item);
                Product product = item.getProduct();
                BigDecimal amount = item.getAmount();

                BigDecimal price = currentPrice;

                // Looks up changedPrices first and falls back to recommendedPrices, so a price
                // taken from a newer invoice of the recommended supplier wins.
                if (accordingToRecommendPrices) {
                    // ищем самые новые цены, если продукт ранее уже встречался
                    SupplierPrice recommendedPrice = changedPrices.getOrDefault(product, recommendedPrices.getOrDefault(product, null));
                    if (recommendedPrice != null) {
                        // A line from the recommended supplier keeps its real price. If that price
                        // differs from the reference, it becomes the new reference for the older
                        // invoices processed next.
                        if (supplier.equals(recommendedPrice.getSupplier())) {
                            if (!DecimalUtils.areEqual(recommendedPrice.getPricePerUnit(), price)) {
                                changedPrices.put(product, new FoodcostSupplierPrice(price, supplier));
                            }
                        } else {
                            // Another supplier's line takes the reference price only if it is
                            // lower. Example: current 120, reference 100, amount 3 gives price 100
                            // and an economy of (120−100)×3 = 60. With a reference of 130, the
                            // price stays 120 and the economy is 0.
                            if (recommendedPrice.getPricePerUnit().compareTo(currentPrice) < 0) {
                                price = recommendedPrice.getPricePerUnit();
                            }
                            BigDecimal possibleEconomy = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(currentPrice.subtract(price), amount);
                            // Seeds zero so that computeIfPresent always finds a value to add to;
                            // the saving builds up across all lines of the product.
                            productsAndEconomies.putIfAbsent(product, BigDecimal.ZERO);
                            productsAndEconomies.computeIfPresent(product, (k, value) -> value.add(possibleEconomy));
                        }
                    }
                }

                // Uses the possibly swapped price, which makes the hypothetical total lower than
                // the real one by exactly the accumulated economies.
                invoiceCost = invoiceCost.add(DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(price, amount));

                // Zero-amount lines add nothing to the cost and are kept out of the average.
                if (!DecimalUtils.areEqual(amount, BigDecimal.ZERO)) {
                    pricesAndAmounts.computeIfAbsent(product, k -> Lists.newArrayList())
                            .add(new Pair<>(price, amount));
                }

                // Only the real pass passes a map, so only it records suppliers.
                if (suppliers != null) {
                    suppliers.computeIfAbsent(product, k -> new HashSet<>())
                            .add(supplier);
                }
            }
            invoicesCost = invoicesCost.add(invoiceCost);
        }
        return invoicesCost;
    }

    @NotNull
    private Collection<IncomingInvoice> getIncomingInvoices() {
        // Both bounds come from the dates stored at construction; departments and a null supplier
        // argument go to the DAO unchanged.
        IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(researchPeriodDateFrom, researchPeriodDateTo);
        Comparator<IncomingInvoice> comparingIncomingDate = Comparator.comparing(IncomingInvoice::getDateIncoming);
        // Sorting by incoming date, newest first, sets the order in which changedPrices is updated
        // in processInvoices.
        return HibernateSession
                .exec(() -> RestoServiceLocator.get(DocumentsDao.class)
                        .getProcessedInvoicesByDepartmentsAndSupplier(IncomingInvoice.class, dateCriteria, departments, null))
                .stream()
                .sorted(comparingIncomingDate.reversed())
                .collect(Collectors.toList());
    }
}
