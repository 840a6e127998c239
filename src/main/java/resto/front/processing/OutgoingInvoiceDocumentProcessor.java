/*
 * Turns item sale events into outgoing invoices and reprices each invoice line from the supplier's
 * price category. getHeader runs first for every sale: it looks up the order's payment event and
 * uses it to pick the incoming date and, for delivery orders paid with a credit payment type, a
 * document number supplement built from that type's template. createNewDocument and
 * createNewDocumentSpecific build an invoice from such a header, and createNewItem or updateItem
 * add the sale's amounts to a line. Both of those then call updateItemSumByPrice. The store, price
 * category and customer settings take part in equals, hashCode and the department accessors.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberTemplateElement;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.PricingService;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.PaymentType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Outgoing invoice processor; its filter fields are persisted through the DefaultNull and
 * DefaultBool annotations and compared in equals.
 */
@DataClass
public class OutgoingInvoiceDocumentProcessor extends AbstractSalesProcessor<OutgoingInvoiceHeader, OutgoingInvoiceItem, OutgoingInvoice> implements
        MultiDepartmentableEntity
{

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Formatters for the date placeholders of a delivery number template, in padded and unpadded
     * forms: day 5 gives "5" with D_FORMATTER and "05" with DD_FORMATTER.
     */
    private static final DateTimeFormatter YY_FORMATTER = DateTimeFormatter.ofPattern("yy");
    private static final DateTimeFormatter YYYY_FORMATTER = DateTimeFormatter.ofPattern("yyyy");
    private static final DateTimeFormatter M_FORMATTER = DateTimeFormatter.ofPattern("M");
    private static final DateTimeFormatter MM_FORMATTER = DateTimeFormatter.ofPattern("MM");
    private static final DateTimeFormatter D_FORMATTER = DateTimeFormatter.ofPattern("d");
    private static final DateTimeFormatter DD_FORMATTER = DateTimeFormatter.ofPattern("dd");

    // fromStores = null означает что фильтрация по подразделению не установлена
    @DefaultNull
    @Nullable
    private Collection<Store> fromStores;

    /**
     * While true, getDepartments reports null even when fromStores is set, so the store list is
     * not turned into departments.
     */
    @DefaultBool(true)
    private boolean fromProductCookingPlaceType = true;

    // список покупателей основывается на предопределённом списке пользователей?
    @DefaultBool(false)
    private boolean toPredefinedCustomersList = true;

    /**
     * Compared in equals and hashCode only; nothing else in this class reads it.
     */
    @DefaultNull
    @Nullable
    private Collection<ClientPriceCategory> toPriceCategories;

    @DefaultNull
    @Nullable
    private Collection<User> toCustomers;

    /**
     * Builds the grouping key for one sale: incoming date, store, revenue account, counteragent,
     * conception, session and, for credit-paid delivery orders, the delivery order id plus the
     * number supplement.
     */
    @Override
    public OutgoingInvoiceHeader getHeader(ItemSaleEvent item)
    {
        // A payment system account on the sale takes precedence over the processor's revenue
        // account.
        Account revenueAccount = item.getPaymentSystemAccount() == null ? getRevenueAccount() : item.getPaymentSystemAccount();
        // May be null, and then the counteragent stays null and the sale is treated as a
        // non-delivery one.
        OrderPaymentEvent orderPaymentEvent = getOrderPaymentEvent(item);
        User counteragent = orderPaymentEvent != null ? orderPaymentEvent.getCounteragent() : null;
        final LocalDate dayIncoming;
        final LocalDateTime dateIncoming;

        Guid deliveryOrderId = null;
        String documentNumberSupplement = null;
        boolean isSuffix = false;

        // Non-delivery sales are dated by the sale itself; delivery sales are dated by when the
        // order was closed.
        if (orderPaymentEvent == null || !orderPaymentEvent.isDelivery())
        {
            dayIncoming = item.getLocalDate();
            dateIncoming = DateUtils.toLocalDateTime(item.getOpenTime());
        }
        else
        {
            if (orderPaymentEvent.getCloseTime() == null)
            {
                // A delivery order without a close time is logged and dated like an ordinary sale
                // rather than failing.
                LOG.warn.format("OrderPaymentEvent.closeTime = null for OrderPaymentEvent %s, ItemSaleEvent %s.",
                        orderPaymentEvent.getId().toString(), item.toString());
                dayIncoming = item.getLocalDate();
                dateIncoming = DateUtils.toLocalDateTime(item.getOpenTime());
            }
            else
            {
                dayIncoming = DateUtils.toLocalDate(orderPaymentEvent.getCloseTime());
                dateIncoming = DateUtils.toLocalDateTime(orderPaymentEvent.getCloseTime());
            }
            PaymentType paymentType = orderPaymentEvent.getWriteoffPaymentType();
            // Only credit payment types carry a delivery number template, so other payment types
            // leave the supplement null and the order id unset.
            if (paymentType instanceof CreditPaymentType)
            {
                CreditPaymentType creditPaymentType = (CreditPaymentType) paymentType;
                String template = creditPaymentType.getDeliveryNumberTemplate();
                isSuffix = creditPaymentType.isDeliveryNumberIsSuffix();
                documentNumberSupplement = createDeliveryNumber(orderPaymentEvent, template);
                deliveryOrderId = orderPaymentEvent.getOrderId();
            }
        }

        // The day and the exact time are passed separately so the helper can derive the final
        // zoned date for this document type.
        final ZonedDateTime zonedDateIncoming = SessionWriteoffHelper.calculateDateIncoming(dayIncoming, dateIncoming, getDocumentType());
        return new OutgoingInvoiceHeader(
                zonedDateIncoming,
                item.getOrRetrieveStore(),
                revenueAccount,
                getAccountTo(),
                counteragent,
                item.getConception(),
                item.getSessionId(),
                deliveryOrderId, documentNumberSupplement, isSuffix);
    }

    /**
     * Fetches the payment event of the sale's order through the service locator; null when the DAO
     * finds none.
     */
    @Nullable
    private static OrderPaymentEvent getOrderPaymentEvent(ItemSaleEvent item)
    {
        OrderPaymentEventsDao orderPaymentEventsDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        return orderPaymentEventsDao.getByOrderId(item.getOrderId());
    }

    /**
     * Fills a delivery number template from the order, returning null for a null or empty template
     * so no supplement is applied.
     */
    @Nullable
    private static String createDeliveryNumber(@NotNull final OrderPaymentEvent order, @Nullable String template)
    {
        if (template == null || template.isEmpty())
        {
            return null;
        }

        // Only elements whose pattern occurs in the template are in the map, and each element's
        // pattern is replaced in every place it matches.
        for (Map.Entry<DocumentNumberTemplateElement, Function<OrderPaymentEvent, String>> templateSupplierEntry : buildValueFunctionMap(template)
                .entrySet()) {
            // Each pass rewrites the template, so a template holding the month and delivery number
            // placeholders, for order number 57 closed on day 5 of month 3, ends with "03" and
            // "57" in their places.
            template = templateSupplierEntry.getKey().getRegexpPattern().matcher(template).replaceAll(templateSupplierEntry.getValue().apply(order));
        }

        return template;
    }

    /**
     * Lists only the template elements whose regex finds a match in the given template, paired
     * with the function that produces each element's text.
     */
    private static Map<DocumentNumberTemplateElement, Function<OrderPaymentEvent, String>> buildValueFunctionMap(String template) {
        Map<DocumentNumberTemplateElement, Function<OrderPaymentEvent, String>> result = Maps.newHashMap();
        for (DocumentNumberTemplateElement numberTemplateElement : DocumentNumberTemplateElement.values()) {
            if (numberTemplateElement.getRegexpPattern().matcher(template).find()) {
                result.put(numberTemplateElement, getValueFunction(numberTemplateElement));
            }
        }

        return result;
    }

    /**
     * Maps a template element to a function of the order; the date elements format the order's
     * close time and give an empty string when it is null.
     */
    private static Function<OrderPaymentEvent, String> getValueFunction(@NotNull DocumentNumberTemplateElement templateElement) {
        switch (templateElement) {
            case DEPARTMENT_ID:
                return orderPaymentEvent -> {
                    DepartmentEntity department = orderPaymentEvent.getDepartment();
                    // A missing department or department id yields an empty string instead of
                    // failing.
                    return department != null && department.getDepartmentId() != null ? department.getDepartmentId() : "";
                };
            case YEAR_SHORT:
                // "yy" keeps only the last two digits of the year, while "yyyy" prints the full
                // year.
                return item -> formatCloseDate(YY_FORMATTER, item);
            case YEAR_LONG:
                return item -> formatCloseDate(YYYY_FORMATTER, item);
            case MONTH_SHORT:
                // Month 3 gives "3" here and "03" with MONTH below.
                return item -> formatCloseDate(M_FORMATTER, item);
            case MONTH:
                return item -> formatCloseDate(MM_FORMATTER, item);
            case DAY_SHORT:
                return item -> formatCloseDate(D_FORMATTER, item);
            case DAY:
                return item -> formatCloseDate(DD_FORMATTER, item);
            case DELIVERY_NUMBER:
                // The order number as plain text, without padding.
                return orderPaymentEvent -> String.valueOf(orderPaymentEvent.getOrderNum());
            default:
                // Any other element is replaced by an empty string.
                return (item) -> "";
        }
    }

    private static String formatCloseDate(DateTimeFormatter formatter, OrderPaymentEvent order) {
        return order.getCloseTime() == null ? "" : formatter.format(DateUtils.toLocalDate(order.getCloseTime()));
    }

    /**
     * Starts from the base document and its generated number, then joins the supplement with a
     * hyphen.
     */
    @Override
    public OutgoingInvoice createNewDocument(OutgoingInvoiceHeader docKey)
    {
        OutgoingInvoice doc = super.createNewDocument(docKey);
        if (docKey.getDocumentNumberSupplement() != null)
        {
            // With base number 1043 and supplement S7, a suffix gives "1043-S7" and a prefix gives
            // "S7-1043".
            doc.setDocumentNumber(docKey.isDeliveryNumberIsSuffix()
                    ? String.format("%s-%s", doc.getDocumentNumber(), docKey.getDocumentNumberSupplement())
                    : String.format("%s-%s", docKey.getDocumentNumberSupplement(), doc.getDocumentNumber())
            );
        }
        return doc;
    }

    /**
     * Adds a new line to the invoice from the stub's amounts, then reprices it.
     */
    @Override
    public OutgoingInvoiceItem createNewItem(
            OutgoingInvoice doc,
            ItemStub item)
    {
        OutgoingInvoiceItem result = doc.addItem(
                item.getProduct(),
                item.getProductSize(),
                item.getAmountFactor(),
                item.getStore(),
                item.getAmount(),
                item.getSum(),
                item.getDiscountSum());
        // A first value net of tax, sum after discount minus the stub's tax; updateItemSumByPrice
        // below may replace it.
        result.setSumWithoutNds(result.getSumAfterDiscount().subtract(item.getNdsSum()));
        result.setNdsPercent(item.getNdsPercent());

        updateItemSumByPrice(result);
        return result;
    }

    /**
     * Prices the line from the price category of the invoice's supplier at the line's store
     * department and the invoice date. A positive price replaces the sum; otherwise the line
     * recomputes its price from the existing sum.
     */
    private static void updateItemSumByPrice(OutgoingInvoiceItem result)
    {
        OutgoingInvoice doc = result.getInvoice();
        User supplier = doc.getSupplier();
        // With no supplier the category is null and the lookup runs with a null category.
        ClientPriceCategory clientPriceCategory = supplier != null ? supplier.getPriceCategory() : null;
        Product product = result.getProduct();
        Map<Product, BigDecimal> prices = PricingService.getPricesForCategory(
                clientPriceCategory,
                Collections.singleton(product),
                result.getStore().getDepartment(),
                doc.getDateIncoming());
        BigDecimal price = prices.get(product);
        // A null, zero or negative price means no list price, so the accumulated sum is kept.
        if (DecimalUtils.isNotNullAndPositive(price))
        {
            // The price times the amount, minus the discount: 2 units at 150 with a discount of 30
            // give 270, replacing whatever sum the sale carried.
            BigDecimal newSum = DecimalUtils.MATH_MONEY_STRATEGY.multiply(result.getAmount(), price).subtract(result.getDiscountSum());
            result.setSum(newSum);
            result.setSumWithoutNds(StoreUtil.getSumWithoutNds(newSum, result.getNdsPercent()));
            result.setPrice(price);
        }
        else
        {
            result.recomputeAndUpdatePriceWithSum();
        }
        // Runs in both branches so the price net of tax always follows the final sum.
        result.recomputeAndUpdatePriceWithoutNds();
    }

    /**
     * Creates the bare invoice with the header's date and counteragent and an empty number string.
     */
    @NotNull
    @Override
    public OutgoingInvoice createNewDocumentSpecific(OutgoingInvoiceHeader docKey)
    {
        final User counteragent = docKey.getCounteragent();

        final OutgoingInvoice doc = new OutgoingInvoice(
                DateUtils.toDate(docKey.getDateIncoming()),
                "",
                counteragent,
                null,
                null);

        doc.setDefaultStore(docKey.getStore());

        // Headers without an account fall back to the processor's revenue account, and those
        // without accountTo fall back to the document default.
        final Account revenueAccount = docKey.getAccount() == null ? getRevenueAccount() : docKey.getAccount();
        doc.setRevenueAccount(revenueAccount);
        final Account accountTo = docKey.getAccountTo() == null ? AbstractOutgoingDocument.getDefaultAccountTo() : docKey.getAccountTo();
        doc.setAccountTo(accountTo);

        // The debit account depends on the document type and the counteragent, so it is set after
        // the counteragent is known.
        doc.setRevenueDebitAccount(DocumentHelper.getRevenueDebitAccountFor(doc.getType(), counteragent));
        doc.setDeliveryOrderId(docKey.getDeliveryOrderId());
        return doc;
    }

    /**
     * Merges another sale into an existing line by adding its sums, discount and amount, then
     * reprices the whole line.
     */
    @Override
    public void updateItem(OutgoingInvoiceItem doc, ItemStub item)
    {
        // Sum minus discount minus tax: 300, 30 and 45 add 225 to the net sum.
        final BigDecimal sumWithoutNds = item.getSum().subtract(item.getDiscountSum()).subtract(item.getNdsSum());
        // Each addend goes through DecimalUtils.guardNulls before adding.
        doc.setSumWithoutNds(DecimalUtils.guardNulls(doc.getNullableSumWithoutNds()).add(DecimalUtils.guardNulls(sumWithoutNds)));
        doc.setSum(DecimalUtils.guardNulls(doc.getSum()).add(DecimalUtils.guardNulls(item.getSum())));
        doc.setDiscountSum(DecimalUtils.guardNulls(doc.getDiscountSum()).add(DecimalUtils.guardNulls(item.getDiscountSum())));
        doc.setAmount(DecimalUtils.guardNulls(doc.getAmount()).add(DecimalUtils.guardNulls(item.getAmount())));

        assertNdsPercentIsSame(doc, item);
        // The accumulated amount drives the repricing, so a positive list price overrides the sum
        // just added.
        updateItemSumByPrice(doc);
    }

    @Override
    public DocumentType getDocumentType()
    {
        return DocumentType.OUTGOING_INVOICE;
    }

    @Override
    public boolean isNdsSupported()
    {
        return true;
    }

    /**
     * Departments of the source stores, deduplicated by the set; null when no stores are set or
     * the cooking place type flag is on.
     */
    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments()
    {
        if (getFromStores() != null && !isFromProductCookingPlaceType())
        {
            return Sets.newHashSet(Collections2.transform(getFromStores(), Store.DEPARTMENT_FUNCTION));
        }
        else
        {
            return null;
        }
    }

    /**
     * Narrows the existing store list to stores matching the given departments; a null list stays
     * null.
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> departments)
    {
        if (getFromStores() != null)
        {
            // Collections2.filter returns a live filtered view over the previous collection, not a
            // copy.
            setFromStores(
                    Collections2.filter(getFromStores(), StoreUtil.createStorePredicate(departments)));
        }
    }

    @Nullable
    public Collection<Store> getFromStores()
    {
        return fromStores;
    }

    public void setFromStores(@Nullable Collection<Store> fromStores)
    {
        this.fromStores = fromStores;
    }

    public boolean isFromProductCookingPlaceType()
    {
        return fromProductCookingPlaceType;
    }

    public void setFromProductCookingPlaceType(boolean fromProductCookingPlaceType)
    {
        this.fromProductCookingPlaceType = fromProductCookingPlaceType;
    }

    public boolean isToPredefinedCustomersList()
    {
        return toPredefinedCustomersList;
    }

    public void setToPredefinedCustomersList(boolean toPredefinedCustomersList)
    {
        this.toPredefinedCustomersList = toPredefinedCustomersList;
    }

    @Nullable
    public Collection<ClientPriceCategory> getToPriceCategories()
    {
        return toPriceCategories;
    }

    public void setToPriceCategories(@Nullable Collection<ClientPriceCategory> toPriceCategories)
    {
        this.toPriceCategories = toPriceCategories;
    }

    @Nullable
    public Collection<User> getToCustomers()
    {
        return toCustomers;
    }

    public void setToCustomers(@Nullable Collection<User> toCustomers)
    {
        this.toCustomers = toCustomers;
    }

    /**
     * Equal only when the base processor fields match and all five filter settings match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (super.equals(obj) && obj instanceof OutgoingInvoiceDocumentProcessor)
        {
            OutgoingInvoiceDocumentProcessor that = (OutgoingInvoiceDocumentProcessor) obj;
            return Objects.equal(getFromStores(), that.getFromStores())
                    && Objects.equal(isFromProductCookingPlaceType(), that.isFromProductCookingPlaceType())
                    && Objects.equal(isToPredefinedCustomersList(), that.isToPredefinedCustomersList())
                    && Objects.equal(getToPriceCategories(), that.getToPriceCategories())
                    && Objects.equal(getToCustomers(), that.getToCustomers());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Combines the base hash with a hash of the same five settings that equals compares.
        return super.hashCode() ^
                Objects.hashCode(
                        getFromStores(),
                        isFromProductCookingPlaceType(),
                        isToPredefinedCustomersList(),
                        getToPriceCategories(),
                        getToCustomers());
    }

}
