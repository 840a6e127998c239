/*
 * Carries one user between the internal User entity and the transfer format, in both directions.
 * toInternal resolves or creates the User through the ImportResolvingStrategy and copies plain
 * attributes with fillUserAttributes. It then reconciles department assignment and role, and
 * reports the user with an accumulated changed flag to onInitialized. Each value is compared
 * before it is set, so importing identical data yields false. toExternal does the reverse and
 * takes the user and role ids from the ExportContext when one is given.
 */
package resto.transfer.employees;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.chain.corporation.DepartmentEntity;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.card.Card;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.ExportContext;
import resto.transfer.ExternalDepartment;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.utils.DateInfo;
import resto.utils.DateUtils;

@DataClass
public class ExternalUser {
    /**
     * Key matched against the resolving strategy's cache on import. On export it holds the
     * context's external key or, without a context, the user's code.
     */
    private String id;
    private String card;
    private String firstName;
    private String lastName;
    private String middleName;
    private Date blockedFrom;
    private String blockReason;
    private Date accessFrom;
    private String departmentId;
    private Date birthday;
    private String roleId;

    /**
     * fillUserAttributes treats a null client as not a client, and a null code or systemName as a
     * cue to derive that value.
     */
    @DefaultNull
    private Boolean client;
    @DefaultNull
    private String company;
    @DefaultNull
    private String inn;
    @DefaultNull
    private String code;
    @DefaultNull
    private String systemName;
    @DefaultNull
    private String documentNumber;

    public ExternalUser() {
    }

    public ExternalUser(String id, String card, String firstName, String lastName, String middleName,
                        Date blockedFrom, String blockReason, Date accessFrom, String departmentId, Date birthday,
                        String roleId) {
        this.id = id;
        this.card = card;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.blockedFrom = DateUtils.copyDate(blockedFrom);
        this.blockReason = blockReason;
        this.accessFrom = DateUtils.copyDate(accessFrom);
        this.departmentId = departmentId;
        this.birthday = DateUtils.copyDate(birthday);
        this.roleId = roleId;
    }

    public static User toInternal(@NotNull ExternalUser extUser, ImportResolvingStrategy resolvingStrategy, boolean mapping) {
        // The supplier builds a new User with a fresh Guid for the case where the strategy has to
        // create one for extUser.id.
        User user = resolvingStrategy.getOrCreateCachedEntity(User.class, extUser.id, () -> new User(Guid.next()), false);
        boolean changed = fillUserAttributes(extUser, user);

        Set<DepartmentEntity> newDepartmentEntity = null;
        // Departments are resolved only when mapping is true and departmentId has text. Otherwise
        // newDepartmentEntity stays null, and the entity's assignment is set to null whenever it
        // differs from that.
        if (StringUtils.hasText(extUser.departmentId) && mapping) {
            // Outside a chain edition a user can be bound only to the current department. A
            // departmentId naming any other department leaves the assignment null instead of
            // creating a department.
            if (!EditionManager.INSTANCE.current().isChain()) {
                if (extUser.departmentId.equals(resolvingStrategy.getCurrentDepartment().getDepartmentId())) {
                    DepartmentEntity department = resolvingStrategy.getCurrentDepartment();
                    newDepartmentEntity = Sets.newHashSet(department);
                }
            } else {
                // In a chain edition the department is looked up or created from the id through
                // ExternalDepartment.
                DepartmentEntity department = ExternalDepartment.getOrCreateDepartment(extUser.departmentId, resolvingStrategy);
                newDepartmentEntity = Sets.newHashSet(department);
            }
        }
        if (!MappingConst.setEquals(user.getAssignedToDepartments(), newDepartmentEntity)) {
            changed = true;
            user.setAssignedDepartments(newDepartmentEntity);
        }

        Role newRole = null;
        // Same rule as departments: without mapping or a roleId, newRole is null and the user's
        // roles are compared against a set built from that null.
        if (StringUtils.hasText(extUser.roleId) && mapping) {
            newRole = ExternalRole.getOrCreateRole(extUser.roleId, resolvingStrategy);
        }
        if (!MappingConst.setEquals(Sets.newHashSet(newRole), user.getRoles())) {
            changed = true;
            user.setRoleExternal(newRole);
        }

        // Called once per user, after all attribute, department and role changes, with the flag
        // gathered from every comparison.
        resolvingStrategy.onInitialized(user, changed);
        return user;
    }

