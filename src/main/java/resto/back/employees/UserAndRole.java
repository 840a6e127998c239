/*
 * Pairs a user with an optional role, exposing the pair's first element as the non-null user and
 * its second as the nullable role through typed getters.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.Role;
import resto.front.User;
import resto.utils.Pair;

public class UserAndRole extends Pair<User, Role> {

    public UserAndRole(@NotNull User user, Role role) {
        super(user, role);
    }

    /**
     * Static factory that simply calls the constructor.
     */
    public static UserAndRole of(@NotNull User user, @Nullable Role role) {
        return new UserAndRole(user, role);
    }

    @NotNull
    public User getUser() {
        return getFirst();
    }

    @Nullable
    public Role getRole() {
        return getSecond();
    }
}
