/*
 * A persisted base class for outgoing assembly and writeoff documents. It adds corrected,
 * automatic and editable flags, a session id and optional cost-pricing parameters to the
 * outgoing-document behaviour. When recalculateSumByCost is set and the caller is a
 * human-interface client, processing of sales first refreshes the pricing parameters and flushes
 * the store session. It then rewrites each item's price, sum and VAT from cost pricing, and only
 * after that hands the items to the parent's sales processing. Equivalence, partial reprocessing,
 * validation and transaction saving extend the parent's rules with the corrected flag and the
 * session id.
 */
package resto.back.store;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionSettings;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.TerminalSessionImpl;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractAssemblyWriteoffOutgoingDocument<T extends AbstractAssemblyWriteoffOutgoingItem<?>, THeader extends DocumentHeader> extends AbstractOutgoingDocument<T>
        implements AssemblyWriteoffDocument<T>, PartiallyProcessableDocument<T, THeader>
{
    /**
     * Boxed and possibly null after loading; isCorrected() treats null as false.
     */
    @DefaultBool(false)
    private Boolean isCorrected = Boolean.FALSE;

    /**
     * Only read by isBoundToOperationalDay; nothing in this class assigns it.
     */
    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;

    /**
     * Boxed; isAutomatic() reads null as false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    /**
     * Written into every saved transaction and required to match the old document for partial
     * reprocessing.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    /**
     * Boxed; isEditable() turns a null value into true on first read.
     */
    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;

    /**
     * Пересчитывать итоговую сумму по себестоимости
     */
    @DefaultBool(false)
    @Updatable
    private boolean recalculateSumByCost;

    /**
     * Параметры расчёта цен по себестоимости, которые использовались при последнем рассчёте цен.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "AbstractAssemblyWriteoffOutgoingDocument"),
                    @Parameter(name = "fieldName", value = "pricingParameters")
            })
    @DefaultNull
    private PricingParameters pricingParameters;

    /**
     * Leaves every field at its initializer.
     */
    protected AbstractAssemblyWriteoffOutgoingDocument()
    {
    }

    protected AbstractAssemblyWriteoffOutgoingDocument(@NotNull Date dateIncoming,
                                                       @Nullable User supplier,
                                                       @NotNull String documentNumber,
                                                       @Nullable Account revenueAccount,
                                                       @Nullable Account accountTo,
                                                       @Nullable Account revenueDebitAccount)
    {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
    }

    /**
     * For documents that are not corrected, the chart comparison is skipped and only the parent's
     * equivalence counts.
     */
    @Override
    protected boolean areItemsEquivalent(T nextItem, T prevItem) {
        return super.areItemsEquivalent(nextItem, prevItem)
                && (!isCorrected() || AssemblyWriteoffDocumentUtil.areCorrectedAssemblyChartsEqual(nextItem, prevItem));
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument)
    {
        // Assumes the old document is of this same class; any other type throws ClassCastException
        // here.
        AbstractAssemblyWriteoffOutgoingDocument<T, THeader> doc = (AbstractAssemblyWriteoffOutgoingDocument<T, THeader>) oldDocument;
        // Partial reprocessing is refused whenever the corrected flag or the session id differs
        // from the old document, including a change from null to a value.
        return super.isPartialReprocessingSupported(oldDocument)
                && this.isCorrected() == doc.isCorrected()
                && Objects.equal(this.getSessionId(), doc.getSessionId());
    }

    @Override
    protected void saveTransaction(T item, TransactionSettings settings) {
        // Sets the session id on the settings before the parent saves, so each transaction of the
        // item carries this document's session id, even when it is null.
        settings.sessionId(sessionId);
        super.saveTransaction(item, settings);
    }

    @Nullable
    @Override
    public User getCounteragentTo() {
        return getSupplier();
    }

    @Override
    public Store getStoreFromForItem(T item) {
        return item.getStore();
    }

    @Override
    protected void processItemWriteoff(T item) {
        AssemblyWriteoffDocumentUtil.processWriteoffItem(this, item, shouldBeNegated());
    }

    @Override
    public boolean isCorrected() {
        return Boolean.TRUE.equals(isCorrected);
    }

    @Override
    public void setCorrected(boolean isCorrected) {
        this.isCorrected = isCorrected;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // The parent's checks run first, then the assembly-writeoff rules, then the
        // partial-processing rules, all adding to the same info.
        super.validate(info);
        AssemblyWriteoffDocumentUtil.validateDocument(this, info);
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);
        // The cast requires the old document to be an assembly-writeoff document; a null old
        // document passes the cast.
        AssemblyWriteoffDocumentUtil.fireEventIfCorrected(
                (AssemblyWriteoffDocument<?>) oldDocument,
                this
        );
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean isAutomatic) {
        this.updating();
        this.isAutomatic = isAutomatic;
        this.update();
    }

    @Override
    public boolean isEditable() {
        // A null value is repaired through setEditable, so a plain read can trigger updating() and
        // update().
        if (this.editable == null) {
            this.setEditable(true);
        }

        return this.editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        this.updating();
        this.editable = isEditable;
        this.update();
    }

    @Override
    public AbstractAssemblyWriteoffOutgoingDocument<T, THeader> duplicate(String newDocumentNumber) {
        // The parent's copy is cast back to this type before fillDocumentForDuplication adjusts it
        // for partial processing.
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(
                (AbstractAssemblyWriteoffOutgoingDocument<T, THeader>) super.duplicate(newDocumentNumber)
        );
    }

    @Deprecated
    @Override
    public boolean isBoundToOperationalDay() {
        // True whenever the deprecated operational-day id is non-null.
        return operationalDayId != null;
    }

    public boolean isRecalculateSumByCost() {
        return recalculateSumByCost;
    }

    public void setRecalculateSumByCost(boolean recalculateSumByCost) {
        this.recalculateSumByCost = recalculateSumByCost;
    }

    @Override
    protected void processSales(Collection<T> itemsToProcess)
    {
        if (this.recalculateSumByCost && TerminalSessionImpl.isHumanInterfaceClient()) {
            updatePricingParameters();
            // Сбрасываем изменения сессии в БД перед расчётом цен по себестоимости
            StoreSessionAccessor sessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
            sessionAccessor.flushChanges();
            recomputePricesByCost(itemsToProcess);
        }
        super.processSales(itemsToProcess);
    }

    /**
     * Обновляет информацию о цены по себестоимости,
     * которая использовалась при последнем рассчёте себестоимости
     */
    private void updatePricingParameters() {
        if (pricingParameters == null) {
            pricingParameters = new PricingParameters();
            pricingParameters.setRoundRule(new RoundRule(RoundMode.MATH, new BigDecimal("0.01")));
            pricingParameters.setCustomMarkupPercent(BigDecimal.ZERO);
        }

        pricingParameters.setDate(getDateIncoming());
        // Products come from all items of the document, not only the items being processed; the
        // transform is a view over that list.
        pricingParameters.setProducts(Collections2.transform(getItems(), ProductDocumentItem.FUNCTION_PRODUCT));
    }

    /**
     * Пересчитывает цены в накладной по себестоимости
     */
    private void recomputePricesByCost(Collection<T> itemsToProcess) {
        Map<Guid, PricingInfo> itemsPricing = DocumentService.getDocumentItemsPricing(this, pricingParameters);
        // Keeps the items' existing discount sums (clearDiscountSums is false).
        recomputePricesByCost(itemsToProcess, itemsPricing, false);
    }

    /**
     * Пересчитывает цены на товары в накладной по себестоимости
     */
    private void recomputePricesByCost(Collection<T> itemsToProcess, Map<Guid, PricingInfo> itemsPricing, boolean clearDiscountSums) {
        // Items with no pricing entry, or with a zero or negative amount, are left unchanged,
        // which also avoids dividing by zero.
        for (T item : itemsToProcess) {
            PricingInfo pricingInfo = itemsPricing.get(item.getId());
            if (pricingInfo != null && item.getAmount().signum() > 0) {
                // Without a container the count is one, so the price is per unit of amount.
                BigDecimal count = item.getContainer() != null ? item.getContainer().count : BigDecimal.ONE;

                // Example: a total price of 100, an amount of 4, a container count of 2 and a
                // discount sum of 8 give a discount per container of 8*2/4 = 4, a price of 100*2/4
                // + 4 = 54 and a sum of 108. Without a container the price is 25 + 2 = 27.
                BigDecimal discountPerContainer = clearDiscountSums
                        ? BigDecimal.ZERO
                        : DecimalUtils.MATH_MONEY_STRATEGY.divide(item.getDiscountSum().multiply(count), item.getAmount());

                BigDecimal discountSum = clearDiscountSums ? BigDecimal.ZERO : item.getDiscountSum();

                item.setPrice(DecimalUtils.MATH_MONEY_STRATEGY.divide(pricingInfo.getTotalPrice().multiply(count), item.getAmount()).add(discountPerContainer));
                item.setSum(pricingInfo.getTotalPrice().add(discountSum));
                // The VAT percent is set before recomputing the price without VAT, so that
                // computation uses the new rate.
                item.setNdsPercent(pricingInfo.getNdsPercent());
                item.recomputeAndUpdatePriceWithoutNds();
                // The sum without VAT comes from the pricing total minus its VAT and leaves out
                // any discount.
                item.setSumWithoutNds(pricingInfo.getTotalPrice().subtract(pricingInfo.getNds()));

                // Only the public overload zeroes discounts, after the price and sum were computed
                // without them.
                if (clearDiscountSums) {
                    item.setDiscountSum(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Пересчитывается документ по переданным стоимостям
     */
    public void recomputePricesByCost(Map<Guid, PricingInfo> itemsPricing) {
        recomputePricesByCost(getItems(), itemsPricing, true);
    }

    public PricingParameters getPricingParameters()
    {
        return pricingParameters;
    }

    public void setPricingParameters(PricingParameters pricingParameters)
    {
        this.pricingParameters = pricingParameters;
    }
}
