/*
 * Converts a service line into an exported invoice line that carries product, store, department,
 * VAT figures and the line's account. The department comes from the store when that yields one;
 * otherwise it comes from the service.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.back.accounting.Account;
import resto.back.store.services.BaseService;
import resto.back.store.services.ServiceItem;
import resto.db.DataClass;
import resto.utils.ProductHelper;

@DataClass
public class ExternalServiceItem extends ExternalInvoiceItem {

    private Account account;

    @NotNull
    public static ExternalServiceItem toExternal(
            @NotNull BaseService<?> service,
            @NotNull ServiceItem invoiceItem
    ) {
        ExternalServiceItem extInvoice = new ExternalServiceItem();
        extInvoice.setProduct(invoiceItem.getProduct(), invoiceItem.getAmount(), invoiceItem.getContainerId());

        extInvoice.setStore(invoiceItem.getStore());

        // setStore already fills departmentId from the store, or from the RMS hierarchy on a
        // non-chain server. Only when both leave it empty does the service's own department apply.
        if (StringUtils.isEmpty(extInvoice.getDepartmentId())) {
            extInvoice.setDepatment(service.getDepartment());
        }

        extInvoice.setPriceWithNds(invoiceItem.getPrice());
        extInvoice.setSumWithNds(invoiceItem.getSumAfterDiscount());
        extInvoice.setNds(invoiceItem.getSumNds());
        extInvoice.setNdsPercent(invoiceItem.getNdsPercent());
        // The product's own VAT rate is stored apart from the line's ndsPercent, so both rates
        // travel with the exported line.
        extInvoice.setNdsProductPercent(ProductHelper.getVatPercent(invoiceItem.getProduct()));

        extInvoice.setAccount(invoiceItem.getAccount());

        return extInvoice;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
