/*
 * Holds one order in exchange form and converts it both ways: to an internal OrderSalesData and
 * back. The order has its number, table, section, waiter and cashier keys, times, guests, items,
 * payments, VAT sums per rate and sum corrections. toInternal builds an OrderPaymentEvent and
 * resolves users and the restaurant section through the EntityResolvingStrategy. It then converts
 * payments, derives an order-level discount or surcharge from the item sums, and converts items in
 * two passes: main items first, then items sold with them. toExternal reads an OrderSalesData
 * through an ExportContext and fills items, per-rate VAT maps, payments (pairing prepayments with
 * their returns) and corrections. toInternal briefly changes payment sums and item storno flags
 * and then restores them, so the same order must not be converted from two threads at once.
 */
package resto.transfer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.DiscountCardType;
import resto.front.order.MultiDiscount;
import resto.front.order.OrderIncrease;
import resto.front.order.OrderItem;
import resto.front.order.OrderSumCorrection;
import resto.front.order.discount.DiscountItem;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.front.processing.AbstractSalesProcessor;
import resto.front.processing.DocumentProcessor;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.salesdata.OrderSalesData;
import resto.transfer.discount.ExternalOrderDiscount;
import resto.transfer.discount.ExternalOrderIncrease;
import resto.transfer.discount.ExternalOrderSumCorrection;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.UserCodeIdentifier;
import resto.transfer.mappings.UserFIOBIdentifier;
import resto.transfer.settings.MappingConfig;
import resto.transfer.settings.RkeeperIntegrationConfig;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.SalesUtil;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * toExternal writes the fields directly instead of calling the setters, so the date copying done
 * by the constructor and setters does not happen on that path.
 */
@DataClass
public class ExternalOrder {

    /**
     * Used only to log how payments are checked when an order with several payments is combined
     * during import.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Becomes the order number of the payment event in toInternal and is read from it in
     * toExternal.
     */
    private int number;
    /**
     * Drives the table lookup when the section id does not resolve; toExternal never sets it, so
     * an exported order keeps 0 here and carries the table in tableNumberStr.
     */
    private int tableNumber;
    /**
     * Filled only by toExternal from the payment event's table number; toInternal never reads it.
     */
    @DefaultString("")
    private String tableNumberStr;
    /**
     * Local id tried first when resolving the section on import; on export it holds the section's
     * external key, or 0 when the key is missing.
     */
    private int restaurantSectionId;
    /**
     * Kept as a String because toExternal stores whatever external key the mapping returns; the
     * int constructor and setters always store a decimal string.
     */
    private String waiterId;
    private String cashierId;
    /**
     * The constructor and setters store copies of the caller's Date, while the getters return the
     * stored object itself.
     */
    private Date dateTimeOpened;
    private Date dateTimeClosed;
    /**
     * Defaults to one guest when the value is missing on load; copied as is to the payment event.
     */
    @DefaultNumber(1)
    private int numGuests = 1;
    /**
     * Within one order an item whose soldWithItemNumber is set refers to another item's
     * itemNumber; toInternal needs that main item to be a top-level item of this same list.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalOrderItem> items = Lists.newArrayList();
    /**
     * Empty payments mean the order is neither ignored on import nor treated as returned in
     * toInternal.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalOrderPayment> payments = Lists.newArrayList();

    // Сумма налога в блюдах, сгруппированная по ставкам НДС
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<BigDecimal, BigDecimal> ndsSum = Maps.newHashMap();

    // Сумма без НДС с учётом скидок, сгруппированная по ставкам НДС
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<BigDecimal, BigDecimal> ndsNet = Maps.newHashMap();

    // Сумма налога в блюдах, на которое был пробит фискальный чек, сгруппированная по ставкам НДС
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<BigDecimal, BigDecimal> fiscalNdsSum = Maps.newHashMap();

    // Сумма без НДС с учётом скидок, на которую был пробит фискальный чек, сгруппированная по ставкам НДС
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<BigDecimal, BigDecimal> fiscalNdsNet = Maps.newHashMap();

    // Название зала ресторана
    @DefaultNull
    private String restaurantSectionName;

    // Касир и официант заказа
    @DefaultNull
    private UserFIOBIdentifier cashier;
    /**
     * Resolved the same way as the cashier, with waiterId.
     */
    @DefaultNull
    private UserFIOBIdentifier waiter;

    // Корректировки суммы заказа
    @DefaultNull
    private List<ExternalOrderSumCorrection> orderCorrections;

    /**
     * Filled only by toExternal from the payment event; toInternal does not read it and recomputes
     * sums itself.
     */
    @DefaultNumber(0)
    private BigDecimal orderSum;
    /**
     * Export-only, like orderSum, taken from the event's sum after discount.
     */
    @DefaultNumber(0)
    private BigDecimal orderSumAfterDiscount;
    /** признак заказа с доставкой */
    @DefaultBool(false)
    private boolean isDeliveryOrder;

    /**
     * Used by toExternal and on load; leaves the dates null, the id strings null and the
     * collections empty.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalOrder() {
    }

    /**
     * Создает и возвращает объект {@code ExternalOrder}.
     */
    public ExternalOrder(int number, int tableNumber, int restaurantSectionId, int waiterId,
                         int cashierId, Date dateTimeOpened, Date dateTimeClosed,
                         int numGuests) {
        // Ids become decimal strings, so getWaiterId and getCashierId return the same ints; for
        // example, waiterId 17 is stored as "17" and decodes back to 17.
        this.number = number;
        this.tableNumber = tableNumber;
        this.restaurantSectionId = restaurantSectionId;
        this.waiterId = String.valueOf(waiterId);
        this.cashierId = String.valueOf(cashierId);
        this.dateTimeOpened = DateUtils.copyDate(dateTimeOpened);
        this.dateTimeClosed = DateUtils.copyDate(dateTimeClosed);
        this.numGuests = numGuests;
    }

