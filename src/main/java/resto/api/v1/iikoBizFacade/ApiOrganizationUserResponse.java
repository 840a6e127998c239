/*
 * Wraps an OrganizationUserResponse as a list of ApiOrganizationUser objects ready for JSON
 * output.
 */
package resto.api.v1.iikoBizFacade;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.rmsSettings.organizationUser.OrganizationUser;
import resto.iikonet.rmsSettings.organizationUser.OrganizationUserResponse;

/**
 * Ответ на запрос получения пользователей организации
 */
public class ApiOrganizationUserResponse {
    @NotNull
    private final List<ApiOrganizationUser> users;

    /**
     * Converts each user in source order into a new list; an empty source gives an empty, non-null
     * list.
     */
    public ApiOrganizationUserResponse(OrganizationUserResponse response) {
        this.users = Lists.newArrayList();
        for (OrganizationUser organizationUser : response.getUsers()) {
            this.users.add(new ApiOrganizationUser(organizationUser));
        }
    }

    @NotNull
    public List<ApiOrganizationUser> getUsers() {
        return users;
    }
}
