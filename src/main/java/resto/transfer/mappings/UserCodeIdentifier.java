/*
 * Identifies a user by code for mapping and creates a User when no match exists. Identifiers come
 * from an existing User through the creator lambda or from a raw code through add, and both return
 * null for blank codes. createObject first tries the optional creation callback and falls back to
 * a fresh User carrying the code. Equality and hashing depend on the code only, never on the
 * callback.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.EntityResolvingStrategy;
import resto.transfer.settings.MappingStrategyConfig;

/**
 * Идентификация пользователя по коду.
 *
 * Если сотрудника не удалось найти, то он создаётся через creationCallback, а при его отсутствии создаётся новый сотрудник с этим кодом.
 *
 */
public class UserCodeIdentifier extends MappingIdentifier {
    private final String code;
    /**
     * Stays null for identifiers built from an existing User, so createObject on them always
     * builds the default User with the code.
     */
    private CreationCallback<?> creationCallback = null;

    private UserCodeIdentifier(@NotNull String code) {
        this.code = code;
    }

    public UserCodeIdentifier(@NotNull String code, CreationCallback<?> creationCallback) {
        this.code = code;
        this.creationCallback = creationCallback;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (object, mappingElement) -> {
            // The object must be a User, because any other type makes this cast throw
            // ClassCastException.
            User user = (User) object;
            if (!StringUtils.hasText(user.getCode())) {
                return null;
            }

            return new UserCodeIdentifier(user.getCode());
        };
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String code) {
        // Same as the two-argument overload with no callback, so createObject will always build
        // the default User.
        return add(code, null);
    }


    @Nullable
    public static MappingIdentifier add(@Nullable String code, @Nullable CreationCallback<?> creationCallback) {
        return StringUtils.hasText(code) ? new UserCodeIdentifier(code, creationCallback) : null;
    }

    @Override
    @NotNull
    public String getKey() {
        return code;
    }

    @Override
    public <T extends PersistedEntity> T createObject(Class<T> aclass, MappingStrategyConfig mappingStrategy, EntityResolvingStrategy strategy) {
        if (!aclass.equals(User.class))
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnsupportedClassUserCodeIdentifier), aclass.getSimpleName()));
        User user = null;
        // A callback may return null, and that case also falls through to the default User below.
        if (creationCallback != null) {
            user = (User) creationCallback.createEntity();
        }

        if (user == null) {
            // The default user gets the literal name "name" and then the code. The code is
            // assigned only here, so a callback-made user keeps whatever code the callback gave
            // it.
            user = new User(Guid.next(), "name", null, null, null, false, false, true, false);
            user.setCode(code);
        }

        // The unchecked cast holds because aclass was checked to be User.class at the top.
        return (T) user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCodeIdentifier that = (UserCodeIdentifier) o;
        return Objects.equal(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return "[" + code + "]";
    }
}
