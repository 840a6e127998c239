/*
 * Represents one row of an exported order document, and its type decides which group of fields is
 * filled. Each static factory passes an OrderPaymentEvent to the private constructor, which copies
 * the shared order header (number, id, last fiscal cheque, close time, activity and service type).
 * The factory then fills its own group: removal reason, payment, or discount. Dish, amount, price,
 * NDS and service fee values have no factory parameters and must be set through setters after
 * creation.
 */
package resto.transfer.documents.orders;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.sales.OrderPaymentEvent;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.front.order.OrderSumCorrection;
import resto.front.order.RemovalType;
import resto.front.payment.PaymentType;
import resto.transfer.documents.ExternalDocumentItem;
import resto.transfer.documents.ExternalProductItem;

/**
 * Преставление заказа в экспортируемом заказе.
 */

@DataClass
public class ExternalOrderDocumentItem extends ExternalDocumentItem
{
	private ExternalOrderItemType type;

	private int orderNumber;

	private Guid orderId;

	@DefaultNull
	private String checkNum;

	private Date orderClosed;

	/**
	 * Used as is only by the protected constructor; the private constructor always overwrites it
	 * from the event's delivery flag.
	 */
	private ExternalTypeOfActivity typeOfActivity = ExternalTypeOfActivity.RESTAURANT;

	/**
	 * Stays null when the event has no order type.
	 */
	@DefaultNull
	@Nullable
	private ExternalOrderServiceType orderServiceType;

	// Продук, который был продан
	private ExternalProductItem dish;

	// Какое блюдо было продано вместе с продуктом
	private ExternalProductItem soldWithDish;

	// Количество проданного продукта
	private BigDecimal  dishAmount;

	// Цена продукта (продано на)
	private BigDecimal  dishPrice;

	// Сумма после скидки
	private BigDecimal  dishSumAfterDiscount;

	// Сумма скидки
	private BigDecimal  dishDiscount;

	// Сумма с учетом НДС
	@DefaultNull
	private BigDecimal  soldWishNds;

	// Сумма НДС
	private BigDecimal  ndsSum;

	// Причина списания
	private String removalTypeId;

	/**
	 * Filled only by toDishWriteoffItem, together with removalTypeId.
	 */
	private String removalTypeName;

	// Метод оплаты
	private String paymentTypeId;

	/**
	 * Filled by both payment factories, together with paymentTypeId, paymentSum and
	 * isPaymentFiscal.
	 */
	private String paymentTypeName;

	// Сумма платежа.
	private BigDecimal  paymentSum;

	// Платеж фискальный или нет
	private Boolean  isPaymentFiscal;

	// Данные контрагента платежа
	private String  counteragentCode;

	/**
	 * This and the other counteragent fields stay null unless toPaymentItem receives a non-null
	 * user.
	 */
	private String  counteragentName;

	private String  counteragentTaxpayerId;

	private String  counteragentRegistrationNumber;

	// Скидка
	private String discountId;
	private String discountName;

	// Сервисный сбор
	private String serviceFeeId;
	private String serviceFeeName;

    /**
     * Set only by toPaymentItem, from a parameter that is not annotated, so it may be null.
     */
    private String cardTypeName;

    /**
     * Set only by toDiscountItem; other item types leave it null.
     */
    private BigDecimal   discountSum;

	/**
	 * Leaves type and orderId null and orderNumber at 0.
	 */
	protected ExternalOrderDocumentItem() {}

	private ExternalOrderDocumentItem( @NotNull final ExternalOrderItemType type, @NotNull final OrderPaymentEvent orderEvent) {
		this.type = type;
		this.orderNumber = orderEvent.getOrderNum();
		// Takes the last number in the event's fiscal cheque list, or null when the list is empty.
		this.checkNum = Iterables.getLast(orderEvent.getFiscalChequeNumbers(), null);
		this.orderId = orderEvent.getOrderId();
		this.orderClosed = orderEvent.getCloseTime();
		this.typeOfActivity = orderEvent.isDelivery() ?
				ExternalTypeOfActivity.DELIVERY : ExternalTypeOfActivity.RESTAURANT;
		// Collected in a local so the field is assigned in one place after the mapping, and stays
		// null without an order type.
		ExternalOrderServiceType orderServiceType = null;
		if (orderEvent.getOrderType() != null) {
			switch (orderEvent.getOrderType().getOrderServiceType()) {
				case COMMON:
					orderServiceType = ExternalOrderServiceType.COMMON;
					break;
				case DELIVERY_BY_COURIER:
					orderServiceType = ExternalOrderServiceType.DELIVERY_BY_COURIER;
					break;
				case DELIVERY_PICKUP:
					orderServiceType = ExternalOrderServiceType.DELIVERY_PICKUP;
					break;
				// Any service type outside the three mapped ones throws RestoException, so a new
				// value needs its own case here.
				default:
					throw RestoException.format("Unsupported order service type %s of order type %s while converting %s",
							orderEvent.getOrderType().getOrderServiceType(), orderEvent.getOrderType(), orderEvent);
				}
			}
		this.orderServiceType = orderServiceType;
	}

	/**Продажа блюда
	 */
	public static ExternalOrderDocumentItem toDishSaleItem( @NotNull final OrderPaymentEvent orderEvent )
	{
		// Carries only the order header; dish fields have to be set afterwards.
		return new ExternalOrderDocumentItem( ExternalOrderItemType.SALE_ITEM, orderEvent);
	}

