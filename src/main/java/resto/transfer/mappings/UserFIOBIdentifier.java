/*
 * Identifies a user by first, last and middle name plus birthday, and carries an optional code
 * along. Identifiers come from a User through the creator lambda, which needs all three names
 * non-blank and a birthday, or from raw values through the add overloads, which do no checks.
 * createObject turns the stored values into a new User with those names, birthday and code.
 * Equality and hashing use the names and birthday but not the code. getKey always throws, so
 * matching goes by value through equals and hashCode rather than by a string key.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.EntityResolvingStrategy;
import resto.transfer.settings.MappingStrategyConfig;
import resto.utils.DateInfo;

/**
 * ФИОБ
 */
@DataClass
public class UserFIOBIdentifier extends MappingIdentifier {
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final DateInfo birthday;
    /**
     * Only this field is marked DefaultNull. It may be null in both constructors and is left out
     * of equals, hashCode and toString.
     */
    @DefaultNull
    private final String code;
    /**
     * Leaves every field null, so such an instance equals only another all-null instance.
     */
    protected UserFIOBIdentifier() {
        this.firstName = null;
        this.lastName = null;
        this.middleName = null;
        this.birthday = null;
        this.code = null;
    }

    public UserFIOBIdentifier(@NotNull String firstName, @NotNull String lastName, @NotNull String middleName, @NotNull DateInfo birthday, @Nullable String code) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.birthday = birthday;
        this.code = code;
    }


    /**
     * Passes the given identifier through unchanged, so a null argument yields null.
     */
    @Nullable
    public static MappingIdentifier add(@Nullable UserFIOBIdentifier id) {
        return id;
    }

    /**
     * Unlike the User-based creator, this overload checks nothing and never returns null, even for
     * blank names or a null birthday.
     */
    @Nullable
    public static MappingIdentifier add(String firstName, String lastName, String middleName, DateInfo birthday, String code) {
        return new UserFIOBIdentifier(firstName, lastName, middleName, birthday != null ? birthday : null, code);
    }

    @Override
    public <T extends PersistedEntity> T createObject(Class<T> aclass, MappingStrategyConfig mappingStrategy, EntityResolvingStrategy strategy) {
        if (!aclass.equals(User.class))
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnsupportedClass), aclass.getSimpleName()));

        User user;
        // The display name joins the three names and the birthday's toString with single spaces.
        // For example, firstName A, lastName B and middleName C give "A B C " followed by the
        // birthday text. A null birthday adds nothing after the middle name.
        user = new User(Guid.next(), firstName + " " + lastName + " " + middleName + (birthday != null ? " " + birthday.toString() : ""), null, null, null, false, false, true, false);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setMiddleName(middleName);
        user.setBirthday(birthday);

        // A null code leaves the new User's code as the constructor set it.
        if (code != null) {
            user.setCode(code);
        }

        return (T) user;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (object, mappingElement) -> {
            User user = (User) object;
            // Any blank name part or a missing birthday yields null, so partly filled users get no
            // identifier. The code is not checked and may be blank.
            if (!StringUtils.hasText(user.getFirstName()) || !StringUtils.hasText(user.getLastName()) || !StringUtils.hasText(user.getMiddleName()) || user.getBirthday() == null) {
                return null;
            }

            return new UserFIOBIdentifier(user.getFirstName(), user.getLastName(), user.getMiddleName(), user.getBirthday(), user.getCode());
        };
    }

    @Override
    @NotNull
    public String getKey() {
        // Always throws, because this identifier has no single string key.
        throw new DisplayableException("getKey not supportted for UserFIOBIdentifier");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserFIOBIdentifier that = (UserFIOBIdentifier) o;
        // The code is not compared, so two identifiers that differ only in code are equal and,
        // through hashCode below, hash alike.
        return Objects.equal(birthday, that.birthday) && Objects.equal(firstName, that.firstName) && Objects.equal(lastName, that.lastName) && Objects.equal(middleName, that.middleName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(firstName, lastName, middleName, birthday);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public DateInfo getBirthday() {
        return birthday;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Lists first, last and middle name and birthday in that order, without the code.
        return "[" + firstName + ", " + lastName + ", " + middleName + ", " + birthday + "]";
    }
}
