/*
 * Builds the store turnover report for the selected stores and date interval. First it records
 * opening balances at the interval start. Then it reads incoming and outgoing transactions grouped
 * by type, product, store and, optionally, counteragent. Each amount is converted to a sum with or
 * without VAT and added both to the item for its movement kind and to the closing balance item.
 * One report row per product is kept in rows, so all items accumulate into the same row. Finally
 * it flags products that have cost corrections and sorts the rows by product name.
 */
package resto.back.reports.turnover;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.back.store.recompute.ProductValue;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.ProductHelper;
import resto.utils.RowsComparator;
import resto.utils.collect.AmountMap;
import resto.utils.math.Decimal;

/**
 * Построитель отчета "Оборот на Складе"
 */
public class StoreTurnoverReportBuilder {
    /**
     * В данной коллекции должны быть только объекты Store
     */
    private final Collection<Store> stores;

    /**
     * Null when the argument was null or empty; a non-empty set is kept as given.
     */
    private final Set<User> counteragents;

    /**
     * Null when the counteragents argument was null or empty, which turns off the product
     * filter in appendToSingleItem. Otherwise it starts empty and is filled by
     * fillCounteragentProducts.
     */
    private final Set<Product> counteragentProducts;

    @NotNull
    private final IntervalCriteria<Date> dateCriteria;

    private final boolean withoutNds;

    /**
     * Product to its single report row. It is shared by every item, so opening, movement and
     * closing values for one product land in the same row.
     */
    private final Map<Product,ReportRow> rows;
    private StoreTurnoverReport report;

    private final ProductCategory productCategory;
    /**
     * With fewer than 5 stores the balance query is filtered by store. From 5 stores up, it
     * fetches all stores and buildBoundaryValues filters in memory.
     */
    private static final int STORE_COUNT_THRESHOLD = 5;

    private final boolean extendedReport;

	public StoreTurnoverReportBuilder(
			@Nullable Collection<Store> stores,
			@Nullable Set<User> counteragents,
			@NotNull IntervalCriteria<Date> dateCriteria,
			boolean withoutNds,
			boolean extendedReport,
			@Nullable ProductCategory productCategory) {
		// A null store collection means every Store known to EntityManager.
		this.stores = stores != null ? stores : RestoServiceLocator.get(EntityManager.class).getAll(Store.class);
        this.counteragents = (counteragents == null || counteragents.isEmpty()) ? null : counteragents;
        this.counteragentProducts = this.counteragents == null ? null : Sets.<Product>newHashSet();
        this.dateCriteria = dateCriteria;
        this.withoutNds = withoutNds;
        this.productCategory = productCategory;
        rows = new HashMap<Product, ReportRow>();
        this.extendedReport = extendedReport;
    }

    /**
     * Осуществляет построение отчета по переданным параметрам с учетом остатков на начало периода
     * @return
     */
    @UsesDB
    public StoreTurnoverReport build() {
        // The report must exist first, because fillCounteragentProducts and buildPart read its
        // counteragent flag. Opening balances go into the start item and the end item. Incoming
        // and outgoing movements are then added to the end item, so the end item holds start plus
        // incoming minus outgoing.
        report = new StoreTurnoverReport(new Date(), "StoreTurnoverReport",
                new DateInterval(dateCriteria.getFrom(), dateCriteria.getTo()), withoutNds, extendedReport, counteragents);
        fillCounteragentProducts();

        buildBoundaryValues(dateCriteria.getFrom(), report.getStartItem());

        buildPart(true);
        buildPart(false);

        addCostCorrectionInfo();

        // Sorting runs last so that rows created in any step are ordered by product name.
        report.sortRows(new RowsComparator(report).add(report.getProductColumn(), true, Functions.transformComparator(Product.FUNCTION_NAME)));
        return report;
    }

