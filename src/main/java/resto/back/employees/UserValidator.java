/*
 * Checks a User for field rules and uniqueness before it is saved, returning a UserValidationInfo
 * that carries the first failure or SUCCESS. The user list, the corporation-wide PIN flag, the
 * minimum PIN length and user names are loaded lazily and then kept for the life of the validator
 * instance. Because of this, one instance validates many users against a single snapshot, while
 * the static helpers create a fresh instance and read current data on each call. checkActiveUsers
 * calls verifyUser from a parallel stream, so the lazy getters are synchronized and names are
 * cached in a concurrent map.
 */
package resto.back.employees;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.employees.dao.UsersDao;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.edi.GlnHelper;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.front.UserValidationType;
import resto.front.card.Card;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.PinCodeComparatorResult;
import resto.utils.PinCodeGenerator;

/**
 * Валидация пользователей: длина ПИН-кода, дата рождения, GLN, а также уникальность
 * ПИН-кода, имени, кода, логина и номера карты среди остальных пользователей.
 */
public class UserValidator {
    /**
     * Snapshot of all users, deleted ones included, copied from the EntityManager on first use and
     * never refreshed.
     */
    private List<User> allUsers;

    /**
     * Derived once from allUsers by dropping deleted users.
     */
    private List<User> allNotDeletedUsers;
    /**
     * Boxed so that null means the property has not been read yet.
     */
    private Boolean pinMustBeCorporationUnique;
    private Integer minPinLength;
    /**
     * Concurrent because getUserName is called from parallel stream threads in checkActiveUsers.
     */
    private final ConcurrentMap<User, String> userNames = Maps.newConcurrentMap();

