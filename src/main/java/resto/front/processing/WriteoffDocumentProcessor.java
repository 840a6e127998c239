/*
 * Turns item sale events into write-off documents that move goods from the event's store to one
 * configured expense account. getHeader builds a WriteoffDocumentHeader from the event and that
 * account. createNewDocumentSpecific then opens a WriteoffDocument from the header. The account is
 * a persisted property that validate requires, and it also takes part in equals and hashCode.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import javax.validation.constraints.NotNull;

import resto.back.accounting.Account;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.WriteoffDocument;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class WriteoffDocumentProcessor extends AbstractWriteoffDocumentProcessor<ItemSaleEvent, WriteoffDocument> implements Validatable {

    /**
     * Stays null after the no-argument constructor until setAccount is called, and validate
     * reports that state.
     */
    @NotNull
    private Account account;

    public WriteoffDocumentProcessor() {

    }

    public WriteoffDocumentProcessor(@org.jetbrains.annotations.NotNull Account account) {
        super();
        this.account = account;
    }

    @Override
    public WriteoffDocumentHeader getHeader(ItemSaleEvent event) {
        // The incoming date comes from SessionWriteoffHelper, using the event and this processor's
        // document type. Store, conception and session id come from the event, and the target
        // account comes from this processor.
        return new WriteoffDocumentHeader(SessionWriteoffHelper.calculateDateIncoming(event, this.getDocumentType()), event.getConception(), event.getOrRetrieveStore(), getAccount(), event.getSessionId());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public WriteoffDocument createNewDocumentSpecific(WriteoffDocumentHeader key) {
        // The document date is converted from the header's ZonedDateTime through DateUtils.toDate.
        return new WriteoffDocument("", DateUtils.toDate(key.getDateIncoming()), key.getStoreFrom(), key.getAccountTo());
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (account == null) {
            // A missing account is recorded as a localized error in info instead of an exception.
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ExpenseWriteOffShouldBeSet), null);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Processors with the same parent state but different accounts are not equal.
        return super.equals(obj) && (obj instanceof WriteoffDocumentProcessor) && Objects.equal(getAccount(), ((WriteoffDocumentProcessor) obj).getAccount());
    }

    @Override
    public int hashCode() {
        // The hash uses only the runtime class and the account.
        return Objects.hashCode(getClass(), getAccount());
    }

    @org.jetbrains.annotations.NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@org.jetbrains.annotations.NotNull Account account) {
        this.account = account;
    }
}
