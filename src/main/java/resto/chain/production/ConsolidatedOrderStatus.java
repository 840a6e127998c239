/*
 * Holds four progress percentages for one group of production orders, computed by build from the
 * department count passed in by ConsolidatedOrderService.selectIntegratedOrders and from the
 * orders themselves. The ordered share compares distinct ordering departments with all
 * departments; the ready share compares ready orders with all orders; the shipped and received
 * shares compare matching linked documents with all linked documents. Values are rounded through
 * MATH to two decimals, and getLocalizedStatus passes all four into one localized message.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Entity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Pair;
import resto.utils.math.BigDecimalMathStrategy;

/** Состояние "Сводного заказа" */
@DataClass
public class ConsolidatedOrderStatus {
    // 2 знака после запятой
    private static final BigDecimalMathStrategy MATH = new BigDecimalMathStrategy(2, BigDecimalMathStrategy.DEFAULT_ROUNDING_MODE);

    // 0% - 100%
    @NotNull
    private BigDecimal orderedPercent; // % подразделений, заказавших продукцию, ко всем подразделениям
    @NotNull
    private BigDecimal readyForShipmentPercent; // % заказов, полностью готовых к отгрузке, ко всем заказам
    @NotNull
    private BigDecimal shippedPercent; // % отгруженных связанных документов ко всем связанным документам
    @NotNull
    private BigDecimal receivedPercent; // % принятых связанных документов ко всем связанным документам

    /**
     * Never called from the code shown; it leaves all four fields null, so they stay null until
     * something fills them.
     */
    @SuppressWarnings("unused")
    protected ConsolidatedOrderStatus() {
        orderedPercent = null;
        readyForShipmentPercent = null;
        shippedPercent = null;
        receivedPercent = null;
    }

    private ConsolidatedOrderStatus(@NotNull BigDecimal orderedPercent, @NotNull BigDecimal readyForShipmentPercent,
                                    @NotNull BigDecimal shippedPercent, @NotNull BigDecimal receivedPercent) {
        this.orderedPercent = orderedPercent;
        this.readyForShipmentPercent = readyForShipmentPercent;
        this.shippedPercent = shippedPercent;
        this.receivedPercent = receivedPercent;
    }

    @NotNull
    public static ConsolidatedOrderStatus build(@NotNull BigDecimal allDepartments, @NotNull Collection<ProductionOrderDocument> allOrders) {
        final BigDecimal allOrdersCount = new BigDecimal(allOrders.size());

        // Departments are counted through each order's source store, with duplicates removed by id
        // and orders without a source store skipped; for example, three orders from two stores of
        // one department and one order from another department give a count of two.
        final BigDecimal departments =
                allOrders.stream().filter(o -> o.getStoreFrom() != null).
                        map(ProductionOrderDocument::getStoreFrom).map(Store::getDepartment).map(Entity::getId).distinct().
                        collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        final BigDecimal ordersReadyForShipment = allOrders.stream().filter(ProductionOrderDocument::isReadyForShipment).collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        // The linked documents are gathered once into a list paired with its size, and both the
        // shipped and received counts reuse that list; getLinkedDocuments(false) matches the
        // service's includeDeleted flag set to false.
        final Pair<BigDecimal, List<ProductionOrderLinkedDocument>> allLinkedDocuments =
                allOrders.stream().flatMap(d -> d.getLinkedDocuments(false).stream()).
                        collect(Collectors.collectingAndThen(Collectors.toList(), c -> new Pair<>(new BigDecimal(c.size()), c)));
        final BigDecimal shippedLinkedDocuments =
                allLinkedDocuments.getSecondStrict().stream().filter(ProductionOrderLinkedDocument::isShipped).collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));
        final BigDecimal receivedLinkedDocuments =
                allLinkedDocuments.getSecondStrict().stream().filter(ProductionOrderLinkedDocument::isReceived).collect(Collectors.collectingAndThen(Collectors.counting(), BigDecimal::new));

        // Each share takes the total first and the part second; with four departments and three
        // that ordered, the ordered share is three of four.
        final BigDecimal orderedPercent = MATH.percent(allDepartments, departments);
        final BigDecimal readyForShipmentPercent = MATH.percent(allOrdersCount, ordersReadyForShipment);
        final BigDecimal shippedPercent = MATH.percent(allLinkedDocuments.getFirstStrict(), shippedLinkedDocuments);
        final BigDecimal receivedPercent = MATH.percent(allLinkedDocuments.getFirstStrict(), receivedLinkedDocuments);

        return new ConsolidatedOrderStatus(orderedPercent, readyForShipmentPercent, shippedPercent, receivedPercent);
    }

    @NotNull
    public String getLocalizedStatus() {
        // The arguments follow the field order, so the placeholders of the resource message must
        // keep that same order.
        String message =
                LocalizationUtil.getMessage(RestoServerResources.Consolidated_order_status,
                        orderedPercent, // % подразделений, заказавших продукцию, ко всем подразделениям
                        readyForShipmentPercent, // % заказов, полностью готовых к отгрузке, ко всем заказам
                        shippedPercent, // % отгруженных связанных документов ко всем связанным документам
                        receivedPercent // % принятых связанных документов ко всем связанным документам
                );
        return message;
    }

    @NotNull
    public BigDecimal getOrderedPercent() {
        return orderedPercent;
    }

    @NotNull
    public BigDecimal getReadyForShipmentPercent() {
        return readyForShipmentPercent;
    }

    @NotNull
    public BigDecimal getShippedPercent() {
        return shippedPercent;
    }

    @NotNull
    public BigDecimal getReceivedPercent() {
        return receivedPercent;
    }

    @Override
    public String toString() {
        return "ConsolidatedOrderStatus{" +
                "orderedPercent=" + orderedPercent +
                ", readyForShipmentPercent=" + readyForShipmentPercent +
                ", shippedPercent=" + shippedPercent +
                ", receivedPercent=" + receivedPercent +
                '}';
    }
}