    /**
     * Возвращает порядковый номер заказа.
     */
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Возвращает номер стола.
     */
    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    /**
     * Возвращает id официанта.
     */
    public int getWaiterId() {
        // Integer.decode also accepts hex and octal forms, so "010" gives 8; a non-numeric
        // external key written by toExternal makes it throw NumberFormatException.
        return Integer.decode(waiterId);
    }

    /**
     * Returns the key exactly as stored, which works for non-numeric external keys where
     * getWaiterId would fail.
     */
    public String getWaiterIdStr() {
        return waiterId;
    }

    public void setWaiterId(int waiterId) {
        this.waiterId = String.valueOf(waiterId);
    }

    /**
     * Возвращает id кассира.
     */
    public int getCashierId() {
        // Same decoding rules as getWaiterId: prefixed hex and leading-zero octal are accepted,
        // other text throws.
        return Integer.decode(cashierId);
    }

    public String getCashierIdStr() {
        // Raw stored key, passed as is to the identifiers in toInternal.
        return cashierId;
    }

    public void setCashierId(int cashierId) {
        this.cashierId = String.valueOf(cashierId);
    }

    /**
     * Возвращает дату и время открытия заказа.
     */
    public Date getDateTimeOpened() {
        // Returns the stored Date, not a copy, so changing the returned object changes this order.
        return dateTimeOpened;
    }

    public void setDateTimeOpened(Date dateTimeOpened) {
        // Stores a copy, so later changes to the argument do not reach the order.
        this.dateTimeOpened = DateUtils.copyDate(dateTimeOpened);
    }

    /**
     * Возвращает дату и время закрытия заказа.
     */
    public Date getDateTimeClosed() {
        // Also used as the precheque and close time of the payment event on import.
        return dateTimeClosed;
    }

    public void setDateTimeClosed(Date dateTimeClosed) {
        // Copies the argument like the other date setter.
        this.dateTimeClosed = DateUtils.copyDate(dateTimeClosed);
    }

    /**
     * Возвращает количество гостей.
     */
    public int getNumGuests() {
        return numGuests;
    }

    public void setNumGuests(int numGuests) {
        this.numGuests = numGuests;
    }

    public int getRestaurantSectionId() {
        return restaurantSectionId;
    }

    public void setRestaurantSectionId(int restaurantSectionId) {
        this.restaurantSectionId = restaurantSectionId;
    }

    /**
     * Возвращает блюда заказа.
     */
    @org.jetbrains.annotations.NotNull
    public List<ExternalOrderItem> getItems() {
        // Returns the live list; toInternal reads it and briefly changes storno flags on its
        // items.
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ExternalOrderItem> items) {
        this.items = items;
    }

    /**
     * Возвращает платежи заказа.
     */
    @org.jetbrains.annotations.NotNull
    public List<ExternalOrderPayment> getPayments() {
        // Live list; a refunded payment's sum is negated and restored while toInternal runs.
        return payments;
    }

    public void setPayments(@org.jetbrains.annotations.NotNull List<ExternalOrderPayment> payments) {
        this.payments = payments;
    }

    // Сумма налога в блюдах, сгруппированная по ставкам НДС
    @org.jetbrains.annotations.NotNull
    public Map<BigDecimal, BigDecimal> getNdsSum() {
        // No setter exists; toExternal replaces the whole map with the accumulated per-rate
        // amounts.
        return ndsSum;
    }

    // Сумма без НДС с учётом скидок, сгруппированная по ставкам НДС
    @org.jetbrains.annotations.NotNull
    public Map<BigDecimal, BigDecimal> getNdsNet() {
        return ndsNet;
    }

    // Кассир
    public UserFIOBIdentifier getCashier() {
        return cashier;
    }

    // Кассир
    public void setCashier(UserFIOBIdentifier cashier) {
        this.cashier = cashier;
    }

    // Официант
    public UserFIOBIdentifier getWaiter() {
        return waiter;
    }

    // Официант
    public void setWaiter(UserFIOBIdentifier waiter) {
        this.waiter = waiter;
    }

    // Сумма налога в блюдах, на которое был пробит фискальный чек, сгруппированная по ставкам НДС
    @org.jetbrains.annotations.NotNull
    public Map<BigDecimal, BigDecimal> getFiscalNdsSum() {
        return fiscalNdsSum;
    }

    // Сумма без НДС с учётом скидок, на которую был пробит фискальный чек, сгруппированная по ставкам НДС
    @org.jetbrains.annotations.NotNull
    public Map<BigDecimal, BigDecimal> getFiscalNdsNet() {
        return fiscalNdsNet;
    }

    // Корректировки суммы заказа
    public List<ExternalOrderSumCorrection> getOrderCorrections() {
        return orderCorrections;
    }

    public void setOrderCorrections(List<ExternalOrderSumCorrection> orderCorrections) {
        this.orderCorrections = orderCorrections;
    }

    public BigDecimal getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(BigDecimal orderSum) {
        this.orderSum = orderSum;
    }

    public BigDecimal getOrderSumAfterDiscount() {
        return orderSumAfterDiscount;
    }

    public void setOrderSumAfterDiscount(BigDecimal orderSumAfterDiscount) {
        this.orderSumAfterDiscount = orderSumAfterDiscount;
    }


    /**
     * Возвращает true, если у заказа есть платежи и все они имеют типы из списка игнорируемых при импорте
     */
    public boolean isIngnoreInImport() {
        // Config lookup on every call; ignored payment keys are compared as strings.
        RkeeperIntegrationConfig config = MappingConfig.INSTANCE.getRkeeperIntegrationConfig();
        // Starts true only when there is at least one payment, so an order without payments is
        // never ignored.
        boolean isIgnored = !payments.isEmpty(); //order must have payments
        for (ExternalOrderPayment payment : payments) {
            // The payment type id is turned into text before the match; for example, with ignored
            // keys {"3"}, payments of types 3 and 3 give true, while types 3 and 5 give false at
            // the second payment.
            if (!config.getIgnoreOrdersWithPaymentKeys().contains(String.valueOf(payment.getPaymentTypeId()))) {
                return false; //payment type is not ignored
            }
        }
        return isIgnored;
    }

