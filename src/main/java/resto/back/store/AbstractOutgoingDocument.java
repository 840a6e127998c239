/*
 * Posts the accounting entries of an outgoing stock document. Partial processing handles each item
 * twice: first a subclass-defined writeoff for every item, then the sale entries for every item.
 * The sale entries are VAT when costs exclude VAT, then revenue, then discount, then local taxes,
 * and each one goes through saveTransaction, which may negate it. The revenue, expense and
 * discount account getters lazily store a cafe-wide default in their field. Undo removes the
 * document's or the given items' transactions and writeoff events. Partial reprocessing is allowed
 * only when the header, supplier, every account and the default store match the old document.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.back.localTax.LocalTaxInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Документ списания со склада.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractOutgoingDocument<T extends AbstractInvoiceItem<?>> extends AbstractInvoiceDocument<T> implements WithRevenueDebitAccount{
	
	/**
	 * Leaves every account field null, so the getters fill in the defaults on first access.
	 */
	protected AbstractOutgoingDocument() {
	}

	protected AbstractOutgoingDocument(
		@NotNull Date dateIncoming,
		@Nullable User supplier,
		@NotNull String documentNumber,
		@Nullable Account revenueAccount,
		@Nullable Account accountTo,
		@Nullable Account revenueDebitAccount
	) {
		super(dateIncoming, supplier, documentNumber);
		// Any account may be null here. The revenue and expense getters later replace null with a
		// default, but revenueDebitAccount stays null.
		this.revenueAccount = revenueAccount;
		this.revenueDebitAccount = revenueDebitAccount;
		this.accountTo = accountTo;
	}
	
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected Account revenueAccount;
	public static final Property<Account> REVENUE_ACCOUNT = new Property<>("revenueAccount");
	
	@NotNull
	public Account getRevenueAccount() {
		// The default is written into the field. After the first read it is part of the entity's
		// state, so later changes to the cafe defaults no longer affect this document.
		if (revenueAccount == null) {
			revenueAccount = getDefaultRevenueAccount(); 
		}
		@NotNull Account result = revenueAccount;
		return result;
	}
	
	/**
	 * Reads the current cafe setup on every call. Nothing is cached here.
	 */
	public static Account getDefaultRevenueAccount() {
		return CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount();
	}
	
	public void setRevenueAccount(Account revenueAccount) {
		this.revenueAccount = revenueAccount;
	}

    @Override
    @Nullable
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    @Override
    public void setRevenueDebitAccount(@Nullable Account revenueDebitAccount) {
        // The change is bracketed by updating() and update(). The other account setters assign
        // their fields directly.
        updating();
        this.revenueDebitAccount = revenueDebitAccount;
        update();
    }

    /**
     * Has no default and may stay null. It is the second part of every revenue entry, and the
     * source of every local-tax sale entry.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@Nullable
	protected Account revenueDebitAccount;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected Account accountTo;
	/**
	 * Names the accountTo field. createRecord exposes the same value as the expense account.
	 */
	public static final Property<Account> EXPENSE_ACCOUNT = new Property<>("accountTo");
	
	@NotNull
	public Account getAccountTo() {
		// Lazy default as with revenueAccount: cost of goods sold, stored into the field on first
		// read.
		if (accountTo == null) {
			accountTo = getDefaultAccountTo();
		}

		@NotNull Account res = accountTo;

		return res;
	}
	
	public static Account getDefaultAccountTo() {
		return CafeSetup.getCafe().getAccounts().getCostOfGoodsSold();
	}
	
	public void setAccountTo(Account accountTo) {
		this.accountTo = accountTo;
	}
	
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected Account discountsAccount;

	public Account getDiscountsAccount() {
		// Falls back to the cafe's discounts account and stores it. There is no Property constant
		// for this field.
		if (discountsAccount == null) {
			discountsAccount = CafeSetup.getCafe().getAccounts().getDiscountsAccount();
		}
		return discountsAccount;
	}

	public void setDiscountsAccount(Account discountsAccount) {
		this.discountsAccount = discountsAccount;
	}
	
	public abstract TransactionType getWriteoffTransactionType();
	
	/**
	 * When a subclass returns true, saveTransaction negates every transaction this class saves
	 * before saving it.
	 */
	protected boolean shouldBeNegated() {
		return false;
	}

	public Account getOutgoingNdsAccount() {
		return getDefaultSalesNdsAccount();
	}
	
	@Override
	protected void doProcessPartially(Collection<T> itemsToProcess) {
		// Writeoffs for all items come before any sale entry for any item.
		processWriteoffs(itemsToProcess);
		processSales(itemsToProcess);
	}

	protected void processSales(Collection<T> itemsToProcess) {
		for (T item : itemsToProcess) {
			processItemSale(item);
		}
	}
	
	protected void processWriteoffs(Collection<T> itemsToProcess) {
		for (T item : itemsToProcess) {
			processItemWriteoff(item);
		}
	}

	protected void processItemSale(T item) {
		Date processDate = getDateIncoming();
		Store store = item.getStore();
		DepartmentEntity departmentEntity = store.getDepartment();
		BigDecimal ndsSum = item.getSumNdsWithLocalTaxesNds();
		// A VAT entry is made only when the store keeps costs without VAT and the VAT sum,
		// including local-tax VAT, is non-zero. It runs from the store's VAT account to the
		// outgoing VAT account.
		if (StoreUtil.isUsingCostsWithoutNds(store) && ndsSum.signum() != 0) {
			TransactionSettings settings = new TransactionSettings(processDate, getNdsTransactionType(),
					new AccountingTransactionPart(StoreUtil.getNdsAccount(store), item.getProduct(), item.getAmount()),
					new AccountingTransactionPart(getOutgoingNdsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
					ndsSum).department(departmentEntity);
			saveTransaction(item, settings);
		}
		// The revenue entry is always made, even for a zero sum. Its amount comes from
		// getRevenueSum.
		TransactionSettings settings = new TransactionSettings(processDate, getRevenueTransactionType(),
				new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
				new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier()), getRevenueSum(item)
		).department(departmentEntity);
		saveTransaction(item, settings);
		// Discounts get a separate entry from the revenue account to the discounts account, and
		// only when the discount is non-zero.
		if (item.getDiscountSum().signum() != 0) {
			TransactionSettings positiveSettings = new TransactionSettings(processDate, getDiscountTransactionType(),
					new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
					new AccountingTransactionPart(getDiscountsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
					item.getDiscountSum()
			).department(departmentEntity);
			saveTransaction(item, positiveSettings);
		}
		// Local taxes are always posted here in the sale direction.
		processLocalTaxes(item, true);
	}

	/**
	 * Example: a sum after discount of 100 and local taxes totalling 12 with VAT give a revenue of
	 * 112. Items without local-tax info give just the sum after discount.
	 */
	protected BigDecimal getRevenueSum(T item) {
		BigDecimal revenueSum = item.getSumAfterDiscount();
		if (item instanceof WithLocalTaxInfo) {
			BigDecimal localTaxesSums = WithLocalTaxInfo.getTotalSumWithVat((WithLocalTaxInfo)item);
			revenueSum = revenueSum.add(localTaxesSums);
		}
		return revenueSum;
	}

	protected void processLocalTaxes(T item, boolean isSale) {
		if(item instanceof WithLocalTaxInfo) {
			WithLocalTaxInfo withLocalTaxInfo = ((WithLocalTaxInfo)item);
			// The five local-tax slots are handled independently. processLocalTax skips any slot
			// that is null or has a zero sum.
			processLocalTax(item,withLocalTaxInfo.getLocalTaxInfo1(), isSale);
			processLocalTax(item,withLocalTaxInfo.getLocalTaxInfo2(), isSale);
			processLocalTax(item,withLocalTaxInfo.getLocalTaxInfo3(), isSale);
			processLocalTax(item,withLocalTaxInfo.getLocalTaxInfo4(), isSale);
			processLocalTax(item,withLocalTaxInfo.getLocalTaxInfo5(), isSale);
		}
	}

	private void processLocalTax(T item, @Nullable LocalTaxInfo localTaxInfo, boolean isSale) {
		if(localTaxInfo == null || DecimalUtils.isZero(localTaxInfo.getSum())) {
			return;
		}
		// For a sale the entry runs from the revenue debit account to the tax's own account. When
		// isSale is false the two parts are swapped.
		AccountingTransactionPart from = new AccountingTransactionPart(getRevenueDebitAccount(),
                getSupplier(), item.getProduct(), item.getAmount());
		AccountingTransactionPart to = new AccountingTransactionPart(localTaxInfo.getLocalTax().getAccount(),
                getSupplier(), item.getProduct(), item.getAmount());
		if (!isSale) {
			AccountingTransactionPart temp = to;
			to = from;
			from = temp;
		}
		TransactionSettings settings = new TransactionSettings(
				getDateIncoming(), getLocalTaxTransactionType(), from, to, localTaxInfo.getSum()
		);
		settings.department(item.getStore().getDepartment());
		saveTransaction(item, settings);
	}

	protected void saveTransaction(T item, TransactionSettings settings) {
		// Each transaction references this document and the item it came from.
		AccountingTransaction t =
			new AccountingTransaction(settings, this, item);
		if (shouldBeNegated()) {
			t.negate();
		}
		t.save();
	}

	protected abstract void processItemWriteoff(T item);
	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
		// The cast assumes the old document is an AbstractOutgoingDocument. Calling the lazy
		// getters may write default accounts into both documents while they are compared.
		AbstractOutgoingDocument<T> doc = (AbstractOutgoingDocument<T>) oldDocument;
		return
			areDocumentHeadersEqual(oldDocument) &&
			Objects.equal(getSupplier(), doc.getSupplier()) &&
			Objects.equal(getAccountTo(), doc.getAccountTo()) &&
			Objects.equal(getDiscountsAccount(), doc.getDiscountsAccount()) &&
			Objects.equal(getRevenueAccount(), doc.getRevenueAccount()) &&
			Objects.equal(getRevenueDebitAccount(), doc.getRevenueDebitAccount()) &&
			Objects.equal(getDefaultStore(), doc.getDefaultStore());
	}
	
	@Override
	protected boolean areItemsEquivalent(T item, T oldItem) {
		// Local-tax info is compared only for items that implement WithLocalTaxInfo. For all other
		// items the product, store, amount, sums, discount and VAT fields decide.
		return
			Objects.equal(item.getProduct(), oldItem.getProduct()) &&
			Objects.equal(item.getStore(), oldItem.getStore()) &&
			DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount()) &&
			DecimalUtils.areEqual(item.getSum(), oldItem.getSum()) &&
			DecimalUtils.areEqual(item.getDiscountSum(), oldItem.getDiscountSum()) &&
			DecimalUtils.areEqual(item.getNdsPercent(), oldItem.getNdsPercent()) &&
			DecimalUtils.areEqual(item.getSumWithoutNds(), oldItem.getSumWithoutNds()) &&
			(!(item instanceof WithLocalTaxInfo) ||
					WithLocalTaxInfo.equals((WithLocalTaxInfo) item, (WithLocalTaxInfo) oldItem));
	}
	
	protected static TransactionType getDiscountTransactionType() {
		return TransactionType.DISCOUNT;
	}
	
	protected abstract TransactionType getRevenueTransactionType();
	
	protected static TransactionType getNdsTransactionType() {
		return TransactionType.NDS_SALES;
	}

	protected static TransactionType getLocalTaxTransactionType() {
		return TransactionType.LOCAL_TAX_SALES;
	}

	@Override
	protected void doUndoProcess() {
		// Full undo clears every accounting transaction of the document, then its writeoff events.
		removeDocumentAccountingTransactions();
		removeDocumentWriteoffEvents();
	}

	@Override
	public void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
		// Mirrors doProcessPartially for just the given items: their transactions, then their
		// writeoffs.
		removeItemsAccountingTransactions(itemsToUnprocess);
		removeItemsWriteoffs(itemsToUnprocess);
	}
	
	@Override
	public OutgoingDocumentListRecord createRecord() {
		OutgoingDocumentListRecord aRecord = new OutgoingDocumentListRecord();
		aRecord.copyFrom(super.createRecord());
		aRecord.setStore(getDefaultStore());
		aRecord.setEditable(true);
		aRecord.setDisableUserSaving(getDisableUserSaving());
		aRecord.setRevenueAccount(getRevenueAccount());
		aRecord.setExpenseAccount(getAccountTo());
		return aRecord;
	}

	/**
	 * Used by getOutgoingNdsAccount unless a subclass overrides that method.
	 */
	public static Account getDefaultSalesNdsAccount() {
		return CafeSetup.getCafe().getAccounts().getSalesNdsAccount();
	}
}
