/*
 * Holds a persisted accounting posting: a dated sum moved from one AccountingTransactionPart
 * (account, counteragent, product, amount) to another, typed by TransactionType and optionally
 * linked to a source document, document item, session and conception. Every public constructor
 * funnels into one protected constructor. That constructor validates the TransactionSettings,
 * takes creation and modification info from the terminal session when the caller gives none, and
 * fills the document link fields. Most mutating setters wrap the change in updating() and
 * update(). Every save path runs onBeforeSave first, which checks the date period, rounds amounts
 * on managed store parts and derives a missing department from the stores. Static Property objects
 * and the nested Part and PartType types let queries address the from and to columns
 * symmetrically.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.hibernate.type.IntegerType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.stub.StubDocument;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.Decimal;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Проводка по учёту.
 */
@Entity
@RootCachedEntity(inheritance = true, loader = AccountingTransactionLoader.class)
@Access(AccessType.FIELD)
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 8)
@DiscriminatorValue("AT")
@TableIndexes(inheritIndexes = false, value = {
        // Индекс на date с включением всех полей таблицы
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(columnNames = "documentId", filteringCondition = "documentId IS NOT NULL", filteringIsOptional = true),
        @TableIndex(columnNames = { "department", "revision" }, name = "AccountingTransaction_department_revision"),

        //Индексы, обслуживающие отчет по зарплате.
        @TableIndex(
                columnNames = { "from_account", "date", "department", "from_counteragent" },
                includedColumnNames = { "sum", "to_account", "type", "penaltyOrBonusType", "documentId" },
                filteringCondition = "from_account='%s'",
                filteringConditionProvider = IndexFilterByAccountConditionProvider.EmployeeCurrentLayabilities.class,
                name = "AccountingTransaction_SalaryReport_From"
        ),
        @TableIndex(
                columnNames = { "to_account", "date", "department", "to_counteragent" },
                includedColumnNames = { "sum", "from_account", "type", "penaltyOrBonusType", "documentId" },
                filteringCondition = "to_account='%s'",
                filteringConditionProvider = IndexFilterByAccountConditionProvider.EmployeeCurrentLayabilities.class,
                name = "AccountingTransaction_SalaryReport_To"
        ),

        @TableIndex(columnNames = "session_id", filteringCondition = "session_id IS NOT NULL"),

        // Индексы для построения отчётов по продажам
        @TableIndex(columnNames = "orderId", filteringCondition = "orderId IS NOT NULL"),
        @TableIndex(columnNames = {"orderId", "dtype", "date"}, includedColumnNames = {"sum", "sumNds", "to_account", "type",
                "paymentType", "to_counteragent", "cardNumber", "cardOwnerCompany", "cardTypeName",
                "currency", "currencyRate", "sumInCurrency"}, filteringCondition = "orderId IS NOT NULL",
                name = "AccountingTransaction_OlapSalesReport"),

        @TableIndex(columnNames = "attendanceEntry_id", filteringCondition = "attendanceEntry_id IS NOT NULL"),
        @TableIndex(columnNames = "scheduleItem_id", filteringCondition = "scheduleItem_id IS NOT NULL"),
        @TableIndex(columnNames = "causeEvent_id", filteringCondition = "causeEvent_id IS NOT NULL"),

        @TableIndex(
                columnNames = "cashOrderNumber",
                filteringCondition = AccountingTransaction.CASH_ORDER_NUMBER_NOT_EMPTY_CONDITION
        ),
        @TableIndex(columnNames = { "paymentType", "type", "orderId" }, includedColumnNames = { "sum" }, filteringCondition = "paymentType IS NOT NULL"),

        @TableIndex(columnNames = "type", includedColumnNames = "id", filteringCondition =
                "type <> 'SWROFF' AND " +
                "type <> 'OUTINV' AND " +
                "type <> 'WROFF' AND " +
                "type <> 'PROD' AND " +
                "type <> 'TRANS' AND " +
                "type <> 'SRWRF'"
        )
})
@Sparse(exceptColumns = { "from_account", "to_account" })
@FrontSourceEntity(override = {
        "         date    ?                                     session.getDate()",
                "dateSecondary null                            getCreatedInfo().getDate()",
        "   to.account    ? CafeSetup.getCafe().getChartOfAccounts().getNonCash()",
        "   conception null                      getSessionPosConception(session)"
})
public class AccountingTransaction extends RestoEvent implements Validatable, Conceptual {

    // Used as the filter of the cashOrderNumber index in the annotation above, so that index
    // covers only rows whose number is neither NULL nor an empty string.
    public static final String CASH_ORDER_NUMBER_NOT_EMPTY_CONDITION = "cashOrderNumber IS NOT NULL AND cashOrderNumber <> ''";

    // Property sets for the two embedded sides; each prefixes its column property names with the
    // side, so FROM.getAccount() names "from.account" and TO.getAmount() names "to.amount".
    public static final Part FROM = new Part("from.");
    public static final Part TO = new Part("to.");

    /**
     * Количество для проводки
     */
    public static final ComparableProperty<Decimal> SUM = new ComparableProperty<>("sum");
    // VAT sum property; the field may be null in storage, while getSumNds() passes null through
    // DecimalUtils.guardNulls for callers.
    public static final ComparableProperty<BigDecimal> SUM_NDS = new ComparableProperty<>("sumNds");

