/*
 * Exposes remote operations for client price categories: creating and updating them after a
 * uniqueness check, marking them deleted or restored, and handing out sequential codes. Create and
 * update both run validateCategory before saving; it compares against stored categories through
 * the EntityManager taken from the service locator. Deletion is refused while any user or
 * not-deleted discount card still points at one of the categories, and restoring skips that check.
 * Codes come from an in-memory counter shared by every caller.
 */
package resto.back.pricing;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.employees.dao.UsersDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.User;
import resto.front.card.DiscountCard;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;

@RemoteService(name = "clientPriceCategory")
public class ClientPriceCategoryService {

    /**
     * Starts at 0 when the class loads and is never stored, so the sequence begins again at "0"
     * whenever the class is loaded again; generateNextCode skips values already used as codes.
     */
    static final AtomicLong CODE_COUNTER = new AtomicLong();

    @Op
    public static ClientPriceCategory createCategory(@Arg("category") ByValue<ClientPriceCategory> category) throws DisplayableException {
        validateCategory(category.value());
        return EntityUtil.saveEntity(category);
    }

    @Op
    public static ClientPriceCategory updateCategory(@Arg("category") ByValue<ClientPriceCategory> category) throws DisplayableException {
        validateCategory(category.value());
        return EntityUtil.updateEntity(category);
    }

    @Op
    public static void setCategoriesDeleted(@Arg("categories") Collection<ClientPriceCategory> categories, @Arg("deleted") boolean deleted) throws DisplayableException {
        // validate
        if(deleted) {
            // The check runs before any flag is touched, so if it throws, none of the categories
            // change.
            validateCategoriesBeforeDeletion(categories);
        }

        for (ClientPriceCategory category : categories) {
            // Only sets the flag on the passed objects; this method makes no save call of its own.
            category.setDeleted(deleted);
        }
    }

    private static void validateCategoriesBeforeDeletion(Collection<ClientPriceCategory> categories) throws DisplayableException {
        UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
        // Matches users whose price category is non-null and one of those being deleted; users
        // with no category never block deletion.
        Collection<User> users = usersDao.getBy(Predicates.compose(Predicates.and(Predicates.<ClientPriceCategory>notNull(),
                Predicates.in(categories)), User.PRICE_CATEGORY_FUNCTION));
        if (!users.isEmpty()) {
            // Names of all blocking users are joined with ", ", e.g. "Ann, Bob", into the
            // localized message.
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.LINKED_USERS_EXIST),
                    Joiner.on(", ").join(Iterables.transform(users, User.FUNCTION_NAME))));
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only cards that are not deleted are looked at, so already deleted cards never block
        // removal.
        Iterable<DiscountCard> cards = em.getAllNotDeletedCopy(DiscountCard.class);
        cards = Iterables.filter(cards, Predicates.compose(
                Predicates.and(Predicates.<ClientPriceCategory>notNull(), Predicates.in(categories)),
                DiscountCard.PRICE_CATEGORY_FUNCTION));
        if (!Iterables.isEmpty(cards)) {
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerResources.LINKED_CARDS_EXIST),
                    Joiner.on(", ").join(Iterables.transform(cards, DiscountCard.FUNCTION_NAME))));
        }
    }

    @Op
    public static String generateNextCode() {
        Collection<String> usedCodes = new HashSet<String>();
        for (final ClientPriceCategory it : RestoServiceLocator.get(EntityManager.class).getAll(ClientPriceCategory.class)) {
            usedCodes.add(it.getCode());
        }
        // getAndIncrement returns the value before the increment; values already used as codes
        // are skipped, and concurrent callers always get distinct values.
        String code;
        do {
            code = Long.toString(CODE_COUNTER.getAndIncrement());
        } while (usedCodes.contains(code));
        return code;
    }

    private static void validateCategory(@NotNull ClientPriceCategory category) throws DisplayableException {
        final EntityManager manager = RestoServiceLocator.get(EntityManager.class);

        // при изменении наименование или кода проверяем уникальность
        final ClientPriceCategory oldPriceCategory = manager.get(ClientPriceCategory.class, category.getId());

        // The scan is skipped only when a stored copy exists and both code and name are unchanged;
        // a category with no stored copy is always checked.
        if (oldPriceCategory == null || !oldPriceCategory.getCode().equals(category.getCode())
                || !oldPriceCategory.getName().equals(category.getName())) {

            for (final ClientPriceCategory it : manager.getAll(ClientPriceCategory.class)) {
                // The category's own stored copy is skipped by id; code is compared before name,
                // so when both clash only the code error is reported.
                if (!it.getId().equals(category.getId())) {
                    if (it.getCode().equals(category.getCode())) {
                        throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.CODE_NOT_UNIQUE), category.getCode()));
                    }
                    if (it.getName().equals(category.getName())) {
                        throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NAME_NOT_UNIQUE), category.getName()));
                    }
                }
            }
        }
    }
}
