/*
 * Copies an OrganizationUser's fields into immutable fields when it is constructed, so that Gson
 * can write them as an HTTP response. Gson reads fields, not getters, so the field names here are
 * the JSON keys.
 */
package resto.api.v1.iikoBizFacade;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.rmsSettings.organizationUser.OrganizationRole;
import resto.iikonet.rmsSettings.organizationUser.OrganizationUser;

/**
 * Объект пользователя организации для возврата по HTTP
 */
public class ApiOrganizationUser {
    @NotNull
    private final UUID id;
    @Nullable
    private final String firstName;
    @Nullable
    private final String middleName;
    @Nullable
    private final String lastName;
    @NotNull
    private final String displayName;
    @Nullable
    private final String phone;
    @Nullable
    private final String cellPhone;
    @Nullable
    private final String email;
    @NotNull
    private final String code;
    @Nullable
    private final String pinCode;
    @Nullable
    private final String note;
    @Nullable
    private final OrganizationRole mainRole;
    @NotNull
    private final Collection<OrganizationRole> roles;
    /**
     * The JSON key is "isDeleted" rather than the field name "deleted".
     */
    @SerializedName("isDeleted")
    private final boolean deleted;

    /**
     * Takes a snapshot of the user at this moment. Later changes to the user's scalar fields are
     * not reflected, while roles keeps whatever collection getRoles returned, because no copy is
     * made here.
     */
    public ApiOrganizationUser(OrganizationUser user) {
        this.id = user.getId();
        this.firstName = user.getFirstName();
        this.middleName = user.getMiddleName();
        this.lastName = user.getLastName();
        this.displayName = user.getDisplayName();
        this.phone = user.getPhone();
        this.cellPhone = user.getCellPhone();
        this.email = user.getEmail();
        this.note = user.getNote();
        this.code = user.getCode();
        this.pinCode = user.getPinCode();
        this.mainRole = user.getMainRole();
        // The collection reference is kept as returned, so it is shared with the source user.
        this.roles = user.getRoles();
        this.deleted = user.isDeleted();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    @Nullable
    public String getMiddleName() {
        return middleName;
    }

    @Nullable
    public String getLastName() {
        return lastName;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    @Nullable
    public String getCellPhone() {
        return cellPhone;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    @Nullable
    public String getPinCode() {
        return pinCode;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    @Nullable
    public OrganizationRole getMainRole() {
        return mainRole;
    }

    @NotNull
    public Collection<OrganizationRole> getRoles() {
        return roles;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }
}