    /**
     * Конвертирует внешний заказ во внутренний ордер.
     * @see #toInternal(CloseSessionEvent, EntityResolvingStrategy, boolean)*/
    @org.jetbrains.annotations.NotNull
    public OrderSalesData toInternal(CloseSessionEvent sessionEvent,
                                     EntityResolvingStrategy strategy) {
        // Same as the three-argument form with tax categories not taken from a price list.
        return toInternal(sessionEvent, strategy, false);
    }

    /**
     * Конвертирует внешний заказ во внутренний ордер.
     *
     * @param sessionEvent            сессия в которой находится заказ
     * @param strategy                способ получения сущностей
     * @param isTaxCategoryFromPriceList Строится ли документ на основании прайс-листа с фискальной версией определения налоговых ставок
     * @return новый ордер
     */
    @org.jetbrains.annotations.NotNull
    public OrderSalesData toInternal(CloseSessionEvent sessionEvent,
                                     EntityResolvingStrategy strategy, boolean isTaxCategoryFromPriceList) {

        // A new id on every call, so converting the same order twice gives two separate internal
        // orders.
        Guid orderId = Guid.next();

        // Returned only when there is at least one payment and every payment has refund TRUE; a
        // null refund counts as not refunded, so refunds TRUE and null give false.
        boolean isReturned = !this.getPayments().isEmpty();
        for (ExternalOrderPayment payment : this.getPayments()) {
            if (!Boolean.TRUE.equals(payment.getRefund())) {
                isReturned = false;
                break;
            }
        }

        // Создание события оплаты
        // Заполнение нужных при импорте полей
        final OrderPaymentEvent paymentEvent = new OrderPaymentEvent(Guid.next(), orderId, sessionEvent.getDate());
        // The event takes the session and department of the session event, never counts as a
        // banquet and records zero change.
        paymentEvent.setSession(sessionEvent.getSession());
        paymentEvent.setBanquet(false);
        paymentEvent.setChangeSum(BigDecimal.ZERO);
        paymentEvent.setCloseTime(this.dateTimeClosed);
        paymentEvent.setNumGuests(this.numGuests);
        paymentEvent.setOpenTime(this.dateTimeOpened);
        paymentEvent.setOrderNum(this.number);
        paymentEvent.setDepartment(sessionEvent.getDepartment());
        paymentEvent.setDelivery(this.isDeliveryOrder);

        //кассир ордера
        final User cashier = strategy.getById(User.class, "Sales.Order.User",
                MappingArgs.create(UserCodeIdentifier.add(this.cashierId))
                        .add(LocalIdIdentifier.add(this.cashierId))
                        .add(UserFIOBIdentifier.add(this.cashier))
        );
        // The resolved cashier is recorded both as the event user and as its cashier.
        paymentEvent.setUser(cashier);
        paymentEvent.setCashier(cashier);

        //официант ордера
        final User waiter = strategy.getById(User.class, "Sales.Order.User",
                MappingArgs.create(UserCodeIdentifier.add(this.waiterId))
                        .add(LocalIdIdentifier.add(this.waiterId))
                        .add(UserFIOBIdentifier.add(this.waiter))
        );
        paymentEvent.setWaiter(waiter);

        // Установка столика
        paymentEvent.setTableNum(String.valueOf(this.tableNumber));
        // The optional lookup returns null for an unknown id, which starts the fallback chain
        // below.
        RestaurantSection restaurantSection = strategy.getByLocalIdOptional(RestaurantSection.class, this.restaurantSectionId);

        // Зал не найден по id - ищем по номеру стола, затем берём зал группы сессии или любой подходящий
        if (restaurantSection == null) {
            // Searches only the session's group when the session has one, otherwise all
            // non-deleted groups.
            FindTableRes tableByNum = findTableByNum(this.tableNumber,
                    sessionEvent.getSession() != null ? sessionEvent.getSession().getGroup() : null);
            if (tableByNum.table != null) {
                // Takes the first section of the group where the table was found;
                // iterator().next() throws NoSuchElementException if that group has no sections.
                restaurantSection = tableByNum.group.getRestaurantSections().iterator().next();
            } else {
                // Without a matching table, uses the first section of the session's group; if that
                // group has none, the section stays null for the checks below.
                if (sessionEvent.getSession() != null && sessionEvent.getSession().getGroup() != null) {
                    if (sessionEvent.getSession().getGroup().getRestaurantSections().iterator().hasNext()) {
                        restaurantSection = sessionEvent.getSession().getGroup().getRestaurantSections().iterator().next();
                    }
                } else {
                    // No session group: a non-chain edition takes the first non-deleted section or
                    // fails with ThereIsNoRestaurantSection, while a chain edition looks for a
                    // section whose cooking place stores belong to the department.
                    EntityManager em = RestoServiceLocator.get(EntityManager.class);
                    if(!EditionManager.INSTANCE.current().isChain()) {
                        if (em.getAllNotDeletedCopy(RestaurantSection.class).isEmpty()) {
                            throw DisplayableException.error(RestoServerErrors.ThereIsNoRestaurantSection);
                        }
                        restaurantSection = em.getAllNotDeletedCopy(RestaurantSection.class).iterator().next();
                    } else {
                        restaurantSection = getSectionWithStore(sessionEvent.getDepartment());
                    }
                }
                // Reached in a chain edition mainly when the session group had no sections; tries
                // the department store match before giving up.
                if (restaurantSection == null && EditionManager.INSTANCE.current().isChain()) {
                    restaurantSection = getSectionWithStore(sessionEvent.getDepartment());
                }
                // Every fallback failed, so the error names the table number that could not be
                // placed.
                if (restaurantSection == null) {
                    throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.TableWithNumberNotFound), this.tableNumber));
                }
            }
        }

        paymentEvent.setRestaurantSection(restaurantSection);
        // A returned order marks the whole payment event as storned.
        paymentEvent.setStorned(isReturned);

        List<OrderPaymentTransaction> internalPayments = Lists.newArrayList();

        // Платежи
        ConfigurablePaymentType configurablePaymentType = null;
        // Stays false for a single payment; the loop below checks combining only when there are
        // several payments.
        boolean allowCombineConfigurablePaymentType = false;

        // Collects the configurable types among several payments so the loop can tell whether
        // combining them is allowed.
        if (this.getPayments().size() > 1) {
            Boolean allowCombine = MappingConfig.INSTANCE.getImportSessionConfig().isAllowCombineForConfigurablePaymentType();
            LOG.info("Find combine payment for order " + this.number + ", AllowCombineForConfigurablePaymentType=" + allowCombine);
            List<ConfigurablePaymentType> configurablePaymentTypes = Lists.newArrayList();
            for (ExternalOrderPayment payment : this.getPayments()) {
                PaymentType paymentType = payment.getPaymentType(strategy);
                LOG.info(" paymentId=" + payment.getPaymentTypeId() + ", isConfigurable=" + (paymentType instanceof ConfigurablePaymentType));
                if (paymentType instanceof ConfigurablePaymentType) {
                    configurablePaymentTypes.add((ConfigurablePaymentType) paymentType);
                }
            }
            // Combining is allowed only when the setting is TRUE and exactly one payment is
            // configurable; two configurable payments, or the setting off, make the loop below
            // throw.
            if (!configurablePaymentTypes.isEmpty() && Boolean.TRUE.equals(allowCombine)) {
                //объединять с другими оплатами можно только одну конфигурируемую оплату
                allowCombineConfigurablePaymentType = configurablePaymentTypes.size() == 1;
            }
        }

        // Each payment goes one of three ways: configurable, write-off, or ordinary.
        for (ExternalOrderPayment payment : this.getPayments()) {
            PaymentType paymentType = payment.getPaymentType(strategy);
            PaymentType basePaymentType = paymentType;
            if (paymentType instanceof ConfigurablePaymentType) {
                // A single configurable payment never throws here, whatever the setting.
                if (this.getPayments().size() > 1 && (!allowCombineConfigurablePaymentType)) { // несколько оплат, объединение не разрешено
                    throw new DisplayableException("ConfigurablePaymentType can't be combinable for order " + this.number);
                }
                // The transaction gets both the configurable type and its base type; the
                // configurable type is kept for the item events and the revenue account below.
                basePaymentType = ((ConfigurablePaymentType) paymentType).getBasePaymentType();
                configurablePaymentType = (ConfigurablePaymentType) paymentType;
                // This conversion may return null, and then no transaction is added.
                OrderPaymentTransaction paymentTransaction = payment.toInternal(paymentType, basePaymentType, paymentEvent, strategy, isTaxCategoryFromPriceList);
                if (paymentTransaction != null) {
                    internalPayments.add(paymentTransaction);
                }
                if (Boolean.TRUE.equals(payment.getRefund())) {
                    throw new DisplayableException("NotImplemented");
                }
            } else if (paymentType instanceof WriteoffPaymentType) {
                paymentEvent.setWriteoffPaymentType((WriteoffPaymentType) paymentType);
                if (Boolean.TRUE.equals(payment.getRefund())) {
                    throw new DisplayableException("NotImplemented");
                }
            } else {
                // An ordinary payment always adds its transaction; a refunded one also adds a
                // mirror transaction with the opposite sign.
                internalPayments.add(payment.toInternal(paymentType, basePaymentType, paymentEvent, strategy, isTaxCategoryFromPriceList));
                if (Boolean.TRUE.equals(payment.getRefund())) {
                    // The sum is negated because payment.toInternal reads it from the payment; for
                    // example, a refunded 150 yields transactions of 150 and -150.
                    BigDecimal oldSum = payment.getSum();
                    payment.setSum(oldSum.negate());
                    OrderPaymentTransaction orderPaymentTransaction = payment.toInternal(paymentType, basePaymentType, paymentEvent, strategy, isTaxCategoryFromPriceList);
                    // The reversal comment starts with the localized cancel text and order number,
                    // then adds open time, waiter and cashier only when each is present.
                    StringBuilder comment = new StringBuilder(String.format(LocalizationUtil.getMessage(RestoServerErrors.CancelCheckOrder), paymentEvent.getOrderNum()));
                    if (paymentEvent.getOpenTime() != null) {
                        comment.append(LocalizationUtil.getMessage(RestoServerErrors.Excuse)).append(paymentEvent.getOpenTime());
                    }
                    if (paymentEvent.getWaiter() != null) {
                        comment.append(LocalizationUtil.getMessage(RestoServerErrors.Waiter)).append(paymentEvent.getWaiter());
                    }
                    if (paymentEvent.getCashier() != null) {
                        comment.append(LocalizationUtil.getMessage(RestoServerErrors.Cashier)).append(paymentEvent.getCashier());
                    }
                    orderPaymentTransaction.setComment(comment.toString());
                    internalPayments.add(orderPaymentTransaction);
                    // Puts the original sum back so the order is unchanged after conversion; if
                    // the second conversion throws, the negated sum stays on the payment.
                    payment.setSum(oldSum); // restore
                }
            }
        }

        // Корректировки
        {
            // Compares the items' discounted total with price times amount to find a discount or
            // surcharge that applies to the whole order.
            BigDecimal sumWithoutDiscount = BigDecimal.ZERO;
            BigDecimal sumWithDiscount = BigDecimal.ZERO;

            for (ExternalOrderItem item : this.getItems()) {
                sumWithDiscount = sumWithDiscount.add(item.getSumWithDiscount());
                sumWithoutDiscount = sumWithoutDiscount.add(OrderItem.getSum(item.getPrice(), item.getAmount()));
            }

            // Percent = (undiscounted - discounted) * 100 / undiscounted, where movePointRight(2)
            // does the times 100; for example, 200 and 180 give 10, and 200 and 220 give -10,
            // which goes to the surcharge branch.
            if (!DecimalUtils.isNullOrZero(sumWithoutDiscount) && sumWithDiscount.compareTo(sumWithoutDiscount) != 0) {
                //бывает, что блюда продаются со скидкой
                BigDecimal orderDiscount = DecimalUtils.MATH_MONEY_STRATEGY
                        .divide(sumWithoutDiscount.subtract(sumWithDiscount).movePointRight(2), sumWithoutDiscount);

                //ищем подходящий тип карты скидки
                DiscountCardType discountCardType = null;
                // Only a positive percent is treated as a discount; zero or less, for example
                // after rounding a tiny difference, falls to the surcharge branch.
                if (DecimalUtils.isNotNullAndPositive(orderDiscount)) {
                    // Each card type with a non-negative or null percent replaces the current
                    // choice, and the loop stops on an exact percent match; without a match the
                    // last eligible type scanned is kept.
                    for (DiscountCardType cardType : RestoServiceLocator.get(EntityManager.class).getAll(DiscountCardType.class)) {
                        if (!DecimalUtils.isNotNullAndNegative(cardType.getPercent())) {
                            discountCardType = cardType;
                            if (DecimalUtils.areEqual(discountCardType.getPercent(), orderDiscount)) {
                                break;
                            }
                        }
                    }

                    // A new card type is built only when no existing type qualified; it carries a
                    // new id, a localized name and the computed percent.
                    if (null == discountCardType) {
                        discountCardType = new DiscountCardType(Guid.next(), LocalizationUtil.getMessage(RestoServerResources.AutomaticallyGeneratedByDiscount), orderDiscount);
                    }

                    // The discount is recorded as authorised by the cafe administrator with their
                    // own card.
                    paymentEvent.setDiscount(new DiscountItem(orderDiscount, discountCardType, new AuthData(CafeSetup.getCafe().getAdministrator(), CafeSetup.getCafe().getAdministrator().getAuthCard())));
                } else {
                    // Mirror of the discount scan: types with a non-positive or null percent
                    // qualify, and an exact match on the negative percent stops the loop.
                    for (DiscountCardType cardType : RestoServiceLocator.get(EntityManager.class).getAll(DiscountCardType.class)) {
                        if (!DecimalUtils.isNotNullAndPositive(cardType.getPercent())) {
                            discountCardType = cardType;
                            if (DecimalUtils.areEqual(discountCardType.getPercent(), orderDiscount)) {
                                break;
                            }
                        }
                    }

                    if (null == discountCardType) {
                        // A new type made for a surcharge carries the negative computed percent.
                        discountCardType = new DiscountCardType(Guid.next(), LocalizationUtil.getMessage(RestoServerResources.AutomaticallyGeneratedBySurcharge), orderDiscount);
                    }

                    // The increase gets the chosen card type, administrator authorisation and a
                    // localized comment; the computed percent reaches it only through the card
                    // type.
                    paymentEvent.setIncrease(new OrderIncrease(discountCardType, new AuthData(CafeSetup.getCafe().getAdministrator(), CafeSetup.getCafe().getAdministrator().getAuthCard()),
                            LocalizationUtil.getMessage(RestoServerResources.AutomaticallyGeneratedBySurcharge)));
                }
            }
        }

        // блюда

        //Есть подтаблица - для быстрого поиска для неё
        Map<Integer, ExternalOrderItem> numberToItem = new HashMap<>();
        // numberToEvent and numberToItem hold only top-level items that got an event, which the
        // second pass uses to find main items.
        Map<Integer, ItemSaleEvent> numberToEvent = new HashMap<>();
        // Numbers of top-level items whose conversion returned null, so items sold with them can
        // be dropped instead of failing.
        Set<Integer> deletedItems = new HashSet<>();//блюда, для которых не создано событие продажи

        // Revenue account derived from the payment transactions, replaced by the sales processor's
        // account when the configurable type has one.
        Account paymentTypeRevenueAccount = SalesUtil.getPaymentTypeRevenueAccount(internalPayments);
        if (configurablePaymentType != null) {
            DocumentProcessor processor = configurablePaymentType.getDocumentProcessor();
            if (processor instanceof AbstractSalesProcessor) {
                paymentTypeRevenueAccount = ((AbstractSalesProcessor) processor).getRevenueAccount();
            }
        }


        // First pass: only items not sold with another item are converted here.
        List<ItemSaleEvent> internalItems = Lists.newArrayList();
        for (ExternalOrderItem item : this.getItems()) {

            if (!item.isStorno() && item.getRemovalId() == null) {
            }

            // Блюда, заказанные к другим, обрабатываются отдельно после родительских.
            if (item.getSoldWithItemNumber() == null) {
                // A null event means the item is skipped; its number is remembered so its
                // dependent items are skipped too.
                ItemSaleEvent event = item.toInternal(paymentEvent, strategy, isTaxCategoryFromPriceList);
                // событие не создано - блюдо пропускается вместе с заказанными к нему
                if (event == null) {
                    deletedItems.add(item.getItemNumber());
                    continue;
                }

                // Every event in an order paid by a configurable type carries that type as its
                // write-off type.
                if (configurablePaymentType != null) {
                    event.setWriteoffPaymentType(configurablePaymentType);
                }

                // The revenue account is applied to each event only when one was found.
                if (paymentTypeRevenueAccount != null) {
                    SalesUtil.updatePaymentSystemAccount(event, paymentTypeRevenueAccount);
                }

                internalItems.add(event);

                // Recorded only after a successful conversion, so the second pass can find both
                // the source item and its event.
                numberToItem.put(item.getItemNumber(), item);
                numberToEvent.put(item.getItemNumber(), event);

                // For a returned order each item yields a second, storno event; three items give
                // six events, and the flag is reset so the order is left as it was.
                if (isReturned) {
                    //position is revert
                    item.setStorno(true);
                    ItemSaleEvent eventReturned = item.toInternal(paymentEvent, strategy, isTaxCategoryFromPriceList);

                    if (paymentTypeRevenueAccount != null) {
                        SalesUtil.updatePaymentSystemAccount(eventReturned, paymentTypeRevenueAccount);
                    }

                    item.setStorno(false);

                    internalItems.add(eventReturned);
                }
            }
        }

        // Разбираем блюда, заказанные к другим
        for (ExternalOrderItem item : this.getItems()) {
            Integer soldWithItemNumber = item.getSoldWithItemNumber();
            if (soldWithItemNumber != null) {
                // An item whose main item was skipped is dropped without an event.
                if (deletedItems.contains(soldWithItemNumber)) {
                    //основное блюдо пропущено - заказанные к нему тоже не нужны
                } else {
                    ExternalOrderItem mainItem = numberToItem.get(soldWithItemNumber);
                    ItemSaleEvent mainEvent = numberToEvent.get(soldWithItemNumber);
                    // Throws when the main number is absent from the first-pass maps, which
                    // includes a main item that is itself sold with another item.
                    if (mainItem == null || mainEvent == null) {
                        throw RestoException.format("Item with number %s does not exists for order #%s", soldWithItemNumber, number);
                    }

                    // Converted against both the main item and its event.
                    ItemSaleEvent itemSaleEvent = item.toInternalChoice(paymentEvent, strategy, mainItem, mainEvent, isTaxCategoryFromPriceList);

                    if (configurablePaymentType != null) {
                        itemSaleEvent.setWriteoffPaymentType(configurablePaymentType);
                    }

                    if (paymentTypeRevenueAccount != null) {
                        SalesUtil.updatePaymentSystemAccount(itemSaleEvent, paymentTypeRevenueAccount);
                    }
                    internalItems.add(itemSaleEvent);

                    // Returned orders get a storno copy of the dependent event too, with the flag
                    // reset right after.
                    if (isReturned) {
                        //position is revert
                        item.setStorno(true);
                        ItemSaleEvent eventReturned = item.toInternalChoice(paymentEvent, strategy,
                                mainItem, mainEvent, isTaxCategoryFromPriceList);
                        item.setStorno(false);

                        if (paymentTypeRevenueAccount != null) {
                            SalesUtil.updatePaymentSystemAccount(eventReturned, paymentTypeRevenueAccount);
                        }

                        internalItems.add(eventReturned);
                    }
                }
            }
        }

        // The precheque time is the order close time, the same value used as the event close time.
        paymentEvent.setPrechequeTime(this.dateTimeClosed);

        if (configurablePaymentType != null) {
            // Sets the configurable type on the event's writeoffPaymentType field through
            // reflection, after the payment loop has run.
            ReflectionUtil.setFieldByReflection(paymentEvent, "writeoffPaymentType", configurablePaymentType);
        }

        //department
        paymentEvent.setDepartment(sessionEvent.getDepartment());
        // Transactions get the session's department; each item event also gets the session's
        // conception and department.
        for (OrderPaymentTransaction paymentTransaction : internalPayments) {
            paymentTransaction.setDepartment(sessionEvent.getDepartment());
        }
        for (ItemSaleEvent saleEvent : internalItems) {
            saleEvent.setConception(sessionEvent.getConception());
            saleEvent.setDepartment(sessionEvent.getDepartment());
        }


        // The two other lists passed in start empty.
        final OrderSalesData orderSalesData =
                new OrderSalesData(paymentEvent, internalItems, Lists.newArrayList(), internalPayments, Lists.newArrayList());

        // Aggregated sums are recomputed from the items and payments just assembled instead of the
        // values set on the event.
        orderSalesData.recomputeAggregatedSums(); //fix sums stored in orderSalesData

        return orderSalesData;
    }

    /**
     * Returns the first non-deleted section in which some cooking place's default store belongs to
     * the department, or null when none does.
     */
    @Nullable
    private static RestaurantSection getSectionWithStore(final DepartmentEntity department) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (final RestaurantSection section : em.getAllNotDeletedCopy(RestaurantSection.class)) {
            if (section.getCookingPlaceMap() != null) {
                for (final Map.Entry<CookingPlaceType, CookingPlaceTypeSettings> i : section.getCookingPlaceMap().entrySet()) {
                    final Store defaultStore = i.getValue().getCookingPlace().getDefaultStore();
                    if (defaultStore != null && defaultStore.getDepartment().equals(department)) {
                        return section;
                    }
                }
            }
        }

        return null;
    }

    public String getTableNumberStr() {
        return tableNumberStr;
    }

    public void setTableNumberStr(String tableNumberStr) {
        this.tableNumberStr = tableNumberStr;
    }

    /**
     * Both fields stay null when no table matches; otherwise group is the group the table was
     * found in.
     */
    private static class FindTableRes {
        private Table table = null;
        private Group group = null;
    }

    @org.jetbrains.annotations.NotNull
    private static FindTableRes findTableByNum(int number, @Nullable Group group) {
        // A fresh result per call, so earlier lookups do not carry over.
        FindTableRes r = new FindTableRes();

        if (group != null) {
            // With a group, only that group's tables are searched.
            return findTableInGroup(number, group, r);
        } else {
            for (Group gr : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)) {
                // The same result object passes through every group, so the first match found
                // across groups is kept.
                r = findTableInGroup(number, gr, r);
            }
            return r;
        }
    }

    @org.jetbrains.annotations.NotNull
    private static FindTableRes findTableInGroup(int number, @org.jetbrains.annotations.NotNull Group group, @org.jetbrains.annotations.NotNull FindTableRes r) {
        // Fills the result only while it is still empty and skips deleted tables; for example, if
        // groups A and B both have table 5, the group iterated first wins.
        for (Table table : group.getTables().all()) {
            if (table.getNum() == number && !table.isDeleted() && (r.table == null)) {
                r.table = table;
                r.group = group;
            }
        }
        return r;
    }

    /**
     * Builds the exchange form of an internal order, taking external keys from the mapping.
     */
    public static ExternalOrder toExternal(OrderSalesData saleData, ExportContext mapping){
        // Uses the no-arg constructor and then sets fields directly.
        ExternalOrder extOrder = new ExternalOrder();

        OrderPaymentEvent paymentEvent = saleData.getPaymentEvent();

        extOrder.number = paymentEvent.getOrderNum();
        // A missing table number on the event is stored as an empty text instead of null.
        extOrder.tableNumberStr = paymentEvent.getTableNum() == null ? "" : paymentEvent.getTableNum();

        if (paymentEvent.getRestaurantSection() != null) {
            // A section without an external key exports as id 0.
            Integer id = mapping.getIntegerExternalKey(paymentEvent.getRestaurantSection());
            extOrder.restaurantSectionId = (id != null) ? id : 0;
        }
        // Whatever key the mapping returns is stored as is; a non-numeric key later makes
        // getWaiterId and getCashierId throw.
        extOrder.waiterId = mapping.getExternalKey(paymentEvent.getWaiter());
        extOrder.cashierId = mapping.getExternalKey(paymentEvent.getCashier());
        // The event's dates are shared, not copied.
        extOrder.dateTimeOpened = paymentEvent.getOpenTime();
        extOrder.dateTimeClosed = paymentEvent.getCloseTime();
        extOrder.numGuests = paymentEvent.getNumGuests();
        extOrder.orderSum = paymentEvent.getOrderSum();
        extOrder.orderSumAfterDiscount = paymentEvent.getOrderSumAfterDiscount();
        extOrder.isDeliveryOrder = paymentEvent.isDelivery();


        Boolean isRefund = false;
        // The refund flag follows the event's storned mark and decides the item filter, whether
        // VAT is counted and the refund flag on each exported payment.
        isRefund = saleData.getPaymentEvent().isStorned();

        AmountMap<BigDecimal, BigDecimal> ndsSumsByNds = AmountMap.empty();
        AmountMap<BigDecimal, BigDecimal> ndsNetByNds = AmountMap.empty();
        AmountMap<BigDecimal, BigDecimal> fiscalNdsSumsByNds = AmountMap.empty();
        AmountMap<BigDecimal, BigDecimal> fiscalNdsNetByNds = AmountMap.empty();
        BigDecimal fiscalOrderSum = BigDecimal.ZERO;
        // Set when any non-negative payment does not print a cheque; this changes how fiscal VAT
        // is computed below.
        boolean haveNotFiscalPayment = false; //Есть оплата в чек которой не попадает блюд

        if (null != saleData.getPayments()) {
            // Only payments with non-negative sums count; for example, cash 100 with a cheque plus
            // 50 without one give a fiscal sum of 100 and set the flag.
            for (OrderPaymentTransaction  payment : saleData.getPayments().stream().filter(p -> p.getSum().signum() >= 0).collect(Collectors.toList())) {
                if (!payment.getPaymentType().isPrintCheque()) {
                    haveNotFiscalPayment = true;
                }
                if (payment.getPaymentType().isPrintCheque()) {
                    fiscalOrderSum = fiscalOrderSum.add(payment.getSum());
                }
            }
        }
        if (null != saleData.getItems()) {

            Map<Guid, ItemSaleEvent> idToSaleEvent = new HashMap<>();
            Map<ItemSaleEvent, ExternalOrderItem> internalToExternal = new HashMap<>();
            // The item list is replaced, and the counter numbers exported items from 0 in order,
            // skipping filtered ones.
            extOrder.items = Lists.newArrayList();
            int i = 0;
            for (ItemSaleEvent item : saleData.getItems()) {
                // Items with a negative amount are skipped, and in a refunded order so are items
                // with a removal type.
                if (item.getDishAmount().signum() >= 0 &&
                        (!isRefund || (isRefund && item.getRemovalTypeId() == null)
                        )) {
                    ExternalOrderItem externalOrderItem = ExternalOrderItem.toExternal(i++, item, paymentEvent, mapping);
                    internalToExternal.put(item, externalOrderItem);
                    idToSaleEvent.put(item.getId(), item);
                    extOrder.items.add(externalOrderItem);
                    //удалённые/списанные блюда в НДС не учитываются
                    if (!isRefund && !externalOrderItem.isDeletionOrWriteoff(item) && item.isNdsEnabled()) {
                        // Scaling the rate to two decimals makes equal rates share a key.
                        BigDecimal nds = item.getNdsPercent().setScale(2, RoundingMode.HALF_UP);
                        ndsSumsByNds.add(nds, item.getNdsSum());
                        ndsNetByNds.add(nds, item.getDishDiscountSum().subtract(item.getNdsSum()));
                        BigDecimal fiscalNdsSum = item.getNdsSumFiscal();
                        // With no fiscal VAT on the item and every payment printing a cheque, the
                        // whole VAT counts as fiscal.
                        if (DecimalUtils.isNullOrZero(fiscalNdsSum) && !haveNotFiscalPayment) { //Если нет нефискльной оплаты и не списывается с фиск
                            fiscalNdsSum = item.getNdsSum(); //чек пробивается на всю сумму
                        }
                        // A zero fiscal VAT stays out of both fiscal maps.
                        if (!DecimalUtils.isNullOrZero(fiscalNdsSum)) {
                            fiscalNdsSumsByNds.add(nds, fiscalNdsSum);
                            fiscalNdsNetByNds.add(nds, item.getDishDiscountSum().subtract(fiscalNdsSum));
                        }
                    }
                }
            }
            // проставляем номера основных блюд для блюд, заказанных к другим
            for (Map.Entry<ItemSaleEvent, ExternalOrderItem> entry : internalToExternal.entrySet()) {
                if (null != entry.getKey().getSoldWithItem() &&
                        idToSaleEvent.containsKey(entry.getKey().getSoldWithItem()) &&
                        internalToExternal.containsKey(idToSaleEvent.get(entry.getKey().getSoldWithItem()))) {
                    entry.getValue().setSoldWithItemNumber(
                            internalToExternal.get(
                                    idToSaleEvent.get(
                                            entry.getKey().getSoldWithItem())
                            ).getItemNumber());
                }
            }

        }
        // The accumulated amounts replace the order's four VAT maps.
        extOrder.ndsSum = ndsSumsByNds.getAmounts();
        extOrder.ndsNet = ndsNetByNds.getAmounts();
        extOrder.fiscalNdsSum = fiscalNdsSumsByNds.getAmounts();
        extOrder.fiscalNdsNet = fiscalNdsNetByNds.getAmounts();

        // With mixed fiscal and non-fiscal payments, the fiscal net comes from the fiscal payment
        // total and the fiscal VAT, replacing the per-item figure.
        if (haveNotFiscalPayment && !DecimalUtils.isNullOrZero(fiscalOrderSum)) {
            extOrder.fiscalNdsNet = StoreUtil.calculateNdsNet(fiscalOrderSum, extOrder.fiscalNdsSum);
        }

        if (null != saleData.getPayments()) {
            if (null == extOrder.payments) {
                extOrder.payments = Lists.newArrayList();
            }
            // Payments are ordered by secondary date, where ObjectUtils.compare places a null date
            // first.
            List<OrderPaymentTransaction> orderPaymentTransactionList = saleData.getPayments().stream()
                    .sorted((p1, p2) -> ObjectUtils.compare(p1.getDateSecondary(), p2.getDateSecondary()))
                    .collect(Collectors.toList());
            // Множественные возвраты предоплат одной и той же суммы должны относиться к разным предоплатам
            Multimap<PaymentType, BigDecimal> prepayReturnedSumMap = ArrayListMultimap.create();
            // Collects the rounded absolute sum of each prepayment return per payment type, one
            // entry per return.
            for (OrderPaymentTransaction payment : orderPaymentTransactionList) {
                if (payment.getType() == TransactionType.PREPAY_RETURN) {
                    prepayReturnedSumMap.put(payment.getPaymentType(),
                            DecimalUtils.MATH_MONEY_STRATEGY.round(payment.getSum().abs())); // округляем сумму
                }
            }
            // Same for returns of closed prepayments; these entries are only checked, never
            // removed.
            Multimap<PaymentType, BigDecimal> prepayClosedReturnedSumMap = ArrayListMultimap.create();
            for (OrderPaymentTransaction payment : orderPaymentTransactionList) {
                if (payment.getType() == TransactionType.PREPAY_CLOSED_RETURN) {
                    prepayClosedReturnedSumMap.put(payment.getPaymentType(),
                            DecimalUtils.MATH_MONEY_STRATEGY.round(payment.getSum().abs())); // округляем сумму
                }
            }
            // A closed prepayment is exported only if a closed return of the same type and rounded
            // sum exists; any other payment is exported only if it is not a closed return and its
            // sum is non-negative.
            for (OrderPaymentTransaction payment : orderPaymentTransactionList) {
                if (payment.getType() == TransactionType.PREPAY_CLOSED ?
                        prepayClosedReturnedSumMap.containsEntry(payment.getPaymentType(), DecimalUtils.MATH_MONEY_STRATEGY.round(payment.getSum())) :
                        payment.getType() != TransactionType.PREPAY_CLOSED_RETURN && payment.getSum().signum() >= 0
                        ) {
                    // A prepayment matching a return is not exported and uses up one return entry;
                    // two prepayments of 100 with one return of 100 export only the second.
                    if (payment.getType() == TransactionType.PREPAY && prepayReturnedSumMap.containsEntry(payment.getPaymentType(),
                            DecimalUtils.MATH_MONEY_STRATEGY.round(payment.getSum()))) {
                        prepayReturnedSumMap.remove(payment.getPaymentType(), DecimalUtils.MATH_MONEY_STRATEGY.round(payment.getSum()));
                    } else {
                        ExternalOrderPayment extPayment = ExternalOrderPayment.toExternal(payment, mapping);
                        // Every exported payment takes the order's refund flag.
                        extPayment.setRefund(isRefund);
                        extOrder.payments.add(extPayment);
                    }
                }
            }
        }

        if (saleData.isWriteoffOrder()) {
            if (null == extOrder.payments) {
                extOrder.payments = Lists.newArrayList();
            }
            // Write-off orders get a synthetic payment built from the event, added only when one
            // is created.
            ExternalOrderPayment extPayment = ExternalOrderPayment.createWriteoff(saleData.getPaymentEvent(), mapping);
            if (null != extPayment) {
                extPayment.setRefund(isRefund);
                extOrder.payments.add(extPayment);
            }
        }

        if (saleData.getPaymentEvent().getRestaurantSection() != null) {
            // The section name is exported only when the event has a section.
            extOrder.restaurantSectionName = saleData.getPaymentEvent().getRestaurantSection().getName();
        }

        // Corrections are rebuilt from the event on every export.
        extOrder.orderCorrections = getExternalOrderCorrections(saleData, mapping);

        return extOrder;
    }

    /**
     * An increase on the event takes precedence: a discount is exported only when there is no
     * increase, and an empty list means neither is set.
     */
    private static List<ExternalOrderSumCorrection> getExternalOrderCorrections(OrderSalesData salesData, ExportContext mapping) {
        List<ExternalOrderSumCorrection> result = Lists.newArrayList();
        OrderPaymentEvent paymentEvent = salesData.getPaymentEvent();

        if (paymentEvent.getIncrease() != null) {
            result.add(ExternalOrderIncrease.create(paymentEvent.getIncrease(), paymentEvent.getOrderSum(), mapping));
        } else if (paymentEvent.getDiscount() != null) {
            // Every correction is built against the event's full order sum.
            BigDecimal orderSum = paymentEvent.getOrderSum();
            if (paymentEvent.getDiscount() instanceof MultiDiscount) {
                // A multi-discount is split into its parts, and parts that are increases export as
                // increases.
                for (OrderSumCorrection correction : ((MultiDiscount) paymentEvent.getDiscount()).getDiscounts()) {
                    if (correction instanceof OrderIncrease) {
                        result.add(ExternalOrderIncrease.create(correction, orderSum, mapping));
                    } else {
                        result.add(ExternalOrderDiscount.create(correction, orderSum, mapping));
                    }
                }
            } else {
                result.add(ExternalOrderDiscount.create(paymentEvent.getDiscount(), orderSum, mapping));
            }
        }

        return result;
    }
}
