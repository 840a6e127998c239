/*
 * Models a disassembly that breaks one main product into several item products, with each item
 * claiming a percentage of the main product amount. On processing, the percentages are first
 * checked to total 100. The main amount is then split by those percentages, and each item gets two
 * accounting transactions between storeFrom and storeTo. The same total check runs when a user
 * saves the document as processed.
 */
package resto.back.store;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.RootCachedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class DisassembleDocument extends AbstractSingleProductProcessingDocument<DisassembleDocumentItem> {

    /**
     * Cascade ALL plus DELETE_ORPHAN means an item removed from this list is deleted with the
     * document's save. The list is kept ordered by item number through NumComparator.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "document", fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class
    )
    @org.jetbrains.annotations.NotNull
    private final List<DisassembleDocumentItem> items = Lists.newArrayList();

    protected DisassembleDocument() {
    }

    public DisassembleDocument(@org.jetbrains.annotations.NotNull String documentNumber,
                               @org.jetbrains.annotations.NotNull Date dateIncoming,
                               Store storeFrom, Store storeTo,
                               @org.jetbrains.annotations.NotNull Product product,
                               @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(documentNumber, dateIncoming, storeFrom, storeTo, product, amount);
    }

    @Override
    protected String getRecordSummaryDelimiter() {
        return "->";
    }

    /**
     * Any failure in validateTotalRatio throws before a single transaction is saved. The percent
     * array is built in list order, so scaledFactValues[i] matches items.get(i).
     */
    @Override
    protected void doProcessPartially(Collection<DisassembleDocumentItem> removedItems) {
        validateTotalRatio();

        BigDecimal[] factValues = new BigDecimal[items.size()];
        for (int i = 0; i < items.size(); i++) {
            DisassembleDocumentItem item = items.get(i);
            factValues[i] = item.getMainProductAmountPercent();
        }

        // Split the main product amount between the items according to their percentages
        BigDecimal[] scaledFactValues = DecimalUtils.distributeProportionally(getAmount(), factValues,
                DecimalUtils.MATH_AMOUNT_STRATEGY);

        // Each item gets two transactions. The first carries the item's share of the main product
        // leaving storeFrom, with no target amount. The second carries the item's own amount
        // arriving at storeTo, with no source product or amount. For example, an amount of 10 with
        // items at 60% and 40% gives shares of about 6 and 4.
        for (int i = 0; i < items.size(); i++) {
            DisassembleDocumentItem item = items.get(i);

            new AccountingTransaction(
                    new TransactionSettings(
                            getDateIncoming(),
                            TransactionType.DISASSEMBLE,
                            new AccountingTransactionPart(getStoreFrom(), getProduct(), scaledFactValues[i]),
                            new AccountingTransactionPart(getStoreTo(), item.getProduct(), null)
                    ), this, item
            ).save();

            new AccountingTransaction(
                    new TransactionSettings(
                            getDateIncoming(),
                            TransactionType.DISASSEMBLE,
                            new AccountingTransactionPart(getStoreFrom(), null, null),
                            new AccountingTransactionPart(getStoreTo(), item.getProduct(), item.getAmount())
                    ), this, item
            ).save();
        }
    }

    @Override
    public DocumentType getType() {
        return DocumentType.DISASSEMBLE_DOCUMENT;
    }

    /**
     * Returns the live list rather than a copy, so callers' changes go straight to the persisted,
     * orphan-removing collection.
     */
    @Override
    protected List<DisassembleDocumentItem> getModifiableItems() {
        return items;
    }

    /**
     * Does not set item.document. Because the list is mappedBy "document", the item must already
     * reference this document for the link to be stored.
     */
    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DisassembleDocumentItem item) {
        items.add(item);
    }

    /**
     * Disassembly consumes the main product, so its weight counts as incoming. The ingredient
     * weights count as outgoing.
     */
    @Override
    @org.jetbrains.annotations.NotNull
    protected BigDecimal calculateWeightIn() {
        return calculateProductWeight();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    protected BigDecimal calculateWeightOut() {
        return calculateIngredientsWeight();
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        // Drafts may hold percentages that do not yet add up; only the move to PROCESSED enforces
        // the total.
        if (newStatus == DocumentStatus.PROCESSED) {
            validateTotalRatio();
        }
    }

    /**
     * Sums item percentages and compares them to 100 through DecimalUtils.areEqual. An empty item
     * list sums to 0 and fails. Items at 60 and 30 sum to 90, and the message is formatted with
     * the required 100 and the actual 90.
     */
    private void validateTotalRatio() {
        BigDecimal totalRatio = BigDecimal.ZERO;
        for (DisassembleDocumentItem item : items) {
            totalRatio = totalRatio.add(item.getMainProductAmountPercent());
        }
        if (!DecimalUtils.areEqual(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT, totalRatio)) {
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.AmountOfInterestCostsShouldBe),
                    DecimalUtils.formatPercent(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT),
                    DecimalUtils.formatPercent(totalRatio)));
        }
    }
}
