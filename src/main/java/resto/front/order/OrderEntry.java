/*
 * Shared base for order items and their choices: it holds the dish, amount, an optional fixed
 * price, the deletion method and the removal type, and computes price, sum and VAT percent from
 * them. Price comes from the fixed value when one is set, otherwise from the dish's sale price for
 * the department the replication service reports. The sum multiplies that price by the amount
 * through the money math strategy. Deletion is split: this class stores the method and refuses a
 * second deletion, while subclasses decide what counts as deleted and whether the entry is written
 * off.
 */
package resto.front.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.TaxCategory;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.replication.dao.ReplicationDao;
import resto.utils.DecimalUtils;

/**
 * Позиция заказа. Является базовым классом для таких сущностей, как {@link OrderItem позиции заказа}
 * и {@link ChoiceOrderItem выборы}.
 */
@DataClass
public abstract class OrderEntry extends Entity {

    // -----------------------------------------------------------------------------
    // Поля
    // -----------------------------------------------------------------------------

    /**
     * Блюдо, находящиеся в позиции заказа.
     */
    private Product dish;

    /**
     * Количество блюда, находящегося в позиции заказа.
     */
    protected BigDecimal amount = BigDecimal.ONE;

    /**
     * Зафиксированная цена (если <tt>null</tt>, то текущая берется из блюда).
     */
    protected BigDecimal fixedPrice = null;

    /**
     * Данные об удалении (<tt>null</tt>, означает, что позиция не удалена). Если позиция заказа не удалена, то это поле
     * <tt>null</tt>; если нет, то содержит данные о том, как она была удалена.
     */
    @IgnoreParseError(message="Class is abstract or not compound")   
    protected OrderDeletionMethod delMethod;

    /**
     * Способ удаления (виды отхода) для позиции.
     */
    protected RemovalType removalType;

    // -----------------------------------------------------------------------------

    /**
     * Конструктор для Hibernate.
     * 
     */
    protected OrderEntry() {
    }

    /**
     * Создает объект класса по данным уникального идентификатора и блюду.
     * 
     * @param id уникальный идентификатор позиции заказа
     * @param dish блюдо, находящееся в позиции заказа
     */
    protected OrderEntry(Guid id, Product dish) {
        super(id);
        this.dish = dish;
    }

    // -----------------------------------------------------------------------------
    // Основные функции
    // -----------------------------------------------------------------------------

    /**
     * Возвращает количество блюда, находящегося в позиции.
     * 
     * @return количество блюда, находящегося в позиции заказа
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Возвращает блюдо, находящееся в позиции заказа.
     * 
     * @return блюдо, находящееся в позиции заказа
     */
    public Product getDish() {
        return dish;
    }

    /**
     * Устанавливает количество блюда, находящегося в позиции заказа.
     * 
     * @param amount устанавливаемое количество
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Возвращает сумму позиции заказа. Для расчета суммы используется текущая или зафиксированная цена блюда, если она
     * зафиксирована, и количество блюда. Сумма {@link OrderItem позиции} вместе с ее выборами рассчитывается
     * функцией {@link OrderItem#getSumWithChoices()}.
     * 
     * @return сумма позиции
     */
    @NotNull
    public BigDecimal getSum() {
        // Goes through getPrice, so an entry with neither a dish nor a fixed price sums to zero
        // rather than failing.
        return getSum(getPrice(), amount);
    }

    /**
     * Возвращает валовую цену позиции. Если цена позиции не зафиксирована, то это цена блюда, соответствующая
     * департаменту, обслуживающему заказ; иначе зафиксированная цена.
     * 
     * @return цена
     */
    public BigDecimal getPrice() {
        BigDecimal price;
        // A fixed price wins even when it differs from the dish's current sale price. Only without
        // one is the department price looked up.
        if (fixedPrice == null) {
            if (dish != null) {    
                // The department is asked for on every call, so an unfixed price follows whatever
                // department the replication service reports at that moment.
                final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
                price = dish.getSalePrice(replicationDao.getRmsDepartment());
            } else {
                price = null;
            }
        } else {
            price = fixedPrice;
        }
        // A missing dish and a dish with no price for the department both end up as zero, so
        // callers never get null.
        return (price != null) ? price : BigDecimal.ZERO;
    }

