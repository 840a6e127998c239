/*
 * Exposes user and discount-card operations as a remote service named users. Creating or updating
 * a user re-encodes the incoming password hash, turns an empty GLN into null, and sets departments
 * on a non-chain server. The user is then validated and is saved, with an event fired, only when
 * validation succeeds. Store and franchise-group users take a separate update path that copies a
 * fixed set of fields onto the stored entity. Two generators produce PINs that do not clash with
 * existing users' PINs.
 */
package resto.web;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.employees.UserValidator;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.systems.EdiSystem;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.front.UserValidationType;
import resto.front.UserWithValidationInfo;
import resto.front.card.DiscountCard;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.RemoteService;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.Exceptions;
import resto.utils.PinCodeGenerator;

@RemoteService(name = "users")
public class UsersService {

    @Op
    public static UserWithValidationInfo createUser(@Arg("user") @NotNull ByValue<User> user) {
        User newUser = user.value();
        // System users cannot be created through this call.
        if (newUser.isSystem()) {
            throw Exceptions.illegalArgument("Cannot create new user %s with 'system' attribute",
                                             user.value());
        }
        // The incoming hash is treated as a SHA-1 hash and re-encoded by encodeSha1 before
        // validation.
        String sha1PasswordHash = newUser.getPasswordHash();
        newUser.setPasswordHash(RestoPasswordEncoder.encodeSha1(sha1PasswordHash));

        filterEmptyStrings(newUser);

        //На филиале сотрудник создается доступным только для своего подразделения
        initUserDepartmentsInRms(newUser);
        // Выдаем внешний PIN.
        newUser.setExternalPin(generateExternalPin());

        // Validation sees the fully prepared user, including the generated external PIN and
        // departments; on failure nothing is saved and the unsaved user is returned with the
        // failure details.
        UserValidationInfo validationInfo = UserValidator.verifyUser(newUser);
        if (validationInfo.getType() == UserValidationType.SUCCESS) {
            // save entity before events are fired
            newUser = EntityUtil.saveEntity(user);
            // The event and the result carry the instance returned by saveEntity, not the incoming
            // value.
            BackEvents.fireUserCreated(newUser);
        }
        return new UserWithValidationInfo(newUser, validationInfo);
    }

    @Op
    public static UserWithValidationInfo updateUser(@Arg("user") @NotNull ByValue<User> user) {
        // The stored entity supplies the old password hash and is the target for the store update
        // path.
        User originalUser = EntityUtil.getOriginalEntity(user);
        assert (originalUser != null);
        User newUser = user.value();

        // An empty hash means the password is unchanged: editing only an email keeps the stored
        // hash, while any other value is re-encoded.
        if (newUser.getPasswordHash().isEmpty()) {
            newUser.setPasswordHash(originalUser.getPasswordHash());
        } else {
            String sha1PasswordHash = newUser.getPasswordHash();
            newUser.setPasswordHash(RestoPasswordEncoder.encodeSha1(sha1PasswordHash));
        }

        filterEmptyStrings(newUser);

        // Store and franchise-group users skip validation; only the listed fields are copied onto
        // the stored entity between updating() and update(), and success is reported directly.
        if (originalUser.isRepresentsStore() || originalUser.isRepresentsFranchiseConnectionGroup()) {
            originalUser.updating();
            //для поставщиков в ресторан могут приходить только эти поля:
            originalUser.setAddress(newUser.getAddress());
            originalUser.setEmail(newUser.getEmail());
            originalUser.setPriceCategory(newUser.getPriceCategory());
            originalUser.setCode(newUser.getCode());
            originalUser.setClient(newUser.isClient());
            originalUser.setUsePriceList(newUser.getUsePriceList());
            originalUser.setDeviationAction(newUser.getDeviationActionRaw());
            originalUser.setPassportInfo(newUser.getPassportInfo());
            originalUser.setPaymentDelay(newUser.getPaymentDelay());
            originalUser.setPaymentWeekday(newUser.getPaymentWeekday());

            originalUser.setDontAllowOperationsWithoutCard(newUser.isDontAllowOperationsWithoutCard());

            originalUser.update();

            BackEvents.fireUserUpdated(newUser);

            return new UserWithValidationInfo(originalUser, new UserValidationInfo(UserValidationType.SUCCESS, null));
        } else if (originalUser.isSystem()) {
            throw Exceptions.illegalArgument("Cannot update 'system' user %s", newUser);
        }

        // Changing or removing the EDI system of a user that had one is refused while orders in
        // the old system are incomplete.
        if (originalUser.getEdiSystem() != null && !Objects.equals(originalUser.getEdiSystem(), newUser.getEdiSystem())) {
            assertNoPendingOrders(originalUser.getEdiSystem(), originalUser);
        }

        //Если пользователь был "неживым" (поставщиком итп) теперь стал сотрудником, выставляем подразделение
        if (!originalUser.isEmployee() && newUser.isEmployee()) {
            initUserDepartmentsInRms(newUser);
        }

        UserValidationInfo validationInfo = UserValidator.verifyUser(newUser);
        if (validationInfo.getType() == UserValidationType.SUCCESS) {
            // save entity before events are fired
            EntityUtil.updateEntity(user);
            BackEvents.fireUserUpdated(newUser);
        }
        return new UserWithValidationInfo(newUser, validationInfo);
    }