    /**
     * Тип проводки
     */
    public static final IndexedProperty<TransactionType> TYPE = new IndexedProperty<>("type");

    public static final Property<CashFlowCategory> CASH_FLOW_CATEGORY = new Property<>("cashFlowCategory");
    public static final ComparableProperty<String> CASH_ORDER_NUMBER = new ComparableProperty<>("cashOrderNumber");

    // Property for num, which holds the source document number or, when the document gives none,
    // the number from TransactionSettings.
    public static final ComparableProperty<String> NUM = new ComparableProperty<>("num");

    /**
     * Ид исходного документа
     */
    public static final Property<Guid> DOCUMENT_ID = new Property<>("documentId");

    /**
     * Ид позиции источника проводки (при условии, что источник - документ {@link AbstractDocument}),
     * если есть.
     */
    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");
    public static final Property<String> COMMENT = new Property<>("comment");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    /**
     * Концепция, к которой относится проводка.
     */
    public static final Property<Conception> CONCEPTION = new Property<>("conception");

    // Computed property that evaluates SQL sign(?) over the sum column and reads it as an integer:
    // -1 for a negative sum, 0 for zero, 1 for a positive one. Queries can filter or group by
    // direction without reading the sum.
    public static final FunctionProperty<Integer> SUM_SIGN = new FunctionProperty<>(
            "sign(?)",
            Collections.singletonList(SUM),
            new IntegerType()
    );

    // Guava functions for mapping collections of transactions to a key. FUNCTION_CAUSE_ID gives
    // the same value as FUNCTION_DOCUMENT_ID, because getCauseEntityId() reads documentId.
    public static final Function<AccountingTransaction, Guid> FUNCTION_CAUSE_ID = tx -> tx.getCauseEntityId();

    public static final Function<AccountingTransaction, Guid> FUNCTION_SESSION_ID = tx -> tx.getSessionId();

    public static final Function<AccountingTransaction, Guid> FUNCTION_DOCUMENT_ID = tx -> tx.getDocumentId();

    public static final Function<AccountingTransaction, TransactionType> FUNCTION_TYPE = tx -> tx.getType();

    // Goes through getSum(), so a null stored sum still yields a BigDecimal.
    public static final Function<AccountingTransaction, BigDecimal> FUNCTION_SUM = tx -> tx.getSum();

    // Returns null instead of failing when the from side is not set.
    public static final Function<AccountingTransaction, User> FUNCTION_COUNTERAGENT_FROM = tx -> {
        return tx.from != null ? tx.from.getCounteragent() : null;
    };

    /**
     * Получить свойства стороны (from или to)
     */
    public static Part getPartProperties(boolean isForTo) {
        // true selects the to side and false the from side, the same convention getPart(boolean)
        // and setPart use on instances.
        return isForTo ? AccountingTransaction.TO : AccountingTransaction.FROM;
    }

    /**
     * Исходное подразделение, сохраняемое при смене подразделения проводки.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected DepartmentEntity originDepartment;

    /**
     * Продукт-размединица по которому будет произведен приход
     */
    @Column(name = "to_productSize")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected ProductSize productSize;

    /**
     * Тип проводки
     */
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    @javax.validation.constraints.NotNull
    @NotNull
    private TransactionType type;

    // Modification info, embedded as the columns modified and userModified. The main constructor
    // falls back to the terminal session's info when the caller's value or its date is null.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;

    // Creation info, embedded as created and userCreated. It is final, so it is fixed at
    // construction, and its date also seeds dateSecondary.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "created")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private final OperationInfo createdInfo;

    /**
     * Со счета
     */
    @Embedded
    @javax.validation.constraints.NotNull
    @NotNull
    private AccountingTransactionPart from;

    /**
     * На счет
     */
    @Embedded
    @javax.validation.constraints.NotNull
    @NotNull
    private AccountingTransactionPart to;

    /**
     * Количество для проводки
     */
    @Type(type = "resto.db.hibernate.type.DecimalType")
    protected Decimal sum;

    // VAT part of the sum. No constructor sets it; only setSumNds does, and that setter does not
    // call updating() and update().
    @DefaultNull
    @Nullable
    protected BigDecimal sumNds;

    /**
     * Исходный номер документа
     */
    @Nullable
    private String num;

    /**
     * Ид исходного документа
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid documentId;

    // Date and number of the incoming document. The document constructors take them from an
    // AbstractIncomingDocument and leave them null for any other document type.
    @DefaultNull
    @Nullable
    private Date incomingDocumentDate;

    @DefaultNull
    @Nullable
    private String incomingDocumentNumber;

    /**
     * Ид позиции источника проводки (при условии, что источник - документ {@link AbstractDocument}),
     * если есть.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid documentItemId;

    /**
     * Комментарий
     */
    @Column(length = 2000)
    @Nullable
    protected String comment;
    /**
     * Ид сессии оборудования, на момент создания проводки
     */
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;
    /**
     * Вторичная дата транзакции
     */
    @DefaultNull
    @Nullable
    private Date dateSecondary;

