/*
 * Non-cash payment type for vouchers. It adds an option to limit payment to a chosen set of
 * products and product groups, and a flag that allows entering the voucher's nominal value. Its
 * default payment method is always looked up from the entity manager under a predefined id.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;

@DataClass
public class VoucherPaymentType extends NonCashPaymentType {
    /**
     * Признак того, что сертификат применяется только к выбранным товарам и группам (см. productsAndGroups).
     */
    @DefaultBool(false)
    @Updatable
    private boolean applyToSelectedProductsAndGroupsOnly = false;

    /**
     * Выбранные товары и группы товаров.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<ProductTreeEntity> productsAndGroups = Sets.newHashSet();

    /**
     * Флаг указывающий, что данный тип оплаты позволяет вносить номинальную стоимость сертификата
     */
    @DefaultBool(false)
    @Updatable
    private boolean isAmountNominal;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected VoucherPaymentType() {
    }

    /**
     * Builds a fiscal voucher: NON_CASH group plus printCheque true makes isFiscalType true, so
     * validate expects a non-null paymentMethod. Combinable lets it share an order with other
     * payments, and save runs only after these flags are set.
     */
    public VoucherPaymentType(Guid id, String name, BigDecimal nominal, PaymentMethod paymentMethod) {
        super(id, name, PaymentGroup.NON_CASH, paymentMethod);
        this.nominal = nominal;
        setCombinable(true);
        setPrintCheque(true);
        this.save();
    }


    public boolean isApplyToSelectedProductsAndGroupsOnly() {
        return applyToSelectedProductsAndGroupsOnly;
    }

    public void setApplyToSelectedProductsAndGroupsOnly(boolean applyToSelectedProductsAndGroupsOnly) {
        this.applyToSelectedProductsAndGroupsOnly = applyToSelectedProductsAndGroupsOnly;
    }

    @org.jetbrains.annotations.NotNull
    public Set<ProductTreeEntity> getProductsAndGroups() {
        return productsAndGroups;
    }

    public void setProductsAndGroups(@org.jetbrains.annotations.NotNull Set<ProductTreeEntity> productsAndGroups) {
        updating();
        this.productsAndGroups = productsAndGroups;
        update();
    }

    public boolean isAmountNominal() {
        return isAmountNominal;
    }

    public void setAmountNominal(boolean amountNominal) {
        isAmountNominal = amountNominal;
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        // Looked up anew on each call rather than held in a field, independent of this instance's
        // paymentMethod field.
        return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
    }
}
