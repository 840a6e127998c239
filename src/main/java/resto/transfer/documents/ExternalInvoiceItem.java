/*
 * Converts incoming-invoice items to and from a flat exchange form. toExternal copies an
 * IncomingInvoiceItem's product, amount, store, VAT figures, producer details and supplier product
 * into a new instance. fill loads a similar set of fields from one Properties row of an imported
 * file. toInternal then turns a filled instance into an IncomingInvoiceItem bound to a given
 * invoice, with product, store and unit resolved through a DocumentResolvingStrategy. In
 * toInternal the VAT percent is chosen before the price without VAT is recomputed and before the
 * sum without VAT is derived.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.transfer.documents.csv.ImportHelper;
import resto.transfer.documents.csv.IncomingInvoiceField;
import resto.utils.ProductHelper;

/**
 * Позиция внешней приходной накладной.
 */
@DataClass
public class ExternalInvoiceItem extends ExternalProductDocumentItem {

	/**
	 * Optional; when null, toInternal derives the price from sumWithNds and amount instead.
	 */
	private BigDecimal priceWithNds;
	private BigDecimal sumWithNds;
	/**
	 * VAT sum; when present, toInternal takes the sum without VAT as sumWithNds minus this value
	 * rather than computing it from the percent.
	 */
	private BigDecimal nds;
	/**
	 * When null, toInternal falls back to the product's default VAT percent.
	 */
	private BigDecimal ndsPercent;
	// код и название продукта поставщика
	private String outerProductCode;
	private String outerProductName;

	//номер декларации на товар
	@DefaultNull
	private String customsDeclarationNumber;
	// реквизиты производителя
	private String producerJurPersonName;
	/**
	 * The producer name, INN and KPP fields are passed together with alcoCategoryCode to
	 * ProductProducerHelper to pick the item's producer.
	 */
	private String producerJurPersonInn;
	private String producerJurPersonKpp;

	//Код категории алкогольной продукции
	private String alcoCategoryCode;

	/**
	 * All fields start null; fill or the setters populate them.
	 */
	@ConstructorWithoutArgs(publicInSharp = true)
	public ExternalInvoiceItem() {
	}

	@NotNull
	public static ExternalInvoiceItem toExternal(@NotNull final IncomingInvoiceItem invoiceItem) {
		final ExternalInvoiceItem extInvoice = new ExternalInvoiceItem();
		extInvoice.setProduct(invoiceItem.getProduct(), invoiceItem.getAmount(), invoiceItem.getContainerId());
		extInvoice.setStore(invoiceItem.getStore());
		extInvoice.priceWithNds = invoiceItem.getPrice();
		extInvoice.sumWithNds = invoiceItem.getSumAfterDiscount();
		extInvoice.nds = invoiceItem.getSumNds();
		extInvoice.ndsPercent = invoiceItem.getNdsPercent();
		extInvoice.customsDeclarationNumber = invoiceItem.getCustomsDeclarationNumber();
		if (invoiceItem.getProduct().getAlcoholClass() != null) {
			extInvoice.alcoCategoryCode = invoiceItem.getProduct().getAlcoholClass().getCode();
		}

		final User producer = invoiceItem.getProducer();
		if (producer != null) {
			extInvoice.producerJurPersonName = producer.getName();
			extInvoice.producerJurPersonInn = producer.getTaxpayerIdNumber();
			extInvoice.producerJurPersonKpp = producer.getAccountingReasonCode();
		}

		if (invoiceItem.getSupplierProduct() != null) {
			extInvoice.outerProductCode = invoiceItem.getSupplierProduct().getNum();
			extInvoice.outerProductName = invoiceItem.getSupplierProduct().getName();
		}
		return extInvoice;
	}