    // Conception of the source document when the transaction is built from one; otherwise null
    // until setConception is called.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /**
     * Статья ДДС для проводки. Может быть указана только для транзакций, которые в зависимости от типа проводки
     * попадают в начисления и платежи, т.е. на которые распространяется учет ДДС.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Номер кассового ордера.
     */
    @DefaultNull
    @Nullable
    private String cashOrderNumber;

    // No-argument constructor for the persistence layer. With field access that layer fills the
    // fields after construction, so the final createdInfo must be assigned here and starts as
    // null.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountingTransaction() {
        from = null;
        to = null;
        createdInfo = null;
    }

    // Wraps its arguments in a TransactionSettings and goes through the constructor that generates
    // a fresh id.
    public AccountingTransaction(Date date, TransactionType type,
                                 AccountingTransactionPart from, AccountingTransactionPart to, BigDecimal sum) {
        this(new TransactionSettings(date, type, from, to, sum));
    }

    // Converts the LocalDateTime with DateUtils.toDate and delegates to the Date form.
    public AccountingTransaction(LocalDateTime date, TransactionType type,
                                 AccountingTransactionPart from, AccountingTransactionPart to, BigDecimal sum) {

        this(DateUtils.toDate(date),  type, from, to, sum);
    }
    /**
     * Создать транзакцию
     *
     * @param transactionSettings настройки транзакции
     */
    public AccountingTransaction(TransactionSettings transactionSettings) {
        // Generates a new Guid; every document link field stays null.
        this(Guid.next(), transactionSettings);
    }

    // Keeps the given id. Document fields, conception and both operation infos are null, so the
    // main constructor takes both infos from the terminal session.
    public AccountingTransaction(Guid id, TransactionSettings transactionSettings) {
        this(
                id,
                transactionSettings,
                null,
                null,
                null,
                null
        );
    }

    // Links the transaction to a whole document with no item. It copies the document's id, number,
    // conception and operation infos and, for incoming documents, their incoming date and number.
    public AccountingTransaction(TransactionSettings transactionSettings, @NotNull AbstractDocument<?> doc) {
        this(
                Guid.next(),
                transactionSettings,
                doc.getId(),
                doc.getDocumentNumber(),
                doc.getConception(),
                null,
                doc.getModifiedInfo(),
                doc.getCreatedInfo(),
                doc instanceof AbstractIncomingDocument ? ((AbstractIncomingDocument) doc).getIncomingDate() : null,
                doc instanceof AbstractIncomingDocument ? ((AbstractIncomingDocument) doc).getIncomingDocumentNumber() : null
        );
    }

    /**
     * Создать транзакцию
     *
     * @param transactionSettings настройки транзакции
     * @param doc                 документ
     * @param item                строки документа
     */
    public <TItem extends resto.db.Entity & DocumentItem> AccountingTransaction(TransactionSettings transactionSettings,
                                                                       @NotNull AbstractDocument<?> doc, @NotNull TItem item) {
        // Same as the whole-document form, but also records item.getId() as documentItemId, so the
        // transaction points to one line of the document.
        this(
                Guid.next(),
                transactionSettings,
                doc.getId(),
                doc.getDocumentNumber(),
                doc.getConception(),
                item.getId(),
                doc.getModifiedInfo(),
                doc.getCreatedInfo(),
                doc instanceof AbstractIncomingDocument ? ((AbstractIncomingDocument) doc).getIncomingDate() : null,
                doc instanceof AbstractIncomingDocument ? ((AbstractIncomingDocument) doc).getIncomingDocumentNumber() : null
        );
    }

    // Links to a document by ids only. The incoming document details and operation infos are null,
    // so both infos come from the terminal session.
    protected AccountingTransaction(
            Guid id,
            TransactionSettings transactionSettings,
            Guid documentId,
            String documentNumber,
            @Nullable Conception conception,
            Guid documentItemId) {
        this(
                id,
                transactionSettings,
                documentId,
                documentNumber,
                conception,
                documentItemId,
                null,
                null,
                null,
                null
        );
    }

    protected AccountingTransaction(Guid id, final TransactionSettings transactionSettings,
                                    final Guid documentId, final String documentNumber,
                                    @Nullable final Conception conception,
                                    final Guid documentItemId,
                                    @Nullable final OperationInfo modifiedInfo,
                                    @Nullable final OperationInfo createdInfo,
                                    @Nullable Date incomingDocumentDate,
                                    @Nullable String incomingDocumentNumber) {
        // The event date comes from the settings. The settings are validated before any of this
        // class's fields are filled from them.
        super(id, transactionSettings.getDate());
        transactionSettings.validate();

        this.type = transactionSettings.getType();
        this.from = transactionSettings.getFrom();
        this.to = transactionSettings.getTo();
        // The BigDecimal sum is kept as a Decimal; getSum() converts it back.
        this.sum = Decimal.valueOf(transactionSettings.getSum());
        // A caller's info counts only if it carries a date; a missing info, or one with a null
        // date, is replaced by TerminalSessionImpl.getOperationInfo(). The same rule applies to
        // createdInfo on the next line.
        this.modifiedInfo = modifiedInfo != null && modifiedInfo.getDate() != null ? modifiedInfo : TerminalSessionImpl.getOperationInfo();
        this.createdInfo = createdInfo != null && createdInfo.getDate() != null ? createdInfo : TerminalSessionImpl.getOperationInfo();
        // dateSecondary starts out as the creation date of whichever createdInfo was chosen above.
        this.dateSecondary = DateUtils.copyDateNotNull(this.createdInfo.getDate());
        this.department = transactionSettings.getDepartment();
        // The comment goes through the same HibernateUtil.trimComment path that setComment uses.
        setCommentInternal(transactionSettings.getComment());
        this.sessionId = transactionSettings.getSessionId();
        this.cashFlowCategory = transactionSettings.getCashFlowCategory();
        // An explicit document number wins; the settings number is used only when documentNumber
        // is null.
        fillDocumentAndItemInfoInternal(
                documentId,
                documentNumber == null ? transactionSettings.getNum() : documentNumber,
                conception,
                documentItemId
        );

        this.incomingDocumentDate = incomingDocumentDate;
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    // Always 0 for this class.
    public int getItemsCount() {
        return 0;
    }

    // The only place that writes the four document link fields together. Passing null for
    // docItemId, as fillDocumentInfo does, clears any earlier item link.
    private void fillDocumentAndItemInfoInternal(final Guid docId, @Nullable final String number,
                                                 @Nullable final Conception docConception, final Guid docItemId) {
        this.documentId = docId;
        this.num = number;
        this.conception = docConception;
        this.documentItemId = docItemId;
    }

    @Nullable
    public DepartmentEntity getOriginDepartment() {
        return originDepartment;
    }

    // The change is wrapped in updating() and update(), so a managed transaction goes through
    // onBeforeSave and is written.
    public void setOriginDepartment(@Nullable DepartmentEntity originDepartment) {
        updating();
        this.originDepartment = originDepartment;
        update();
    }

    /**
     * Устанавливает указанное подразделение в {@link #department}.
     * Записывает предыдущее значение в соответсвующее поле, если в нем не хранится что-либо,
     * или если новое значение не равно старому, если в нем что-либо хранится.
     */
    public void setDepartmentWithBackup(@Nullable DepartmentEntity department) {
        // Если в originDepartment не хранится что-либо, либо если хранится что-либо, но
        // новое значение не равно старому, то записываем backup.
        if (originDepartment == null || !Objects.equals(this.department, department)) {
            // Example: origin A, department A, new department B. The values differ, so A is stored
            // again as origin and department becomes B. If the origin is already set and the new
            // department equals the current one, the origin is kept.
            setOriginDepartment(this.department);
        }
        setDepartment(department);
    }

    /**
     * Тип проводки
     */
    @NotNull
    public TransactionType getType() {
        return type;
    }

    /**
     * Тип проводки
     */

    public void setType(@NotNull TransactionType type) {
        // Assigns directly, without the updating() and update() pair that most other setters use.
        this.type = type;
    }

    /**
     * Информация об операции создания документа
     */
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    /**
     * Информация об операции последней модификации документа
     */
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }

    /**
     * Со счета
     */
    public AccountingTransactionPart getFromPart() {
        return from;
    }

    public AccountingTransactionPart getToPart() {
        return to;
    }

    // true returns the to side and false the from side.
    public AccountingTransactionPart getPart(final boolean isForTo) {
        return isForTo ? to : from;
    }

    // Delegates to the enum constant, so PartType.FROM yields getFromPart() and PartType.TO yields
    // getToPart().
    public AccountingTransactionPart getPart(final PartType partType) {
        return partType.getPartOf(this);
    }

    /**
     * Со счета
     */
    public void setFromPart(final AccountingTransactionPart newFromPart) {
        // An equal part leaves the transaction untouched and skips the update. Otherwise
        // newFromPart.unmodifiable() is stored, not the argument itself.
        if (!this.from.equals(newFromPart)) {
            updating();
            this.from = newFromPart.unmodifiable();
            update();
        }
    }

    // Mirror of setFromPart for the to side, with the same equality short-circuit.
    public void setToPart(final AccountingTransactionPart newToPart) {
        if (!this.to.equals(newToPart)) {
            updating();
            this.to = newToPart.unmodifiable();
            update();
        }
    }

    // Dispatches on the same boolean convention as getPart(boolean).
    public void setPart(final boolean isForTo, final AccountingTransactionPart part) {
        if (isForTo) {
            setToPart(part);
        } else {
            setFromPart(part);
        }
    }

    /**
     * Со счета
     */
    public Account getAccountFrom() {
        return from.getAccount();
    }

    /**
     * Со счета
     */

    public void setAccountFrom(final Account accountFrom) {
        // The edit is made on a modifiable form of the current part and then passed to
        // setFromPart. That setter's equals check makes setting the same account a no-op.
        final ModifiableAccountingTransactionPart newFromPart = getFromPart().getModifiable();
        newFromPart.setAccount(accountFrom);
        setFromPart(newFromPart);
    }

    /**
     * На счет
     */
    public Account getAccountTo() {
        return to.getAccount();
    }

    /**
     * На счет
     */

    public void setAccountTo(final Account accountTo) {
        // Same modifiable-then-replace pattern as setAccountFrom, applied to the to side.
        final ModifiableAccountingTransactionPart newToPart = to.getModifiable();
        newToPart.setAccount(accountTo);
        setToPart(newToPart);
    }

    /**
     * С
     */
    public User getCounteragentFrom() {
        return from.getCounteragent();
    }

    /**
     * С
     */

    public void setCounteragentFrom(final User counteragentFrom) {
        // Same pattern; setting an unchanged counteragent causes no update.
        final ModifiableAccountingTransactionPart newFromPart = getFromPart().getModifiable();
        newFromPart.setCounteragent(counteragentFrom);
        setFromPart(newFromPart);
    }

    /**
     * На контрагента
     */
    public User getCounteragentTo() {
        return to.getCounteragent();
    }

    /**
     * На контрагента
     */

    public void setCounteragentTo(final User counteragentTo) {
        // Same pattern for the to counteragent; the equality check in setToPart decides whether an
        // update happens.
        final ModifiableAccountingTransactionPart newToPart = to.getModifiable();
        newToPart.setCounteragent(counteragentTo);
        setToPart(newToPart);
    }

    /**
     * Продукт + модификатор
     */
    public Product getProductTo() {
        return to.getProduct();
    }

    /**
     * Продукт + модификатор
     */

    public void setProductTo(final Product product) {
        // Same pattern for the to product.
        final ModifiableAccountingTransactionPart newToPart = to.getModifiable();
        newToPart.setProduct(product);
        setToPart(newToPart);
    }

    /**
     * Продукт + модификатор
     */
    public Product getProductFrom() {
        return getFromPart().getProduct();
    }

    /**
     * Продукт + модификатор
     */

    public void setProductFrom(final Product product) {
        // Same pattern for the from product.
        final ModifiableAccountingTransactionPart newFromPart = getFromPart().getModifiable();
        newFromPart.setProduct(product);
        setFromPart(newFromPart);

    }

    /**
     * Количество по счету
     */
    public BigDecimal getAmountFrom() {
        return getFromPart().getAmount();
    }

    /**
     * Количество по счету
     */

    public void setAmountFrom(final BigDecimal newAmount) {
        // false selects the from side in setAmount.
        setAmount(false, newAmount);
    }

    // Unlike the part setters, this changes the amount on the current part object instead of
    // replacing the part. DecimalUtils.areEqual decides whether anything changed, so an equal
    // amount skips the update.
    private void setAmount(final boolean toAmount, final BigDecimal newAmount) {
        final AccountingTransactionPart part = getPart(toAmount);
        if (!DecimalUtils.areEqual(part.getAmount(), newAmount)) {
            updating();
            part.setAmount(newAmount);
            update();
        }
    }

    /**
     * Количество на счет
     */
    public BigDecimal getAmountTo() {
        return to.getAmount();
    }

    /**
     * Количество на счет
     */

    public void setAmountTo(final BigDecimal newAmount) {
        // true selects the to side in setAmount.
        setAmount(true, newAmount);
    }

    /**
     * Сумма
     */
    @NotNull
    public BigDecimal getSum() {
        // A null stored sum passes through DecimalUtils.guardNulls before conversion, so callers
        // always get a BigDecimal.
        return DecimalUtils.guardNulls(sum).toBigDecimal();
    }

    /**
     * Устанавливает сумму.
     *
     * @return {@code true}, если сумма изменилась
     */

    public boolean setSum(final BigDecimal newSum) {
        // The new value is converted first, so the comparison is between Decimal values. An
        // unchanged sum returns false without any update.
        final Decimal newMoneySum = Decimal.valueOf(newSum);
        if (!Objects.equals(sum, newMoneySum)) {
            // A null sum is refused only when both the from and the to part type of the current
            // type are store income; for other types a null sum is accepted.
            if (newSum == null && type.getFromPartType().isStoreIncome() && type.getToPartType().isStoreIncome()) {
                throw Exceptions.illegalArgument("Sum must be specified for transaction of type: %s", type);
            }
            updating();
            this.sum = newMoneySum;
            update();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Сумма НДС проводки
     */
    @NotNull
    public BigDecimal getSumNds() {
        // Null stored values go through guardNulls, in the same way as getSum.
        return DecimalUtils.guardNulls(sumNds);
    }

    // Assigns without updating() and update().
    public void setSumNds(@Nullable final BigDecimal sumNds) {
        this.sumNds = sumNds;
    }

    /**
     * Комментарий
     */
    @Nullable
    public String getComment() {
        return comment;
    }

    /**
     * Комментарий
     */

    public void setComment(@Nullable final String comment) {
        // Trimming happens in setCommentInternal, which the constructor also uses.
        updating();
        setCommentInternal(comment);
        update();
    }

    private void setCommentInternal(@Nullable final String comment) {
        this.comment = HibernateUtil.trimComment(comment);
    }

    /**
     * Вторичная дата транзакции.
     *
     * @return вторичная дата, а если она не задана — дата создания; {@code null}, если нет и информации о создании
     */
    @Nullable
    public Date getDateSecondary() {
        // Falls back to the creation date when no secondary date is set; it returns null only when
        // both are missing.
        return dateSecondary == null
                ? (createdInfo == null ? null : DateUtils.copyDateNotNull(createdInfo.getDate()))
                : DateUtils.copyDate(dateSecondary);
    }

    // Passing null makes getDateSecondary fall back to the creation date.
    public void setDateSecondary(@Nullable Date dateSecondary) {
        updating();
        this.dateSecondary = DateUtils.copyDate(dateSecondary);
        update();
    }

    // Shared pre-write hook for save, merge, mergeSaveOrUpdate and update. It first checks that
    // the date lies in the period the EntityManager allows, then normalises each side by its part
    // type, then fills a missing department.
    protected void onBeforeSave() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.assertDateInPeriod(getDate());

        onBeforeSavePart(type.getFromPartType(), from);
        onBeforeSavePart(type.getToPartType(), to);
        // An explicit department is never overwritten here; only a null department triggers
        // calcDepartmentByStores.
        if (department == null) {
            department = calcDepartmentByStores();
        }
    }

    /**
     * Посчитать подразделение для проводки по складам.
     *
     * @return текущее подразделение, если ни один из счетов не склад; null, если склады относятся к разным
     *         подразделениям; иначе подразделение склада.
     */
    @Nullable
    public DepartmentEntity calcDepartmentByStores() {
        // Example: a from store in department A and a plain to account give A; two stores in A
        // give A; stores in A and B give null; two plain accounts return the current department,
        // which may itself be null.
        final DepartmentEntity fromDepartment = getDepartmentForAccount(getAccountFrom());
        final DepartmentEntity toDepartment = getDepartmentForAccount(getAccountTo());
        if (fromDepartment == null && toDepartment == null) {
            return this.department;
        }

        if ((fromDepartment == null) ||
                (toDepartment == null) ||
                fromDepartment.equals(toDepartment)) {
            // At this point one side is null or both are equal, so the first non-null value is the
            // answer.
            return CollectionsUtil.firstNotNull(
                    fromDepartment,
                    toDepartment);
        }
        return null;
    }

    @Nullable
    private static DepartmentEntity getDepartmentForAccount(final Account account) {
        // Only store accounts carry a department. The cast relies on isStore() meaning that the
        // account is a Store.
        return account.isStore() ? ((Store) account).getDepartment() : null;
    }

    @Override
    public void save() {
        // Each persistence entry point runs onBeforeSave before delegating, so department
        // derivation and rounding happen before the write.
        onBeforeSave();
        super.save();
    }

    @Override
    public void mergeSaveOrUpdate() {
        onBeforeSave();
        super.mergeSaveOrUpdate();
    }

    @Override
    public void merge() {
        onBeforeSave();
        super.merge();
    }

    @Override
    public void update() {
        // Setters call update() even on transactions that are not yet managed. The contains check
        // turns update() into a no-op for those, so only managed transactions are checked and
        // written here.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.contains(this)) {
            onBeforeSave();
            super.update();
        }
    }

    @Override
    protected void forcedDelete() {
        // The delete runs between beginUpdate and endUpdate of the StoreSessionAccessor. If the
        // delete throws, endUpdate is skipped, but close still runs in finally.
        try {
            RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            super.forcedDelete();
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            RestoServiceLocator.get(StoreSessionAccessor.class).close();
        }

    }

    @Override
    protected void forcedMerge() {
        // Same bracket as forcedDelete around the forced merge; this path does not call
        // onBeforeSave.
        try {
            RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            super.forcedMerge();
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            RestoServiceLocator.get(StoreSessionAccessor.class).close();
        }
    }

    // Rounds the amount to 9 decimal places, half up. This happens only for a store account with a
    // product whose part type is not store income, and only when the transaction is already
    // managed; a new transaction keeps its amount as given. Example: 1.0000000005 becomes
    // 1.000000001.
    private void onBeforeSavePart(final AccountingTransactionPartType partType, final AccountingTransactionPart part) {
        if (part.getAccount().isStore() && part.getProduct() != null && !partType.isStoreIncome()) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            if (em.contains(this)) {
                // Округление только для существующих проводок
                part.setAmount(part.getAmount().setScale(9, RoundingMode.HALF_UP));
            }
        }
    }

    @Override
    public void validate(@NotNull final ValidationInfo info) {
        // Errors are added to info rather than thrown, and both sides are always checked, so one
        // call can report problems on both.
        validatePart(type.getFromPartType(), from, "from", info);
        validatePart(type.getToPartType(), to, "to", info);
    }

    // Rules by part type: ACCOUNT needs a plain account; store transaction types need a store;
    // COUNTERAGENT needs a plain account and a counteragent. A COUNTERAGENT side with neither gets
    // two errors.
    private void validatePart(final AccountingTransactionPartType partType, final AccountingTransactionAnalytics part, final String partName, final ValidationInfo info) {
        if (partType == AccountingTransactionPartType.ACCOUNT && part.getAccount().isStore()) {
            info.error(getTransactionInfo() + ": account " + partName + " must be plain account, not store");
        }
        if (partType.isStoreTransaction() && !part.getAccount().isStore()) {
            info.error(getTransactionInfo() + ": account " + partName + " must be store");
        }
        if (partType == AccountingTransactionPartType.COUNTERAGENT) {
            if (part.getAccount().isStore()) {
                info.error(getTransactionInfo() + ": account " + partName + " must be plain account, not store");
            }
            if (part.getCounteragent() == null) {
                info.error(getTransactionInfo() + ": you must specify counterAgent " + partName);
            }
        }
    }

    // Builds a prefix such as "(AccountingTransaction) " followed by the type's enum name; the
    // runtime class name tells subclasses apart in messages.
    private String getTransactionInfo() {
        return "(" + getClass().getSimpleName() + ") " + type.name();
    }

    @Nullable
    public String getNum() {
        return num;
    }

    public void setNum(@Nullable final String num) {
        this.num = num;
    }

    // Formats the stored Decimal with its own toString rather than going through getSum().
    public String getSumString() {
        return DecimalUtils.guardNulls(sum).toString();
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    // Wrapped in updating() and update(), unlike setNum.
    public void setDocumentId(@Nullable final Guid documentId) {
        updating();
        this.documentId = documentId;
        update();
    }

    // The cause entity of a transaction is its source document, so this returns documentId;
    // FUNCTION_CAUSE_ID is built on it.
    @Nullable
    public Guid getCauseEntityId() {
        return documentId;
    }

    @Nullable
    public Date getIncomingDocumentDate() {
        return incomingDocumentDate;
    }

    // The incoming document fields are assigned without updating() and update().
    public void setIncomingDocumentDate(@Nullable Date incomingDocumentDate) {
        this.incomingDocumentDate = incomingDocumentDate;
    }

    @Nullable
    public String getIncomingDocumentNumber() {
        return incomingDocumentNumber;
    }

    public void setIncomingDocumentNumber(@Nullable String incomingDocumentNumber) {
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    // Lets subclasses relink a transaction to a document line after construction. The generic
    // bound ties the item type to the document's item type.
    protected <T extends resto.db.Entity & DocumentItem> void fillDocumentAndItemInfo(
            @NotNull final AbstractDocument<T> doc,
            @NotNull final T item) {
        fillDocumentAndItemInfoInternal(
                doc.getId(),
                doc.getDocumentNumber(),
                doc.getConception(),
                item.getId()
        );
    }

    // Relinks to the whole document and clears documentItemId.
    public void fillDocumentInfo(@NotNull final AbstractDocument<?> doc) {
        fillDocumentAndItemInfoInternal(
                doc.getId(),
                doc.getDocumentNumber(),
                doc.getConception(),
                null);
    }

    @Nullable
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(@Nullable final Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Nullable
    @Override
    public Conception getConception() {
        return this.conception;
    }

    @Override
    public void setConception(@Nullable final Conception conception) {
        updating();
        this.conception = conception;
        update();
    }

    @NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Gathers the transaction's own department plus the department of any store on either
        // side. Because the result is a set, a store in the same department adds nothing new.
        // createCashOrderDocument passes this set on to the order.
        Set<DepartmentEntity> result = Sets.newHashSet();
        DepartmentEntity dep = this.getDepartment();
        if (dep != null) {
            result.add(dep);
        }
        addDepartmentFromAccTxPart(result, this.getToPart());
        addDepartmentFromAccTxPart(result, this.getFromPart());
        return result;
    }

    private static void addDepartmentFromAccTxPart(@NotNull final Collection<DepartmentEntity> departments,
                                                   @Nullable final AccountingTransactionPart part) {
        // Tolerates a missing part; a plain account contributes nothing.
        if (part == null)
            return;

        final Account account = part.getAccount();
        if (account != null && account instanceof Store) {
            final Store store = (Store) account;
            DepartmentEntity dep = store.getDepartment();
            departments.add(dep);
        }
    }

    /**
     * Всегда возвращает null.
     */
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        return null;
    }

    /**
     * Меняет знак проводки.
     */
    public void negate() {
        // Flips the sign of the sum and of both side amounts in one update. Example: sum 100 with
        // amounts 2 and 2 becomes sum -100 with amounts -2 and -2.
        updating();
        this.sum = DecimalUtils.nullSafeNegate(this.sum);
        this.from.setAmount(DecimalUtils.nullSafeNegate(this.from.getAmount()));
        this.to.setAmount(DecimalUtils.nullSafeNegate(this.to.getAmount()));
        update();
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable final CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    @Nullable
    public String getCashOrderNumber() {
        return cashOrderNumber;
    }

    public void setCashOrderNumber(@Nullable final String cashOrderNumber) {
        this.cashOrderNumber = cashOrderNumber;
    }

    /**
     * Создает объект кассового ордера типа, соответствующего типу транзакции, инициализированный исходя
     * из данных этой транзакции.
     *
     * @return объект кассового ордера, если тип транзакции предполагает создание такого объекта,
     * иначе {@code null}
     */
    @Nullable
    public StubDocument createCashOrderDocument() {
        StubDocument cashOrder = null;
        // Incoming order types are checked before outgoing ones, so a type matched by both yields
        // an IncomingCashOrder. A type matched by neither returns null.
        if (IncomingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(this.getType())) {
            cashOrder = new IncomingCashOrder();
        } else if (OutgoingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(this.getType())) {
            cashOrder = new OutgoingCashOrder();
        }
        if (cashOrder != null) {
            // The order takes the transaction date and departments. Its number is set only when
            // the transaction has a cash order number.
            cashOrder.setDateIncoming(getDate());
            cashOrder.setDepartments(getDepartments());
            if (getCashOrderNumber() != null) {
                cashOrder.setDocumentNumber(getCashOrderNumber());
            }
        }
        return cashOrder;
    }

    @Override
    protected String toStringOverride() {
        String s = String.format(
                "%s %s %s->%s sum:%s documentId:%s",
                super.toStringOverride(),
                type,
                from,
                to,
                sum,
                documentId
        );
        // StringUtils.hasText skips null, empty and whitespace-only comments.
        if (StringUtils.hasText(comment)) {
            s += ", comment: " + comment;
        }
        return s;
    }

    // Names the two sides for code that handles either one generically. Each constant supplies its
    // own Part, the opposite side's Part, its part of a transaction and its sign convention.
    public enum PartType {

        FROM {
            @Override
            @NotNull
            public Part getPartProperty() {
                return AccountingTransaction.FROM;
            }

            @Override
            @NotNull
            public Part getSecondaryPartProperty() {
                return AccountingTransaction.TO;
            }

            @Override
            @NotNull
            public AccountingTransactionPart getPartOf(@NotNull final AccountingTransaction at) {
                return at.getFromPart();
            }

            // The from-side credit is the sum as it is, the to side negates it, and getDebetSum
            // negates again. Example with 100: FROM has credit 100 and debit -100; TO has credit
            // -100 and debit 100.
            @NotNull
            @Override
            public BigDecimal getCreditSum(@NotNull final BigDecimal sum) {
                return sum;
            }
        },
        TO {
            @Override
            @NotNull
            public Part getPartProperty() {
                return AccountingTransaction.TO;
            }

            @Override
            @NotNull
            public Part getSecondaryPartProperty() {
                return AccountingTransaction.FROM;
            }

            @Override
            @NotNull
            public AccountingTransactionPart getPartOf(@NotNull final AccountingTransaction at) {
                return at.getToPart();
            }

            @NotNull
            @Override
            public BigDecimal getCreditSum(@NotNull final BigDecimal sum) {
                return sum.negate();
            }
        };

        @NotNull
        public abstract Part getPartProperty();

        @NotNull
        public abstract Part getSecondaryPartProperty();

        @NotNull
        public abstract AccountingTransactionPart getPartOf(@NotNull AccountingTransaction at);

        @NotNull
        public abstract BigDecimal getCreditSum(@NotNull BigDecimal sum);

        /**
         * Defined once from getCreditSum, so the debit is always the opposite of the credit for
         * either side.
         */
        @NotNull
        public BigDecimal getDebetSum(@NotNull BigDecimal sum) {
            return getCreditSum(sum).negate();
        }
    }

    /**
     * Зависимые от стороны (from или to) свойства
     */
    public static final class Part {

        /**
         * Аккаунт
         */
        @NotNull
        private final IndexedProperty<Account> account;

        /**
         * Контрагент
         */
        @NotNull
        private final Property<User> counteragent;

        /**
         * Продукт
         */
        @NotNull
        private final Property<Product> product;

        /**
         * Количество
         */
        @NotNull
        private final ComparableProperty<Decimal> amount;

        /**
         * Знак количества
         */
        @NotNull
        private final FunctionProperty<Integer> amountSign;

        /**
         * Lookup table keyed by lower-case names, used by getProperty.
         */
        private final Map<String, Property<?>> propertyMap;

        /**
         * No suffix; the same as Part(partTable, "").
         */
        public Part(final String partTable) {
            this(partTable, "");
        }

        @SuppressWarnings("unchecked")
        public Part(@NotNull final String partTable, @NotNull final String ip) {
            propertyMap = new HashMap<>();
            account = new IndexedProperty<>(partTable + "account");
            counteragent = new Property<>(partTable + "counteragent" + ip);
            product = new Property<>(partTable + "product" + ip);
            amount = new ComparableProperty<>(partTable + "amount");
            // A raw FunctionProperty, hence the unchecked suppression. sign(?) over this side's
            // amount gives -1, 0 or 1.
            amountSign = new FunctionProperty("sign(?)", Collections.singletonList(amount), new IntegerType());
            initPropertyMap();
        }

        // Ключи в нижнем регистре: getProperty ищет по имени, приведённому к нижнему регистру
        private void initPropertyMap() {
            propertyMap.put("account", account);
            propertyMap.put("counteragent", counteragent);
            propertyMap.put("product", product);
            propertyMap.put("amount", amount);
            propertyMap.put("amountsign", amountSign);
        }

        /**
         * Аккаунт
         */
        @NotNull
        public IndexedProperty<Account> getAccount() {
            return account;
        }

        /**
         * Контрагент
         */
        @NotNull
        public Property<User> getCounteragent() {
            return counteragent;
        }

        /**
         * Продукт
         */
        @NotNull
        public Property<Product> getProduct() {
            return product;
        }

        /**
         * Количество
         */
        @NotNull
        public ComparableProperty<Decimal> getAmount() {
            return amount;
        }

        /**
         * Знак количества
         */
        @NotNull
        public FunctionProperty<Integer> getAmountSign() {
            return amountSign;
        }

        @SuppressWarnings("unchecked")
        @NotNull
        public <T> Property<T> getProperty(@NotNull String propertyName) {
            // Names match regardless of case: "amountSign" and "AMOUNTSIGN" both find the sign
            // property. An unknown name fails with a NullPointerException carrying this message.
            // The cast to Property<T> is unchecked, so the caller must ask for the matching T.
            return (Property<T>) Objects.requireNonNull(
                    propertyMap.get(propertyName.toLowerCase(Locale.ROOT)),
                    "AccountingTransaction.Part property not found: " + propertyName
            );
        }
    }
}
