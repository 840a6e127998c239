/*
 * Payment on credit by a counteragent (postpayment): the NON_CASH group without a cheque. Its
 * document processor writes the sales off into outgoing invoices for the counteragent; for
 * delivery orders paid this way the invoice number can get a part built from the order by the
 * delivery number template, as a suffix or a prefix.
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.OutgoingInvoiceDocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;

@DataClass
public class CreditPaymentType extends PaymentType {

    @Updatable
    @DefaultNull
    @Nullable
    private DocumentProcessor documentProcessor;

    /** Whether delivery orders of counteragents may be paid with this type. */
    @Updatable
    @DefaultBool(false)
    private boolean useInDeliveryForCounteragents;

    @Updatable
    @DefaultNull
    @Nullable
    private String deliveryNumberTemplate;

    @Updatable
    @DefaultBool(true)
    private boolean deliveryNumberIsSuffix = true;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CreditPaymentType() {
    }

    public CreditPaymentType(@NotNull Guid id, @NotNull String name) {
        super(id, name, PaymentGroup.NON_CASH, null);
        this.documentProcessor = new OutgoingInvoiceDocumentProcessor();
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.CREDIT;
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    @Override
    public @Nullable DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return documentProcessor;
    }


    public boolean isUseInDeliveryForCounteragents() {
        return useInDeliveryForCounteragents;
    }


    @Nullable
    public String getDeliveryNumberTemplate() {
        return deliveryNumberTemplate;
    }


    public boolean isDeliveryNumberIsSuffix() {
        return deliveryNumberIsSuffix;
    }

}
