/*
 * Defines a cash flow category entity: a code, a localizable name from the base entity, an
 * optional parent that places it in a tree, and a cash flow type. The class annotation marks it as
 * a cached root entity loaded through PersistedEntityLoader. validate checks only that the
 * category's type matches its direct parent's type. Code and name uniqueness, parent cycles and
 * copying a type down to children are handled by CashFlowService, so the setters here enforce none
 * of these rules.
 */
package resto.back.accounting;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Класс, представляющий категорию ДДС
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CashFlowCategory extends LocalizableNamePersistedEntity implements Validatable {

    /**
     * Resource ids of the predefined categories' names. Every one except the gain id is also the
     * argument its matching ID_ constant below is built from, so each pair has to change together.
     */
    public final static String RESID_CASH_FLOW_CATEGORY_GAIN                           = "CashFlowCategory_Gain";
    public final static String RESID_CASH_FLOW_CATEGORY_RENT                           = "CashFlowCategory_Rent";
    public final static String RESID_CASH_FLOW_CATEGORY_INVOICES                       = "CashFlowCategory_Invoices";
    public final static String RESID_CASH_FLOW_CATEGORY_INTERNAL_TRANSFERS             = "CashFlowCategory_InternalTransafers";
    public final static String RESID_CASH_FLOW_CATEGORY_SALARY                         = "CashFlowCategory_Salary";
    public static final String RESID_CASH_FLOW_CATEGORY_SUPPLIERS_ADVANCE_PAYMENT      = "CashFlowCategory_SuppliersAdvancePayment";
    public static final String RESID_CASH_FLOW_CATEGORY_MONEY_GIVEN_ON_ACCOUNT        = "CashFlowCategory_MoneyGivenOnAccount";
    public static final String RESID_CASH_FLOW_CATEGORY_PREPAY                         = "CashFlowCategory_Prepay";

    /**
     * Стандартные группы категорий ДДС
     */
    public final static Guid ID_CASH_FLOW_CATEGORY_GAIN                           = PredefinedGuids.CASHFLOW_CATEGORY_GAIN_GUID.getId();
    /**
     * The gain id comes from PredefinedGuids. Each of these ids instead comes from Guid.named
     * applied to the resource id string declared above it, so editing one of those strings also
     * changes the argument its id is built from.
     */
    public final static Guid ID_CASH_FLOW_CATEGORY_RENT                           = Guid.named(RESID_CASH_FLOW_CATEGORY_RENT);
    public final static Guid ID_CASH_FLOW_CATEGORY_INVOICES                       = Guid.named(RESID_CASH_FLOW_CATEGORY_INVOICES);
    public final static Guid ID_CASH_FLOW_CATEGORY_INTERNAL_TRANSFERS             = Guid.named(RESID_CASH_FLOW_CATEGORY_INTERNAL_TRANSFERS);
    public final static Guid ID_CASH_FLOW_CATEGORY_SALARY                         = Guid.named(RESID_CASH_FLOW_CATEGORY_SALARY);
    public static final Guid ID_CASH_FLOW_CATEGORY_SUPPLIERS_ADVANCE_PAYMENT      = Guid.named(RESID_CASH_FLOW_CATEGORY_SUPPLIERS_ADVANCE_PAYMENT);
    public static final Guid ID_CASH_FLOW_CATEGORY_MONEY_GIVEN_ON_ACCOUNT        = Guid.named(RESID_CASH_FLOW_CATEGORY_MONEY_GIVEN_ON_ACCOUNT);
    public static final Guid ID_CASH_FLOW_CATEGORY_PREPAY                         = Guid.named(RESID_CASH_FLOW_CATEGORY_PREPAY);

    /**
     * Код
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;

    /**
     * Родительская категория
     */
    @Updatable
    @Nullable
    @DefaultNull
    private CashFlowCategory parentCategory;

    /**
     * Тип категории
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashFlowType type;

    /**
     * Конструктор без аргументов
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashFlowCategory(){
        // Both required fields start as null here, so getCode and getType return null until
        // setCode and setType assign them.
        code = null;
        type = null;
    }

    /**
     * Конструктор, принимающий наименование
     * @param id идентификатор
     * @param code код
     * @param name наименование
     * @param parentCategory родительская категория
     * @param type тип категории
     */
    public CashFlowCategory(final Guid id, @org.jetbrains.annotations.NotNull final String code,
                            @org.jetbrains.annotations.NotNull final String name,
                            @Nullable final CashFlowCategory parentCategory,
                            @org.jetbrains.annotations.NotNull final CashFlowType type) {
        // The name goes to the base entity as plain text. No argument is checked, so a type that
        // differs from the parent's type is reported only by validate.
        super(id, name);
        this.code = code;
        this.parentCategory = parentCategory;
        this.type = type;
    }
    /**
     * Конструктор, принимающий ресурс наименования
     * @param id идентификатор
     * @param resourceId дефолтный ресурс наименования
     * @param code код
     * @param parentCategory родительская категория
     * @param type тип категории
     */
    public CashFlowCategory(final Guid id, final LocalizedMessages resourceId,
                            @org.jetbrains.annotations.NotNull final String code,
                            @Nullable final CashFlowCategory parentCategory,
                            @org.jetbrains.annotations.NotNull final CashFlowType type) {
        // Same as the constructor above, except the base entity receives a LocalizedMessages
        // resource instead of a literal name.
        super(id, resourceId);
        this.code = code;
        this.parentCategory = parentCategory;
        this.type = type;
    }

    /**
     * Конструктор генерящий ид сам
     * @param code код
     * @param name наименование
     * @param parentCategory родительская категория
     * @param type тип категории
     */
    public CashFlowCategory(@org.jetbrains.annotations.NotNull final String code,
                            @org.jetbrains.annotations.NotNull final String name,
                            @Nullable final CashFlowCategory parentCategory,
                            @org.jetbrains.annotations.NotNull final CashFlowType type){
        // Takes a new id from Guid.next() and delegates, so every call creates a distinct category
        // even with an equal code and name. Such duplicates are rejected only by CashFlowService
        // validation.
        this(Guid.next(), code, name, parentCategory, type);
    }

    /**
     * Валидация
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Compares only the direct parent, by reference with !=, and a root category with a null
        // parent always passes. Example: a parent of type X and this category of type Y add
        // exactly one error. Grandparents are not examined.
        if(parentCategory != null && type != parentCategory.getType()){
            info.error("Type differs from parent category type");
        }
    }

    /**
     * Получить код
     */
    @org.jetbrains.annotations.NotNull
    public String getCode(){
        return code;
    }

    /**
     * Установить код
     */
    public void setCode(@org.jetbrains.annotations.NotNull final String code) {
        // Assigns without any uniqueness check; CashFlowService.validateCashFlowCategory rejects a
        // code already used by another category.
        this.code = code;
    }

    /**
     * Узнать категорию отца
     */
    @Nullable
    public CashFlowCategory getParentCategory(){
        return parentCategory;
    }

    /**
     * Установить категорию отца
     */
    public void setParentCategory(@Nullable final CashFlowCategory parentCategory) {
        // No cycle check happens here. CashFlowService walks the parent chain for cycles when the
        // parent differs from the stored one.
        this.parentCategory = parentCategory;
    }

    /**
     * Узнать тип категории
     */
    @org.jetbrains.annotations.NotNull
    public CashFlowType getType(){
        return type;
    }

    /**
     * Установить тип категории
     */
    public void setType(@org.jetbrains.annotations.NotNull final CashFlowType type) {
        // Children keep their old type. During an update, CashFlowService.updateChildCashFlowTypes
        // copies the new type to direct children.
        this.type = type;
    }
}
