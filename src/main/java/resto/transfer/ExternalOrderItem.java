/*
 * One sold line of an order in the exchange form. A line names the product by its external code
 * (dishId), tells whether that code is a modifier code, and carries amount, price, discounted sum
 * and VAT. A line ordered together with another line (a choice or modifier) points to that line
 * by its number (soldWithItemNumber). removalId is the external key of the removal type of a
 * deleted line. toExternal builds a line from a sale event; toInternal and toInternalChoice build
 * a sale event from a line, the latter for a line sold with a main line whose event already
 * exists. The storno flag is not exported: the order importer sets it for the storno copy of a
 * line of a returned order.
 */
package resto.transfer;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.order.ChoiceOrderItem;
import resto.front.order.OrderItem;
import resto.front.order.RemovalType;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.ProductMappingElementIdentifier;
import resto.utils.log4j.RestoLogger;

/**
 * Внешняя позиция заказа.
 */
@DataClass
public class ExternalOrderItem {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Номер позиции в заказе; на него ссылаются позиции, заказанные к этой.
     */
    private int itemNumber;

    /**
     * Внешний код блюда (или модификатора, если {@link #modifier}).
     */
    private int dishId;

    @DefaultNull
    private String name;

    private boolean modifier;

    private BigDecimal amount = BigDecimal.ZERO;

    private BigDecimal price = BigDecimal.ZERO;

    private BigDecimal sumWithDiscount = BigDecimal.ZERO;

    @DefaultNull
    private BigDecimal ndsPercent;

    @DefaultNull
    private BigDecimal ndsSum;

    private boolean storno;

    /**
     * Внешний ключ типа удаления; null - позиция не удалена.
     */
    @DefaultNull
    private Integer removalId;

    /**
     * Номер позиции, к которой заказана эта; null - самостоятельная позиция.
     */
    @DefaultNull
    private Integer soldWithItemNumber;

    public ExternalOrderItem() {
    }

