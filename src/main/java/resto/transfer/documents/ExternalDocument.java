/*
 * Abstract base for documents exchanged with other systems: it holds a type, header fields, a
 * conception code and name, a comment and a list of items. A subclass is built either from a
 * Header snapshot of an AbstractDocument or empty and then filled from import Properties. The
 * static helpers turn a document's accounting transactions into per-item store and product values
 * or costs. They also build document numbers from a date or counter plus a department id, and find
 * the store whose representative supplier is a given user.
 */
package resto.transfer.documents;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.front.User;
import resto.transfer.documents.csv.ImportHelper;
import resto.transfer.documents.csv.IncomingInvoiceField;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

/**
 * Документ для взаимодействия с прочими системами.
 */
@DataClass
public abstract class ExternalDocument {
	/**
	 * Yields six digits: the year's last two, then month, then day. FastDateFormat is thread-safe,
	 * so this one shared instance serves every caller.
	 */
	public static final FastDateFormat DATE_FORMAT_FOR_DOC_NUMBER = FastDateFormat.getInstance("yyMMdd");
	
	/**
	 * Set once by a constructor; the no-argument constructor leaves it null.
	 */
	@NotNull
	private final ExternalDocumentType type;
	private Date date;
	@Nullable
	private String number;
	// Флаг удаления документа.
	private Boolean deleted = false;
	// Проведен
	private Boolean proccessed = false;
	/**
	 * When built from Header(AbstractDocument), this holds that document's id.
	 */
	@DefaultNull
	@Nullable
	private Guid rmsDocumentGuid;
	private String conceptionName;
	protected String conceptionCode;
	
	/**
	 * getItems hands out this same list, so changes made through it or through addItem are seen by
	 * both.
	 */
	@NotNull
	protected List<ExternalDocumentItem> items = Lists.newArrayList();
	protected String comment;

	protected ExternalDocument() {
		this.type = null;
	}
	
	protected ExternalDocument(@NotNull ExternalDocumentType type) {
		this.type = type;
	}
	
	/**
	 * setConception skips a null conception, so code and name then stay null.
	 */
	protected ExternalDocument(@NotNull ExternalDocumentType type,@NotNull Header header){
		this.type = type;
		
		this.date = header.date;
		this.number = header.number;
		
		this.deleted = header.deleted;
		this.proccessed = header.proccessed;
		
		this.rmsDocumentGuid = header.rmsDocumentGuid;
		this.comment = header.comment;
		
		setConception(header.conception);
	}
	
    /**
     * A missing key is read as an empty string before ImportHelper.safeTrim, and conception code
     * and name are overwritten even when absent. Date, flags and items are not touched here.
     */
    public void fill(Properties properties) {

	setNumber(ImportHelper.safeTrim(properties.getProperty(IncomingInvoiceField.NUMBER.getName(), "")));
	setComment(ImportHelper.safeTrim(properties.getProperty(IncomingInvoiceField.COMMENT.getName(), "")));

	setConceptionCode(ImportHelper.safeTrim(properties.getProperty(IncomingInvoiceField.CONCEPTION_CODE.getName(), "")));
	setConceptionName(ImportHelper.safeTrim(properties.getProperty(IncomingInvoiceField.CONCEPTION_NAME.getName(), "")));

    }

    
	
	@NotNull
	public ExternalDocumentType getType() {
		return this.type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = DateUtils.copyDate(date);
	}

	@Nullable
	public Guid getRmsDocumentGuid() {
		return rmsDocumentGuid;
	}

	public void setRmsDocumentGuid(@Nullable Guid rmsDocumentGuid) {
		this.rmsDocumentGuid = rmsDocumentGuid;
	}
	
	public void addItem(ExternalDocumentItem item){
		items.add(item);
	}
	/**
	 * A null argument leaves the previous code and name as they were.
	 */
	public void setConception(Conception conception){
		if (conception != null){
			this.conceptionCode = conception.getCode();
			this.conceptionName = conception.getName();
		}
	}

	public void setNumber(@Nullable String number) {
		this.number = number;
	}