    /**
     * Synchronized on the instance so that parallel callers trigger only one load.
     */
    private synchronized List<User> getAllUsers () {
        if (allUsers == null) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            allUsers = em.getAllCopy(User.class);
        }
        return allUsers;
    }

    private synchronized List<User> getAllNotDeletedUsers () {
        if (allNotDeletedUsers == null) {
            // Calls the synchronized getAllUsers while holding the same monitor, which works
            // because Java locks are reentrant.
            final List<User> users = getAllUsers();
            allNotDeletedUsers = users.stream()
                    .filter(u -> !u.isDeleted())
                    .collect(Collectors.toList());
        }

        return allNotDeletedUsers;
    }

    private synchronized boolean isPinMustBeCorporationUniquePropertyOn() {
        if (pinMustBeCorporationUnique == null) {
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

            pinMustBeCorporationUnique = restoProperties.pinMustBeCorporationUnique();
        }

        return pinMustBeCorporationUnique;
    }

    private synchronized int getMinPinLength() {
        if (minPinLength == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            // Read from the CafeSetup singleton once and reused for every user this instance
            // validates.
            minPinLength = em.getSingleton(CafeSetup.class).getMinimalPinLength();
        }

        return minPinLength;
    }

    /**
     * Memoizes user.getName() per user, since the uniqueness loop reads every other user's name
     * for each validated user.
     */
    private String getUserName(User user) {
        String userName = userNames.get(user);

        if (userName == null) {
            userName = user.getName();
            userNames.put(user, userName);
        }

        return userName;
    }

    /**
     * Проверяет пользователя, ничего с ним не делая
     * @return UserValidationInfo с результатом проверки
     */
    @NotNull
    public UserValidationInfo verifyUser(@NotNull User user, boolean skipIfDeleted) {
        // With skipIfDeleted, a deleted user passes without any check, including the checks
        // against other users.
        if(skipIfDeleted && user.isDeleted()) {
            return new UserValidationInfo(UserValidationType.SUCCESS);
        }

        // The checks run in a fixed order, and the first one that fails decides the result, so an
        // employee with no main role is reported before any PIN problem.
        if(user.isEmployee() && user.getMainRole() == null) {
            return new UserValidationInfo(UserValidationType.EMPLOYEE_MAIN_ROLE_IS_NULL,
                    String.format(LocalizationUtil.getMessage(RestoServerResources.EmployeeMainRoleIsNullErrorMessage), getUserName(user)));
        }

        int minimalPinLength = getMinPinLength();

        String userPin = user.getPin();

        // A blank or missing PIN skips the length check. With a minimum of 4, the PIN 123 fails,
        // while an empty PIN passes.
        if(StringUtils.hasText(userPin) && userPin.length() < minimalPinLength) {
            return new UserValidationInfo(UserValidationType.PIN_CODE_TOO_SHORT,
                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalPinCodeTooSmallErrorMessage,
                            minimalPinLength));
        }

        final String userName = getUserName(user);
        DateInfo bday  = user.getBirthday();
        // Compares against the current moment, so a birthday later today still counts as valid.
        if (bday != null && bday.toDate().after(new Date())) {
            return new UserValidationInfo(
                    UserValidationType.BIRTHDAY_IN_THE_FUTURE_ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.UserBirthdayInFutureError, userName, DateUtils.DATE_FORMAT.format(bday.toDate()))
            );
        }

        final String gln = user.getGln();
        // A null GLN skips both the format and uniqueness checks. A GLN held by the user's own
        // record is not a conflict, because the ids are compared.
        if (gln != null) {
            if (!GlnHelper.isGlnValid(gln)) {
                return new UserValidationInfo(
                        UserValidationType.BAD_GLN_FORMAT,
                        LocalizationUtil.getMessage(RestoServerErrors.BadGlnFormat, gln, userName)
                );
            }
            final User existingUser = RestoServiceLocator.get(UsersDao.class).getUserByGln(gln);
            if (existingUser != null && !existingUser.getId().equals(user.getId())) {
                return new UserValidationInfo(
                        UserValidationType.GLN_NOT_UNIQUE_ERROR,
                        LocalizationUtil.getMessage(RestoServerResources.GlnNotUniqueError, gln, getUserName(existingUser))
                );
            }
        }

        Card userAuthCard = user.getAuthCard();

        // проверяем уникальность заданных полей пользователя
        List<User> userList = getAllUsers();
        boolean isPinMustBeCorporationUnique= isPinMustBeCorporationUniquePropertyOn();

        // Walks every user, deleted ones included. PIN clashes are checked against deleted users
        // too, while name, code, login and card are checked against non-deleted users alone.
        for (User currUser : userList) {
            if (!currUser.getId().equals(user.getId())) {
                boolean hasDepartmentsInCommon = user.hasAssignedToDepartmentsIntersection(currUser);

                // PINs are compared when the two users share a department or the corporation-wide
                // property is on. Users in separate departments with the property off may
                // therefore have equal PINs.
                if (hasDepartmentsInCommon || isPinMustBeCorporationUnique) {
                    UserValidationInfo pinValidationResult = validatePinsEquality(userPin, currUser.getPin());

                    if (pinValidationResult != null)  {
                        return pinValidationResult;
                    }
                }

                // проверяем уникальность основных полей только для неудалённых пользователей
                if(!currUser.isDeleted()) {
                    String currUserName = getUserName(currUser);

                    // имена двух разных пользователей не должны совпадать
                    if (StringUtils.hasText(currUserName) && StringUtils.hasText(userName) && currUserName.equals(userName)) {
                        return new UserValidationInfo(UserValidationType.USER_NAME_NOT_UNIQUE_ERROR,
                                LocalizationUtil.getMessage(RestoServerResources.UserPanelMainUserNameAlreadyExistsErrorMessage));
                    }

                    // коды двух разных пользователей не должны совпадать
                    if (StringUtils.hasText(currUser.getCode()) && StringUtils.hasText(user.getCode()) && currUser.getCode().equals(user.getCode())) {
                        return new UserValidationInfo(UserValidationType.CODE_NOT_UNIQUE_ERROR,
                                LocalizationUtil.getMessage(RestoServerResources.UserCodeNotUnique, user.getCode()));
                    }

                    // логин и карту проверяем только у пользователей с общими торговыми точками
                    if (hasDepartmentsInCommon) {
                        // логины двух разных пользователей не должны совпадать
                        if (StringUtils.hasText(currUser.getLoginName()) && StringUtils.hasText(user.getLoginName()) && currUser.getLoginName().equals(user.getLoginName())) {
                            return new UserValidationInfo(UserValidationType.LOGIN_NOT_UNIQUE_ERROR,
                                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalEnterAnotherUserNameErrorMessage));
                        }

                        // номера карт двух разных пользователей не должны совпадать
                        Card currUserAuthCard = currUser.getAuthCard();

                        // Cards are compared by their slip text, and a missing card or blank slip
                        // on either side is skipped.
                        if (userAuthCard != null && currUserAuthCard != null) {
                            String userCard = userAuthCard.getSlip();
                            String currUserCard = currUserAuthCard.getSlip();

                            if (StringUtils.hasText(userCard) && StringUtils.hasText(currUserCard) && userCard.equals(currUserCard)) {
                                return new UserValidationInfo(UserValidationType.CARD_NUMBER_NOT_UNIQUE_ERROR,
                                        LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalCardNumberAlreadyExistsErrorMessage));
                            }
                        }
                    }
                }
            }
        }

        return new UserValidationInfo(UserValidationType.SUCCESS);
    }

    /**
     * Проверяет неудалённого пользователя, ничего с ним не делая
     * @param user пользователь для проверки
     * @return UserValidationInfo с результатом проверки, в случае успеха вернётся UserValidationType.SUCCESS
     */
    @NotNull
    public static UserValidationInfo verifyUser(@NotNull User user) {
        // Creates a new instance so each call reads current users and settings. It passes true, so
        // deleted users are reported as SUCCESS.
        UserValidationInfo info = new UserValidator().verifyUser(user, true);

        return info;
    }

    /**
     * Проверяет пользователя, в том числе удалённого, ничего с ним не делая
     * @param user пользователь для проверки
     * @return UserValidationInfo с результатом проверки, в случае успеха вернётся UserValidationType.SUCCESS
     */
    @NotNull
    public static UserValidationInfo verifyDeletedUser(@NotNull User user) {
        // Passes false, so a deleted user goes through every check just like an active one.
        UserValidationInfo info = new UserValidator().verifyUser(user, false);

        return info;
    }

    /**
     * Throws a DisplayableException when dateFrom is outside the EntityManager's accounting
     * period, and returns normally otherwise.
     */
    public static void checkPaymentSetting(final Date dateFrom) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if(!em.isInPeriod(dateFrom)) {
            throw DisplayableException.error(RestoServerErrors.Employee_tariff_date_is_out_of_accounting_period,
                    DateUtils.DATE_FORMAT.format(dateFrom), em.getPeriodStartDate());
        }
    }

    /**
     * Проверить всех активных пользователей, либо всех активных пользователей заданной торговой точки.
     * Вернуть таблицу ошибок, сгенерированных при проверке этих пользователей.
     * @param department торговая точка, либо null для всех торговых точек
     * @return таблица ошибок
     */
    public Map<User, UserValidationInfo> checkActiveUsers(@Nullable DepartmentEntity department) {
        // Covers non-deleted users only; with a department given, it keeps those assigned to it.
        Stream<User> users = getAllNotDeletedUsers().parallelStream();

        if (department != null)
            users = users.filter(u -> u.isAssignedToDepartment(department));

        final RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        // The session and its locale are read once on the calling thread before the parallel work
        // starts, and a missing one throws NullPointerException.
        final TerminalSession terminalSession = TerminalSessionImpl.get();
        Objects.requireNonNull(terminalSession);
        final Locale locale = terminalSession.getLocale();
        Objects.requireNonNull(locale);

        // Each worker sets the session locale on the shared message accessor before verifying, so
        // error texts come out in that locale. The finally block then sets the accessor's default
        // locale back.
        Map<User, UserValidationInfo> result = users.map(u -> {
                // Устанавливаем локаль, соответствующую локали текущей TerminalSession
                final Locale oldLocale = messageSourceAccessor.getDefaultLocale();
                messageSourceAccessor.setCurrentLocale(locale);

                try {
                    return new ImmutablePair<>(u, verifyUser(u, true));
                } finally {
                    // Восстанавливаем локаль
                    messageSourceAccessor.setCurrentLocale(oldLocale);
                }
            })
            .filter(p -> p.getValue().getType() != UserValidationType.SUCCESS)
            .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

        return result;
    }

    /**
     * Проверяет 2 ПИН-кода на совпадение или частичное совпадение
     *
     * @return в случае полного или частичного совпадения вернёт UserValidationInfo с информацией об ошибке,
     * в противном случае вернёт null
     */
    @Nullable
    public static UserValidationInfo validatePinsEquality(String pin1, String pin2) {
        // The comparator reports full equality, partial equality or a difference, and only the
        // first two produce an error.
        PinCodeComparatorResult comparatorResult =
                PinCodeGenerator.WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR.apply(pin1, pin2);

        if (comparatorResult == PinCodeComparatorResult.PIN_CODES_EQUALS) {
            return new UserValidationInfo(UserValidationType.PIN_CODE_NOT_UNIQUE_ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalPinCodeAlreadyExistsErrorMessage));
        }

        if (comparatorResult == PinCodeComparatorResult.PART_OF_PIN_CODES_EQUALS) {
            return new UserValidationInfo(UserValidationType.PART_OF_PIN_CODE_NOT_UNIQUE_ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalPartOfPinCodeNotUniqueErrorMessage));
        }

        // Null means no clash, and verifyUser relies on that to continue its loop.
        return null;
    }
}
