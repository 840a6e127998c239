/*
 * Checks a login name and a client-supplied SHA-1 password hash against stored users. authorize()
 * first runs checkUserWithLogin to validate the input and find the user, then runs checkPassword
 * on that user, and returns an AuthData that wraps the user. Each step signals failure with an
 * AuthException subtype. Both fields are set once in the constructor and are only read afterwards.
 * The hash reaches logs and toString only through PasswordUtils.maskPasswordHash.
 */
package resto.permissions;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerResources;
import resto.security.passwords.PasswordUtils;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.log4j.RestoLogger;

public class LoginPasswordAuthorizer implements Authorizer {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final String loginName;
    /**
     * Compared with the user's stored hash by RestoPasswordEncoder.matchesSha1, together with
     * loginName.
     */
    private final String passwordSha1Hash;

    public LoginPasswordAuthorizer(String loginName, String passwordSha1Hash) {
        this.loginName = loginName;
        this.passwordSha1Hash = passwordSha1Hash;
    }

    @Override
    public AuthData authorize() throws AuthException {
        // The lookup must succeed before the password check, because checkPassword reads the
        // stored hash from the returned user; a missing, deleted or non-employee user therefore
        // fails with its own exception rather than a wrong-password error.
        User userWithLogin = checkUserWithLogin();
        checkPassword(userWithLogin);
        return new AuthData(userWithLogin, null);
    }

    @NotNull
    public User checkUserWithLogin() throws AuthException {
        try {
            // The guard skips the formatting and masking work when trace logging is off.
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Authorizing login '%s', passwordSha1Hash: '%s'", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash)));
            }
            if (loginName == null || loginName.isEmpty()){
                throw new AuthException(RestoServerResources.Auth_login_is_not_specified);
            }
            if (passwordSha1Hash == null || passwordSha1Hash.isEmpty()){
                throw new AuthException(RestoServerResources.Auth_password_is_not_specified);
            }
            // SHA-1 hash of an empty password
            if ("da33898f0746fbdb8ec42c92a6f36f9820888416".equals(passwordSha1Hash)){
                throw new AuthException(RestoServerResources.Auth_password_is_empty);
            }
            UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
            //обычно пользователи это сотрудники, поэтому сперва пробуем получить пользователя используя EMPLOYEE
            User userWithLogin = usersDao.getUserByLogin(loginName, UsersDao.EMPLOYEE);
            // The user-kind check further down still applies here, so a non-employee user found
            // only by the ANY lookup fails with NotEmployeeException, not NoSuchUserException.
            if (userWithLogin == null) {
                //но есть и пользователи не сотрудники, поэтому пробуем получить их с использованием ANY
                userWithLogin = usersDao.getUserByLogin(loginName, UsersDao.ANY);
            }
            if (userWithLogin == null) {
                throw new NoSuchUserException(RestoServerResources.Auth_user_not_found, loginName);
            }
            if (userWithLogin.isDeleted()) {
                throw new NoSuchUserException(RestoServerResources.Auth_user_is_deleted, userWithLogin.getName());
            }
            // Both conditions are required: an employee with no main role is rejected with the
            // same exception as a non-employee.
            if (!userWithLogin.isEmployee() || userWithLogin.getMainRole() == null) {
                throw new NotEmployeeException(RestoServerResources.Auth_user_is_not_a_employee, userWithLogin.getName());
            }
            return userWithLogin;
        } catch (AuthException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Authorizing login '%s', passwordSha1Hash: '%s' failed: %s", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash), e.getMessage()));
            }
            throw e;
        }
    }

    public void checkPassword(@NotNull User userWithLogin) throws AuthException {
        try {
            String encodedPassword = userWithLogin.getPasswordHashActive();
            // The login passed to the encoder is the one given to the constructor, not the login
            // stored on the user.
            if (!RestoPasswordEncoder.matchesSha1(loginName, passwordSha1Hash, encodedPassword)) {
                throw new WrongPasswordException(RestoServerResources.Auth_wrong_password, userWithLogin.getName());
            }
        } catch (AuthException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Authorizing login '%s', passwordSha1Hash: '%s' failed: %s", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash), e.getMessage()));
            }
            throw e;
        }
    }

    @Override
    public String toString() {
	    return MoreObjects.toStringHelper(this)
                .add("loginName", loginName)
                .add("passwordSha1Hash", PasswordUtils.maskPasswordHash(passwordSha1Hash))
                .toString();
    }
}
