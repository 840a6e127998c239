/*
 * Exposes static remote operations for cash flow categories (create, update, flag as deleted) and
 * decides which accounts count for cash flow. Create and update both run validateCashFlowCategory
 * before saving. It loads every category from the EntityManager and requires a non-empty, unique
 * code and name. For a new category, or one whose parent changed, it also requires a parent chain
 * without cycles. Update additionally copies the category's type onto its direct children before
 * the entity itself is updated. Failures are thrown as DisplayableException carrying
 * RestoServerErrors messages.
 */
package resto.back.accounting;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;

/**
 * Сервис для управления движением денежных средств
 */
@RemoteService(name = "CashFlowService")
public class CashFlowService {
    /**
     * Предикат для проверки аккаунта на ликвидность
     */
    public static final Predicate<Account> PREDICATE_IS_CASH_FLOW_ACCOUNT = new Predicate<Account>() {
        @Override
        public boolean apply(Account account) {
            // Delegates to isCashFlowAccount so the check can be used wherever a Guava Predicate
            // filters accounts.
            return CashFlowService.isCashFlowAccount(account);
        }
    };

    /**
     * Не используется
     */
    private CashFlowService(){

    }

    /**
     * Создание нового типа статьи
     * @param categoryByValue тип статьи ДДС
     */
    @Op
    @NotNull
    public static CashFlowCategory createCashFlowCategory(@Arg("categoryByValue") @NotNull final ByValue<CashFlowCategory> categoryByValue){
        final CashFlowCategory category = categoryByValue.value();

        // Validation runs on the unwrapped value first, so an invalid category throws and
        // saveEntity is never called.
        validateCashFlowCategory(category);

        CashFlowCategory addedCategory = EntityUtil.saveEntity(categoryByValue);

        return addedCategory;
    }

    /**
     * Изменение типа статьи
     * @param categoryByValue тип статьи ДДС
     */
    @Op
    @NotNull
    public static CashFlowCategory updateCashFlowCategory(@Arg("categoryByValue")@NotNull ByValue<CashFlowCategory> categoryByValue) {
        final CashFlowCategory category = categoryByValue.value();

        validateCashFlowCategory(category);
        // Children are retyped before the parent itself is updated. Only direct children with a
        // matching parent id are changed; grandchildren keep their type.
        updateChildCashFlowTypes(categoryByValue.value());

        CashFlowCategory updatedCategory = EntityUtil.updateEntity(categoryByValue);

        return updatedCategory;
    }

    /**
     * Установить признак видимости
     * @param categories категории статей ДДС
     * @param deleted признак видимости
     */
    @Op
    public static void setCashFlowCategoriesDeleted(@Arg("categories") @NotNull final Collection<CashFlowCategory> categories,
                                                    @Arg("deleted") final boolean deleted){
        // Only sets the flag on each given instance; no save or update call is made here.
        for (CashFlowCategory category: categories) {
            category.setDeleted(deleted);
        }
    }

    /**
     * Обновить тип всех дочерних категорий
     * @param category родительская категория
     */
    private static void updateChildCashFlowTypes(@NotNull final CashFlowCategory category){
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<CashFlowCategory> cashFlowCategories = entityManager.getAll(CashFlowCategory.class);

        for (CashFlowCategory childCategory : cashFlowCategories) {

            // Matches by parent id rather than by reference, so a child whose loaded parent is a
            // different instance with the same id is still found. Children already of the right
            // type are skipped.
            if (childCategory.getParentCategory() != null
                && childCategory.getParentCategory().getId().equals(category.getId())
                && childCategory.getType() != category.getType()) {
                childCategory.updating();
                childCategory.setType(category.getType());
                childCategory.update();
            }
        }
    }

