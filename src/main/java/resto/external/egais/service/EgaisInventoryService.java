/*
 * Builds an EGAIS inventory report for one FSRAR ID from up to three independent sections, each
 * switched on by a flag: internal opening balances per store and product, internal movements over
 * the period, and the current EGAIS balances. A first transaction fills the report's mappings. It
 * also collects the products (the mapped ones plus every non-deleted product with an alcohol
 * class) and the stores of the departments that resolve to the FSRAR ID. Both internal sections
 * run only when that store set is non-empty. The EGAIS section runs afterwards in its own
 * transaction whatever the stores are, and splits the remaining transaction parts into shop and
 * store by whether a B-reg ID is present.
 */
package resto.external.egais.service;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisBalanceDocumentsDao;
import resto.external.egais.dao.LoadedEgaisTransactionPartDao;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.transaction.EgaisTransactionPart;
import resto.external.egais.model.transaction.EgaisTransactionPartKey;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Exposed as the remote service egaisInventory; its only operation is static and keeps no instance
 * state.
 */
@RemoteService(name = "egaisInventory")
public class EgaisInventoryService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * @param computeInternalBalances - если true то рассчитываем и вставляем внутренние остатки
     * @param computeInternalMovement - если true то рассчитываем и вставляем внутреннее движение (списание)
     * @param computeEgaisBalances - если true то рассчитываем и вставляем текущие остатки ЕГАИС
     * @param fsRarId - ФС РАР ID для которого сформировать отчет
     * @param departments - рестораны для которых собирается отчет (null = все)
     * @param dateFrom - начало периода для списания (включительно), остатки всегда на начало
     * @param dateTo - конец периода для расчета списаний
     * @param internalDocumentIds - документы для отображения в списаниях (null = все)
     * @return - сформированный отчет
     */
    @Op
    @NotTransacted
    public static EgaisInventoryReport buildInventoryReport(
            @Arg("computeInternalBalances") boolean computeInternalBalances,
            @Arg("computeInternalMovement") boolean computeInternalMovement,
            @Arg("computeEgaisBalances") boolean computeEgaisBalances,
            @NotNull @Arg("fsRarId") String fsRarId,
            @Nullable @Arg("departments") Collection<DepartmentEntity> departments,
            @NotNull @Arg("dateFrom") Date dateFrom,
            @NotNull @Arg("dateTo") Date dateTo,
            @Nullable @Arg("iikoDocumentIds") Collection<Guid> internalDocumentIds) {

        // Created before any transaction so every section below fills the same instance; a section
        // whose flag is false leaves its part of the report untouched.
        @NotNull final EgaisInventoryReport report = new EgaisInventoryReport(dateFrom, dateTo);

        // Filled inside the transaction lambda and read after it, so the collection is mutated
        // rather than reassigned; stores shared by several departments collapse into one entry.
        final Collection<Store> stores = new HashSet<>();
        // Insertion order keeps mapped products first and alcohol-class products after them, and a
        // product found by both routes appears once.
        final Set<Product> products = new LinkedHashSet<>();

        // Entity lookups for mappings, products and departments share one transaction; the DAO
        // reads further down each run in their own read-only session.
        RestoServiceLocator.<EntityManager>get(EntityManager.class).runTransacted(() -> {
            // fill the report's mappings
            EgaisEntitiesService.fillMappings(report, -1, dateTo);
            // Every product ID that has an alc-code mapping after fillMappings is loaded as a
            // Product entity.
            final Set<Guid> productIds = report.getAlcCodeByProduct().keySet();
            products.addAll(productIds.stream()
                    .map(prodId -> RestoServiceLocator.<EntityManager>get(EntityManager.class).getStrict(Product.class, prodId))
                    .collect(Collectors.toSet()));
            // Всегда добавляем все текущие алкогольные продукты.
            List<Product> alcoProducts = RestoServiceLocator.<EntityManager>get(EntityManager.class).getAllNotDeletedCopy(Product.class);
            // A non-null alcohol class is what marks a product as alcoholic here, so such products
            // enter the report even when they have no alc-code mapping.
            for (Product product : alcoProducts) {
                if(product.getAlcoholClass() != null) {
                    products.add(product);
                }
            }

            // Narrows the departments linked to the FSRAR ID to the caller's list when one is
            // given; a requested department that is not linked to this FSRAR ID is dropped, and
            // null means no narrowing.
            final Collection<DepartmentEntity> departmentsWithFsRarId = EgaisHelper.tryResolveDepartmentsByFsRarId(fsRarId);
            if (departments != null) {
                departmentsWithFsRarId.retainAll(departments);
            }

            for (DepartmentEntity dep : departmentsWithFsRarId) {
                stores.addAll(CorporationService.getStores(dep));
            }
        });

        // With no stores, neither internal section is computed even if its flag is true, so the
        // DAOs are never queried with an empty store set.
        if (!stores.isEmpty()) {


            // Balance at dateFrom per store and product pair, converted to liters through the
            // product's effective unit capacity; for example, 12 units at 0.5 give 6 liters.
            if (computeInternalBalances){
                AmountMap<StoreProductPair, BigDecimal> amountMap = HibernateSession.execReadonly(() -> RestoServiceLocator.<TransactionsDao>get(TransactionsDao.class)
                        .getTotalDetailedAmountByStoresProducts(dateFrom, stores, products));
                // merge with add sums amounts when a store and product pair comes up more than
                // once; each store's inner map is created on first use.
                amountMap.getAmounts().entrySet().stream().forEach((entry) -> {
                    Product product = entry.getKey().getProduct();
                    BigDecimal amountInMeasureUnits = entry.getValue();
                    BigDecimal amountInLiters = product.getUnitCapacityEffective().multiply(amountInMeasureUnits);
                    report.getInternalStartBalanceInMeasureUnits()
                            .computeIfAbsent(entry.getKey().getStore(), (s) -> new HashMap<>())
                            .merge(product, amountInMeasureUnits, BigDecimal::add);
                    report.getInternalStartBalanceInLiters()
                            .computeIfAbsent(entry.getKey().getStore(), (s) -> new HashMap<>())
                            .merge(product, amountInLiters, BigDecimal::add);
                });
            }

            if (computeInternalMovement){
                // Selects transactions for the chosen stores and products from dateFrom, which is
                // included, up to dateTo, in ascending order.
                IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
                Iterator<? extends TransactionWrapper> transactionWrapperIterator = HibernateSession.execReadonly(() -> RestoServiceLocator.<TransactionsDao>get(TransactionsDao.class)
                        .selectRange(dateCriteria, stores, products, TransactionsDao.SortOrder.ASCENDING));

                while (transactionWrapperIterator.hasNext()){
                    TransactionWrapper transaction = transactionWrapperIterator.next();
                    // Only transactions posted to a Store account and carrying a product become
                    // write-off lines; all other transactions are skipped.
                    if (!(transaction.getAccount() instanceof Store)
                            || transaction.getProduct() == null)
                    {
                        continue;
                    }

                    final Store store = (Store)transaction.getAccount();
                    final Product product = Objects.requireNonNull(transaction.getProduct());

                    // A transaction without a document cannot be attributed and is skipped. When
                    // internalDocumentIds is given, only those documents pass, so an empty
                    // collection passes none.
                    final Guid documentId = transaction.get().getDocumentId();
                    if (documentId == null) {
                        continue;
                    }
                    if (internalDocumentIds != null
                            && !internalDocumentIds.contains(documentId)) {
                        continue;
                    }


                    // The amount is kept as recorded; liters equal capacity times amount, so 4
                    // units at 0.75 give 3.00 liters.
                    BigDecimal amountInMeasureUnits = transaction.getAmount();
                    BigDecimal amountInLiters = Objects.requireNonNull(transaction.getProduct()).getUnitCapacityEffective().multiply(amountInMeasureUnits);

                    // A missing document number becomes an empty string, while the comment is
                    // passed on as is and may be null.
                    EgaisInventoryReportInternalItem item = new EgaisInventoryReportInternalItem(
                            transaction.getDate(),
                            store,
                            product,
                            amountInMeasureUnits,
                            amountInLiters,
                            documentId,
                            MoreObjects.firstNonNull(transaction.get().getNum(), ""),
                            transaction.get().getComment());

                    // Lines are grouped per store and keep the ascending date order of the
                    // iterator.
                    report.getInternalWriteoffs().computeIfAbsent(store, (s) -> new ArrayList<>())
                            .add(item);

                }
            }
        }

        // Independent of the store set, so the EGAIS balances are filled even when no department
        // matched.
        if (computeEgaisBalances){
            RestoServiceLocator.<EntityManager>get(EntityManager.class).runTransacted(() -> {
                // Either document may be absent; toQuantities then stores an empty map for that
                // balance type.
                EgaisBalanceDocument storeBalance = RestoServiceLocator.<LoadedEgaisBalanceDocumentsDao>get(LoadedEgaisBalanceDocumentsDao.class).tryGetLastKnownEgaisBalance(fsRarId, EgaisBalanceDocumentType.STORE);
                EgaisBalanceDocument shopBalance = RestoServiceLocator.<LoadedEgaisBalanceDocumentsDao>get(LoadedEgaisBalanceDocumentsDao.class).tryGetLastKnownEgaisBalance(fsRarId, EgaisBalanceDocumentType.SHOP);

                report.getEgaisLastBalanceStore().put(fsRarId, toQuantities(storeBalance));
                report.getEgaisLastBalanceShop().put(fsRarId, toQuantities(shopBalance));

                // A part without a B-reg ID counts toward the shop balance and a part with one
                // toward the store balance; remaining amounts are taken as liters and summed per
                // alc code.
                List<EgaisTransactionPart> remains = RestoServiceLocator.<LoadedEgaisTransactionPartDao>get(LoadedEgaisTransactionPartDao.class).getAllRemain(fsRarId);
                for (EgaisTransactionPart part : remains) {
                    BigDecimal amountLiters = part.getAmountRemain();
                    if (part.getKey().getBRegId() == null) {
                        report.getEgaisEndBalanceShopLiter().computeIfAbsent(fsRarId, (c) -> new LinkedHashMap<>())
                                .merge(part.getKey().getAlcCode(), amountLiters, BigDecimal::add);
                        report.getEgaisIncomesShopRemain().computeIfAbsent(fsRarId, (c) -> new ArrayList<>())
                                .add(part);
                    } else {
                        report.getEgaisEndBalanceStoreLiter().computeIfAbsent(fsRarId, (c) -> new LinkedHashMap<>())
                                .merge(part.getKey().getAlcCode(), amountLiters, BigDecimal::add);
                        report.getEgaisIncomesStoreRemain().computeIfAbsent(fsRarId, (c) -> new ArrayList<>())
                                .add(part);
                        // The supplier is recorded per B-reg ID only for document types that have
                        // one; a later part with the same B-reg ID overwrites the earlier entry.
                        if (part.getDocumentType().hasSupplier()) {
                            EgaisAbstractDocument<?> egaisDocument = EgaisDocumentsService.getEgaisDocumentImpl(part.getDocumentType(), part.getDocumentId());
                            report.getBRegIdSupplier().put(part.getKey().getBRegId(), egaisDocument.getSupplier());
                        }
                    }
                    // Building the report has a side effect: the product entities of every
                    // remaining alc code are undeleted inside this transaction.
                    EgaisEntitiesService.unDeleteProductEntitiesByCode(part.getKey().getAlcCode());
                }
            });
        }
        return report;
    }

    /**
     * Turns a balance document into amounts keyed by FSRAR ID, alc code, A-reg ID and B-reg ID;
     * the TreeMap keeps the keys in their natural order.
     */
    @NotNull
    private static Map<EgaisTransactionPartKey, BigDecimal> toQuantities(@Nullable EgaisBalanceDocument document) {
        final Map<EgaisTransactionPartKey, BigDecimal> result = new TreeMap<>();
        // A missing balance document yields an empty map rather than null.
        if (document == null) {
            return result;
        }
        // The key uses the document's own source RAR ID, not the ID the report was requested for.
        final String fsRarId = document.getSourceRarId();
        for (EgaisBalanceDocumentItem item : document.getItems()) {
            // An item without an alc code stops the whole conversion with an exception naming its
            // product info.
            final String alcCode =
                    Objects.requireNonNull(item.getProductInfo().getAlcCode(), () -> String.format("Cannot determine alcCode of product: %s", item.getProductInfo()));
            final EgaisTransactionPartKey key = new EgaisTransactionPartKey(fsRarId, alcCode, item.getARegId(), item.getBRegId());
            // Items with an identical key do not add up; the later item's amount replaces the
            // earlier one.
            result.put(key, item.getAmount());
        }
        return result;
    }
}