	/**
	 * списание блюда
	 */
	public static ExternalOrderDocumentItem toDishWriteoffItem( @NotNull final OrderPaymentEvent orderEvent,
																@NotNull final RemovalType removalType)
	{
		ExternalOrderDocumentItem item =  new ExternalOrderDocumentItem( ExternalOrderItemType.WRITOFF_ITEM, orderEvent);
		item.removalTypeName = removalType.getName();
		// Stores the local id in string form, e.g. local id 5 becomes "5".
		item.removalTypeId = String.valueOf(removalType.getLocalId());
		return item;
	}

	/**
	 * Нефискальный платеж с нулевой суммой
	 */
	public static ExternalOrderDocumentItem toWriteoffPaymentItem( @NotNull final OrderPaymentEvent orderEvent,
																   @NotNull final PaymentType paymentType)
	{
		ExternalOrderDocumentItem item =  new ExternalOrderDocumentItem( ExternalOrderItemType.PAYMENT_ITEM, orderEvent);
		item.paymentTypeName = paymentType.getName();
		item.paymentTypeId = String.valueOf(paymentType.getLocalId());
		// Always a zero, non-fiscal payment, whatever isPrintCheque returns for the payment type.
		item.paymentSum   = BigDecimal.valueOf(0);
		item.isPaymentFiscal = false;
		return item;
	}

	/**
	 * Платеж по заказу
	 * @param userTo			контрагент
	 */
	public static ExternalOrderDocumentItem toPaymentItem( @NotNull final OrderPaymentEvent orderEvent,
														   @NotNull final PaymentType paymentType,
														   @NotNull final BigDecimal sum,
														   final @Nullable User userTo,
                                                           final String cardTypeName)
	{
		ExternalOrderDocumentItem item =  new ExternalOrderDocumentItem( ExternalOrderItemType.PAYMENT_ITEM, orderEvent);
		item.paymentTypeName = paymentType.getName();
		item.paymentTypeId = String.valueOf(paymentType.getLocalId());
		item.paymentSum   = sum;
		// A payment counts as fiscal exactly when its payment type prints a cheque.
		item.isPaymentFiscal = paymentType.isPrintCheque();
        item.cardTypeName = cardTypeName;
		if (userTo != null) {
			item.counteragentCode = userTo.getCode();
			item.counteragentName = userTo.getName();
			item.counteragentTaxpayerId = userTo.getTaxpayerIdNumber();
			item.counteragentRegistrationNumber = userTo.getRegistrationNumber();
		}
		return item;
	}

	/**
	 * Скидка в документе: скидка на чек .. 10%
	 */
	public static ExternalOrderDocumentItem toDiscountItem( @NotNull final OrderPaymentEvent orderEvent,
														   @NotNull final OrderSumCorrection correction,
														   @NotNull final BigDecimal sum)
	{
		ExternalOrderDocumentItem item =  new ExternalOrderDocumentItem( ExternalOrderItemType.DISCOUNT_ITEM, orderEvent);
        // A correction without a type still gives an item with a sum, but with a null id and name.
        if(correction.getType() != null) {
		    item.discountId = String.valueOf(correction.getType().getLocalId());
		    item.discountName = correction.getType().getName();
        }
		item.discountSum = sum;
		return item;
	}

    /**
     * Сервисный сбор в документе
     */
    public static ExternalOrderDocumentItem toServiceFeeItem( @NotNull final OrderPaymentEvent orderEvent)
    {
        // Has no fee id or name; the caller sets them through setServiceFeeId and
        // setServiceFeeName.
        return new ExternalOrderDocumentItem( ExternalOrderItemType.SERVICE_FEE, orderEvent);
    }



	public ExternalProductItem getDish() {
		return dish;
	}

	public void setDish( ExternalProductItem dish) {
		this.dish = dish;
	}

	public BigDecimal getDishAmount() {
		return dishAmount;
	}

	public void setDishAmount(BigDecimal  dishAmount) {
		this.dishAmount = dishAmount;
	}

	public BigDecimal getDishPrice() {
		return dishPrice;
	}

	public void setDishPrice(BigDecimal  dishPrice) {
		this.dishPrice = dishPrice;
	}

	public BigDecimal getDishSumAfterDiscount() {
		return dishSumAfterDiscount;
	}

	public void setDishSumAfterDiscount(BigDecimal  dishSumAfterDiscount) {
		this.dishSumAfterDiscount = dishSumAfterDiscount;
	}

	public BigDecimal getDishDiscount() {
		return dishDiscount;
	}

	public void setDishDiscount(BigDecimal  dishDiscount) {
		this.dishDiscount = dishDiscount;
	}

	/**
	 * May be null because the field carries DefaultNull and no factory sets it.
	 */
	public BigDecimal getSoldWishNds() {
		return soldWishNds;
	}

	public void setSoldWishNds(BigDecimal  soldWishNds) {
		this.soldWishNds = soldWishNds;
	}

	public BigDecimal getNdsSum() {
		return ndsSum;
	}

	public void setNdsSum(BigDecimal  ndsSum) {
		this.ndsSum = ndsSum;
	}

	public ExternalProductItem getSoldWithDish() {
		return soldWithDish;
	}

	public void setSoldWithDish(ExternalProductItem soldWithDish) {
		this.soldWithDish = soldWithDish;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public ExternalOrderItemType getType() {
		return type;
	}

	public String getServiceFeeName() {
		return serviceFeeName;
	}

	public void setServiceFeeName(final String serviceFeeName) {
		this.serviceFeeName = serviceFeeName;
	}

	public String getServiceFeeId() {
		return serviceFeeId;
	}

	public void setServiceFeeId(final String serviceFeeId) {
		this.serviceFeeId = serviceFeeId;
	}
}
