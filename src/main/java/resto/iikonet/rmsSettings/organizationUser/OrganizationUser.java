/*
 * Immutable value for one user of an organization: an id, name parts, a display name, contact
 * fields, a code, a pin code, a note, a main role, a collection of OrganizationRole objects, a
 * deleted flag and a revision number. The constructor only assigns its arguments, and the getters
 * return them unchanged, so no name, role or contact field is derived from another. The display
 * name and code are marked not-null, while the separate name parts may each be null. There is no
 * getter for the revision, so callers outside this class cannot read it.
 */
package resto.iikonet.rmsSettings.organizationUser;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganizationUser {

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

    /**
     * The constructor does not check that the main role is also in roles, so the two can differ.
     */
    @Nullable
    private final OrganizationRole mainRole;

    /**
     * The reference is kept as passed, so changes the caller later makes to that collection show
     * through getRoles.
     */
    @NotNull
    private final Collection<OrganizationRole> roles;

    private final boolean deleted;

    private final int externalRevision;

    /**
     * Parameters come in a different order from the fields: note comes before code and pinCode.
     * Swapping two String arguments here would still compile, so check the order when adding or
     * moving a parameter.
     */
    public OrganizationUser(@NotNull UUID id, @Nullable String firstName, @Nullable String middleName,
                            @Nullable String lastName, @NotNull String displayName, @Nullable String phone,
                            @Nullable String cellPhone, @Nullable String email, @Nullable String note,
                            @NotNull String code, @Nullable String pinCode, @Nullable OrganizationRole mainRole,
                            @NotNull Collection<OrganizationRole> roles, boolean isDeleted, int revision){

        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.phone = phone;
        this.cellPhone = cellPhone;
        this.email = email;
        this.note = note;
        this.code = code;
        this.pinCode = pinCode;
        this.mainRole = mainRole;
        this.roles = roles;
        // The constructor's isDeleted parameter becomes the deleted field that isDeleted() reads.
        this.deleted = isDeleted;
        // The revision parameter is stored here, and this class has no getter that returns it.
        this.externalRevision = revision;
    }

    @NotNull
    public UUID getId() {
        return this.id;
    }

    @Nullable
    public String getFirstName() {
        return this.firstName;
    }

    @Nullable
    public String getMiddleName() {
        return this.middleName;
    }

    @Nullable
    public String getLastName() {
        return this.lastName;
    }

    @Nullable
    public String getPhone() {
        return this.phone;
    }

    @Nullable
    public String getCellPhone() {
        return this.cellPhone;
    }

    @Nullable
    public String getEmail() {
        return this.email;
    }

    @NotNull
    public String getCode() {
        return this.code;
    }

    @Nullable
    public String getPinCode() {
        return this.pinCode;
    }

    @Nullable
    public String getNote()
    {
        return this.note;
    }

    @Nullable
    public OrganizationRole getMainRole()
    {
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
        return this.displayName;
    }
}