    /**
     * Возвращает процент налога, которым облагается цена
     * блюда. 
     *   
     * Если определение ставки НДС по прайс-листу выключено, то 
     * возвращается ставка НДС по налоговой категории блюда.
     * 
     * Если определение ставки НДС по прайс-листу включено:
     *   - пытаемся определить ставку НДС по прайс-листу;
     *   - если не получилось, то возвращаем ставку НДС по налоговой категории блюда.
     * 
     * @param isTaxCategoryFromPriceListLicensed вкл/выкл функцию с 
     * приоритетным использованием ставки НДС, заданной в прайс-листе 
     * для конкретного блюда
     * @return процент налога или <tt>0</tt>, если процент налога не известен.
     */
    public BigDecimal getVatPercent(boolean isTaxCategoryFromPriceListLicensed) {
        TaxCategory taxCategory = null;
        
        // Without a dish no tax category is looked up, and the result is zero.
        if (dish != null) {
            final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            // The flag is passed through unchanged; the choice between the price-list category and
            // the dish's default is made inside the dish.
            taxCategory = dish.getTaxCategoryFromPriceListOrDefault(
                            replicationDao.getRmsDepartment(), 
                            isTaxCategoryFromPriceListLicensed);
        }
        
        return taxCategory != null 
                ? taxCategory.getVatPercent()
                : BigDecimal.ZERO;
    }

    /**
     * Фиксирует цену блюда.
     */
    public void fixPrice() {
        // Only the first call stores a price; later calls keep it even if the dish has been
        // repriced since. Example: fixed at 150 and the dish later repriced to 170, getPrice still
        // returns 150.
        if (fixedPrice == null) {
            fixedPrice = getPrice();
        }
    }

    /**
     * Устанавливает зафиксированную цену.
     * 
     * @param fixedPrice устанавливаемая зафиксированная цена
     */
    public void setFixedPrice(BigDecimal fixedPrice) {
        // Accepts null, which sends the entry back to looking up the current dish price.
        this.fixedPrice = fixedPrice;
    }

    /**
     * Возвращает зафиксированную цену.
     * 
     * @return зафиксированная цена
     */
    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    /**
     * Устанавливает блюдо.
     * 
     * @param dish устанавливаемое блюдо
     */
    public void setDish(Product dish) {
        this.dish = dish;
    }

    /**
     * Возвращает <tt>true</tt>, если позиция должна "проводиться" (быть учтена в закрытии смены) (в том числе, если она
     * удалена с опцией последующего списания), и <tt>false</tt> - если нет. По своей сути эта функция должна
     * "называться" по-русски: "Подлежит списанию".
     * 
     * @return проводится ли позиция
     */
    public abstract boolean shouldWriteoff();

    /**
     * Возвращает <tt>true</tt>, если позиция удалена (можно было бы назвать "annuled").
     * 
     * @return удалена ли позиция
     */
    public abstract boolean isDeleted();

    /**
     * Возвращает объект с данными об удалении (если позиция удалена, то <tt>null</tt>).
     * 
     * @return данные об удалении или <tt>null</tt>, если позиция не удалена
     */
    public OrderDeletionMethod getDeletionMethod() {
        return delMethod;
    }

    /**
     * Помечает позицию, как удаленную (так, как в параметре). Если позиция уже помечена удаленной, то
     * генерируется исключение.
     */
    public void setDeleted(OrderDeletionMethod method) {
        // isDeleted is answered by the subclass, so whether this throws depends on the subclass's
        // own deletion state, not on delMethod.
        if (isDeleted()) {
            throw RestoException.format("Item was already deleted");
        }
        // Stores the method only; changing any status or flag is left to the overriding subclass.
        this.delMethod = method;
    }

    // -----------------------------------------------------------------------------
    // Вспомогательные функции
    // -----------------------------------------------------------------------------

    /**
     * Вспомогательная функция, которая, на основании цены и количества рассчитывает сумму.
     * 
     * @param price цена
     * @param amount количество
     * @return полученная сумма
     */
    @NotNull
    static public BigDecimal getSum(BigDecimal price, BigDecimal amount) {
        // Multiplies through the shared money strategy rather than BigDecimal.multiply directly,
        // so every entry's sum is computed the same way.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(amount, price);
    }

    public RemovalType getRemovalType() {
        return removalType;
    }

    public void setRemovalType(RemovalType removalType) {
        // OrderItem overrides this to pass the value on to its choices as well.
        this.removalType = removalType;
    }

    /**
     * Возвращает кухонное место блюда.
     * 
     * @return кухонное место блюда, или null, если кухонное место не определено.
     */
    public CookingPlaceType getCookingPlaceType() {
        // Reads the dish without a null check, so a dish is required. A null result means the dish
        // has no cooking place.
        return this.getDish()
                .getCookingPlaceType();
    }

    /**
     * Строковое представление позиции заказа.
     * 
     * @return строковое представление
     */
    @Override
    protected String toStringOverride() {
        // Subclasses replace this text with their own, which adds deletion state or status.
        return "OrderEntry[" + getId() + "," + getDish() + "," + getAmount() + "]";
    }
}
