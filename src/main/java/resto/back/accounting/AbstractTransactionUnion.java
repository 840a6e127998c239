/*
 * Mapped superclass that holds the persisted fields shared by unions of transaction parts. Each
 * union carries an account, an optional counteragent and product, each with an alternative,
 * optional department, conception and cash-flow category, and the decimal amount, sum and sum with
 * VAT. The Property constants give typed handles on these fields by name. The two Part constants
 * describe a first and an alternative part, both with an empty ID. Subclasses build instances
 * through the full constructor. The no-argument constructor exists for the persistence layer,
 * which fills the fields afterwards, so its objects are incomplete until loading finishes.
 */
package resto.back.accounting;

import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Базовый класс объединения частей транзакций
 */
@MappedSuperclass
@DataClass(convert = false)
public abstract class AbstractTransactionUnion extends Entity {
    /**
     * The string equals the field name "account". The other Property constants below pair with
     * their fields the same way, so renaming a field means changing its constant too.
     */
    public static final Property<Account> ACCOUNT = new Property<Account>("account");

    public static final Property<User> COUNTERAGENT = new Property<User>("counteragent");

    public static final Property<Product> PRODUCT = new Property<Product>("product");

    public static final ComparableProperty<Decimal> AMOUNT = new ComparableProperty<Decimal>("amount");

    public static final ComparableProperty<Decimal> SUM = new ComparableProperty<Decimal>("sum");

    /**
     * "sumNds" matches the sumNds field, the sum including VAT, and not the plain sum.
     */
    public static final ComparableProperty<Decimal> SUM_NDS = new ComparableProperty<Decimal>("sumNds");

    /**
     * Часть транзакции: первая (ИД пустой)
     */
    public static final AccountingTransaction.Part UNION_PART = new AccountingTransaction.Part("");

    /**
     * Часть транзакции: вторая, альтернативная (ИД пустой)
     */
    public static final AccountingTransaction.Part UNION_PART_ALTERNATIVE = new AccountingTransaction.Part("", "Alternative");

    /**
     * Счет
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Account account;

    /**
     * Контрагент
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragent;

    /**
     * Альтернативный контрагент
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragentAlternative;

    /**
     * Продукт
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product product;

    /**
     * Альтернативный продукт
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product productAlternative;

    /**
     * Подразделение, к которому относится транзакция
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected DepartmentEntity department;

    /**
     * Концепция
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Conception conception;

    /**
     * Cash-flow category of the transaction. It is a nullable reference that defaults to null,
     * like department and conception.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected CashFlowCategory cashFlowCategory;

    /**
     * Количество
     */
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal amount;

    /**
     * Сумма
     */
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sum;

    /**
     * Сумма с НДС
     */
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sumNds;

    /**
     * Every field marked not-null is set to null here, so the object breaks those rules until the
     * persistence layer fills it. Code must not read the fields of an instance built this way
     * before loading.
     */
    @ConstructorWithoutArgs
    protected AbstractTransactionUnion() {
        account = null;
        amount = null;
        sum = null;
        sumNds = null;
    }

    /**
     * Конструктор для наследуемых моделей
     */
    protected AbstractTransactionUnion(Guid id, @org.jetbrains.annotations.NotNull Account account, @Nullable User counteragent,
                                       @Nullable User counteragentAlternative, @Nullable Product product,
                                       @Nullable Product productAlternative, @Nullable DepartmentEntity department,
                                       @Nullable Conception conception, @Nullable CashFlowCategory cashFlowCategory,
                                       @org.jetbrains.annotations.NotNull Decimal amount,
                                       @org.jetbrains.annotations.NotNull Decimal sum,
                                       @org.jetbrains.annotations.NotNull Decimal sumNds) {
        // The id goes to Entity. All other values are stored exactly as passed, with no check that
        // an alternative differs from its main value.
        super(id);

        // Account, amount, sum and sumNds are declared not-null. Passing null here would put a
        // null into a field that getters and mappings treat as present.
        this.account = account;
        this.counteragent = counteragent;
        this.counteragentAlternative = counteragentAlternative;
        this.product = product;
        this.productAlternative = productAlternative;
        this.department = department;
        this.conception = conception;
        this.cashFlowCategory = cashFlowCategory;
        this.amount = amount;
        this.sum = sum;
        this.sumNds = sumNds;
    }
}