    /**
     * Проверка, что у данного поставщика нет непроведенных заказов в указанной EDI системе.
     */
    @Transactional
    private static void assertNoPendingOrders(@NotNull EdiSystem ediSystem, @NotNull User seller) {
        // The displayable error names the system and the number of incomplete orders; for example,
        // three pending orders give a count of 3.
        EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        Collection<EdiOrderDocument> documents = ediDocumentsDao.getOrdersNotComplete(ediSystem, seller);
        if (!documents.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.EdiSystemSwitchingNotAllowed, ediSystem.getName(), documents.size());
        }
    }

    private static void initUserDepartmentsInRms(User newUser) {
        // On a chain server departments stay as sent; otherwise this server's own department
        // becomes the user's assigned, preferred and responsibility department.
        if (ServerInstance.isChain()) {
            return;
        }
        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        final DepartmentEntity thisDepartment = replicationDao.getRmsDepartment(); // подразделение дочернего сервера
        newUser.setAssignedDepartments(Collections.singleton(thisDepartment));
        newUser.setPreferredDepartment(thisDepartment);
        newUser.setResponsibilityDepartments(Collections.singleton(thisDepartment));
    }

    @Op
    public static void updateUsers(@Arg("users") @NotNull List<ByValue<User>> users) {
        // Each user goes through updateUser separately; the results are discarded, and an
        // exception stops the remaining updates.
        users.forEach(UsersService::updateUser);
    }

    @Op
    public static UserValidationInfo setUserDeleted(@Arg("user") @NotNull User user,
                                                    @Arg("deleted") boolean deleted) {
        if (user.isSystem()) {
            throw Exceptions.illegalArgument("Cannot delete 'system' user %s", user);
        }

        // Only restoring is validated; deleting a non-system user proceeds without validation.
        if (!deleted) {
            UserValidationInfo validationInfo = UserValidator.verifyDeletedUser(user);
            if (validationInfo.getType() != UserValidationType.SUCCESS) {
                return validationInfo;
            }
        }

        // The flag is set on the entity with no explicit save call here.
        user.setDeleted(deleted);
        BackEvents.fireUserDeleted(user, deleted);
        return new UserValidationInfo(UserValidationType.SUCCESS);
    }

    @Op
    public static DiscountCard createDiscountCard(@Arg("card") ByValue<DiscountCard> card) {
        // Saved before the event fires, so listeners get the returned instance.
        DiscountCard newCard = EntityUtil.saveEntity(card);
        BackEvents.fireDiscountCardCreated(newCard);
        return newCard;
    }

    @Op
    public static void updateDiscountCard(@Arg("card") ByValue<DiscountCard> card) {
        EntityUtil.updateEntity(card);
        BackEvents.fireDiscountCardUpdated(card.value());
    }

    @Op
    public static void deleteDiscountCard(@Arg("card") DiscountCard card) {
        // Deletion uses markDeleted, while undeleteDiscountCard only clears the flag and fires no
        // event.
        card.markDeleted();
        BackEvents.fireDiscountCardDeleted(card);
    }

    @Op
    public static void deleteDiscountCards(@Arg("cards") List<DiscountCard> cards) {
        // Cards are handled in list order with one event each; an exception stops the loop.
        for (DiscountCard card : cards) {
            card.markDeleted();
            BackEvents.fireDiscountCardDeleted(card);
        }
    }

    @Op
    public static void undeleteDiscountCard(@Arg("card") DiscountCard card) {
        card.setDeleted(false);
    }

    @Op
    public static String generatePinCode() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // PINs from all users, with blanks dropped and duplicates removed, seed the generator.
        List<String> existingPins = RestoServiceLocator.get(EntityManager.class).getAll(User.class).stream()
                .map(User::getPin)
                .filter(pin -> !StringUtils.isEmpty(pin))
                .distinct().collect(Collectors.toList());
        try {
            // The minimum length comes from the cafe setup; a generator failure becomes a
            // displayable message with the original cause attached.
            int minimalPinLength = em.getSingleton(CafeSetup.class).getMinimalPinLength();
            PinCodeGenerator generator = new PinCodeGenerator(existingPins, PinCodeGenerator.WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR, true, minimalPinLength);
            return generator.generatePin();
        } catch (RestoException e) {
            throw DisplayableException.message(RestoServerResources.UnableToGeneratePinCodeErrorMessage).cause(e);
        }
    }

    @Op
    public static String generateExternalPin() {
        final List<String> existingExternalPins = RestoServiceLocator.get(EntityManager.class)
                .getAll(User.class)
                .stream()
                .map(User::getExternalPin)
                .filter(pin -> !StringUtils.isEmpty(pin))
                .distinct().collect(Collectors.toList());
        // External PINs use the full-equality comparator, a minimum length of 4 and a false flag,
        // unlike the partial-equality comparator and true flag in generatePinCode.
        final PinCodeGenerator generator = new PinCodeGenerator(existingExternalPins, PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 4);
        return generator.generatePin();
    }

    private static void filterEmptyStrings(@NotNull User user) {
        // A null or empty GLN is stored as null, so blank and missing values look the same.
        if (StringUtils.isEmpty(user.getGln())) {
            user.setGln(null);
        }
    }
}
