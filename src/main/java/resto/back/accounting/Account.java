/*
 * Persisted chart-of-accounts entry. It holds a type, an optional parent of the same type, a code,
 * a description, system and custom-transaction flags, start-balance data, and the users and roles
 * responsible for the account. The public constructors save the new account at once. Before
 * saving, they derive the system and custom-transaction flags from whether the type is
 * INVENTORY_ASSETS. Most setters wrap the change in updating() before and update() after.
 * setSystemAccount and setCustomTransactionsAllowed assign directly. The static Guava Functions
 * map accounts to their type, type group or code for use in collection transforms.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.front.User;
import resto.localization.LocalizedMessages;
import resto.utils.DateUtils;
import resto.utils.WithCode;

/**
 * Счет
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Account extends LocalizableNamePersistedEntity implements SubjectOfResponsibility, WithCode {
    /**
     * Stateless, so one shared instance can be used anywhere. It fails with a NullPointerException
     * on a null account.
     */
    public static final Function<Account, AccountType> FUNCTION_TYPE = new Function<Account, AccountType>() {
        @Override
        public AccountType apply(Account account) {
            return account.getType();
        }
    };

    /**
     * Delegates to groupOf, which reads the group from the account's type.
     */
    public static final Function<Account, AccountTypeGroup> FUNCTION_TYPE_GROUP = new Function<Account, AccountTypeGroup>() {
        @Override
        public AccountTypeGroup apply(Account account) {
            return groupOf(account);
        }
    };

    /**
     * May yield null, since getCode is nullable and setCode accepts any value.
     */
    public static final Function<Account, String> FUNCTION_CODE = new Function<Account, String>() {
        @Override
        public String apply(Account account) {
            return account.getCode();
        }
    };

    /**
     * Тип счета
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AccountType type;

    /**
     * Родительский счет
     */
    @Updatable
    @DefaultNull
    private Account parent;

    /**
     * Код счета (любой)
     */
    @Updatable
    @DefaultString("")
    private String code = "";

    /**
     * Описание
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private String description;

    /**
     * Признак системного счета
     */
    @DefaultBool(false)
    private boolean systemAccount;

    /**
     * Разрешено ли делать custom-транзакции на этом счете?
     * Для "Запасы системные" проверяем это явно
     */
    @DefaultBool(true)
    private boolean customTransactionsAllowed = true;

    /**
     * Дата начального остатка.
     */
    @DefaultNull
    private Date startBalanceDate;

    /**
     * Начальный остаток.
     */
    @DefaultNull
    private BigDecimal startBalanceSum;

    /**
     * Id транзакции с начальным остатком.
     */
    @DefaultNull
    private Guid startBalanceTransactionId;

    /**
     * Пользователи, ответственные за счет
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<User> responsibleUsers = Sets.newHashSet();

    /**
     * Роли, ответственные за счет
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Role> responsibleRoles = Sets.newHashSet();

    /**
     * For the persistence layer only. Type and description stay null until they are loaded, and
     * nothing is saved.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Account() {
        type = null;
        description = null;
    }

    public Account(Guid id, AccountType type, String code, String name, String description) {
        // The public constructors always pass save = true, so creating an account persists it.
        this(id, type, code, name, description, true);
    }

    public Account(Guid id, AccountType type, String name) {
        // Code and description become empty strings.
        this(id, type, "", name, "", true);
    }

    /**
     * The name comes from a localized resource instead of a literal string.
     */
    public Account(Guid id, LocalizedMessages resourceId, AccountType type, String code, String description) {
        this(id, resourceId, type, code, description, true);
    }

    protected Account(Guid id, @org.jetbrains.annotations.NotNull AccountType type,
                      String code, String name, @org.jetbrains.annotations.NotNull String description, boolean save) {
        super(id, name);
        this.type = type;
        this.code = code;
        this.description = description;
        // Overrides the field initializer. INVENTORY_ASSETS gives custom transactions false and
        // system true. Every other type gives true and false.
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;
        // Saving happens last, so the stored state includes the derived flags.
        if (save) {
            save();
        }
    }

    protected Account(Guid id, LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull AccountType type,
                      String code, @org.jetbrains.annotations.NotNull String description, boolean save) {
        // Same as the name-based constructor, except that the name is taken from resourceId.
        super(id, resourceId);
        this.type = type;
        this.code = code;
        this.description = description;
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;
        if (save) {
            save();
        }
    }

    /**
     * Возвращает описание
     *
     * @return Описание
     */
    @org.jetbrains.annotations.NotNull
    public String getDescription() {
        return description;
    }

    /**
     * Устанавливает описание
     *
     * @param description Описание
     */
    public void setDescription(@org.jetbrains.annotations.NotNull String description) {
        // updating() must come before the assignment and update() after it. Other setters keep the
        // same order.
        updating();
        this.description = description;
        update();
    }

    /**
     * Является ли счет запасом.
     *
     * @return {@code true}, если является, иначе {@code false}
     */
    public boolean isStore() {
        // Always false here. The method is public and non-final, so a subclass can override it.
        return false;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }

    /**
     * Возвращает тип счета
     *
     * @return Тип счета
     */
    @org.jetbrains.annotations.NotNull
    public AccountType getType() {
        return type;
    }

    /**
     * Устанавливает родительский счет
     *
     * @param parent Счет
     */
    public void setParent(Account parent) {
        // A null parent is allowed and clears the link. Otherwise the parent's type must equal
        // this account's type. A mismatch throws before any state changes.
        boolean isSameAccountTypes = parent == null || parent.getType() == getType();
        if (!isSameAccountTypes) {
            throw RestoException.format("Parent account should be the same type as child. Child type: %s, parent type: %s", getType(), parent.getType());
        }
        updating();
        this.parent = parent;
        update();
    }

    /**
     * Возвращает родительский счет
     *
     * <p>Если родительский счет не назначен, то возвращается {@code null}</p>
     *
     * @return Родительский счет
     */
    public Account getParent() {
        return parent;
    }

    /**
     * Устанавливает признак системного счета.
     *
     * @param systemAccount {@code true} счет является системным, иначе {@code false}
     */
    public void setSystemAccount(boolean systemAccount) {
        // An account whose type is a system type cannot be marked non-system. Setting true is
        // always accepted, and accounts of other types accept either value.
        if (type.isSystemType() && !systemAccount) {
            throw RestoException.format("Non-system accounts can't have system type");
        }
        this.systemAccount = systemAccount;
    }

    /**
     * Возвращает признак является ли счет системным.
     *
     * @return {@code true} счет является системным, иначе {@code false}
     */
    public boolean isSystemAccount() {
        return systemAccount;
    }

    /**
     * Возвращает признак того, разрешены ли транзакции пользователя на этом счёте
     *
     * @return {@code true}, если разрешены, иначе {@code false}
     */
    public boolean isCustomTransactionsAllowed() {
        return customTransactionsAllowed;
    }

    /**
     * Устанавливает признак возможности произвольных транзакций на данный счёт
     *
     * @param customTransactionsAllowed {@code true}, если возможны, иначе {@code false}
     */
    public void setCustomTransactionsAllowed(boolean customTransactionsAllowed) {
        this.customTransactionsAllowed = customTransactionsAllowed;
    }

    /**
     * Дата начального остатка.
     */
    public Date getStartBalanceDate() {
        return startBalanceDate;
    }

    public void setStartBalanceDate(Date date) {
        updating();
        // The date is stored through DateUtils.copyDate inside the updating()/update() pair.
        startBalanceDate = DateUtils.copyDate(date);
        update();
    }

    /**
     * Начальный остаток.
     */
    public BigDecimal getStartBalanceSum() {
        return startBalanceSum;
    }

    public void setStartBalanceSum(BigDecimal sum) {
        updating();
        // Null is accepted and stored, matching the DefaultNull mapping.
        startBalanceSum = sum;
        update();
    }

    /**
     * Id транзакции с начальным остатком.
     */
    public Guid getStartBalanceTransactionId() {
        return startBalanceTransactionId;
    }

    public void setStartBalanceTransactionId(@Nullable Guid id) {
        updating();
        // Passing null clears the link to the start-balance transaction.
        startBalanceTransactionId = id;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<User> getResponsibleUsers() {
        // Returns the field's own set. Changes made through it bypass updating() and update().
        return responsibleUsers;
    }

    @Override
    public void addResponsibleUser(User user) {
        updating();
        // A user who is already present is not added twice, but update() still runs.
        responsibleUsers.add(user);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Set<Role> getResponsibleRoles() {
        return responsibleRoles;
    }

    public void addResponsibleRole(Role role) {
        updating();
        // A duplicate role is ignored by the set, and the update bracket still runs.
        responsibleRoles.add(role);
        update();
    }

    private static AccountTypeGroup groupOf(Account account) {
        // The group is always derived from the account type; it is not stored on the account.
        return account.getType().getGroup();
    }
}
