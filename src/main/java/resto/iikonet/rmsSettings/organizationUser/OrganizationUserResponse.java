/*
 * Holds the users of a response in a list that starts empty; callers fill it by adding to the list
 * that getUsers returns.
 */
package resto.iikonet.rmsSettings.organizationUser;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrganizationUserResponse {

    @NotNull
    private final List<OrganizationUser> users = Lists.newArrayList();

    @NotNull
    public List<OrganizationUser> getUsers() {
        return users;
    }
}