	/**
	 * Groups every AccountingTransaction of the document by both sides' account and product and by
	 * item id, summing amounts, SUM and SUM_NDS. Each group row is added to its item's AmountMap
	 * with the source side negated and the destination side positive. For example, a row moving 2
	 * units worth 100 out of store A to a non-store account adds (A, product) minus (100, 2, nds).
	 * A store-to-store move adds the minus value at the source and the plus value at the
	 * destination.
	 */
	static Map<Guid, AmountMap<StoreProductPair, ProductValue>> getDocumentTransactionsInfo(Guid documentId) {
		Map<Guid, AmountMap<StoreProductPair, ProductValue>> res = Maps.newHashMap();
		Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
				.add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId));
		ProjectionBuilder builder = new ProjectionBuilder();
		builder.append(AccountingTransaction.FROM.getAccount().typedGroupValue());
		builder.append(AccountingTransaction.FROM.getProduct().typedGroupValue());
		builder.append(AccountingTransaction.FROM.getAmount().typedSum());

		builder.append(AccountingTransaction.TO.getAccount().typedGroupValue());
		builder.append(AccountingTransaction.TO.getProduct().typedGroupValue());
		builder.append(AccountingTransaction.TO.getAmount().typedSum());

		builder.append(AccountingTransaction.SUM.typedSum());
		builder.append(AccountingTransaction.SUM_NDS.typedSum());


		builder.append(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());

		List<CriteriaResult> criteriaResults = builder.buildAndList(criteria);
		for (CriteriaResult criteriaResult : criteriaResults) {
			BigDecimal sum = DecimalUtils.guardNulls(criteriaResult.get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
			BigDecimal sumNds = DecimalUtils.guardNulls(criteriaResult.get(AccountingTransaction.SUM_NDS.typedSum()));
			Guid itemId = criteriaResult.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());

			// Lazily creates one AmountMap per item id. A HashMap also accepts a null key, which
			// collects rows without an item.
			AmountMap<StoreProductPair, ProductValue> data = res.get(itemId);
			if (data == null) {
				data = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
				res.put(itemId, data);
			}

			// The same row-level sum and VAT are used for both sides; only the amount differs per
			// side.
			processDocumentTransaction(data, criteriaResult, sum, sumNds, AccountingTransaction.FROM, true);
			processDocumentTransaction(data, criteriaResult, sum, sumNds, AccountingTransaction.TO, false);
		}

		return res;
	}

	/**
	 * The cast to Store relies on isStore being true for that account. Rows whose side has no
	 * account, a non-store account or no product add nothing.
	 */
	private static void processDocumentTransaction(AmountMap<StoreProductPair, ProductValue> data, CriteriaResult criteriaResult, BigDecimal sum, BigDecimal sumNds,
												   AccountingTransaction.Part part, boolean negate
	) {
		Account account = criteriaResult.get(part.getAccount().typedGroupValue());
		Product product = criteriaResult.get(part.getProduct().typedGroupValue());
		BigDecimal amount = DecimalUtils.guardNulls(criteriaResult.get(part.getAmount().typedSum())).toBigDecimal();

		// учитываются только складские счета; сторона списания берется с обратным знаком
		if (account != null && account.isStore() && product != null) {
			ProductValue productValue = new ProductValue(sum, amount, sumNds);
			if (negate) {
				productValue = productValue.negate();
			}
			data.add(new StoreProductPair((Store) account, product), productValue);
		}
	}

	@NotNull
	protected static Map<Guid, BigDecimal> getCostFromTransactions(@NotNull List<TransactionInfo> transactions) {
		Map<Guid, BigDecimal> res = Maps.newHashMap();
		for (TransactionInfo transactionInfo : transactions) {

			if (isStoreTransactionFrom(transactionInfo)) {
				Guid productId = transactionInfo.getProductFrom().getId();
				BigDecimal prevSum = res.get(productId);
				BigDecimal sum = DecimalUtils.guardNulls(transactionInfo.getSum());
				res.put(productId, prevSum == null ? sum : prevSum.add(sum));
			}

		}
		return res;
	}

	/**
	 * True when the source side is a store account with a product.
	 */
	protected static boolean isStoreTransactionFrom(@NotNull TransactionInfo info) {
		return (info.getAccountFrom() != null && info.getAccountFrom().isStore() &&
				info.getProductFrom() != null);
	}

	/**
	 * Mirror of isStoreTransactionFrom for the destination side.
	 */
	protected static boolean isStoreTransactionTo(@NotNull TransactionInfo info) {
		return (info.getAccountTo() != null && info.getAccountTo().isStore() &&
				info.getProductTo() != null);
	}

	/**
	 * The department id is appended only when it has non-whitespace text. dateInfo must be
	 * non-null because it is converted unconditionally.
	 */
	protected static String generateDocNumberDate(DepartmentEntity department, DateInfo dateInfo) {
		if (department != null && StringUtils.hasText(department.getDepartmentId())) {
			return(DATE_FORMAT_FOR_DOC_NUMBER.format(dateInfo.toDate()) + department.getDepartmentId());
		}else{
			return(DATE_FORMAT_FOR_DOC_NUMBER.format(dateInfo.toDate()));
		}
	}

	/**
	 * For example, counter 17 with department id "D1" gives "17D1", and without a department it
	 * gives "17".
	 */
	protected static String generateDocNumber(DepartmentEntity department, DateInfo dateInfo, int realNumber) {
		if (department != null && StringUtils.hasText(department.getDepartmentId())) {
			return String.valueOf(realNumber) + department.getDepartmentId();
		}else{
			return String.valueOf(realNumber);
		}
	}

	@NotNull
	protected static BigDecimal getDocumentItemCost(@NotNull List<TransactionInfo> transactions, @NotNull Guid documentItemId) {
		BigDecimal itemCost = BigDecimal.ZERO;
		for (TransactionInfo transactionInfo : transactions) {
			if (Objects.equal(transactionInfo.getItemId(), documentItemId) && isStoreTransactionFrom(transactionInfo)) {
				itemCost = itemCost.add(DecimalUtils.guardNulls(transactionInfo.getSum()));
			}
		}
		return itemCost;
	}

	@Nullable
	public String getNumber() {
		return number;
	}

	public boolean isDeleted() {
		// A null flag (possible through setDeleted) counts as not deleted.
		return Boolean.TRUE.equals(this.deleted);
	}

	public boolean isProccessed() {
		// Same null-as-false rule as isDeleted.
		return Boolean.TRUE.equals(this.proccessed);
	}


	public String getConceptionCode() {
		return conceptionCode;
	}

	public void setConceptionCode(String conceptionCode) {
		this.conceptionCode = conceptionCode;
	}

	@NotNull
	public List<ExternalDocumentItem> getItems() {
		return this.items;
	}

	/**
	 * Immutable snapshot of header values. The outer constructor reads conception and comment
	 * directly, since they have no getters.
	 */
	public static class Header {
		private final Date date;
		private final String number;
		private final boolean deleted;
		private final boolean proccessed;
		@Nullable private final Guid rmsDocumentGuid;
		private final Conception conception;
		private final String comment;

		
		/**
		 * A single status cannot be both DELETED and PROCESSED, so at most one flag is true. The
		 * date taken is the incoming date.
		 */
		public Header(@NotNull AbstractDocument<?> abstractDocument){
			this(abstractDocument.getDateIncoming(),
					abstractDocument.getDocumentNumber(),
					abstractDocument.getStatus() == DocumentStatus.DELETED,
					abstractDocument.getStatus() == DocumentStatus.PROCESSED,
					abstractDocument.getId(),
					abstractDocument.getConception(),
					abstractDocument.getComment());
		}
		
		/**
		 * Same as the full constructor with a null comment.
		 */
		public Header(Date date, String number, boolean isDeleted, boolean isProcessed, @Nullable Guid rmsDocumentGuid, Conception conception){
			this(date, number, isDeleted, isProcessed, rmsDocumentGuid, conception, null);
		}
		
		public Header(Date date, String number, boolean isDeleted, boolean isProcessed, @Nullable Guid rmsDocumentGuid, Conception conception, @Nullable String comment){
			this.date = DateUtils.copyDate(date);
			this.number = number;
			this.deleted = isDeleted;
			this.proccessed = isProcessed;
			this.rmsDocumentGuid = rmsDocumentGuid;
			this.conception = conception;
			this.comment = comment;
		}
		
		public Date getDate() {
			return date;
		}
		public String getNumber() {
			return number;
		}
		public boolean isDeleted() {
			return deleted;
		}
		public boolean isProccessed() {
			return proccessed;
		}
		@Nullable
		public Guid getRmsDocumentGuid() {
			return rmsDocumentGuid;
		}
	}
	@Nullable
	public static Store findStoreByRepresentativeSupplier(@NotNull User representativeSupplier) {
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

		for (Store store : entityManager.getAllNotDeletedCopy(Store.class)) {
			if (Objects.equal(representativeSupplier, store.getRepresentativeSupplier())) {
				return store;
			}
		}

		return null;
	}

	/**
	 * Returns the raw flag, which may be null, unlike isDeleted.
	 */
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Raw counterpart of isProccessed; may be null after setProccessed(null).
	 */
	public Boolean getProccessed() {
		return proccessed;
	}

	public void setProccessed(Boolean proccessed) {
		this.proccessed = proccessed;
	}
	public String getConceptionName() {
		return conceptionName;
	}
	public void setConceptionName(String conceptionName) {
		this.conceptionName = conceptionName;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
