/*
 * Holds the roles of a response in a list that starts empty; callers fill it by adding to the list
 * that getRoles returns.
 */
package resto.iikonet.rmsSettings.organizationUser;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrganizationRoleResponse {

    @NotNull
    private final List<OrganizationRole> roles = Lists.newArrayList();

    @NotNull
    public List<OrganizationRole> getRoles() {
        return roles;
    }
}
