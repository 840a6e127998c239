/*
 * Something users may be made responsible for (an account, a role), so that permissions granted
 * "where responsible" apply to it.
 */
package resto.back.store;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.front.User;

public interface SubjectOfResponsibility {

    @NotNull
    Set<User> getResponsibleUsers();

    void addResponsibleUser(User user);
}