	@NotNull
	public IncomingInvoiceItem toInternal(@NotNull IncomingInvoice invoice, @NotNull DocumentResolvingStrategy strategy) {
		if (sumWithNds == null) {
			throw new DisplayableException("sumWithNds=null for invoice: " + invoice.getDocumentNumber());
		}
		if (amount == null) {
			throw new DisplayableException("amount=null for invoice: " + invoice.getDocumentNumber());
		}

		var product = strategy.resolveProduct(this);
		// A default store on the invoice overrides this item's store code and name; the strategy
		// is asked only when the invoice has none.
		Store store = invoice.getDefaultStore();
		if (store == null) {
			store = strategy.resolveStore(getStoreCode(), getStoreName());
		}

		//если цена указана явно, берём её, иначе вычисляем по сумме и количеству
		var price = (getPriceWithNds() != null) ? getPriceWithNds() :
			AbstractInvoiceItem.calcPrice(amount, sumWithNds, product, null);
		var measureUnit = strategy.resolveMeasureUnit(this, product.getMainUnit());

		//объявили позицию накладной
		var invoiceItem = new IncomingInvoiceItem(invoice, invoice.getItems().size(), product, store, price, getAmount(), getSumWithNds(), measureUnit, measureUnit);
		// The actual amount starts equal to the declared amount.
		invoiceItem.setActualAmount(invoiceItem.getAmount());
		//Если указаны проценты - берём их, а если нет - подтягиваем значение по умолчанию
		if (ndsPercent != null) {
			invoiceItem.setNdsPercent(ndsPercent);
		} else {
			invoiceItem.setNdsPercent(ProductHelper.getVatPercent(product));
		}

		// Runs only after the VAT percent has been chosen above.
		invoiceItem.recomputeAndUpdatePriceWithoutNds();

		//если сумма НДС указана явно, то сумма без НДС получается вычитанием её из суммы с НДС
		if (nds != null) {
			invoiceItem.setSumWithoutNds(sumWithNds.subtract(nds));
		} else {
			invoiceItem.setSumWithoutNds(StoreUtil.getSumWithoutNds(invoiceItem.getSumAfterDiscount(), invoiceItem.getNdsPercent()));
		}

		invoiceItem.setCustomsDeclarationNumber(customsDeclarationNumber);

		// The producer is resolved from the product and the producer details of this item, with
		// the invoice number passed along.
		var producer = ProductProducerHelper.resolveProducerOfProduct(invoice.getDocumentNumber(), product,
			producerJurPersonName, producerJurPersonInn, producerJurPersonKpp, alcoCategoryCode);
		invoiceItem.setProducer(producer);
		return invoiceItem;
	}

	@Override
	public void fill(Properties row) {
		setAmount(ImportHelper.getAmount(row.getProperty(IncomingInvoiceField.AMOUNT.getName())));
		setSumWithNds(ImportHelper.getSum(row.getProperty(IncomingInvoiceField.SUM_WITH_NDS.getName())));
		setProductCode(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.PRODUCT_CODE.getName())));
		setNdsPercent(ImportHelper.getNds(row.getProperty(IncomingInvoiceField.NDS_PERCENT.getName())));
		setStoreCode(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.STORE_CODE.getName())));
		setCustomsDeclarationNumber(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.CUSTOMS_DECLARATION_NUMBER.getName())));

		setProducerJurPersonName(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.ALCO_PRODUCER_JUR_PERSON_NAME.getName())));
		setProducerJurPersonInn(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.ALCO_PRODUCER_INN.getName())));
		setProducerJurPersonKpp(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.ALCO_PRODUCER_KPP.getName())));

		setAlcoCategoryCode(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.ALCO_CATEGORY_CODE.getName())));
	}

	/**
	 * A null result makes toInternal calculate the price from the sum and amount.
	 */
	public BigDecimal getPriceWithNds() {
		return priceWithNds;
	}

	public void setPriceWithNds(BigDecimal priceWithNds) {
		this.priceWithNds = priceWithNds;
	}

	public BigDecimal getSumWithNds() {
		return sumWithNds;
	}

	public void setSumWithNds(BigDecimal sumWithNds) {
		this.sumWithNds = sumWithNds;
	}

	public BigDecimal getNds() {
		return nds;
	}

	public void setNds(BigDecimal nds) {
		this.nds = nds;
	}

	public BigDecimal getNdsPercent() {
		return ndsPercent;
	}

	public void setNdsPercent(BigDecimal ndsPercent) {
		this.ndsPercent = ndsPercent;
	}

	public String getCustomsDeclarationNumber() {
		return customsDeclarationNumber;
	}

	public void setCustomsDeclarationNumber(String customsDeclarationNumber) {
		this.customsDeclarationNumber = customsDeclarationNumber;
	}

	public String getProducerJurPersonName() {
		return producerJurPersonName;
	}

	public void setProducerJurPersonName(String producerJurPersonName) {
		this.producerJurPersonName = producerJurPersonName;
	}

	public String getProducerJurPersonInn() {
		return producerJurPersonInn;
	}

	public void setProducerJurPersonInn(String producerJurPersonInn) {
		this.producerJurPersonInn = producerJurPersonInn;
	}

	public String getProducerJurPersonKpp() {
		return producerJurPersonKpp;
	}

	public void setProducerJurPersonKpp(String producerJurPersonKpp) {
		this.producerJurPersonKpp = producerJurPersonKpp;
	}

	/**
	 * Filled by toExternal only when the product has an alcohol class.
	 */
	public String getAlcoCategoryCode() {
		return alcoCategoryCode;
	}

	public void setAlcoCategoryCode(String alcoCategoryCode) {
		this.alcoCategoryCode = alcoCategoryCode;
	}
}
