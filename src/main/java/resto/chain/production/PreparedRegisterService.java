/*
 * Builds prepared-product registers from product orders, and turns a register into an internal
 * transfer of raw ingredients; both walk the assembly charts valid on a given date. Order amounts
 * come in directly or are summed per department from existing documents. They are expanded into
 * the ordered products plus every intermediate product that has its own chart, and the register
 * gets one item per product. For the transfer, the chosen register items are instead flattened
 * down to ingredients without charts. The transfer is built inside a transaction that the public
 * entry point opens itself, so that entry point must be called with no transaction active.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.InternalTransfer;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "preparedRegister")
public class PreparedRegisterService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Example: an order of 10 A, where one A uses 0.2 of B (which has its own chart) and 0.5 of C
     * (which has none), gives items A 10 and B 2. C is left out because only ingredients that have
     * charts are kept.
     */
    @Op
    public static PreparedRegisterDocument createPreparedRegisterDocument(
            @Arg("date") Date date,
            @Arg("departmentTo") DepartmentEntity departmentTo,
            @Arg("incomingMap") Map<Product, java.math.BigDecimal> incomingMap) {
        // Copied into an AmountMap because getPreparedProducts and the subtraction below work on
        // that type.
        AmountMap<Product, BigDecimal> orderMap = AmountMap.newInstance();
        for(Map.Entry<Product, BigDecimal> entry : incomingMap.entrySet()) {
            orderMap.add(entry.getKey(), entry.getValue());
        }
        // The set starts empty and only tracks products on the current expansion path, not the
        // ordered products themselves.
        AmountMap<Product, BigDecimal> totalMap = getPreparedProducts(date, departmentTo, orderMap, new LinkedHashSet<>());
        AmountMap<Product, BigDecimal> orderMapNew = AmountMap.newInstance();
        // Ordered products that can never have assembly charts are collected so their ordered
        // amounts can be taken back out of the total. An ordered product that may have charts but
        // has none on the date stays in the total.
        for (Product product : orderMap.getKeys()) {
            if (!product.mayHaveAssemblyCharts()) {
                orderMapNew.add(product, orderMap.getAmount(product));
            }
        }
        totalMap.subtractAll(orderMapNew);
        // The document date is the current moment, not the date argument, which only selects the
        // charts.
        PreparedRegisterDocument document = new PreparedRegisterDocument(
                Calendar.getInstance().getTime(),
                DocumentService.getNextDocumentNumber(DocumentType.PREPARED_REGISTER),
                departmentTo);
        // Each product gets one item whose two amount arguments both start at the computed total,
        // in the product's main unit.
        for (Product product : totalMap.getKeys()) {
            PreparedRegisterItem item = new PreparedRegisterItem(
                document,
                product,
                totalMap.getAmount(product),
                totalMap.getAmount(product),
                product.getMainUnit());
            document.addItem(item);
        }
        return document;
    }

    /**
     * Builds one register per department over the given documents. Documents without a single
     * department are ignored, so an empty or fully filtered input gives an empty collection. The
     * order of the result follows the grouping map and is not defined.
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<PreparedRegisterDocument> createPreparedRegisterForDocuments(
            @Arg("documentIds") @NotNull Collection<Guid> documentIds,
            @Arg("date") @NotNull Date date) {
        Collection<PreparedRegisterDocument> resultDocuments = new ArrayList<>();
        Map<DepartmentEntity, List<AbstractDocument<?>>> documentsByDepartment = DocumentService.getAbstractDocuments(documentIds)
                .stream()
                .filter(doc -> doc.getSingleDepartment() != null)
                .collect(Collectors.groupingBy(AbstractDocument::getSingleDepartment));
        for (Map.Entry<DepartmentEntity, List<AbstractDocument<?>>> entry : documentsByDepartment.entrySet()) {
            Map<Product, BigDecimal> orderMap = new HashMap<>();
            // Only product items count, and amounts of the same product across all documents of
            // the department are summed, each passed through DecimalUtils.guardNulls first.
            entry.getValue().stream()
                    .map(AbstractDocument::getItems)
                    .flatMap(Collection::stream)
                    .filter(i -> i instanceof ProductDocumentItem)
                    .map(i -> (ProductDocumentItem) i)
                    .forEach(i -> {
                        // putIfAbsent returns the previous value, so a non-null result means the
                        // product was already present and the new amount is added to it instead.
                        BigDecimal exProduct = orderMap.putIfAbsent(
                                i.getProduct(),
                                DecimalUtils.guardNulls(i.getAmount())
                        );
                        if(exProduct != null) {
                            orderMap.computeIfPresent(
                                    i.getProduct(),
                                    (k, v) -> v.add(DecimalUtils.guardNulls(i.getAmount()))
                            );
                        }
                    });
            // The summed map then goes through the same expansion as a direct order.
            resultDocuments.add(createPreparedRegisterDocument(date, entry.getKey(), orderMap));
        }
        return resultDocuments;
    }

    /**
     * Returns the given products with their amounts plus, for each one with a chart on the date,
     * the scaled amounts of every ingredient that has its own chart, recursively. Intermediate
     * products are added this way while raw ingredients are not. Amounts of a product reached
     * along several branches are summed.
     */
    private static AmountMap<Product, BigDecimal> getPreparedProducts(Date date, DepartmentEntity department, AmountMap<Product, BigDecimal> assembledProducts, LinkedHashSet<Product> infiniteRecursionBlockSet) {
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance(assembledProducts.getAmounts());
        for (Product assembledProduct : assembledProducts.getKeys()) {
            AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(assembledProduct, date);
            if (assemblyChart == null) {
                continue;
            }

            // The department-specific per-unit ingredient amounts are scaled by the ordered amount
            // of the product being expanded.
            Map<Product, BigDecimal> ingredientAmountMap = assemblyChart.getProductsMapFor(
                    department,
                    DecimalUtils.DEFAULT_DECIMAL_STRATEGY)
                    .multiply(assembledProducts.getAmount(assembledProduct))
                    .getAmounts();

            for (Map.Entry<Product, BigDecimal> entry : ingredientAmountMap.entrySet()) {
                Product internalProduct = entry.getKey();

                AssemblyChart internalAssemblyChart = AssemblyChartTable.getInstance().getByDate(internalProduct, date);
                if (internalAssemblyChart == null) {
                    continue;
                }

                BigDecimal preparedAmount = entry.getValue();

                // The set holds the products being expanded along the current path. add returns
                // false when the product is already on it, meaning the charts loop, so that branch
                // is logged and skipped instead of recursing forever. Removing the product after
                // the call lets it appear again on other, non-nested branches.
                if (infiniteRecursionBlockSet.add(internalProduct)) {

                    // The recursive call returns the product itself with its amount plus its own
                    // charted ingredients, and all of it is merged into the result.
                    AmountMap<Product, BigDecimal> internalProducts = getPreparedProducts(
                            date,
                            department,
                            AmountMap.singleton(internalProduct, preparedAmount),
                            infiniteRecursionBlockSet);

                    infiniteRecursionBlockSet.remove(internalProduct);
                    result.addAll(internalProducts);
                } else {
                    LOG.warn.format("Cycle recursion detected in assembly charts: %s", infiniteRecursionBlockSet);
                    continue;
                }
            }
        }

        return result;
    }

    /**
     * Finds one internal transfer linked to the register and returns its id, number and incoming
     * date, or null when there is none. With a projection list, each row comes back as an Object
     * array in the order the projections were added.
     */
    @Nullable
    private static DocumentInfo checkTransferByPreparedRegisterDocument(Guid preparedRegisterId) {
        final Criteria criteria =
                HibernateSession.get().createCriteria(InternalTransfer.class)
                        .setMaxResults(1)
                        .setProjection(Projections.projectionList()
                                .add(InternalTransfer.ID.value())
                                .add(InternalTransfer.DOCUMENT_NUMBER.value())
                                .add(InternalTransfer.DATE_INCOMING.value())
                        )
                        .add(InternalTransfer.PREPARED_REGISTER_DOCUMENT_ID.isEqualTo(preparedRegisterId));
        List<?> rows = criteria.list();
        if (rows.isEmpty()) {
            return null;
        }
        Object[] values = (Object[]) rows.get(0);
        return new DocumentInfo((Guid) values[0], (String) values[1], (Date) values[2]);
    }

    /**
     * Remote entry point that loads the register by id and hands it to the overload below.
     */
    @Op
    @UsesDB
    public static InternalTransfer createInternalTransfer(
            @Arg("preparedRegisterId") Guid preparedRegisterId,
            @Arg("itemsIds") Collection<Guid> itemsIds
            ) {
        PreparedRegisterDocument document = RestoServiceLocator.<EntityManager>get(EntityManager.class)
                .getStrict(PreparedRegisterDocument.class, preparedRegisterId);
        return createInternalTransfer(document, itemsIds);
    }

    /**
     * Refuses to run inside an existing transaction and opens its own around formInternalTransfer,
     * so building the transfer and drawing its number happen in one transaction owned here. A null
     * itemsIds means every item of the register.
     */
    @NotNull
    public static InternalTransfer createInternalTransfer(
            @NotNull PreparedRegisterDocument preparedRegister,
            Collection<Guid> itemsIds) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entityManager.isInsideTransaction()) {
            throw RestoException.format("Should not be called inside transaction.");
        }
        InternalTransfer transfer = entityManager.callTransacted(
                false,
                () -> formInternalTransfer(preparedRegister, itemsIds)
        );
        return transfer;
    }

    /**
     * Counterpart of the check above: this part needs the transaction opened by
     * createInternalTransfer.
     */
    private static InternalTransfer formInternalTransfer(
            @NotNull PreparedRegisterDocument preparedRegister, Collection<Guid> itemsIds
    ) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (!entityManager.isInsideTransaction()) {
            throw RestoException.format("Should be called inside transaction.");
        }

        AmountMap<Product, BigDecimal> ingredients = getIngredientsForPreparedRegister(preparedRegister, itemsIds);
        // The processing date starts from the register's business day combined with the current
        // time of day, and DocumentService adjusts it for internal transfers.
        LocalDateTime dateIncoming = DocumentService.getDocumentProcessingDate(
                DocumentType.INTERNAL_TRANSFER,
                preparedRegister.getBizDay(),
                LocalDateTime.of(preparedRegister.getBizDay(), LocalTime.now())
        );
        // Built with an empty number because the number manager needs the transfer itself to
        // generate one, which is set right after. Ingredients move between the two stores recorded
        // on the register.
        InternalTransfer internalTransfer = new InternalTransfer(DateUtils.toDate(dateIncoming),
                "",
                preparedRegister.getIngredientsStoreFrom(),
                preparedRegister.getIngredientsStoreTo());

        internalTransfer.setPreparedRegisterDocumentId(preparedRegister.getId());

        DocumentNumberManager docNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        internalTransfer.setDocumentNumber(docNumberManager.generateNew(internalTransfer));

        for (Map.Entry<Product, BigDecimal> ingredient : ingredients.getAmounts().entrySet()) {
            internalTransfer.addItem(ingredient.getKey(), ingredient.getValue());
        }
        return internalTransfer;
    }

    /**
     * Sums the leaf ingredients of the selected items, each scaled by the item amount, with charts
     * looked up by the register's incoming date. Example: item A with amount 10, where one A uses
     * 0.2 B and 0.5 C and one B uses 3 D, contributes D 6 and C 5.
     */
    private static AmountMap<Product, BigDecimal> getIngredientsForPreparedRegister(
            PreparedRegisterDocument preparedRegister,
            Collection<Guid> itemsIds) {
        Date date = preparedRegister.getDateIncoming();
        AmountMap<Product, BigDecimal> ingredients = AmountMap.newInstance();
        for (PreparedRegisterItem item : preparedRegister.getItems()) {
            // Null itemsIds selects all items; otherwise items whose id is not listed are skipped.
            if (itemsIds != null && !itemsIds.contains(item.getId())) {
                continue;
            }
            AssemblyChart chart = AssemblyChartTable.getInstance().getByDate(item.getProduct(), date);
            if (chart != null) {
                ingredients.addAll(getIngredientsForAssemblyChart(chart, preparedRegister.getDepartmentTo(), date)
                        .multiply(item.getAmount()));
            } else {
                // An item without a chart on the date adds nothing to the transfer.
                LOG.warn.format("PreparedRegisterDocument should contain only products with assembly charts");
            }
        }
        return ingredients;
    }

    /**
     * Expands one unit of the chart down to ingredients that have no chart of their own. Unlike
     * getPreparedProducts, intermediate products are replaced by their ingredients rather than
     * kept. Amounts of the same ingredient from different branches are summed.
     */
    private static AmountMap<Product, BigDecimal> getIngredientsForAssemblyChart(
            AssemblyChart mainChart,
            DepartmentEntity department,
            Date date) {
        return getIngredientsForAssemblyChart(mainChart, department, date, new LinkedHashSet<>());
    }

    private static AmountMap<Product, BigDecimal> getIngredientsForAssemblyChart(
            AssemblyChart mainChart,
            DepartmentEntity department,
            Date date,
            LinkedHashSet<Product> infiniteRecursionBlockSet) {
        AmountMap<Product, BigDecimal> ingredients = AmountMap.newInstance();
        Map<Product, BigDecimal> ingredientAmounts = mainChart.getProductsMapFor(
                department,
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY)
                .getAmounts();
        for (Map.Entry<Product, BigDecimal> ingredientAmount : ingredientAmounts.entrySet()) {
            AssemblyChart childChart = AssemblyChartTable.getInstance().getByDate(ingredientAmount.getKey(), date);
            if (childChart != null) {
                if (!infiniteRecursionBlockSet.add(ingredientAmount.getKey())) {
                    LOG.warn.format("Cycle recursion detected in assembly charts: %s", infiniteRecursionBlockSet);
                    continue;
                }
                // The child result is per one unit of the child, so it is scaled by how much of
                // the child one unit of the parent needs.
                ingredients.addAll(
                        getIngredientsForAssemblyChart(childChart, department, date, infiniteRecursionBlockSet)
                                .multiply(ingredientAmount.getValue())
                );
                infiniteRecursionBlockSet.remove(ingredientAmount.getKey());
            } else {
                ingredients.add(ingredientAmount.getKey(), ingredientAmount.getValue());
            }
        }
        return ingredients;
    }

    /**
     * Holds the three values projected by checkTransferByPreparedRegisterDocument.
     */
    private static class DocumentInfo {
        private final Guid id;
        private final String number;
        private final Date date;

        private DocumentInfo(Guid id, String number, Date date) {
            this.id = id;
            this.number = number;
            this.date = DateUtils.copyDate(date);
        }

        public Guid getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public Date getDate() {
            return date;
        }
    }

}
