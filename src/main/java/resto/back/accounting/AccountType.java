/*
 * Lists the fixed kinds of accounts. Each one is tagged with the counteragent kind it tracks, its
 * balance-sheet group and a system-type flag, and the code derives from these whether the type
 * carries a debit or a credit balance. A static block runs that check for every constant at class
 * load, so a constant with no rule stops the enum from initializing.
 */
package resto.back.accounting;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AccountType implements LocalizableName {
    /*
       При добавлении новых типов счетов, следует учитывать
       относится ли он к группе счетов с дебитовым или с кредитовым характером,
       и при необходимости добавить его в isDebitAccount
     */
    /** activity */
    CASH("Денежные средства", CounteragentType.NONE, AccountTypeGroup.ASSETS),
    ACCOUNTS_RECEIVABLE("Задолженность покупателей", CounteragentType.SUPPLIER, AccountTypeGroup.ASSETS),
    DEBTS_OF_EMPLOYEES("Задолженность сотрудников", CounteragentType.EMPLOYEE, AccountTypeGroup.ASSETS),
    CURRENT_ASSET("Текущие активы", CounteragentType.NONE, AccountTypeGroup.ASSETS),
    OTHER_CURRENT_ASSET("Основные средства", CounteragentType.NONE, AccountTypeGroup.ASSETS),
    /**
     * The only constant built with the four-argument constructor, so the only one for which
     * isSystemType returns true.
     */
    INVENTORY_ASSETS("Складские запасы", CounteragentType.NONE, AccountTypeGroup.ASSETS, true),

    /** passivity */
    EMPLOYEES_LIABILITY("Расчеты с сотрудниками", CounteragentType.EMPLOYEE, AccountTypeGroup.LIABILITIES), // Сотрудникам
    ACCOUNTS_PAYABLE("Расчеты с поставщиками", CounteragentType.SUPPLIER, AccountTypeGroup.LIABILITIES),
    CLIENTS_LIABILITY("Расчеты с гостями", CounteragentType.CLIENT, AccountTypeGroup.LIABILITIES),
    OTHER_CURRENT_LIABILITY("Прочие текущие обязательства", CounteragentType.NONE, AccountTypeGroup.LIABILITIES),
    LONG_TERM_LIABILITY("Долгосрочные обязательства", CounteragentType.NONE, AccountTypeGroup.LIABILITIES),
    EQUITY("Капитал", CounteragentType.NONE, AccountTypeGroup.EQUITY),

    /** income and expenses */
    COST_OF_GOODS_SOLD("Прямые издержки (себестоимость)", CounteragentType.NONE, AccountTypeGroup.INCOME_EXPENSES),
    INCOME("Доходы", CounteragentType.NONE, AccountTypeGroup.INCOME_EXPENSES),
    EXPENSES("Расходы", CounteragentType.NONE, AccountTypeGroup.INCOME_EXPENSES),
    OTHER_INCOME("Прочие доходы", CounteragentType.NONE, AccountTypeGroup.INCOME_EXPENSES),
    OTHER_EXPENSES("Прочие расходы", CounteragentType.NONE, AccountTypeGroup.INCOME_EXPENSES),;

    private final CounteragentType counteragentType;
    private final AccountTypeGroup group;
    private final boolean systemType;

    /**
     * Three-argument form used by every other constant; it marks the type as not a system type.
     */
    AccountType(String name, CounteragentType counteragentType, AccountTypeGroup group) {
        this(name, counteragentType, group, false);
    }

    AccountType(String name, CounteragentType counteragentType, AccountTypeGroup group, boolean systemType) {
        this.systemType = systemType;
        this.counteragentType = counteragentType;
        this.group = group;
    }

    public AccountTypeGroup getGroup() {
        return group;
    }

    public CounteragentType getCounteragentType() {
        return counteragentType;
    }

    public boolean isSystemType() {
        return systemType;
    }

    /**
     * Assets are debit, and liabilities and equity are credit, by group alone. Income/expense
     * types are decided per constant: EXPENSES gives true and OTHER_INCOME gives false. An
     * income/expense constant not listed here throws.
     */
    public boolean isDebitAccount() {
        switch (getGroup()) {
            case ASSETS:
                return true;
            case LIABILITIES:
            case EQUITY:
                return false;
            case INCOME_EXPENSES:
                switch (this) {
                    case COST_OF_GOODS_SOLD:
                    case EXPENSES:
                    case OTHER_EXPENSES:
                        return true; //дебитовые
                    case INCOME:
                    case OTHER_INCOME:
                        return false; //кредитовые
                    default:
                        throw new AssertionError("Rules not defined for income/expenses type: " + this);
                }
        }
        // Reached only by a group that has no case above.
        throw new AssertionError("Rules not defined for type group: " + getGroup());
    }

    static {
        //гарантируем что все типы учтены для определения типа
        for (AccountType type : values()) {
            // The result is discarded; the call exists to throw AssertionError during class
            // initialization if any constant lacks a rule. The error is thrown explicitly rather
            // than by assert, so it fires whether or not assertions are enabled.
            type.isDebitAccount();
        }
    }
}