    public ExternalOrderItem(int itemNumber, int dishId, BigDecimal amount, BigDecimal price) {
        this.itemNumber = itemNumber;
        this.dishId = dishId;
        this.amount = amount;
        this.price = price;
        this.sumWithDiscount = OrderItem.getSum(price, amount);
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public int getDishId() {
        return dishId;
    }

    public void setDishId(int dishId) {
        this.dishId = dishId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public boolean isModifier() {
        return modifier;
    }

    public void setModifier(boolean modifier) {
        this.modifier = modifier;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getSumWithDiscount() {
        return sumWithDiscount;
    }

    public void setSumWithDiscount(BigDecimal sumWithDiscount) {
        this.sumWithDiscount = sumWithDiscount;
    }

    @Nullable
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

    @Nullable
    public BigDecimal getNdsSum() {
        return ndsSum;
    }

    public void setNdsSum(@Nullable BigDecimal ndsSum) {
        this.ndsSum = ndsSum;
    }

    public boolean isStorno() {
        return storno;
    }

    public void setStorno(boolean storno) {
        this.storno = storno;
    }

    @Nullable
    public Integer getRemovalId() {
        return removalId;
    }

    public void setRemovalId(@Nullable Integer removalId) {
        this.removalId = removalId;
    }

    @Nullable
    public Integer getSoldWithItemNumber() {
        return soldWithItemNumber;
    }

    public void setSoldWithItemNumber(@Nullable Integer soldWithItemNumber) {
        this.soldWithItemNumber = soldWithItemNumber;
    }

    /**
     * Удалена или списана ли позиция: у выгруженной позиции есть тип удаления либо событие продажи
     * само удалено или списано.
     */
    public boolean isDeletionOrWriteoff(@NotNull ItemSaleEvent item) {
        return removalId != null || item.isDeletionOrWriteoff();
    }

    /**
     * Продукт позиции по внешнему коду; null, если он не найден.
     */
    @Nullable
    public Product getProduct(@NotNull EntityResolvingStrategy strategy) {
        return strategy.getById(Product.class, EntityResolvingStrategySales.SALES_ORDER_PRODUCT,
                MappingArgs.create(LocalIdIdentifier.add(dishId))
                        .add(ProductMappingElementIdentifier.add(dishId, modifier)));
    }

    @Nullable
    private RemovalType getRemovalType(@NotNull EntityResolvingStrategy strategy) {
        if (removalId == null) {
            return null;
        }
        return strategy.getById(RemovalType.class, EntityResolvingStrategySales.SALES_REMOVAL_TYPE,
                MappingArgs.create(LocalIdIdentifier.add(removalId))
                        .add(EntityMappingElementIdentifier.add(RemovalType.class, String.valueOf(removalId))));
    }

    /**
     * Событие продажи самостоятельной позиции; null, если продукт позиции не найден - тогда
     * позиция пропускается вместе с заказанными к ней.
     */
    @Nullable
    public ItemSaleEvent toInternal(@NotNull OrderPaymentEvent paymentEvent,
                                    @NotNull EntityResolvingStrategy strategy,
                                    boolean isTaxCategoryFromPriceList) {
        Product product = getProduct(strategy);
        if (product == null) {
            LOG.warn.format("Product with code %s is not found, order item #%s is skipped", dishId, itemNumber);
            return null;
        }
        OrderItem orderItem = new OrderItem(Guid.next(), product, null);
        orderItem.setAmount(amount);
        orderItem.setFixedPrice(price);
        orderItem.setRemovalType(getRemovalType(strategy));
        return new ItemSaleEvent(paymentEvent, orderItem, storno, isTaxCategoryFromPriceList);
    }

    /**
     * Событие продажи позиции, заказанной к основной позиции mainItem, событие которой - mainEvent.
     * Продукт, которого нет, - ошибка: основная позиция уже создана.
     */
    @NotNull
    public ItemSaleEvent toInternalChoice(@NotNull OrderPaymentEvent paymentEvent,
                                          @NotNull EntityResolvingStrategy strategy,
                                          @NotNull ExternalOrderItem mainItem,
                                          @NotNull ItemSaleEvent mainEvent,
                                          boolean isTaxCategoryFromPriceList) {
        Product product = getProduct(strategy);
        if (product == null) {
            throw new IllegalStateException(String.format(
                    "Product with code %s is not found for order item #%s sold with item #%s",
                    dishId, itemNumber, mainItem.getItemNumber()));
        }
        ChoiceOrderItem choice = new ChoiceOrderItem(product);
        choice.setAmount(amount);
        choice.setFixedPrice(price);
        RemovalType removalType = getRemovalType(strategy);
        choice.setRemovalType(removalType != null ? removalType : mainEvent.getRemovalType());
        return new ItemSaleEvent(paymentEvent, choice, storno, mainEvent, isTaxCategoryFromPriceList);
    }

    /**
     * Внешняя позиция номер itemNumber по событию продажи. Продукт без внешнего ключа прерывает
     * выгрузку; номер основной позиции проставляет вызывающий.
     */
    @NotNull
    public static ExternalOrderItem toExternal(int itemNumber,
                                               @NotNull ItemSaleEvent item,
                                               @NotNull OrderPaymentEvent paymentEvent,
                                               @NotNull ExportContext mapping) {
        ExternalOrderItem extItem = new ExternalOrderItem();
        extItem.itemNumber = itemNumber;
        Product product = item.getDishInfo();
        extItem.dishId = mapping.getIntegerExternalKey(product, ExportNotFoundBehavior.THROW_EXCEPTION);
        extItem.name = product.getName();
        extItem.modifier = product.getType() == ProductType.MODIFIER;
        // A refund is marked on the order, not on its lines; storno is set only while importing.
        extItem.amount = item.getDishAmount().abs();
        extItem.price = item.getDishPrice();
        extItem.sumWithDiscount = item.getDishDiscountSum().abs();
        extItem.ndsPercent = item.getNdsPercent();
        extItem.ndsSum = item.getNdsSum();
        if (item.getRemovalType() != null) {
            extItem.removalId = mapping.getIntegerExternalKey(item.getRemovalType(), ExportNotFoundBehavior.RETURN_DEFAULT);
        }
        return extItem;
    }

    @Override
    public String toString() {
        return "ExternalOrderItem{#" + itemNumber + ", dishId=" + dishId + ", amount=" + amount
                + ", price=" + price + (soldWithItemNumber != null ? ", soldWith=#" + soldWithItemNumber : "") + '}';
    }
}
