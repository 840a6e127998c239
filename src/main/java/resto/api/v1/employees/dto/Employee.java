/*
 * Carries an employee record in and out of the v1 API as an XML-bound object, and converts it to
 * and from the User entity. JAXB binds only the annotated fields, so unmarshalling writes those
 * fields directly and never calls the setters. UserMapper.copyForward fills the object from a User
 * for reading. It blanks the password and PIN and records, in a companion state field, whether
 * each department collection was null or empty. copyBackward applies an incoming object to an
 * existing User between updating() and update(), resolving roles through the EntityManager and
 * departments by code. For store or franchise group representatives it copies only a few fields.
 */
package resto.api.v1.employees.dto;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.api.util.AbstractObjectsMapper;
import resto.api.util.TypeConversions;
import resto.api.v1.dto.IdName;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.card.Card;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Employee implements IdName {

    /**
     * Orders by name, then by code when the names are equal, with null sorting before any string
     * at both levels. String.compareTo is case-sensitive, so name "Zed" precedes "anna" because
     * uppercase letters have lower code points. Two employees named "Anna" with codes "2" and "1"
     * come out as "1" then "2".
     */
    public static final Comparator<Employee> ALPHABETICAL = new Comparator<Employee>() {
        // One Ordering instance is reused across all calls; nullsFirst wraps natural order so a
        // null argument never reaches compareTo.
        final Ordering<String> ordering = Ordering.<String>natural().nullsFirst();

        @Override
        public int compare(Employee o1, Employee o2) {
            int cmp;

            cmp = ordering.compare(o1.name, o2.name);
            if (cmp==0) {
                cmp = ordering.compare(o1.code, o2.code);
            }
            return cmp;
        }
    };


    // Основные атрибуты сотрудника --------------------------------------------

    @XmlElement(required = true)
    private @NotNull UUID id;

    @XmlElement(required = true)
    private @NotNull String code;

    @XmlElement(required = true)
    private @NotNull String name;


    // Для авторизации и учетной записи сотрудника ------------------------------

    @XmlElement
    private String login;

    /**
     * Inbound only: copyForward always sets it to null, and copyBackward hashes it only when it
     * has non-whitespace text, so an absent or blank value leaves the stored hash as it was.
     */
    @XmlElement
    private String password; //unused on get

    /**
     * When non-null it takes precedence over mainRoleCode in copyBackward; the code is consulted
     * only when this id is null.
     */
    @XmlElement
    private @Nullable UUID mainRoleId;

    /**
     * Same precedence for role membership: a non-null set, even an empty one, alone decides the
     * roles and roleCodes is ignored. An empty set therefore leaves the User with no roles.
     */
    @XmlElement
    private @Nullable Set<UUID> rolesIds;

    @XmlElement
    private @Nullable String mainRoleCode;

    @XmlElement
    private Set<String> roleCodes;


    // Контактная информация сотрудника ----------------------------------------

    @XmlElement
    private String phone;

    @XmlElement
    private String cellPhone;

    @XmlElement
    private String firstName;

    @XmlElement
    private String middleName;

    @XmlElement
    private String lastName;

    @XmlElement
    private Date birthday;

    @XmlElement
    private String email;

    @XmlElement
    private String address;

    // Остальное - все что не поместилось в две выше группы ---------------------

    @XmlElement
    private Date hireDate;

    @XmlElement
    private String hireDocumentNumber;

    @XmlElement
    private @Nullable Date fireDate;

    @XmlElement
    private String note;

    @XmlElement
    private @Nullable String cardNumber;

    /**
     * Like password, this is cleared on read and applied only when it has text. It is passed to
     * User.setPin as given, without the password encoder.
     */
    @XmlElement
    private String pinCode; //unused on get

    @XmlElement
    private String taxpayerIdNumber;

    //СНИЛС
    @XmlElement
    private @Nullable String snils;

    //GLN – глобальный номер местоположения (GTIN — глобальный номер товара)
    @XmlElement
    private @Nullable String gln;

    // Период активности ---------------------------------------------------------

    @XmlElement
    private Date activationDate;

    @XmlElement
    private Date deactivationDate;


    // Департаменты  ------------------------------------------------------------

    @XmlElement
    private @Nullable String preferredDepartmentCode;

    /**
     * Department codes the employee is assigned to. They come from
     * DepartmentEntity.getDepartmentId on read and are resolved back by code on write.
     */
    @XmlElement
    private @Nullable Set<String> departmentCodes;

    /**
     * Tells copyBackward how to read departmentCodes: EMPTY clears the assignments and NULL sets
     * them to null. Any other value, including null when the element is absent, resolves the
     * codes. copyForward assigns only NULL or EMPTY and leaves this field untouched for a
     * non-empty set.
     */
    @XmlElement
    private @Nullable CollectionState departmentCodesState;

    @XmlElement
    private @Nullable Set<String> responsibilityDepartmentCodes;

    /**
     * Plays the same role for responsibilityDepartmentCodes as departmentCodesState does for
     * departmentCodes.
     */
    @XmlElement
    private @Nullable CollectionState responsibilityDepartmentCodesState;

    // Состояние ---------------------------------------------------------------

    @XmlElement
    private boolean deleted;


    // Предоставленные согласия ---------------------------------------------------------------

    @XmlElement
    private @Nullable Boolean personalDataConsent;

    //--------------------------------------------------------------------------

    // Флаги
    @XmlElement
    private String supplier;

    /**
     * The supplier, employee and client flags travel as strings: copyForward writes "true" or
     * "false", and copyBackward parses them with Boolean.valueOf. That yields true only for "true"
     * in any letter case, so a missing value or one such as "yes" becomes false.
     */
    @XmlElement
    private String employee;

    @XmlElement
    private String client;

    /**
     * Written only on read: copyBackward branches on the User's own representsStore flag and never
     * reads this field.
     */
    @XmlElement
    private boolean representsStore;

    /**
     * Also output-only: copyForward fills it through StoreUtil.tryGetSupplierStore, and
     * copyBackward does not read it.
     */
    @XmlElement
    private @Nullable UUID representedStoreId;

    /**
     * Marshals as a publicExternalData element wrapping one entry element per item. A null list
     * omits the wrapper, and on write it means the User's existing map is kept.
     */
    @XmlElementWrapper(name = "publicExternalData")
    @XmlElement(name = "entry")
    @Nullable
    private List<ExternalDataEntryDto> publicExternalData;

    //--------------------------------------------------------------------------

    public Employee() {
        // JAXB needs this no-arg constructor. The @NotNull fields stay null until unmarshalling or
        // the setters fill them, so id must be set before equals or hashCode is called.
        id = null;
        code = null;
        name = null;
    }

    public Employee(@NotNull UUID id, @NotNull String code, @NotNull String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    @Override
    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        this.code = code;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }


    @Nullable
    public UUID getMainRoleId() {
        return mainRoleId;
    }

    public void setMainRoleId(@Nullable UUID mainRoleId) {
        this.mainRoleId = mainRoleId;
    }

    public Set<UUID> getRolesIds() {
        return rolesIds;
    }

    public void setRolesIds(Set<UUID> rolesIds) {
        this.rolesIds = rolesIds;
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

    public Date getBirthday() {
        return DateUtils.copyDate(birthday);
    }

    public void setBirthday(Date birthday) {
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

    public Date getHireDate() {
        return DateUtils.copyDate(hireDate);
    }

    public void setHireDate(Date hireDate) {
        this.hireDate = DateUtils.copyDate(hireDate);
    }

    public String getHireDocumentNumber() {
        return hireDocumentNumber;
    }

    public void setHireDocumentNumber(String hireDocumentNumber) {
        this.hireDocumentNumber = hireDocumentNumber;
    }

    @Nullable
    public Date getFireDate() {
        return this.fireDate;
    }

    public void setFireDate(@Nullable Date fireDate) {
        this.fireDate = DateUtils.copyDate(fireDate);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    public void setTaxpayerIdNumber(String taxpayerIdNumber) {
        this.taxpayerIdNumber = taxpayerIdNumber;
    }

    @Nullable
    public String getSnils() {
        return this.snils;
    }

    public void setSnils(@Nullable String snils) {
        this.snils = snils;
    }

    public String getGln() {
        return gln;
    }

    public void setGln(String gln) {
        this.gln = gln;
    }

    public Date getActivationDate() {
        return DateUtils.copyDate(activationDate);
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = DateUtils.copyDate(activationDate);
    }

    public Date getDeactivationDate() {
        return DateUtils.copyDate(deactivationDate);
    }

    public void setDeactivationDate(Date deactivationDate) {
        this.deactivationDate = DateUtils.copyDate(deactivationDate);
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
        this.departmentCodes = departmentCodes;
    }

    @Nullable
    public Set<String> getResponsibilityDepartmentCodes() {
        return responsibilityDepartmentCodes;
    }

    public void setResponsibilityDepartmentCodes(@Nullable Set<String> responsibilityDepartmentCodes) {
        this.responsibilityDepartmentCodes = responsibilityDepartmentCodes;
    }

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the boxed field, so null means consent was not supplied; copyBackward skips it in
     * that case and keeps the stored consent.
     */
    public Boolean isPersonalDataConsent() {
        return personalDataConsent;
    }

    /**
     * Takes a primitive, so this setter cannot put the field back to null; only a fresh instance
     * or unmarshalling without the element leaves it null.
     */
    public void setPersonalDataConsent(boolean personalDataConsent) {
        this.personalDataConsent = personalDataConsent;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getEmployee() {
        return employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @Nullable
    public UUID getRepresentedStoreId() {
        return representedStoreId;
    }

    public void setRepresentedStoreId(@Nullable UUID representedStoreId) {
        this.representedStoreId = representedStoreId;
    }

    public boolean isRepresentsStore() {
        return representsStore;
    }

    public void setRepresentsStore(boolean representsStore) {
        this.representsStore = representsStore;
    }

    @Nullable
    public List<ExternalDataEntryDto> getPublicExternalData() {
        return publicExternalData;
    }

    public void setPublicExternalData(@Nullable List<ExternalDataEntryDto> publicExternalData) {
        this.publicExternalData = publicExternalData;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone: two instances with the same id are equal whatever their other
        // fields hold, consistent with hashCode. Sets or maps keyed by Employee therefore collapse
        // records that share an id. The exact class check means a subclass instance is never equal
        // to a plain Employee.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Employee employee = (Employee) o;
        if (!id.equals(employee.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // Мапперы Employee
    public static class UserMapper extends AbstractObjectsMapper<User, Employee> {

        /**
         * copyForward uses it to find the supplier store, and copyBackward uses it to list every
         * non-deleted role.
         */
        private final EntityManager entityManager;

        public UserMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public User createPrimary() {
            // Gives the new User a fresh Guid and marks it as an employee; no other field is
            // filled here.
            User user = new User(Guid.next());
            user.setEmployee(true);
            return user;
        }

        @NotNull
        @Override
        public User createPrimary(Employee secondary) {
            // Reuses the DTO's id, so the new User keeps the identity the client supplied. In
            // copyBackward's full branch the employee flag is reassigned from
            // Boolean.valueOf(secondary.employee), which replaces the true set on the line below.
            User user = new User(Guid.fromUUID(secondary.getId()));
            user.setEmployee(true);
            copyBackward(secondary, user);
            return user;
        }

        @NotNull
        @Override
        public Employee createSecondary() {
            return new Employee();
        }

        @NotNull
        @Override
        public Employee createSecondary(User primary) {
            // The constructor already sets id, code and name, and copyForward assigns them again
            // along with every other field.
            Employee return_employee = new Employee(primary.getId().toUUID(), primary.getCode(), primary.getName());
            copyForward(primary, return_employee);
            return return_employee;
        }

        @Override
        public void copyForward(@NotNull User primary, @NotNull Employee secondary) {
            // Overwrites every bound field from the User, turning Guid ids into UUIDs and related
            // entities into their codes.
            secondary.id = primary.getId().toUUID();
            secondary.code = primary.getCode();
            secondary.name = primary.getName();
            secondary.login = primary.getLoginName();

            Role mainRole = primary.getMainRole();

            // A User without a main role yields null for both the id and the code.
            secondary.mainRoleId = mainRole == null ? null : mainRole.getId().toUUID();
            secondary.mainRoleCode = mainRole == null ? null : mainRole.getCode();

            Set<Role> roles = primary.getRoles();
            // Ids and codes are both filled from the same role set. An object echoed back
            // unchanged therefore carries rolesIds, which copyBackward prefers over roleCodes.
            secondary.rolesIds = roles.stream().map(r -> r.getId().toUUID()).collect(Collectors.toSet());
            secondary.roleCodes = roles.stream().map(Role::getCode).collect(Collectors.toSet());

            secondary.phone = primary.getPhone();
            secondary.cellPhone = primary.getCellPhone();
            secondary.firstName = primary.getFirstName();
            secondary.middleName = primary.getMiddleName();
            secondary.lastName = primary.getLastName();
            // Birthday and activation dates pass through TypeConversions.toDate here, and
            // copyBackward converts them back with toDateInfo.
            secondary.birthday = TypeConversions.toDate(primary.getBirthday());
            secondary.email = primary.getEmail();
            secondary.address = primary.getAddress();
            secondary.hireDate = primary.getHireDate();
            secondary.hireDocumentNumber = primary.getHireDocumentNumber();
            secondary.fireDate = DateUtils.copyDate(primary.getFireDate());
            secondary.note = primary.getNote();
            secondary.taxpayerIdNumber = primary.getTaxpayerIdNumber();
            secondary.snils = primary.getSnils();
            secondary.gln = primary.getGln();
            secondary.personalDataConsent = primary.isPersonalDataConsent();
            secondary.activationDate = TypeConversions.toDate(primary.getActivationDate());
            secondary.deactivationDate = TypeConversions.toDate(primary.getDeactivationDate());

            DepartmentEntity preferredDepartment = primary.getPreferredDepartment();
            // The preferred department is exposed through getDepartmentId, which copyBackward
            // resolves again by code.
            secondary.preferredDepartmentCode = preferredDepartment == null ? null : preferredDepartment.getDepartmentId();

            // Only the auth card's slip is exposed; a User without an auth card yields null.
            secondary.cardNumber = primary.getAuthCard() == null ? null : primary.getAuthCard().getSlip();
            secondary.deleted = primary.isDeleted();

            secondary.supplier = Boolean.toString(primary.isSupplier());
            secondary.employee = Boolean.toString(primary.isEmployee());
            secondary.client = Boolean.toString(primary.isClient());

            //password security
            secondary.password = null;
            secondary.pinCode = null;

            // list
            Set<DepartmentEntity> assignedDepartments = primary.getAssignedToDepartments();
            // A null department set stays null rather than becoming empty, so the state below can
            // tell the two cases apart.
            secondary.setDepartmentCodes(assignedDepartments != null
                    ? assignedDepartments.stream().map(DepartmentEntity::getDepartmentId).collect(Collectors.toSet())
                    : null);

            // For a non-empty set no state is assigned. On an object from createSecondary the
            // state stays null, which copyBackward treats as "resolve the codes".
            if (secondary.getDepartmentCodes() == null) {
                secondary.departmentCodesState = CollectionState.NULL;
            } else if (secondary.getDepartmentCodes().isEmpty()) {
                secondary.departmentCodesState = CollectionState.EMPTY;
            }

            secondary.setResponsibilityDepartmentCodes(
                    primary.getResponsibilityDepartments() != null
                            ? primary.getResponsibilityDepartments().stream().map(DepartmentEntity::getDepartmentId).collect(Collectors.toSet())
                            : null);

            if (secondary.getResponsibilityDepartmentCodes() == null) {
                secondary.responsibilityDepartmentCodesState = CollectionState.NULL;
            } else if (secondary.getResponsibilityDepartmentCodes().isEmpty()) {
                secondary.responsibilityDepartmentCodesState = CollectionState.EMPTY;
            }

            secondary.setRepresentsStore(primary.isRepresentsStore());
            // StoreUtil.tryGetSupplierStore receives the EntityManager and the User, and its
            // result is converted with Guid.toUuidNullable.
            secondary.setRepresentedStoreId(Guid.toUuidNullable(StoreUtil.tryGetSupplierStore(entityManager, primary)));

            //extendedData
            List<ExternalDataEntryDto> dtoEntries = primary.getPublicExternalData()
                    .entrySet().stream()
                    .map(entry -> new ExternalDataEntryDto(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());

            // Each map entry becomes a key-value DTO in the map's iteration order; an empty map
            // gives an empty list, not null.
            secondary.setPublicExternalData(dtoEntries);
        }

        /**
         * Обновляет сотрудника внесёнными данными
         * !!! метод не создаёт нового пользователя
         */
        @Override
        public void copyBackward(@NotNull Employee secondary, @NotNull User primary) {
            // updating() comes before any setter and update() after the last one on both branches,
            // so every change is made between the two calls.
            primary.updating();

            //update restricted fields only (store or franchise connection group representatives)
            if (primary.isRepresentsStore() || primary.isRepresentsFranchiseConnectionGroup()) {
                primary.setCode(secondary.code);
                primary.setAddress(secondary.address);
                primary.setEmail(secondary.email);
                primary.setClient(Boolean.valueOf(secondary.client));
            } else {
                primary.setCode(secondary.code);
                primary.setNameLocal(secondary.name);
                primary.setLoginName(secondary.login);
                //#raw role copy
                primary.getRoles().clear();
                for (Role r : entityManager.getAllNotDeletedCopy(Role.class)) {
                    String roleCode = r.getCode();
                    UUID roleId = r.getId().toUUID();
                    // Example: rolesIds = {A} with roleCodes = {"cook"} assigns only the role
                    // whose id is A; the codes are read only when rolesIds is null.
                    if (secondary.rolesIds == null) {
                        if (secondary.roleCodes != null && secondary.roleCodes.contains(roleCode)) {
                            primary.getRoles().add(r);
                        }
                    } else {
                        if (secondary.rolesIds.contains(roleId)) {
                            primary.getRoles().add(r);
                        }
                    }

                    // The main role is set only on a match, so if nothing matches among the
                    // non-deleted roles the User keeps its previous main role. If several roles
                    // match the code, the last one iterated is kept.
                    if (secondary.mainRoleId == null) {
                        if (Objects.equals(secondary.mainRoleCode, roleCode)) {
                            primary.setMainRole(r);
                        }
                    } else {
                        if (Objects.equals(secondary.mainRoleId, roleId)) {
                            primary.setMainRole(r);
                        }
                    }
                }
                //main
                primary.setPhone(secondary.phone);
                primary.setCellPhone(secondary.cellPhone);
                primary.setFirstName(secondary.firstName);
                primary.setMiddleName(secondary.middleName);
                primary.setLastName(secondary.lastName);
                primary.setBirthday(TypeConversions.toDateInfo(secondary.birthday));
                primary.setEmail(secondary.email);
                primary.setAddress(secondary.address);
                //other
                primary.setHireDate(secondary.hireDate);
                primary.setHireDocumentNumber(secondary.hireDocumentNumber);
                primary.setFireDate(secondary.fireDate);
                primary.setNote(secondary.note);
                primary.setTaxpayerIdNumber(secondary.taxpayerIdNumber);
                primary.setSnils(secondary.snils);
                primary.setGln(secondary.getGln());
                primary.setActivationDate(TypeConversions.toDateInfo(secondary.activationDate));
                primary.setDeactivationDate(TypeConversions.toDateInfo(secondary.deactivationDate));
                //raw card copy
                primary.setAuthCard(new Card(secondary.cardNumber));
                primary.setDeleted(secondary.deleted);
                // Null means consent was not sent, so the stored consent is kept rather than
                // cleared.
                if (secondary.isPersonalDataConsent() != null) {
                    primary.setPersonalDataConsent(secondary.isPersonalDataConsent());
                }

                //flags
                primary.setSupplier(Boolean.valueOf(secondary.supplier));
                primary.setEmployee(Boolean.valueOf(secondary.employee));
                primary.setClient(Boolean.valueOf(secondary.client));

                //password security
                if (StringUtils.hasText(secondary.getPassword())) {
                    primary.setPasswordHash(RestoPasswordEncoder.encodeRaw(secondary.password));
                }

                // Same rule for the PIN: null, empty or blank keeps the existing PIN.
                if (StringUtils.hasText(secondary.getPinCode())) {
                    primary.setPin(secondary.pinCode);
                }

                // Unlike the department sets, the preferred department has no state flag; its code
                // is always passed to the resolver, null included.
                primary.setPreferredDepartment(EntityResolverHelper.resolveDepartmentByCode(secondary.preferredDepartmentCode));

                //lists
                if (secondary.departmentCodesState == CollectionState.EMPTY) {
                    //help to remove elements from collection
                    primary.setAssignedDepartments(new HashSet<>());
                } else if (secondary.departmentCodesState == CollectionState.NULL) {
                    primary.setAssignedDepartments(null);
                } else {
                    // Reached when the state is null or any value other than EMPTY or NULL; the
                    // codes are resolved through EntityResolverHelper.
                    primary.setAssignedDepartments(EntityResolverHelper.resolveDepartmentSetByCodes(secondary.departmentCodes));
                }

                if (secondary.responsibilityDepartmentCodesState == CollectionState.EMPTY) {
                    //help to remove elements from collection
                    primary.setResponsibilityDepartments(new HashSet<>());
                } else if (secondary.responsibilityDepartmentCodesState == CollectionState.NULL) {
                    primary.setResponsibilityDepartments(null);
                } else {
                    // Same three-way choice as for assigned departments, driven by
                    // responsibilityDepartmentCodesState.
                    primary.setResponsibilityDepartments(EntityResolverHelper.resolveDepartmentSetByCodes(secondary.responsibilityDepartmentCodes));
                }

                // A null list leaves the User's map untouched, while a non-null list, even an
                // empty one, replaces the whole map. For repeated keys the later entry wins
                // because put overwrites: entries k=1 then k=2 leave k mapped to 2.
                if (secondary.publicExternalData != null) {
                    primary.getPublicExternalData().clear();
                    for (ExternalDataEntryDto entry : secondary.publicExternalData) {
                        primary.getPublicExternalData().put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Closes the cycle opened by updating(), after the restricted or full branch has
            // applied its fields.
            primary.update();
        }

    }

}