    /**
     * Валидировать категорию
     * @param categoryToCheck тип статьи ДДС
     *
     * DisplayableException throws
     */
    private static void validateCashFlowCategory(@NotNull final CashFlowCategory categoryToCheck) throws DisplayableException {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<CashFlowCategory> cashFlowCategories = entityManager.getAll(CashFlowCategory.class);

        // The empty checks run before the uniqueness scan, so a category missing both code and
        // name fails with the code error.
        if(Strings.isNullOrEmpty(categoryToCheck.getCode())){
            throw DisplayableException.error(RestoServerErrors.CashFlowService_code_is_not_set);
        }

        if(Strings.isNullOrEmpty(categoryToCheck.getName())){
            throw DisplayableException.error(RestoServerErrors.CashFlowService_name_is_not_set);
        }

        for (CashFlowCategory category : cashFlowCategories) {
            // The category's own stored copy is skipped by id, so an update that keeps its code
            // and name does not collide with itself. Deleted categories are still compared and
            // only change which message is thrown.
            if(!Objects.equal(categoryToCheck.getId(), category.getId())){
                // Only the first conflict in iteration order is reported, and for that category a
                // match on both fields takes precedence over the single-field messages. Example:
                // another category with the same name but a different code gives the name error.
                if(Objects.equal(categoryToCheck.getName(), category.getName()) && Objects.equal(categoryToCheck.getCode(), category.getCode())){
                    if(!category.isDeleted()){
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_category_with_code_and_name_exists);
                    } else {
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_code_and_name_exists);
                    }
                } else if(Objects.equal(categoryToCheck.getName(), category.getName())){
                    if(!category.isDeleted()){
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_category_with_name_exists);
                    } else {
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_name_exists);
                    }
                } else if(Objects.equal(categoryToCheck.getCode(), category.getCode())){
                    if(!category.isDeleted()){
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_category_with_code_exists);
                    } else {
                        throw DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_code_exists);
                    }
                }
            }
        }

        //Для обновления проверим на цикл только в том случае, если поменяли родителя.
        CashFlowCategory originalCategory = entityManager.get(CashFlowCategory.class, categoryToCheck.getId());
        // If no stored category has this id, this is a create and the chain is always checked. An
        // update that keeps an equal parent per Objects.equal skips the walk.
        if(originalCategory == null || !Objects.equal(categoryToCheck.getParentCategory(), originalCategory.getParentCategory())) {
            validateForCyclicDependencies(categoryToCheck);
        }
    }

    /**
     * Поиск цикла в цепочке родителей методом быстрого и медленного указателей
     */
    private static void validateForCyclicDependencies(final CashFlowCategory categoryToCheck) throws DisplayableException {
        // Floyd-style walk: fast starts one step ahead of slow and advances two parents per round
        // while slow advances one. A loop makes them meet, while a null parent ends the walk
        // without error. A category that is its own parent fails on the first comparison.
        CashFlowCategory fastPointer = categoryToCheck.getParentCategory();
        CashFlowCategory slowPointer = categoryToCheck;

        while (fastPointer != null){
            assert slowPointer != null;
            if(Objects.equal(fastPointer.getId(), slowPointer.getId())){
                throw DisplayableException.error(RestoServerErrors.CashFlowService_cyclic_dependency_found);
            }

            // Any parent whose id equals the checked category's id is replaced by the in-memory
            // categoryToCheck, so the walk follows the new parent rather than the stored one.
            // Example: A gets new parent B, whose stored parent is A. With fast=B and slow=A, B's
            // parent is swapped for the edited A, which matches slow and raises the cyclic error.
            fastPointer = getSecondIfIdEquals(fastPointer.getParentCategory(), categoryToCheck);
            // Returning on null here avoids calling getParentCategory on null in the second step
            // of the round.
            if(fastPointer == null){
                return;
            } else if(Objects.equal(fastPointer.getId(), slowPointer.getId())){
                throw DisplayableException.error(RestoServerErrors.CashFlowService_cyclic_dependency_found);
            }

            fastPointer = getSecondIfIdEquals(fastPointer.getParentCategory(), categoryToCheck);
            // Slow trails fast along the same chain, which was non-null up to this point, so slow
            // is not null on the next round.
            slowPointer = getSecondIfIdEquals(slowPointer.getParentCategory(), categoryToCheck);
        }
    }

    /**
     * Сравнить по гуиду, и если они равны вернуть второй аргумент, иначе первый
     * @param first первая категория, по которой проверяем на нуль
     * @param second вторая, по которой сравниваем
     * @return категорию
     */
    @Nullable
    private static CashFlowCategory getSecondIfIdEquals(@Nullable final CashFlowCategory first,
                                                        @NotNull final CashFlowCategory second){
        if(first == null){
            return null;
        } else if(Objects.equal(first.getId(), second.getId())){
            return second;
        } else {
            return first;
        }
    }

    /**
     * Проверить аккаунт на тип - наличка или спецсчет
     * @param account аккаунт
     * @return признак кассовости
     */
    public static boolean isCashFlowAccount(final Account account){
        // Because of short-circuit evaluation, CafeSetup.getCafe() is consulted only for accounts
        // whose type is not CASH. The other two accounts are matched by equals against the current
        // cafe's chart of accounts.
        return account.getType() == AccountType.CASH
                || account.equals(CafeSetup.getCafe().getChartOfAccounts().getSuppliersAdvancePaymentAccount())
                || account.equals(CafeSetup.getCafe().getChartOfAccounts().getMoneyGivenOnAccount());
    }
}
