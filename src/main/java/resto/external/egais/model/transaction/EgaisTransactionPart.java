/*
 * Stores one persisted, cached row of EGAIS movement history, used to keep incomes and run FIFO
 * write-offs. The sign of quantityChange classifies the row as an income, a write-off or empty,
 * and quantityRemain and amountRemain hold what is left of it. getSortValue turns the incoming
 * date, document number and item number into an EgaisFifoSortValue, which fixes the oldest-first
 * order. calcAmountLiters and calcQuantityRoundUp convert between quantity and liters, rounding
 * write-offs up. Only the change, remain and operation-info fields are mutable, and each setter
 * wraps its assignment in updating() and update().
 */
package resto.external.egais.model.transaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.WithOperationInfo;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.math.MathStrategy;

/**
 * The clustered index on sourceRarId then dateIncoming keeps each source's rows stored in
 * incoming-date order; sourceRarId is a column of the embedded key, named explicitly in the
 * override below.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(
        @TableIndex(columnNames = {"sourceRarId", "dateIncoming" }, clustered = true)
)
public class EgaisTransactionPart extends CachedEntity implements WithOperationInfo {

    /**
     * Шаблон для округления списанного кол-ва для штучных товаров.
     */
    public static final MathStrategy<BigDecimal> EGAIS_PACKED_WRITEOFF_STRATEGY = new BigDecimalMathStrategy(0, RoundingMode.UP);

    /**
     * Шаблон для округления списанного кол-ва для весовых и объёмных товаров.
     */
    public static final MathStrategy<BigDecimal> EGAIS_UNPACKED_WRITEOFF_STRATEGY = new BigDecimalMathStrategy(3, RoundingMode.UP);

    /**
     * Уникальный ключ для позиции транзакции.
     */
    @NotNull
    @Embedded
    @AttributeOverrides({
            // Pins the embedded key's sourceRarId attribute to a column of the same name, which is
            // the column the clustered index refers to; the two names must stay in step.
            @AttributeOverride(name = "sourceRarId", column = @Column(name = "sourceRarId"))
    })
    @org.jetbrains.annotations.NotNull
    private final EgaisTransactionPartKey key;

    /**
     * Дата входящего момента транзакции ЕГАИС.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date dateIncoming;

    /**
     * Кол-во изменения (приход или списание).
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal quantityChange;

    /**
     * Кол-во остатка.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal quantityRemain;

    /**
     * Исходное (документное) кол-во изменения.
     * <p>
     * Задано только для баланса.
     */
    @Nullable
    private final BigDecimal quantityTotalExpected;

    /**
     * Сумма изменения (приход или списание).
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountChange;

    /**
     * Сумма остатка.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountRemain;

    /**
     * Тип складского документа.
     */
    @NotNull
    @Column(length = 30)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private final EgaisDocumentTypes documentType;

    /**
     * Id складского документа.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentId;

    /**
     * Id записи строки складского документа.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentItemId;

    /**
     * Номер складского документа.
     */
    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String documentNumber;

    /**
     * Номер позиции в складском документе.
     */
    @DefaultNumber(1)
    @NotNull
    private final Integer documentItemNumber;

    /**
     * Уникальный идентификатор исходной для списания записи для баланса.
     */
    @Column(length = 64)
    @Nullable
    private final String documentRegId;

    /**
     * Id производителя.
     */
    @NotNull
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull
    private final String producerRarId;

    /**
     * Название продукта.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String productName;

    /**
     * Признак: штучный товар.
     */
    private final boolean productIsPacked;

    /**
     * Ёмкость тары для штучных позиций.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal productCapacity;

    /**
     * Информация о создании (дата и пользователь).
     */
    @NotNull
    @Embedded
    @AttributeOverrides({
            // Two OperationInfo embeddings would otherwise map to the same date and user columns,
            // so these overrides give the created pair its own column names, and the overrides on
            // modifiedInfo do the same for the modified pair.
            @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated")),
    })
    @org.jetbrains.annotations.NotNull
    private OperationInfo createdInfo;

    /**
     * Информация об изменении (дата и пользователь).
     */
    @DefaultNull
    @Embedded
    @AttributeOverrides({
            // modifiedInfo is assigned in neither constructor, so it stays null until
            // setModifiedInfo is called, which matches @DefaultNull.
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified")),
    })
    @Nullable
    private OperationInfo modifiedInfo;

    /**
     * Конструктор для хибер.
     */
    protected EgaisTransactionPart() {
        // Java requires every final field to be assigned, so this persistence-only constructor
        // stores placeholders; with field access the persistence layer fills in the real values
        // afterwards. Until then the quantities and date are null, so the is* predicates,
        // getSortValue and toStringOverride throw on a bare instance.
        this.key = null;
        this.dateIncoming = null;
        this.quantityChange = null;
        this.quantityRemain = null;
        this.quantityTotalExpected = null;
        this.amountChange = null;
        this.amountRemain = null;
        this.documentType = null;
        this.documentId = null;
        this.documentItemId = null;
        this.documentNumber = null;
        // The placeholder is 0 rather than null, so the boxed Integer is never null on a bare
        // instance; the column default is 1.
        this.documentItemNumber = 0;
        this.documentRegId = null;
        this.producerRarId = null;
        this.productIsPacked = false;
        this.productName = null;
        this.productCapacity = null;
        this.createdInfo = null;
    }


    /**
     * Создаёт новую позицию транзакции ЕГАИС.
     * <p>
     * Позиция транзакции используется для хранения списка приходов и рассчётов FIFO.
     *
     * @param id                      ID сущности
     * @param key                     уникальные ключ для позиции транзакции
     * @param dateIncoming            входящий момент транзакции для позиции транзакции
     * @param quantityChange          Кол-во изменения
     * @param quantityRemain          Кол-во остатка.
     * @param quantityTotalExpected   Исходное (документное) кол-во.
     * @param amountChange            сумма изменения
     * @param amountRemain            сумма остатка
     * @param documentType            тип складского документа
     * @param documentId              id складского документа
     * @param documentItemId          id записи строки складского документа
     * @param documentNumber          номер складского документа
     * @param documentItemNumber      номер позиции в складском документе
     * @param documentRegId           уникальный идентификатор исходной для списания записи для баланса
     * @param producerRarId           id производителя
     * @param productIsPacked         признак: штучный товар
     * @param productName             название продукта
     * @param productCapacity         ёмкость тары для штучных позиций
     * @param createdInfo             информация о создании
     */
    public EgaisTransactionPart(@org.jetbrains.annotations.NotNull Guid id,
                               @org.jetbrains.annotations.NotNull EgaisTransactionPartKey key,
                               @org.jetbrains.annotations.NotNull Date dateIncoming,
                               @org.jetbrains.annotations.NotNull BigDecimal quantityChange,
                               @org.jetbrains.annotations.NotNull BigDecimal quantityRemain,
                               @Nullable BigDecimal quantityTotalExpected,
                               @org.jetbrains.annotations.NotNull BigDecimal amountChange,
                               @org.jetbrains.annotations.NotNull BigDecimal amountRemain,
                               @org.jetbrains.annotations.NotNull EgaisDocumentTypes documentType,
                               @org.jetbrains.annotations.NotNull Guid documentId,
                               @org.jetbrains.annotations.NotNull Guid documentItemId,
                               @org.jetbrains.annotations.NotNull String documentNumber,
                               int documentItemNumber,
                               @Nullable String documentRegId,
                               @org.jetbrains.annotations.NotNull String producerRarId,
                               boolean productIsPacked,
                               @org.jetbrains.annotations.NotNull String productName,
                               @org.jetbrains.annotations.NotNull BigDecimal productCapacity,
                               @org.jetbrains.annotations.NotNull OperationInfo createdInfo) {
        // No values are checked or derived here: the sign of quantityChange and the presence of
        // quantityTotalExpected, both chosen by the caller, decide whether the row is an income, a
        // write-off or a balance.
        super(id);
        this.key = key;
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        this.quantityChange = quantityChange;
        this.quantityRemain = quantityRemain;
        this.quantityTotalExpected = quantityTotalExpected;
        this.amountChange = amountChange;
        this.amountRemain = amountRemain;
        this.documentType = documentType;
        this.documentId = documentId;
        this.documentItemId = documentItemId;
        this.documentNumber = documentNumber;
        this.documentItemNumber = documentItemNumber;
        this.documentRegId = documentRegId;
        this.producerRarId = producerRarId;
        this.productIsPacked = productIsPacked;
        this.productName = productName;
        this.productCapacity = productCapacity;
        this.createdInfo = createdInfo;

    }
    /**
     * Кол-во позиций складского документа.
     *
     * @return всегда 0
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * Рассчитывает сумму в литрах для указанного кол-во шт или кг.
     *
     * @param quantity кол-во штук или кг
     * @return сумма в литрах
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal calcAmountLiters(@org.jetbrains.annotations.NotNull BigDecimal quantity) {
        // Packed items are multiplied by their container capacity and all others by the fixed
        // factor BigDecimal.TEN. Example: 3 pieces with capacity 0.75 give 2.25, and 2.5 of an
        // unpacked item give 25.0. No rounding is applied, so the result's scale is the sum of the
        // two operands' scales.
        return quantity.multiply(productIsPacked ? productCapacity : BigDecimal.TEN);
    }

    /**
     * Округляет указанное кол-во литров до списываемого кол-во шт или кг.
     *
     * @param amountLiters сумма в литрах
     * @return кол-во штук или кг
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal calcQuantityRoundUp(@org.jetbrains.annotations.NotNull BigDecimal amountLiters) {
        // Reverses calcAmountLiters. Packed items are divided by capacity through the strategy
        // built with scale 0 and RoundingMode.UP, and others are divided by ten through the one
        // with scale 3 and RoundingMode.UP. Example: 2.0 liters at capacity 0.75 gives 2.666…,
        // taken up to 3 pieces; 1.2345 liters of an unpacked item gives 0.12345, taken up to
        // 0.124.
        return productIsPacked
                ? EGAIS_PACKED_WRITEOFF_STRATEGY.divide(amountLiters, productCapacity)
                : EGAIS_UNPACKED_WRITEOFF_STRATEGY.divide(amountLiters, BigDecimal.TEN);
    }

    /**
     * Возвращает признак IsIncome: позиция транзакции - приходная.
     * <p>
     * Эквивалентно {@code quantityChange.signum() > 0}.
     *
     * @return признак IsIncome: позиция транзакции - приходная
     */
    public boolean isIncome() {
        // isIncome, isEmpty and isWriteoff split on the sign of quantityChange, so exactly one of
        // the three is true for any row; a zero of any scale, such as 0.000, counts as empty.
        return quantityChange.signum() > 0;
    }

    /**
     * Возвращает признак IsEmpty: позиция транзакции - пустая.
     * <p>
     * Эквивалентно {@code quantityChange.signum() == 0}.
     *
     * @return признак IsEmpty: позиция транзакции - пустая.
     */
    public boolean isEmpty() {
        return quantityChange.signum() == 0;
    }

    /**
     * Возвращает признак IsWriteoff: позиция транзакции - списывающая.
     * <p>
     * Эквивалентно {@code quantityChange.signum() < 0}.
     *
     * @return признак IsWriteoff: позиция транзакции - списывающая.
     */
    public boolean isWriteoff() {
        return quantityChange.signum() < 0;
    }

    /**
     * Возвращает признак IsRemain: для приходной позиции транзакции есть остаток.
     * <p>
     * Эквивалентно {@code quantityRemain.signum() > 0}.
     *
     * @return признак IsRemain: для приходной позиции транзакции есть остаток.
     */
    public boolean isRemain() {
        // Reads only quantityRemain and does not check that the row is an income.
        return quantityRemain.signum() > 0;
    }

    /**
     * Возвращает признак IsIncomeIntact: приходная позиция транзакции целая (не было ни одного списания).
     * <p>
     * Эквивалентно {@code quantityRemain == quantityChange}.
     *
     * @return признак IsIncomeIntact: приходная позиция транзакции целая (не было ни одного списания).
     */
    public boolean isIncomeIntact() {
        // Compares through DecimalUtils.areEqual rather than by reference; it does not check
        // isIncome, so a write-off row whose remain equals its change also returns true.
        return DecimalUtils.areEqual(quantityRemain, quantityChange);
    }

    /**
     * Возвращает признак IsBalance: позиция транзакции является балансом.
     *
     * @return признак IsBalance: позиция транзакции является балансом
     */
    public boolean isBalance() {
        // A non-null quantityTotalExpected is the only mark of a balance row, and since that field
        // is final, a row's balance status is fixed at construction.
        return quantityTotalExpected != null;
    }

    //GETTER AND SETTERS

    @org.jetbrains.annotations.NotNull
    public EgaisTransactionPartKey getKey() {
        return key;
    }

    // A new sort value is built on each call from this row's incoming date, document number and
    // item number, so FIFO order among rows depends on exactly those three fields; the Integer
    // item number is unboxed on the way.
    public EgaisFifoSortValue getSortValue() {
        return new EgaisFifoSortValue(dateIncoming, documentNumber, documentItemNumber);
    }

    // Returns the stored Date object itself, so a caller that mutates it changes this row's
    // incoming date and sort position.
    @org.jetbrains.annotations.NotNull
    public Date getDateIncoming() {
        return dateIncoming;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getQuantityChange() {
        return quantityChange;
    }

    // Every setter brackets its assignment with the inherited updating() and update() calls in
    // that order, and new setters keep the same pair around the change.
    public void setQuantityChange(@org.jetbrains.annotations.NotNull BigDecimal quantityChange) {
        updating();
        this.quantityChange = quantityChange;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getQuantityRemain() {
        return quantityRemain;
    }

    // isRemain and isIncomeIntact read quantityRemain, so a new value changes what they report.
    public void setQuantityRemain(@org.jetbrains.annotations.NotNull BigDecimal quantityRemain) {
        updating();
        this.quantityRemain = quantityRemain;
        update();
    }

    @Nullable
    public BigDecimal getQuantityTotalExpected() {
        return quantityTotalExpected;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountChange() {
        return amountChange;
    }

    // Nothing in this class keeps the amount fields in step with the quantity fields; callers set
    // each pair themselves.
    public void setAmountChange(@org.jetbrains.annotations.NotNull BigDecimal amountChange) {
        updating();
        this.amountChange = amountChange;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountRemain() {
        return amountRemain;
    }

    public void setAmountRemain(@org.jetbrains.annotations.NotNull BigDecimal amountRemain) {
        updating();
        this.amountRemain = amountRemain;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getDocumentType() {
        return documentType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public Integer getDocumentItemNumber() {
        return documentItemNumber;
    }

    @Nullable
    public String getDocumentRegId() {
        return documentRegId;
    }

    @org.jetbrains.annotations.NotNull
    public String getProducerRarId() {
        return producerRarId;
    }

    public boolean isProductIsPacked() {
        return productIsPacked;
    }

    @org.jetbrains.annotations.NotNull
    public String getProductName() {
        return productName;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getProductCapacity() {
        return productCapacity;
    }

    @org.jetbrains.annotations.NotNull
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(@org.jetbrains.annotations.NotNull OperationInfo createdInfo) {
        updating();
        this.createdInfo = createdInfo;
        update();
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    // Accepts null, which clears the modification info; this setter is the only place modifiedInfo
    // is written after construction.
    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    /**
     * Возвращает строковое представление с датой, ключом, названием продукта и количествами.
     */
    @Override
    protected String toStringOverride() {
        // %tF %<tT prints dateIncoming as an ISO-style date followed by 24-hour time, with the <
        // flag reusing the same argument; the expected part prints as null for rows that are not
        // balances.
        return String.format("%s {date=%tF %<tT, key=%s '%s', change=%s, remain=%s, expected=%s}",
                super.toStringOverride(),
                dateIncoming,
                key,
                productName,
                quantityChange,
                quantityRemain,
                quantityTotalExpected);
    }
}
