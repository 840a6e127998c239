/*
 * Fills in the restaurant product, supplier product and container on EGAIS invoice items by
 * matching each item's alcohol code and capacity against the supplier's price list valid at a
 * given date. linkProductsBySupplierPriceList checks its inputs and loads the price list through
 * the service locator. For every item it asks getSuitableSupplierPriceListItem for a match and
 * copies three fields from it. Items without a match are left unchanged.
 */
package resto.external.egais.transfer;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для определения продуктов ресторана по продуктам из позиций
 * с учётом данных из соответствующего ЕГАИС типа прайс-листа.
 */
public class EgaisInvoiceItemsLinker {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Определить продукты ресторана для позиций накладной ЕГАИС по данным из ЕГАИС-прайс-листа.
	 */
	public static void linkProductsBySupplierPriceList(@NotNull EgaisAbstractInvoice egaisInvoice, Date date) {
		// The date and the supplier are both required, and a missing one throws RestoException. A
		// missing price list is not an error; it just leaves every item untouched.
		if (date == null) {
			throw RestoException.format("Invoice dateIncoming must be specified");
		}

		User supplier = egaisInvoice.getSupplier();
		if (supplier == null) {
			throw RestoException.format("Supplier must be specified");
		}


		SupplierPriceListTable supplierPriceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
		SupplierPriceList supplierPriceList = supplierPriceListTable.getByDate(supplier, date);
		if (supplierPriceList == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("No supplierPriceList for date: %tF %<tT, supplier: %s", date, supplier));
			}

			return;
		}

		// Items are iterated as plain objects, so entries of any other type are skipped instead of
		// being cast.
		for (Object item : egaisInvoice.getItems()) {
			if (!(item instanceof EgaisAbstractInvoiceItem)) {
				continue;
			}
			EgaisAbstractInvoiceItem invoiceItem = (EgaisAbstractInvoiceItem) item;

			// A null packed flag on the invoice is treated as packed.
			boolean isInvoicePacked = egaisInvoice.isPacked() == null ? true : egaisInvoice.isPacked();
			SupplierPriceListItem suitablePriceListItem = getSuitableSupplierPriceListItem(invoiceItem, supplierPriceList, isInvoicePacked);
			if (suitablePriceListItem == null) {
				// подходящей позиции прайс-листа нет
				continue;
			}

			invoiceItem.setProduct(suitablePriceListItem.getNativeProduct());
			invoiceItem.setSupplierProduct(suitablePriceListItem.getSupplierProduct());
			invoiceItem.setContainerId(suitablePriceListItem.getContainerId());
		}
	}

	/**
	 * Получить подходящую позицию ЕГАИС-прайс-листа для позиции накладной ЕГАИС.
	 *
	 * @param invoiceItem Позиция накладной
	 * @param supplierPriceList Прайс-лист
	 * @param isInvoicePacked Признак упакованности накладной
	 */
	@Nullable
	private static SupplierPriceListItem getSuitableSupplierPriceListItem(EgaisAbstractInvoiceItem invoiceItem, SupplierPriceList supplierPriceList, boolean isInvoicePacked) {
		// Items without an alcohol code cannot be matched to any price-list entry.
		String invoiceItemAlcCode = invoiceItem.getProductInfo().getAlcCode();
		if (invoiceItemAlcCode == null) {
			return null;
		}

		// The capacity is computed with the packed flag; a zero capacity means no entry is
		// selected.
		BigDecimal invoiceItemCapacity = invoiceItem.getCapacityInPrimaryUnits(isInvoicePacked);
		if (DecimalUtils.isZero(invoiceItemCapacity)) {
			return null;
		}

		SupplierPriceListItem result = null;

		// Among OUTER supplier products with the same alcohol code, an exact capacity match is
		// returned at once; otherwise the last code match seen is returned. Example: invoice
		// capacity 0.5 and entries A (container 0.7) and B (container 0.5) with that code returns
		// B; with only A in the list, A is returned.
		for (SupplierPriceListItem supplierPriceListItem : supplierPriceList.getItems()) {
			if (supplierPriceListItem.getSupplierProduct().getType() != ProductType.OUTER) {
				continue;
			}

			if (!Objects.equals(supplierPriceListItem.getSupplierProduct().getEgaisAlcCode(), invoiceItemAlcCode)) {
				continue;
			}

			// Recorded before the container check, so an entry whose container is not found on the
			// native product can still be returned as the fallback.
			result = supplierPriceListItem;

			Product nativeProduct = supplierPriceListItem.getNativeProduct();
			Guid containerId = supplierPriceListItem.getContainerId();

			// An empty container id is compared as a capacity of 1.
			BigDecimal containerCapacity = BigDecimal.ONE;
			if (!containerId.equals(Guid.EMPTY)) {
				Container container = nativeProduct.getContainerById(containerId);
				if (container == null) {
					// не нашли контейнер
					continue;
				}
				containerCapacity = container.getCount();
			}

			if (DecimalUtils.areEqual(invoiceItemCapacity, containerCapacity)) {
				return supplierPriceListItem;
			}
		}

		// Null only when no OUTER supplier product carries this alcohol code.
		return result;
	}
}
