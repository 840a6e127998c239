/*
 * Backs the remote "consolidatedOrder" service, which builds, saves and summarises consolidated
 * orders assembled from production orders. selectConsolidatedOrderFields turns each production
 * order item into a form row, adding the store balance and the fallback supplier, then overlays
 * the amounts from the saved consolidated order that selectConsolidatedOrder finds for the same
 * business day and department. saveConsolidatedOrderDocument keeps at most one consolidated order
 * per business day and department by deleting the old ones first. selectIntegratedOrders groups
 * processed production orders and has ConsolidatedOrderStatus compute progress percentages for
 * each group, while getConsolidatedOrderLinkedDocumentsIds collects the ids of the invoices and
 * transfers linked to those orders.
 */
package resto.chain.production;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.dao.UsersDao;
import resto.back.reports.BusinessDateSettings;
import resto.back.store.InternalTransfer;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.StoreService;
import resto.back.store.balance.StoresProductsBalance;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "consolidatedOrder")
public class ConsolidatedOrderService {

    /**
     * Looks up the consolidated order whose incoming date falls in the business day of the given
     * date and whose target department matches, returning null when there is none.
     */
    @Op
    @UsesDB
    @Nullable
    public static ConsolidatedOrderDocument selectConsolidatedOrder(@Arg("date") Date date,
                                                                    @Arg("departmentTo") DepartmentEntity departmentTo) {
        List<ConsolidatedOrderDocument> consolidatedOrderDocumentList = Lists
                .newArrayList(TypedCriteria.forClass(ConsolidatedOrderDocument.class)
                .addAll(
                        ConsolidatedOrderDocument.DEPARTMENT_TO.isEqualTo(departmentTo),
                        ConsolidatedOrderDocument.DATE_INCOMING.satisfies(DateUtils.getBizDaysCriteria(date, date))
                )
                .list());

        // The assert only runs when assertions are enabled; otherwise, if several documents match,
        // the first one in the query's list order is returned without notice.
        assert consolidatedOrderDocumentList.size() <= 1;
        return consolidatedOrderDocumentList.isEmpty() ? null : consolidatedOrderDocumentList.get(0);
    }

    /**
     * Наполнение формы документа "Сводный заказ"
     *
     * @param date          дата
     * @param departmentTo  подразделения
     * @param orderBlankId  бланк
     */
    @Op
    @UsesDB
    public static List<ConsolidatedOrderField> selectConsolidatedOrderFields(@Arg("date") Date date,
                                                                             @Arg("departmentTo") DepartmentEntity departmentTo,
                                                                             @Arg("orderBlankId") Guid orderBlankId) {
        // Both the orders and the balances are taken for the same date, so each remainder reflects
        // stock on the day of the order.
        Collection<ProductionOrderDocument> productionOrderDocumentList = ProductionService.getProductionOrders(date, departmentTo, orderBlankId);
        StoresProductsBalance balance = StoreService.getStoresProductsBalance(date);

        // Only stores of departmentTo are put in the map, so an item whose store belongs to
        // another department gets a zero remainder at the containsKey check below.
        Map<Store, StoreBalance> storeBalances = new HashMap<>();
        for (final Store store : CorporationService.getStores(departmentTo))
            storeBalances.put(store, balance.getBalance(store));
        List<ConsolidatedOrderField> consolidatedOrderFieldList = new ArrayList<>();

        final UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);

        for (ProductionOrderDocument document : productionOrderDocumentList) {
            final List<ProductionOrderItem> sortedItems = new ArrayList<>(document.getItems());
            sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);