    private void fillCounteragentProducts() {
        // With no counteragent item the set is not filled; if it is non-null it stays empty.
        if (!report.isWithCounteragentItem()) {
            return;
        }
        // Collects the distinct products received on INVOICE transactions from any selected
        // counteragent. The query is issued per part of the counteragent set.
        List<?> products = PropertyUtil.split1(counteragents, counteragentsPart ->
                HibernateSession.get().createCriteria(AccountingTransaction.class)
                        .setProjection(AccountingTransaction.TO.getProduct().distinctValue())
                        .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.INVOICE))
                        .add(AccountingTransaction.FROM.getCounteragent().isIn(counteragentsPart)).list());
        final Iterator<?> iterator = products.iterator();
        while (iterator.hasNext()) {
            counteragentProducts.add((Product) iterator.next());
        }
    }

    /**
     * Строит данные об остатке на выбранных начальный день
     * @param date
     * @param item
     */
    private void buildBoundaryValues(Date date, StoreTurnoverItem item) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        final AmountMap<StoreProductPair, ProductValue> values;
        if (stores.size() < STORE_COUNT_THRESHOLD) {
            values = transactionsDao.getTotalGroupedProductValues(date, stores, null);
        } else {
            // All stores are fetched here; entries for unselected stores are dropped by the
            // contains check below.
            values = transactionsDao.getTotalGroupedProductValues(date, null, null);
        }

        // Each store and product pair is added separately, but rows are keyed by product only, so
        // balances of all selected stores sum into one row.
        for (Map.Entry<StoreProductPair, ProductValue> entry : values.getAmounts().entrySet()) {
            Product product = entry.getKey().getProduct();
            Store store = entry.getKey().getStore();
            if (stores.contains(store)) {
                BigDecimal sum = entry.getValue().getSum();
                BigDecimal sumNds = entry.getValue().getSumNds();
                BigDecimal amount = entry.getValue().getAmount();
                // Type and counteragent are null, so opening balances reach only the start and end
                // items and never the counteragent items. The stored VAT sum overrides the
                // computed one unless it is null.
                computeNdsAndAppend(item, null, product, store, sum, amount, sumNds, null);
            }
        }
    }

    /**
     * Строит часть отчета
     * @param toFlag true - построить отчет только для приходных операций,
     * false - только для расходных операций
     */
	private void buildPart(boolean toFlag) {
        // toFlag selects the receiving side of a transaction for incoming rows and the sending
        // side for outgoing rows.
        AccountingTransaction.Part part = AccountingTransaction.getPartProperties(toFlag);

        ProjectionList projectionList = Projections.projectionList()
                .add(AccountingTransaction.TYPE.groupBy())
                .add(part.getAmountSign().groupBy())
                .add(part.getProduct().groupBy())
                .add(part.getAccount().groupBy())
                .add(AccountingTransaction.SUM.sum())
                .add(AccountingTransaction.SUM_NDS.sum())
                .add(part.getAmount().sum());
        // The counteragent comes from the opposite side; for incoming rows that is the sender, for
        // example the supplier of an invoice.
        if (report.isWithCounteragentItem()) {
            projectionList.add(AccountingTransaction.getPartProperties(!toFlag).getCounteragent().groupBy());
        }
		Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
				.setProjection(projectionList)
				.add(AccountingTransaction.DATE.satisfies(dateCriteria))
				.add(part.getAccount().isIn(stores));

		@SuppressWarnings("unchecked")
		List<Object[]> rows = criteria.list();
		for (Object[] row : rows) {
			int idx = 0;
			TransactionType type = (TransactionType) row[idx++];
            // The amount sign is only grouped on to split rows and is not read.
            idx++; // amountSign
			Product product = (Product) row[idx++];
			Account account = (Account) row[idx++];
			BigDecimal sum = DecimalUtils.guardNulls((Decimal) row[idx++]).toBigDecimal();
            // Read as a plain BigDecimal and may be null. In that case computeNdsAndAppend derives
            // VAT from the sum instead.
            BigDecimal incomeSumNds = (BigDecimal) row[idx++];
			BigDecimal amount = DecimalUtils.guardNulls((Decimal) row[idx++]).toBigDecimal();
            User counteragent = null;
            if (report.isWithCounteragentItem()) {
                counteragent = (User) row[idx++];
            }
			// Checks that the read order matches the projection list, including the optional
			// counteragent column.
			assert idx == row.length;

			// Rows with no product or a non-store account are ignored.
			if (product != null && account.isStore()) {
				Store store = (Store) account;
                // Outgoing values are negated so they lower the closing balance. For example, 3
                // units worth 150 leaving a store become amount -3 and sum -150.
                if (!toFlag) {
                    sum = sum.negate();
                    amount = amount.negate();
                    incomeSumNds = DecimalUtils.nullSafeNegate(incomeSumNds);
                }

                // The item is chosen after negation, so sign-based choices in getItem see the
                // direction of movement.
                StoreTurnoverItem item = getItem(type, amount, sum);
                BigDecimal overrideNds = incomeSumNds;

                computeNdsAndAppend(item, type, product, store, sum, amount, overrideNds, counteragent);
			}
		}
	}

    /**
     * VAT comes from overrideNds when it is given; otherwise it is derived from the sum according
     * to whether the store keeps costs without VAT. The sum is then shifted to match the report's
     * VAT mode.
     */
    private void computeNdsAndAppend(StoreTurnoverItem item, @Nullable TransactionType type, Product product, Store store, @NotNull BigDecimal sum, BigDecimal amount, @Nullable BigDecimal overrideNds, @Nullable User counteragent) {
        BigDecimal productNdsPercent = ProductHelper.getVatPercent(product);
        boolean usingCostsWithoutNds = StoreUtil.isUsingCostsWithoutNds(store);

        BigDecimal ndsSum;
        if (overrideNds != null) {
            ndsSum = overrideNds;
        } else if (usingCostsWithoutNds) {
            ndsSum = StoreUtil.getSumNdsFromSumWithoutNds(sum, productNdsPercent);
        } else {
            ndsSum = StoreUtil.getSumNds(sum, productNdsPercent);
        }

        // If ndsSum is 20, a sum of 100 from a store keeping costs without VAT becomes 120 in a
        // with-VAT report. When store and report agree, the sum is left unchanged.
        if (usingCostsWithoutNds && !withoutNds) {
            // если в накладной сумма указана без НДС,
            // а в настройках отчета необходимо обратное,
            // то прибавим к сумме НДС
            sum = sum.add(ndsSum);
        } else if (!usingCostsWithoutNds && withoutNds) {
            // сумма указана с НДС, а отчет строится без НДС - вычтем НДС
            sum = sum.subtract(ndsSum);
        }

        appendToItem(item, product, amount, sum, ndsSum);

        // Counteragent items receive only matching invoices and returns, and only through
        // appendToSingleItem, so they never affect the closing balance.
        if (type == TransactionType.INVOICE && counteragent != null && counteragents.contains(counteragent)) {
            appendToSingleItem(report.getCounteragentInvoiceItem(), product, amount, sum, ndsSum);
        }
        if ((type == TransactionType.RETURNED_INVOICE || type == TransactionType.RETURNED_INVOICE_COST_AFFECTED) && counteragent != null && counteragents.contains(counteragent)) {
            appendToSingleItem(report.getCounteragentReturnItem(), product, amount, sum, ndsSum);
        }
    }

    /**
     * Добавляет данные в ячейки строки
     * Также добавляет иформацию в колонку «Исходящий остаток»
     * @param item
     * @param product
     * @param amount
     * @param sum
     */
    private void appendToItem(StoreTurnoverItem item, Product product, BigDecimal amount, BigDecimal sum, BigDecimal sumNds) {
        // Every value also goes to the end item, making it the running closing balance.
        appendToSingleItem(item, product, amount, sum, sumNds);
        appendToSingleItem(report.getEndItem(), product, amount, sum, sumNds);

    }

    private void appendToSingleItem(StoreTurnoverItem item, Product product, BigDecimal amount, BigDecimal sum, BigDecimal sumNds) {
        ReportRow row;
        // Products outside the chosen category or outside counteragentProducts are dropped from
        // every item, including the closing balance.
        if ((productCategory == null || productCategory.equals(product.getCategory()))
                && (counteragentProducts == null || counteragentProducts.contains(product))) {
            row = rows.get(product);
            // A product's first value creates its row and fills the descriptive columns once; code
            // and unit are rewritten on each call.
            if (row == null) {
                row = new ReportRow(0,0,ReportRowType.LEAF);
                report.addRow(row);
                rows.put(product, row);
                report.setValue(row, report.getProductColumn(),product);
                report.setValue(row, report.getCategoryColumn(),product.getCategory());
                report.setValue(row, report.getGroupColumn(),product.getParentNameByLevel(0));
                report.setValue(row, report.getSecondGroupColumn(), product.getParentNameByLevel(1));
                report.setValue(row, report.getThirdGroupColumn(), product.getParentNameByLevel(2));
            }
            report.setValue(row, report.getCodeColumn(),product.getNum());
            if (product.getMainUnit() != null) {
                report.setValue(row, report.getUnitColumn(), product.getMainUnit().getName());
            }
            // Values are added to existing cell contents, so repeated calls for one product
            // accumulate.
            report.addValueToCell(row, item.getAmountColumn(), amount);
            report.addValueToCell(row, item.getSumColumn(), sum);
            // Only items built with a VAT column receive the VAT sum.
            if (item.getNdsColumn() != null) {
                report.addValueToCell(row, item.getNdsColumn(), sumNds);
            }
        }
    }

    /**
     * The extended report gives most transaction types their own item, and unknown types go to
     * invoice for a positive amount or write-off otherwise, so zero counts as write-off. The short
     * report merges several types, and its fallback treats a zero amount as invoice.
     */
    private StoreTurnoverItem getItem(TransactionType type, BigDecimal amount, BigDecimal sum) {
        if (extendedReport) {
            switch (type) {
                case INVOICE:
                    return report.getInvoiceItem();
                case INVENTORY_CORRECTION:
                    return report.getInventoryItem();
                case TRANSFER:
                    return report.getTransferItem();
                case PRODUCTION:
                    return report.getProductionItem();
                case WRITEOFF:
                    return report.getWriteoffItem();
                case OUTGOING_INVOICE:
                    return report.getOutgoingInvoiceItem();
                case RETURNED_INVOICE:
                case RETURNED_INVOICE_COST_AFFECTED:
                    return report.getReturnedItem();
                case SESSION_WRITEOFF:
                    return report.getSalesItem();
                case INCOMING_RETURNED_INVOICE:
                case INCOMING_RETURNED_INVOICE_RETURN_GOOD:
                    return report.getIncomingReturnedItem();
                case TRANSFORMATION:
                    return report.getTransformationItem();
                case DISASSEMBLE:
                    return report.getDisassembleItem();
                default:
                    return amount.signum() > 0 ? report.getInvoiceItem() : report.getWriteoffItem();
            }
        } else {
            switch (type) {
                case INVOICE:
                    return report.getInvoiceItem();
                case INVENTORY_CORRECTION:
                    // при нулевом количестве излишек или недостача определяется по знаку суммы
                    boolean isSurplus = amount.signum() == 0 ? sum.signum() >= 0 : amount.signum() > 0;
                    return isSurplus ? report.getInventorySurplusItem() : report.getInventoryShortageItem();
                case TRANSFER:
                case PRODUCTION:
                    return report.getTransferItem();
                case WRITEOFF:
                    return report.getWriteoffItem();
                case OUTGOING_INVOICE:
                case SESSION_WRITEOFF:
                    return report.getSalesItem();
                case INCOMING_RETURNED_INVOICE:
                case INCOMING_RETURNED_INVOICE_RETURN_GOOD:
                    return report.getIncomingReturnedItem();
                case TRANSFORMATION:
                    return amount.signum() >= 0 ? report.getInvoiceItem() : report.getWriteoffItem();
                default:
                    return amount.signum() >= 0 ? report.getInvoiceItem() : report.getWriteoffItem();
            }
        }
    }

    /**
     * Sets the cost correction column to 1 or 0 only for products that already have a row.
     * Products with corrections but no turnover get no row.
     */
    private void addCostCorrectionInfo() {
        Set<Product> productsWithCorrections = Sets.newHashSet(getCostCorrectionProducts());

        for (Map.Entry<Product, ReportRow> rowEntry : rows.entrySet()) {
            Product product = rowEntry.getKey();
            boolean costCorrectionExists = productsWithCorrections.contains(product);
            report.setValue(rowEntry.getValue(), report.getHasCostCorrectionTransactionColumn(), costCorrectionExists ? 1 : 0);
        }
    }

    /**
     * Distinct products on the sending side of STORE_COST_CORRECTION transactions within the
     * interval whose sending account is one of the selected stores.
     */
    private Collection<Product> getCostCorrectionProducts() {
        return HibernateUtil.fetchAll(AccountingTransaction.class, HibernateUtil.and(
                AccountingTransaction.DATE.satisfies(dateCriteria),
                AccountingTransaction.TYPE.isEqualTo(TransactionType.STORE_COST_CORRECTION),
                AccountingTransaction.FROM.getAccount().isIn(stores)
        ), AccountingTransaction.FROM.getProduct().typedDistinctValue());

    }
}
