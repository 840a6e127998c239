/*
 * Builds a flat snapshot of a User: convert reads each attribute of the User and pushes it through
 * this class's setters, turning related objects into plain strings. Roles become role codes,
 * departments become department ids, and the auth card becomes its slip. Optional relations become
 * null rather than empty values. The id and revision go to setters inherited from EntityUocDto.
 * Apart from convert, the class holds no logic, and every getter returns the stored field, with
 * the birthday passing through DateUtils.copyDate on the way in.
 */
package resto.evoservices.uoc.dto;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

public class UserUocDto extends EntityUocDto {
    private String code;
    /**
     * Each flag is copied from its own User accessor with no cross-check between them, so any
     * combination of flags can occur.
     */
    private boolean isEmployee, isClient, isSupplier, isPluginUser, isSystem;
    private String name;
    private String login;
    private String passwordHash;

    /**
     * Null when the user has no main role; convert does not check that this code also appears in
     * roleCodes.
     */
    @Nullable
    private String mainRoleCode;
    /**
     * After convert this is always a set, possibly empty; an instance made by the implicit
     * constructor keeps it null until setRoleCodes is called.
     */
    private Set<String> roleCodes;
    private String phone, cellPhone;
    private String firstName;
    private String middleName;
    private String lastName;

    @Nullable
    private Date birthday;
    private String email;
    private String address;
    @Nullable
    private String cardNumber;
    @Nullable
    private String preferredDepartmentCode;
    /**
     * Null and empty differ here: null when the User's assigned-department collection is null, an
     * empty set when that collection is empty.
     */
    @Nullable
    private Set<String> departmentCodes;
    @Nullable
    private Set<String> responsibilityDepartmentCodes;
    private boolean deleted;

    @NotNull
    public static UserUocDto convert(@NotNull User user) {
        UserUocDto result = new UserUocDto();
        // The id is turned into a UUID with toUUID before it is stored.
        result.setId(user.getId().toUUID());
        result.setRevision(user.getRevision());
        result.setDeleted(user.isDeleted());
        result.setName(user.getName());
        result.setCode(user.getCode());
        result.setIsEmployee(user.isEmployee());
        // The client flag is written through setIsGuest, which is the only setter that fills
        // isClient.
        result.setIsGuest(user.isClient());
        result.setIsSupplier(user.isSupplier());
        result.setIsPluginUser(user.isPluginUser());
        result.setIsSystem(user.isSystem());
        result.setLogin(user.getLoginName());
        // The hash is copied exactly as the User holds it; nothing here encodes or transforms it.
        result.setPasswordHash(user.getPasswordHash());
        // The ternary turns a missing main role into a null code instead of dereferencing null.
        result.setMainRoleCode(user.getMainRole() == null ? null : user.getMainRole().getCode());
        // Unlike the department collections, getRoles() is streamed without a null check, so
        // convert needs a non-null role collection. Duplicate codes collapse: roles coded A, A and
        // B give {A, B}.
        result.setRoleCodes(user.getRoles().stream().map(Role::getCode).collect(Collectors.toSet()));
        result.setPhone(user.getPhone());
        result.setCellPhone(user.getCellPhone());
        result.setFirstName(user.getFirstName());
        result.setMiddleName(user.getMiddleName());
        result.setLastName(user.getLastName());
        // toDate() produces a Date from the User's birthday value, and setBirthday passes it
        // through DateUtils.copyDate; a missing birthday stays null.
        result.setBirthday(user.getBirthday() == null ? null : user.getBirthday().toDate());
        result.setEmail(user.getEmail());
        result.setAddress(user.getAddress());
        // The card number is the auth card's slip; a user with no auth card gets null.
        result.setCardNumber(user.getAuthCard() == null ? null : user.getAuthCard().getSlip());
        // The preferred department is stored by its department id, even though the field is called
        // a code.
        result.setPreferredDepartmentCode(user.getPreferredDepartment() == null ? null : user.getPreferredDepartment().getDepartmentId());
        // A null collection stays null, while an empty one becomes an empty set. Two departments
        // with the same id give a single code.
        result.setDepartmentCodes(user.getAssignedToDepartments() == null ? null :
                user.getAssignedToDepartments().stream().map(DepartmentEntity::getDepartmentId).collect(Collectors.toSet()));
        // Follows the same null-versus-empty rule as the assigned departments above.
        result.setResponsibilityDepartmentCodes(user.getResponsibilityDepartments() == null ? null :
                user.getResponsibilityDepartments().stream().map(DepartmentEntity::getDepartmentId).collect(Collectors.toSet()));
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEmployee() {
        return isEmployee;
    }

    public void setIsEmployee(boolean isEmployee) {
        this.isEmployee = isEmployee;
    }

    public boolean isClient() {
        return isClient;
    }

    // A guest is stored as a client
    public void setIsGuest(boolean isGuest) {
        this.isClient = isGuest;
    }

    public boolean isSupplier() {
        return isSupplier;
    }

    public void setIsSupplier(boolean isSupplier) {
        this.isSupplier = isSupplier;
    }

    public boolean isPluginUser() {
        return isPluginUser;
    }

    public void setIsPluginUser(boolean isPluginUser) {
        this.isPluginUser = isPluginUser;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    @Nullable
    public String getMainRoleCode() {
        return mainRoleCode;
    }

    public void setMainRoleCode(@Nullable String mainRoleCode) {
        this.mainRoleCode = mainRoleCode;
    }

    public Set<String> getRoleCodes() {
        return roleCodes;
    }

    public void setRoleCodes(Set<String> roleCodes) {
        this.roleCodes = roleCodes;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Nullable
    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(@Nullable Date birthday) {
        // The incoming Date goes through DateUtils.copyDate before it is stored, while getBirthday
        // returns the stored field as is.
        this.birthday = DateUtils.copyDate(birthday);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Nullable
    public String getPreferredDepartmentCode() {
        return preferredDepartmentCode;
    }

    public void setPreferredDepartmentCode(@Nullable String preferredDepartmentCode) {
        this.preferredDepartmentCode = preferredDepartmentCode;
    }

    @Nullable
    public Set<String> getDepartmentCodes() {
        return departmentCodes;
    }

    public void setDepartmentCodes(@Nullable Set<String> departmentCodes) {
        // The set is stored by reference, so later changes the caller makes to it show up through
        // getDepartmentCodes.
        this.departmentCodes = departmentCodes;
    }

    @Nullable
    public Set<String> getResponsibilityDepartmentCodes() {
        return responsibilityDepartmentCodes;
    }

    public void setResponsibilityDepartmentCodes(@Nullable Set<String> responsibilityDepartmentCodes) {
        this.responsibilityDepartmentCodes = responsibilityDepartmentCodes;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