            for (ProductionOrderItem item : sortedItems) {
                Product product = item.getProduct();
                BigDecimal remainder = BigDecimal.ZERO;

                // The remainder also falls back to zero when the balance for a known store is
                // null; otherwise it is that store's amount of the item's product.
                if (storeBalances.containsKey(item.getStore())) {
                    StoreBalance storeBalance = storeBalances.get(item.getStore());
                    remainder = storeBalance != null ? storeBalance.getAmount(product) : BigDecimal.ZERO;
                }
                // Заполним поставщика!
                User supplier = document.getSupplier();
                // The document's own supplier wins; only when it is null and the item has a
                // franchise store id is a user looked up by that id, and the supplier can still
                // stay null if neither applies.
                if (supplier == null && item.getFranchiseStoreId() != null)
                    supplier = usersDao.getByFranchiseOuterEntityId(item.getFranchiseStoreId());

                ConsolidatedOrderField field = new ConsolidatedOrderField(document.getId(), document.getStoreFrom(), supplier, document.getDepartmentTo(),
                    item.getStore(),
                        product, item.getAmount(), item.getAmountOriginal(), null,
                        remainder, item.getTabName(), item.getTabNum(),
                        item.getContainerId(), item.getComment(), item.getPosition(),
                        item.getContainerId());
                //Чтобы товары выводились в порядке накладных, добавляем position
                consolidatedOrderFieldList.add(field);
            }
        }

        // Fetched after all rows are built, so the saved consolidated order can overwrite their
        // real amounts in one pass.
        ConsolidatedOrderDocument consolidateOrder = selectConsolidatedOrder(date, departmentTo);

        if (consolidateOrder != null) {
            List<ConsolidatedOrderItem> items = consolidateOrder.getItems();
            for (ConsolidatedOrderField field : consolidatedOrderFieldList) {
                for (ConsolidatedOrderItem item : items) {
                    // Matching is by product alone and stops at the first hit, so every row for
                    // the same product gets the same amount; rows with no matching product keep
                    // the value the constructor gave them.
                    if (item.getProduct().equals(field.getProduct())) {
                        field.setRealAmount(item.getAmount());
                        break;
                    }
                }
            }
        }

        return consolidatedOrderFieldList;
    }

    /**
     * Replaces the consolidated order for the document's business day and target department: all
     * existing ones are deleted first, then the given document is saved unless deleteOnly is set.
     */
    @Op
    public static void saveConsolidatedOrderDocument(@Arg("document") ConsolidatedOrderDocument document,
                                                     @Arg("deleteOnly") boolean deleteOnly) {
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);

        // Удалим все старые заказы для потребности
        documentsDao.getDocumentsCopy(ConsolidatedOrderDocument.class,
                DateUtils.getBizDaysCriteria(document.getDateIncoming(), document.getDateIncoming())).forEach((oldDoc) -> {
                    // Objects.equals lets two documents that both have a null target department
                    // count as the same department, so those are deleted as well.
                    if (Objects.equals(oldDoc.getDepartmentTo(), document.getDepartmentTo()))
                        RestoServiceLocator.get(EntityManager.class).delete(ConsolidatedOrderDocument.class, oldDoc.getId(), false);
        });

        // With deleteOnly the method ends after the deletion, which clears the day's consolidated
        // order for that department without saving a new one.
        if (deleteOnly)
            return;

        // The document is stored as processed, under the current session's user and operation
        // date.
        document.saveWithStatus(DocumentStatus.PROCESSED, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
    }

    /**
     * Returns one entry per business day, order blank and supplying department found among
     * processed production orders in the period, each with its computed progress status.
     */
    @Op
    @UsesDB
    public static List<IntegratedProductionOrder> selectIntegratedOrders(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
                                                                         @NotNull @Arg("dateSettings") BusinessDateSettings dateSettings) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<ProductionOrderDocument> allOrdersInPeriod = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(ProductionOrderDocument.class,
                DateUtils.getBizDaysCriteria(dateFrom, dateTo));



        // The key is the start of the business day of the incoming date, then the blank id, then
        // the supplier department id; for example, two processed orders on the same business day
        // with the same blank and supplier fall into one group, and a third with another blank
        // forms a second group.
        Map<Triplet<Date, Guid, Guid>, List<ProductionOrderDocument>> byDateBlankExecutor = allOrdersInPeriod.stream().
                filter(order -> order.getStatus() == DocumentStatus.PROCESSED).
                // Не отображаем документы без подразделения поставщика - такого не должно случаться
                filter(order -> order.getDepartment() != null).
                //TODO: доп обработка cтатуса удаления...

                collect(Collectors.groupingBy(d -> Triplet.with(dateSettings.getStartOfDay(d.getDateIncoming()),
                d.getOrderBlankId(), Objects.requireNonNull(d.getDepartment()).getId())));

        List<IntegratedProductionOrder> result = Lists.newArrayList();
        final Collection<Department> allDepartments = em.getAllNotDeletedCopy(Department.class);
        for (Map.Entry<Triplet<Date, Guid, Guid>, List<ProductionOrderDocument>> e : byDateBlankExecutor.entrySet()) {
            Triplet<Date, Guid, Guid> dateBlankExecutor = e.getKey();
            Date bizDateIncoming = dateBlankExecutor.getValue0(); //NB Правильное значение - см ProductionOrderDocument.getDateIncoming
            DepartmentEntity executor = em.getStrict(DepartmentEntity.class, dateBlankExecutor.getValue2());
            Collection<ProductionOrderDocument> allOrders = e.getValue();

            //TODO: костыль. мы не можем завесить все доки для еще несозданных подразделений указанного бизнес-дня
            BigDecimal allDepartmentsCount = allDepartments.stream()
                    .filter(d -> !dateSettings.getStartOfDay(d.getCreated()).after(bizDateIncoming))
                    .collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

            // The denominator counts only non-deleted departments created no later than that
            // business day; with five departments, one of which was created the next day, the
            // count is four.
            ConsolidatedOrderStatus status = ConsolidatedOrderStatus.build(allDepartmentsCount, allOrders);
            result.add(new IntegratedProductionOrder(bizDateIncoming, dateBlankExecutor.getValue1(), executor, status));
        }

        return result;
    }

    /**
     * Collects the ids of outgoing invoices and internal transfers linked to the production orders
     * of the given date, department and blank, optionally including deleted ones and optionally
     * limited to processed ones.
     */
    @Op
    @UsesDB
    public static Map<DocumentType, List<Guid>> getConsolidatedOrderLinkedDocumentsIds(@NotNull @Arg("date") Date date,
                                                                                       @NotNull @Arg("departmentTo") DepartmentEntity departmentTo,
                                                                                       @Arg("orderBlankId") Guid orderBlankId,
                                                                                       @Arg("includeDeleted") boolean includeDeleted,
                                                                                       @Arg("processedOnly") boolean processedOnly) {
        Map<DocumentType, List<Guid>> result = new EnumMap<>(DocumentType.class);
        List<Guid> outgoingInvoices = new ArrayList<>();
        List<Guid> internalTransfers = new ArrayList<>();

        final Collection<ProductionOrderDocument> productionOrderDocumentList = ProductionService.getProductionOrders(date, departmentTo, orderBlankId);
        for (ProductionOrderDocument productionOrderDocument : productionOrderDocumentList) {
            for (ProductionOrderLinkedDocument linkedDocument : productionOrderDocument.getLinkedDocuments(includeDeleted)) {
                // With processedOnly set, any linked document in another status is skipped before
                // it is classified.
                if (processedOnly && linkedDocument.getStatus() != DocumentStatus.PROCESSED)
                    continue;
                if (linkedDocument instanceof OutgoingInvoice)
                    outgoingInvoices.add(((OutgoingInvoice) linkedDocument).getId());
                else if (linkedDocument instanceof InternalTransfer)
                    internalTransfers.add(((InternalTransfer) linkedDocument).getId());
            }
        }
        // Both keys are always present, mapped to empty lists when nothing matched; linked
        // documents of any other type are never included.
        result.put(DocumentType.OUTGOING_INVOICE, outgoingInvoices);
        result.put(DocumentType.INTERNAL_TRANSFER, internalTransfers);

        return result;
    }
}