    /**
     * Copies scalar attributes onto the entity and revives it if it was deleted. Returns true if
     * any setter ran; each field is compared first, so an identical user reports false.
     */
    public static boolean fillUserAttributes(@NotNull ExternalUser extUser, @NotNull User user) {
        boolean changed = false;

        // A null client counts as false, so an import without the flag clears an existing client
        // mark.
        boolean isClient = Boolean.TRUE.equals(extUser.client);
        if (isClient != user.isClient()) {
            changed = true;
            user.setClient(isClient);
        }
        boolean isEmployee = extUser.client == null || !user.isClient();
        if (isEmployee && !user.isEmployee()) {
            changed = true;
            user.setEmployee(true);
        }

        // Importing a user always revives a deleted entity.
        if (user.isDeleted()) {
            changed = true;
            user.setDeleted(false);
        }

        // Example: with code null and id "17" the code becomes "17"; when both are null,
        // String.valueOf yields the text "null".
        String newCode = extUser.code != null ? extUser.code : String.valueOf(extUser.id);
        if (!Objects.equal(newCode, user.getCode())) {
            changed = true;
            user.setCode(newCode);
        }

        // Without a systemName the name is derived. lastName "Smith" with firstName "Anna" gives
        // "Smith Anna", and firstName "Anna" alone with id "17" gives "Anna(17)".
        String userName = extUser.systemName;
        if (!StringUtils.hasText(userName)) {
            if (StringUtils.hasText(extUser.lastName)) userName = extUser.lastName;
            if (StringUtils.hasText(extUser.firstName)) {
                if (!StringUtils.hasText(userName))
                    userName = extUser.firstName + "(" + extUser.id + ")";
                else
                    userName += " " + extUser.firstName;
            }
            // If neither name part has text, the localized Employee message formatted with the id
            // is used, but only when the entity has no name yet. Otherwise userName stays empty
            // and the current name is kept.
            if (!StringUtils.hasText(userName) && !StringUtils.hasText(user.getName()))
                userName = String.format(LocalizationUtil.getMessage(RestoServerResources.Employee), extUser.id);
        }

        // An empty derived name never overwrites the current name.
        if (StringUtils.hasText(userName) && !userName.equals(user.getName())) {
            changed = true;
            user.setNameLocal(userName);
        }
        if (!Objects.equal(extUser.firstName, user.getFirstName())) {
            changed = true;
            user.setFirstName(extUser.firstName);
        }
        if (!Objects.equal(extUser.middleName, user.getMiddleName())) {
            changed = true;
            user.setMiddleName(extUser.middleName);
        }
        if (!Objects.equal(extUser.lastName, user.getLastName())) {
            changed = true;
            user.setLastName(extUser.lastName);
        }
        if (!Objects.equal(extUser.company, user.getCompany())) {
            changed = true;
            user.setCompany(extUser.company);
        }
        if (!Objects.equal(extUser.inn, user.getTaxpayerIdNumber())) {
            changed = true;
            user.setTaxpayerIdNumber(extUser.inn);
        }
        if (!Objects.equal(extUser.documentNumber, user.getHireDocumentNumber())) {
            changed = true;
            user.setHireDocumentNumber(extUser.documentNumber);
        }
        if (!Objects.equal(extUser.accessFrom, user.getHireDate())) {
            changed = true;
            user.setHireDate(extUser.accessFrom);
        }

        // A null card leaves the existing auth card in place; a different slip replaces it with a
        // new Card.
        if (extUser.card != null && !Objects.equal(extUser.card, user.getAuthCard() != null ? user.getAuthCard().getSlip() : null)) {
            changed = true;
            user.setAuthCard(new Card(extUser.card));
        }

        // Unlike the card, a null blockedFrom clears the deactivation date, and a null blockReason
        // clears the stored reason.
        DateInfo newBlockedFrom = extUser.blockedFrom != null ? DateInfo.of(extUser.blockedFrom) : null;
        if (!Objects.equal(newBlockedFrom, user.getDeactivationDate())) {
            changed = true;
            user.setDeactivationDate(newBlockedFrom);
        }
        if (!Objects.equal(extUser.blockReason, user.getBlockReason())) {
            changed = true;
            user.setBlockReason(extUser.blockReason);
        }
        DateInfo activationDate = extUser.accessFrom != null ? DateInfo.of(extUser.accessFrom) : null;
        if (!Objects.equal(activationDate, user.getActivationDate())) {
            changed = true;
            user.setActivationDate(activationDate);
        }
        DateInfo birthday = null;
        if(extUser.birthday != null) {
            // A birthday with a non-zero hour is moved with DateUtils.toStartOfTheNextDay before
            // the comparison. The result is written back into extUser.birthday, so this method
            // changes its input object.
            int hour = DateUtils.toLocalDateTime(extUser.birthday).getHour();
            if(hour != 0)
                extUser.birthday = DateUtils.toStartOfTheNextDay(extUser.birthday);
            birthday = DateInfo.of(extUser.birthday);
        }
        if(!Objects.equal(birthday, user.getBirthday())) {
            changed = true;
            user.setBirthday(birthday);
        }

        return changed;
    }

    /**
     * mapping may be null; in that case the user's code and the main role's local id are used as
     * ids.
     */
    public static ExternalUser toExternal(User user, ExportContext mapping) {
        ExternalUser extUser = new ExternalUser();

        extUser.id = mapping != null ? mapping.getExternalKey(user) : user.getCode();
        if (user.getAuthCard() != null) {
            extUser.card = user.getAuthCard().getSlip();
        }
        // code and systemName are always exported, so importing the result takes them as given
        // instead of deriving them.
        extUser.code = user.getCode();
        extUser.systemName = user.getName();
        extUser.firstName = user.getFirstName();
        extUser.lastName = user.getLastName();
        extUser.middleName = user.getMiddleName();
        extUser.company = user.getCompany();
        extUser.inn = user.getTaxpayerIdNumber();
        extUser.documentNumber =user.getHireDocumentNumber();
        if (user.getDeactivationDate() != null) {
            extUser.blockedFrom = user.getDeactivationDate().toDate();
        }
        extUser.blockReason = user.getBlockReason();
        if (user.getActivationDate() != null) {
            extUser.accessFrom = user.getActivationDate().toDate();
        }
        // client is set only when true and otherwise stays null, which fillUserAttributes reads as
        // not a client.
        if (user.isClient()) extUser.client = true;
        Set<DepartmentEntity> deps = user.getAssignedToDepartments();
        // Only one department is exported: the first one the set's iterator returns. With several
        // assignments, which one is chosen depends on the set's iteration order.
        if (deps != null && !deps.isEmpty()) {
            extUser.departmentId = deps.iterator().next().getDepartmentId();
        }

        if(user.getBirthday() != null) {
            extUser.birthday = user.getBirthday().toDate();
        }

        // Only the main role is exported; any other roles the user holds are not carried over.
        if (user.getMainRole() != null) {
            extUser.roleId = mapping != null ? mapping.getExternalKey(user.getMainRole()) : String.valueOf(user.getMainRole().getLocalId());
        }
        return extUser;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public Date getBlockedFrom() {
        return blockedFrom;
    }

    public void setBlockedFrom(Date blockedFrom) {
        this.blockedFrom = DateUtils.copyDate(blockedFrom);
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

    public Date getAccessFrom() {
        return accessFrom;
    }

    public void setAccessFrom(Date accessFrom) {
        this.accessFrom = DateUtils.copyDate(accessFrom);
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = DateUtils.copyDate(birthday);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
