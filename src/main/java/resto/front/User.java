/*
 * Represents a person or account known to the system (employee, supplier, client, plugin or system
 * user) and holds its type flags, credentials, roles, department limits and personal, legal and
 * banking details. Permission checks look at the user's own settings first, then the main role,
 * then the extra roles, and at each level a denial wins over an allowance. Department sets use
 * null to mean "no restriction", which is not the same as an empty set. Many setters wrap the
 * assignment in an updating()/update() pair, while others assign directly. The convenience
 * constructors fill the fields and then call save().
 */
package resto.front;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.employees.MedicalAnalysis;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.FfdAgentType;
import resto.back.store.pricelist.SupplierPriceList;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.JurPersonInfoHolder;
import resto.chain.corporation.JurPersonInfoHolderValidator;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.edi.systems.EdiSystem;
import resto.franchise.FranchiseOuterEntityType;
import resto.front.card.AuthCardInfo;
import resto.front.card.Card;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.pbx.PbxAuthorizationSettings;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.scripts.RestoUserDetailsService;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.HashUtils;
import resto.utils.Named;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithCode;
import resto.utils.WithPublicExternalData;
import resto.utils.time.WeekDays;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Extends SimplePermissionOwner, whose denied/allowed/allowedWhereResponsible checks on the user's
 * own settings are consulted before any role in hasPermission and hasPermissionWhereResponsible.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"account", "hoursPaid", "fastFoodOrder", "fastFoodOrder", "department"})
@DependsOn({EdiSystem.class})
public class User extends SimplePermissionOwner implements Validatable, JurPersonInfoHolder, Conceptual, WithCode, WithSavedImage, WithPublicExternalData {

    // Reads the code field, which starts as an empty string, so a user created without a code
    // yields "" rather than null.
    public static final Function<User, String> FUNCTION_CODE = user -> user.getCode();

    // Looks only at the employee flag, so unlike IS_EMPLOYEE_PREDICATE it also accepts deleted
    // users and employees without a main role.
    public static final Predicate<User> PREDICATE_USER_IS_EMPLOYEE = user -> user.isEmployee();
    // Looks only at the supplier flag and does not exclude deleted users.
    public static final Predicate<User> PREDICATE_USER_IS_SUPPLIER = user -> user.isSupplier();

    // The type flags are independent booleans, so one user can be supplier, employee and client at
    // once; isInstanceOfAnyType ORs them together.
    @Updatable
    @DefaultBool(false)
    private boolean supplier;

    @Updatable
    @DefaultBool(false)
    private boolean employee;

    @Updatable
    @DefaultBool(false)
    private boolean client;

    @Updatable
    @DefaultBool(false)
    private boolean pluginUser;

    // Unlike the other type flags, this one carries no @Updatable. It is set through init() in the
    // full constructors or through setSystem.
    @DefaultBool(false)
    private boolean system;

    // Starts as an empty string rather than null, and getLoginNameOrCode falls back to it when
    // loginName is blank.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String code = "";

    // May be null. In permission lookups the main role is checked before the extra roles, and
    // validateMainRole reports an error when a non-deleted employee has none.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    @Updatable
    private Role mainRole;

    // Extra roles. Both init() and setRoleExternal also put the main role into this set, so the
    // same role can be referenced from mainRole and from here. addRole refuses the main role and
    // any duplicate.
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Set<Role> roles = new HashSet<>();

    // Starts at BigDecimal.ZERO, so getAdvance never returns null for a newly built instance.
    @NotNull
    @Updatable
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal advance = BigDecimal.ZERO;

    // Sent as plain text by getAuthCardInfo and hashed by getPinHash; getPublicAuthCardInfo leaves
    // it out.
    @Updatable
    private String pin;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Updatable
    private Card authCard;

    // Empty by default. Any blank value, including whitespace, makes getLoginNameOrCode return
    // code instead.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String loginName = "";

    // Read for checking only through getPasswordHashActive, which ignores it unless
    // RestoProperties enables passwords stored in the database.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String passwordHash = "";

    @Updatable
    @DefaultNull
    private String externalPin;

    @DefaultNull
    @Updatable
    private String firstName;

    @DefaultNull
    @Updatable
    private String middleName;

    @DefaultNull
    @Updatable
    private String lastName;

    @DefaultNull
    @Updatable
    private String address;

    @DefaultNull
    @Updatable
    private String phone;

    @DefaultNull
    @Updatable
    private String cellPhone;

    @Updatable
    @DefaultNull
    @Nullable
    private PbxAuthorizationSettings pbxAuthorizationSettings;
    
    // New instances start at NOT_SPECIFIED rather than null.
    @DefaultNull
    @Updatable
    private Gender gender = Gender.NOT_SPECIFIED;

    @DefaultNull
    @Updatable
    private String note;

    @DefaultNull
    @Updatable
    private String company;

    @DefaultNull
    @Updatable
    private String taxpayerIdNumber;

    @Updatable
    @DefaultNull
    @Nullable
    private String snils;

    @DefaultNull
    @Updatable
    private String accountingReasonCode;

    @Updatable
    @DefaultNull
    @Nullable
    private String gln;

    @DefaultNull
    @Updatable
    private String businessClassificationCode;

    @DefaultNull
    @Updatable
    private String economicActivityClassificationCode;

    @DefaultNull
    @Updatable
    private String bik;

    @DefaultNull
    @Updatable
    private String bank;

    @Updatable
    @DefaultNull
    @Nullable
    private String bankCity;

    @DefaultNull
    @Updatable
    private String settlementAccount;

    @DefaultNull
    @Updatable
    private String correspondentAccount;

    @DefaultNull
    @Updatable
    private String iban;

    @DefaultNull
    @Updatable
    private String swiftBic;

    @DefaultNull
    @Updatable
    private String registrationNumber;

    @DefaultNull
    @Updatable
    @Nullable
    private String legalAddress;

    @DefaultNull
    @Updatable
    private String actualAddress;

    /** Корр. счет из банковской выписки */
    @DefaultNull
    @Updatable
    private Account bankStatementCorrespondentAccount;

    /** Статья ДДС для банковской выписки */
    @DefaultNull
    @Updatable
    private CashFlowCategory bankStatementCashFlowCategory;

    @Updatable
    @DefaultNull
    @Nullable
    private String licenseActivityType;

    @DefaultNull
    @Updatable
    private Date hireDate;

    @DefaultNull
    @Updatable
    private String hireDocumentNumber;

    @Updatable
    @DefaultNull
    private DateInfo activationDate;

    @Updatable
    @OldName("diactivationDate")
    @DefaultNull
    private DateInfo deactivationDate;

    @Updatable
    @DefaultNull
    private String blockReason;

    @Updatable
    @DefaultNull
    private DateInfo birthday;

    @Updatable
    @DefaultNull
    private String email;

    // Boxed Boolean that getUsePriceList returns as-is, so callers may receive null.
    @Updatable
    @DefaultBool(true)
    private Boolean usePriceList;

    @Updatable
    @DefaultNull
    @Nullable
    private Integer paymentDelay;

    @Updatable
    @DefaultNull
    @Nullable
    private WeekDays paymentWeekday;

    // Starts at DISABLE. getDeviationActionEffective returns it only when a current price list is
    // supplied; otherwise the corporation default applies.
    @Updatable
    @DefaultNull
    private AllowableDeviationAction deviationAction = AllowableDeviationAction.DISABLE;

    // Boxed and initially true; isAllowInvoiceIncomeNotInPriceList reads null as true as well, so
    // only an explicit false turns the permission off.
    @Updatable
    @DefaultBool(true)
    @Nullable
    private Boolean allowInvoiceIncomeNotInPriceList = true;

    // Kept separately from assignedToDepartments; its setter does not check that the department is
    // among the assigned ones.
    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentEntity preferredDepartment;

    // null means the user may work in any department. An empty set means assigned to none, so
    // isAssignedToDepartment returns false for every department.
    @Updatable
    @Nullable
    private Set<DepartmentEntity> assignedToDepartments;

    // Stored as a copy by its setter and exposed through an unmodifiable view, with null kept as
    // null.
    @DefaultNull
    @Updatable
    @Nullable
    private Set<DepartmentEntity> responsibilityDepartments;

    // An explicitly chosen legal person; evaluateJurPerson returns it before trying to infer one
    // from the assigned departments.
    @Updatable
    @DefaultNull
    @Nullable
    private JurPerson jurPerson;

    @Updatable
    @DefaultBool(false)
    private boolean personalDataConsent;

    // Starts as true for new instances.
    @Updatable
    @DefaultBool(true)
    private boolean dontAllowOperationsWithoutCard = true;

    @Updatable
    @DefaultNull
    private PassportInfo passportInfo;

    @Updatable
    @DefaultBool(false)
    private boolean representsStore;

    @Updatable
    @DefaultBool(false)
    private boolean representsFranchiseConnectionGroup;

    @Updatable
    @DefaultNull
    @Nullable
    private Guid representedFranchiseOuterEntityId;

    @Updatable
    @DefaultNull
    @Nullable
    private FranchiseOuterEntityType representedFranchiseOuterEntityType;

    // Final, and getProperties returns this same map, so callers change the user's properties by
    // editing the returned map.
    @Deprecated
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<String, String> properties = new HashMap<>();

    @Updatable
    @Nullable
    @DefaultNull
    private ClientPriceCategory priceCategory;

    @Updatable
    @Nullable
    @DefaultNull
    private Conception conception;

    @Updatable
    @Nullable
    @DefaultNull
    private SavedImageInfo photo;

    @Nullable
    @Updatable
    @DefaultNull
    private SupplierType supplierType;

    @Nullable
    @DefaultNull
    @Updatable
    private FfdAgentType ffdAgentType;

    // The setter stores the caller's set itself, so later changes to that set show up here.
    @Updatable
    @DefaultNull
    private Set<MedicalAnalysis> medicalAnalysis;

    @Updatable
    @DefaultNull
    @Nullable
    private CookingPlaceType cookWorkPlace;

    // Filled by initEdiSystem in the id and name constructors and in init(). The protected
    // no-argument constructor sets it to null, and the LocalizedMessages constructor leaves it
    // unset.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiSystem ediSystem;

    @Updatable
    @Nullable
    @DefaultNull
    private Date fireDate;

    @Updatable
    @Nullable
    @DefaultNull
    private Integer eulaLastAcceptedVersion;

    @Updatable
    @Nullable
    @DefaultNull
    private Date eulaLastAcceptedDate;

    // Returned directly by getPublicExternalData and checked by PublicExternalDataValidator during
    // validate.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData = Maps.newHashMap();

    // Maps a user to its price category, which is null when none is set.
    public static final Function<User, ClientPriceCategory> PRICE_CATEGORY_FUNCTION
            = user -> user.getPriceCategory();

    // Orders users by main role first and then by the user itself, both through Named.COMPARATOR,
    // so users with the same main role end up next to each other.
    public static final Comparator<User> GROUPED_COMPARATOR = (u1, u2) -> {
        // Comparing main roles first groups users by role; only equal roles fall through to the
        // user comparison below.
        int r = Named.COMPARATOR.compare(u1.getMainRole(), u2.getMainRole());
        if (r != 0) {
            return r;
        }
        return Named.COMPARATOR.compare(u1, u2);
    };

    // Requires the employee flag, no deletion and a main role, which are the same conditions
    // validateMainRole enforces on a saved employee.
    public static final Predicate<User> IS_EMPLOYEE_PREDICATE = user -> !user.isDeleted() && user.isEmployee() &&
            user.getMainRole() != null;

    // Accepts only system users that are not deleted.
    public static final Predicate<User> IS_SYSTEM_PREDICATE = user -> (user.isSystem() && !user.isDeleted());

    // Yields the main role's schedule type through getScheduleTypeButNotSteadySalary, and yields
    // null when the user or its main role is null instead of throwing.
    public static final Function<User, RoleScheduleType> PAYROLL_CALCULATION_STRATEGY_FUNCTION =
            from -> from != null && from.getMainRole() != null
                    ? from.getMainRole().getScheduleTypeButNotSteadySalary()
                    : null;

    // Does no EntityManager lookup and leaves ediSystem null, unlike the id and name constructors.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected User() {
        ediSystem = null;
    }

    // Resolves the default EDI system right after the parent constructor sets the id.
    public User(Guid id) {
        super(id);

        this.ediSystem = initEdiSystem();
    }

    public User(Guid id, @org.jetbrains.annotations.NotNull String name) {
        super(id, name);

        this.ediSystem = initEdiSystem();
    }

    // Does not call initEdiSystem. When this constructor is reached from the full
    // LocalizedMessages constructor, init() fills ediSystem afterwards.
    public User(Guid id, @org.jetbrains.annotations.NotNull LocalizedMessages resourceId) {
        super(id, resourceId);
    }

    // this(id, name) already resolves ediSystem, and init() resolves it again. The user is
    // persisted only after all flags, role, pin and card are set.
    public User(Guid id, String name, @Nullable Role role, @Nullable String pin, @Nullable Card authCard, boolean isSupplier,
                boolean isClient, boolean isEmployee, boolean system) {
        this(id, name);
        init(role, pin, authCard, isSupplier, isClient, isEmployee, system);
        // Runs last so the saved state already includes the role set and flags assigned by init().
        save();
    }

    public User(Guid id, LocalizedMessages resourceId, @Nullable Role role, @Nullable String pin, @Nullable Card authCard,
                boolean isSupplier, boolean isClient, boolean isEmployee, boolean system) {
        this(id, resourceId);
        init(role, pin, authCard, isSupplier, isClient, isEmployee, system);
        save();
    }

    // Looks up the predefined "unspecified API" EdiSystem by its fixed GUID through the
    // EntityManager from RestoServiceLocator, using getStrict.
    private static @org.jetbrains.annotations.NotNull EdiSystem initEdiSystem() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EdiSystem edi = em.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
        return edi;
    }

    // Shared by both full constructors. It copies the arguments into fields, rebuilds the role set
    // and resolves ediSystem.
    private void init(@Nullable Role role, @Nullable String pin, @Nullable Card authCard, boolean isSupplier,
            boolean isClient, boolean isEmployee, boolean system) {
        this.mainRole = role;
        this.pin = pin;
        this.authCard = authCard;
        this.supplier = isSupplier;
        this.client = isClient;
        this.employee = isEmployee;
        this.system = system;
        // Replaces any earlier role set with a fresh one, so only the main role, if given, is in
        // it after construction.
        this.roles = new HashSet<>();
        if (role != null) {
            roles.add(role);
        }

        this.ediSystem = initEdiSystem();
    }

    // Sets the code after the name constructor has resolved ediSystem. Unlike the full
    // constructors, it does not call save().
    public User(Guid id, String name, @org.jetbrains.annotations.NotNull String code) {
        this(id, name);
        this.code = code;
    }

    // Returns true if the user matches at least one of the given types; for example, (CLIENT,
    // SUPPLIER) on a supplier who is not a client gives false | true = true. With no types at all
    // it returns false.
    public boolean isInstanceOfAnyType(@org.jetbrains.annotations.NotNull UserType... types) {
        boolean matches = false;
        // The loop does not stop at the first match, so every type passed is evaluated.
        for (UserType type : types) {
            switch (type) {
                case SUPPLIER:
                    matches |= isSupplier();
                    break;
                case EMPLOYEE:
                    matches |= isEmployee();
                    break;
                case CLIENT:
                    matches |= isClient();
                    break;
                case PLUGIN_USER:
                    matches |= isPluginUser();
                    break;
                case SYSTEM:
                    matches |= isSystem();
                    break;
                case INTERNAL_STORE:
                    matches |= isRepresentsStore();
                    break;
                case CONNECTION_GROUP:
                    matches |= isRepresentsFranchiseConnectionGroup();
                    break;
                default:
                    // Throws even if an earlier type already matched, because all types are
                    // checked before returning.
                    throw RestoException.format("User type not implemented: %s", type);
            }
        }
        return matches;
    }

    public boolean isSupplier() {
        return supplier;
    }

    // Assigns directly without the updating()/update() pair that setEmployee uses.
    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public boolean isEmployee() {
        return employee;
    }

    // Wraps the assignment in updating() and update(), as the other tracked setters do.
    public void setEmployee(boolean employee) {
        updating();
        this.employee = employee;
        update();
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isPluginUser() {
        return pluginUser;
    }

    public void setPluginUser(boolean pluginUser) {
        this.pluginUser = pluginUser;
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@org.jetbrains.annotations.NotNull String code) {
        this.code = code;
    }

    // Builds the image id set from the photo through SavedImageUtil.makeImageIdSet.
    @Override
    public Set<Guid> getImageIds() {
        return SavedImageUtil.makeImageIdSet(photo);
    }

    public Card getAuthCard() {
        return authCard;
    }

    @Nullable
    public Role getMainRole() {
        return mainRole;
    }

    @Nullable
    public String getMainRoleName() {
        return mainRole != null ? mainRole.getName() : null;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Role> getRoles() {
        return roles;
    }

    // A null filter means "no role restriction" and returns true. Otherwise the main role is
    // checked first, then the extra roles, and one shared element is enough.
    public boolean isAssignedToAnyRole(@Nullable Collection<Role> rolesToCheck) {
        if (rolesToCheck == null) {
            return true;
        }
        if (rolesToCheck.contains(mainRole)) {
            return true;
        }
        if (!Collections.disjoint(rolesToCheck, roles)) {
            return true;
        }
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAdvance() {
        return advance;
    }

    public void setAdvance(@org.jetbrains.annotations.NotNull BigDecimal advance) {
        this.advance = advance;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    // Falls back to code when loginName is empty or only whitespace; for example, loginName "  "
    // with code "17" returns "17".
    @org.jetbrains.annotations.NotNull
    public String getLoginNameOrCode() {
        return StringUtils.isBlank(loginName)
                ? code
                : loginName;
    }

    @org.jetbrains.annotations.NotNull
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(@org.jetbrains.annotations.NotNull String newLoginName) {
        updating();
        loginName = newLoginName;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(@org.jetbrains.annotations.NotNull String newPasswordHash) {
        updating();
        passwordHash = newPasswordHash;
        update();
    }

    /**
     * Хэш пароля для проверки: сохранённый хэш, если пароли хранятся в БД, иначе "";
     * результат может быть переопределён через RestoUserDetailsService.
     */
    @Nullable
    public String getPasswordHashActive() {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        String savedPasswordHash = restoProperties.isAuthPasswordsDbEnabled() ? passwordHash : "";
        // Passes loginName exactly as stored, even when blank; the code fallback of
        // getLoginNameOrCode is not applied here.
        return RestoUserDetailsService.overrideSavedPasswordHash(loginName, savedPasswordHash);
    }

    public String getExternalPin() {
        return externalPin;
    }

    public void setExternalPin(String externalPin) {
        this.externalPin = externalPin;
    }

    // Delegates to the auth card with the user's name, so it needs authCard to be set.
    public String getInfoText() {
        return authCard.getInfoText(getName());
    }

    // Resolves a permission in layers: the user's own denial, then the user's own allowance, then
    // denials from the main role and from every extra role, then allowances from those roles, and
    // otherwise false. For example, if the main role allows and an extra role denies, the result
    // is false, but a direct allowance on the user overrides both.
    @Override
    public boolean hasPermission(@Nullable Permission permission) {
        // The user's own setting is checked before any role, so a direct denial cannot be
        // overridden by a role.
        if (denied(permission))
            return false;
        if (allowed(permission))
            return true;
        // All role denials are checked before any role allowance, so a denial from any single role
        // wins over allowances from the others.
        if (mainRole != null && mainRole.denied(permission))
            return false;
        if (roles != null) {
            for (Role role : roles) {
                if (role.denied(permission))
                    return false;
            }
        }
        // Allowances are reached only when no role denies the permission.
        if (mainRole != null && mainRole.allowed(permission))
            return true;
        if (roles != null) {
            for (Role role : roles) {
                if (role.allowed(permission))
                    return true;
            }
        }
        // With no explicit allowance anywhere, access is refused.
        return false;
    }

    // Uses the same layered order as hasPermission, but the allow steps use
    // allowedWhereResponsible while the deny steps use plain denied.
    @Override
    public boolean hasPermissionWhereResponsible(Permission permission) {
        // Called before any lookup, so it runs even if the user denies the permission directly.
        checkResponsiblePermission(permission);
        if (denied(permission))
            return false;
        if (allowedWhereResponsible(permission))
            return true;
        if (mainRole != null && mainRole.denied(permission))
            return false;
        for (Role role : roles) {
            if (role.denied(permission))
                return false;
        }
        if (mainRole != null && mainRole.allowedWhereResponsible(permission))
            return true;
        for (Role role : roles) {
            if (role.allowedWhereResponsible(permission))
                return true;
        }
        return false;
    }

    // Only replaces mainRole. The role set and the administrator flag are left unchanged, so a
    // previous main role stays in roles.
    public void setMainRole(@org.jetbrains.annotations.NotNull Role mainRole) {
        updating();
        this.mainRole = mainRole;
        update();
    }

    // Resets the user to a single role: it clears the extra roles, sets the main role, adds it to
    // roles and copies its administrator flag. Passing null leaves both empty and keeps the
    // current administrator flag.
    public void setRoleExternal(@Nullable Role mainRole) {
        updating();
        roles.clear();
        this.mainRole = mainRole;
        if (mainRole != null) {
            roles.add(mainRole);
            setAdministrator(mainRole.isAdministrator());
        }
        update();
    }

    // Throws if the role is already present or is the current main role, so the same role is never
    // added twice by this method.
    public void addRole(@org.jetbrains.annotations.NotNull Role role) {
        if (roles.contains(role))
            throw RestoException.format("User already has role %s", role);
        // Compares by reference, not with equals.
        if (role == mainRole)
            throw RestoException.format("%s is the main role of user", role);
        roles.add(role);
        update();
    }

    // Throws when the role is absent. It can remove the main role from the set while mainRole
    // keeps pointing to it.
    public void removeRole(Role role) {
        if (!roles.contains(role))
            throw RestoException.format("User hasn't role %s", role);
        roles.remove(role);
        update();
    }

    public boolean isPersonalDataConsent() {
        return personalDataConsent;
    }

    public void setPersonalDataConsent(boolean personalDataConsent) {
        this.personalDataConsent = personalDataConsent;
    }

    public boolean isDontAllowOperationsWithoutCard() {
        return dontAllowOperationsWithoutCard;
    }

    public void setDontAllowOperationsWithoutCard(boolean dontAllowOperationsWithoutCard) {
        this.dontAllowOperationsWithoutCard = dontAllowOperationsWithoutCard;
    }

    // Goes through the full layered check in hasPermission, so a role can grant or deny this
    // permission.
    public boolean isCanHaveOrders() {
        return hasPermission(Permission.CAN_HAVE_ORDERS);
    }

    // Hashes the current pin with HashUtils.sha1Hash each time it is called; nothing is cached.
    public String getPinHash() {
        return HashUtils.sha1Hash(getPin());
    }

    // Includes the plain pin; use getPublicAuthCardInfo where the pin must not be sent.
    public AuthCardInfo getAuthCardInfo() {
        return new AuthCardInfo(getId(), getSlipHash(), getPin());
    }

    // Returns "" when no auth card is set, so AuthCardInfo always receives a string.
    private String getSlipHash() {
        return getAuthCard() != null ? getAuthCard().getSlipHash() : "";
    }

    // Same as getAuthCardInfo but with null in place of the pin.
    public AuthCardInfo getPublicAuthCardInfo() {
        return new AuthCardInfo(getId(), getSlipHash(), null);
    }

    public DateInfo getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(DateInfo activationDate) {
        updating();
        this.activationDate = activationDate;
        update();
    }

    public DateInfo getDeactivationDate() {
        return deactivationDate;
    }

    public void setDeactivationDate(DateInfo deactivationDate) {
        updating();
        this.deactivationDate = deactivationDate;
        update();
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        updating();
        this.blockReason = blockReason;
        update();
    }

    public DateInfo getBirthday() {
        return birthday;
    }

    public void setBirthday(DateInfo birthday) {
        updating();
        this.birthday = birthday;
        update();
    }

    // Returns whichever department the set's iterator yields first, which a hash set does not
    // define, and null when the user is unrestricted or has no departments.
    @Nullable
    public DepartmentEntity getAnyDepartment() {
        if (assignedToDepartments != null && !assignedToDepartments.isEmpty())
            return assignedToDepartments.iterator().next();
        return null;
    }

    /** Возвращает: true если пользователь не ограничен по подразделениям, либо ему разрешена работа в заданном подразделении. */
    public boolean isAssignedToDepartment(DepartmentEntity department) {
        // An empty set is not null, so it falls through to contains and makes the user unassigned
        // everywhere.
        if (assignedToDepartments == null)
            return true;
        return assignedToDepartments.contains(department);
    }

    /**
     * Если departments == null или пользователь не привязан к конкретным подразделениям, то возвращает просто true.
     * Иначе возвращает true, если хотя бы одно из заданных подразделений совпадает с подразделением,
     * в котором пользователь работает.
     * */
    public boolean isAssignedToDepartments(@Nullable Iterable<DepartmentEntity> departments) {
        if (assignedToDepartments == null) {
            return true;
        }
        if (departments == null) {
            return true;
        }
        // An empty departments iterable leaves the loop without a match, so a restricted user gets
        // false.
        for (DepartmentEntity dep : departments) {
            if (isAssignedToDepartment(dep)) {
                return true;
            }
        }
        return false;
    }

    // Checks this user's departments against the other user's. The result is true when either side
    // is unrestricted (null), or when at least one department is shared.
    public boolean hasAssignedToDepartmentsIntersection(@org.jetbrains.annotations.NotNull User user) {
        return user.isAssignedToDepartments(this.assignedToDepartments);
    }

    /** Возвращает неизменяемое представление множества привязанных к пользователю подразделений, либо null, если пользователь не привязан к подразделениям. */
    @Nullable
    public Set<DepartmentEntity> getAssignedToDepartments() {
        // The setter replaces the set rather than changing it, so a view obtained earlier keeps
        // showing the old departments.
        return assignedToDepartments != null ? Collections.unmodifiableSet(assignedToDepartments) : null;
    }

    /**
     * Привязывает пользователя к конкретным подразделениям. Если departments == null, то пользователь будет работать в
     * любом подразделении.
     */
    public void setAssignedDepartments(@Nullable Set<? extends DepartmentEntity> departments) {
        // Copies the argument into a new HashSet, so later changes to the caller's set do not
        // reach the user; null stays null and means unrestricted.
        updating();
        if (departments == null) {
            this.assignedToDepartments = null;
        } else {
            this.assignedToDepartments = new HashSet<>(departments);
        }
        update();
    }

    public void setAuthCard(Card authCard) {
        updating();
        this.authCard = authCard;
        update();
    }

    // Evaluates hasPermission for every Permission constant and keys the result by enum name, so
    // every permission appears in the map with true or false.
    public Map<String, Boolean> getAllPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        for (Permission permission : Permission.values()) {
            permissions.put(permission.name(), hasPermission(permission));
        }
        return permissions;
    }

    public PassportInfo getPassportInfo() {
        return passportInfo;
    }

    public void setPassportInfo(PassportInfo passportInfo) {
        updating();
        this.passportInfo = passportInfo;
        update();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        updating();
        this.firstName = firstName;
        update();
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        updating();
        this.middleName = middleName;
        update();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        updating();
        this.lastName = lastName;
        update();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Objects.equal treats two nulls as equal, so an unchanged value, including null, skips
        // the updating()/update() pair.
        if (!Objects.equal(this.address, address)) {
            updating();
            this.address = address;
            update();
        }
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        updating();
        this.phone = phone;
        update();
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        updating();
        this.cellPhone = cellPhone;
        update();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        updating();
        this.gender = gender;
        update();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        updating();
        this.note = note;
        update();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        updating();
        this.company = company;
        update();
    }

    @Override
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    @Override
    public void setAccountingReasonCode(String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    public void setGln(@Nullable String gln) {
        updating();
        this.gln = gln;
        update();
    }

    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    public void setTaxpayerIdNumber(String taxpayerIdNumber) {
        // Skips the updating()/update() pair when the new value equals the current one, null
        // included.
        if (!Objects.equal(this.taxpayerIdNumber, taxpayerIdNumber)) {
            updating();
            this.taxpayerIdNumber = taxpayerIdNumber;
            update();
        }
    }

    @Nullable
    public String getSnils() {
        return snils;
    }

    public void setSnils(@Nullable String snils) {
        this.snils = snils;
    }

    public Date getHireDate() {
        return hireDate;
    }

    public void setHireDate(Date hireDate) {
        updating();
        // Stores the result of DateUtils.copyDate rather than the caller's Date object.
        this.hireDate = DateUtils.copyDate(hireDate);
        update();
    }

    public String getHireDocumentNumber() {
        return hireDocumentNumber;
    }

    public void setHireDocumentNumber(String hireDocumentNumber) {
        updating();
        this.hireDocumentNumber = hireDocumentNumber;
        update();
    }

    @Nullable
    public Date getFireDate() {
        return fireDate;
    }

    public void setFireDate(@Nullable Date fireDate) {
        // Uses DateUtils.copyDate like setHireDate but, unlike it, assigns without the
        // updating()/update() pair.
        this.fireDate = DateUtils.copyDate(fireDate);
    }

    public boolean isRepresentsStore() {
        return representsStore;
    }

    public void setRepresentsStore(boolean representsStore) {
        updating();
        this.representsStore = representsStore;
        update();
    }

    public boolean isRepresentsFranchiseConnectionGroup() {
        return representsFranchiseConnectionGroup;
    }

    public void setRepresentsFranchiseConnectionGroup(boolean representsFranchiseConnectionGroup) {
        updating();
        this.representsFranchiseConnectionGroup = representsFranchiseConnectionGroup;
        update();
    }

    @Nullable
    public Guid getRepresentedFranchiseOuterEntityId() {
        return representedFranchiseOuterEntityId;
    }

    public void setRepresentedFranchiseOuterEntityId(@Nullable Guid representedFranchiseOuterEntityId) {
        updating();
        this.representedFranchiseOuterEntityId = representedFranchiseOuterEntityId;
        update();
    }

    @Nullable
    public FranchiseOuterEntityType getRepresentedFranchiseOuterEntityType() {
        return representedFranchiseOuterEntityType;
    }

    public void setRepresentedFranchiseOuterEntityType(@Nullable FranchiseOuterEntityType representedFranchiseOuterEntityType) {
        updating();
        this.representedFranchiseOuterEntityType = representedFranchiseOuterEntityType;
        update();
    }

    // Deprecated. It returns the live final map, so any change made by the caller goes straight
    // into the user.
    @Deprecated
    @org.jetbrains.annotations.NotNull
    public Map<String, String> getProperties() {
        return properties;
    }

    @org.jetbrains.annotations.Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@org.jetbrains.annotations.Nullable ClientPriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    @Override
    public String getBik() {
        return bik;
    }

    @Override
    public void setBik(String bik) {
        this.bik = bik;
    }

    @Override
    public String getBank() {
        return bank;
    }

    @Override
    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(String bankCity) {
        this.bankCity = bankCity;
    }

    @Override
    public String getSettlementAccount() {
        return settlementAccount;
    }

    @Override
    public void setSettlementAccount(String settlementAccount) {
        this.settlementAccount = settlementAccount;
    }

    @Override
    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    @Override
    public void setCorrespondentAccount(String correspondentAccount) {
        this.correspondentAccount = correspondentAccount;
    }

    @Override
    public String getIban() {
        return iban;
    }

    @Override
    public void setIban(String iban) {
        this.iban = iban;
    }

    @Override
    public String getSwiftBic() {
        return swiftBic;
    }

    @Override
    public void setSwiftBic(String swiftBic) {
        this.swiftBic = swiftBic;
    }

    @Override
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    @Override
    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    @Override
    public String getBusinessClassificationCode() {
        return businessClassificationCode;
    }

    @Override
    public void setBusinessClassificationCode(String businessClassificationCode) {
        this.businessClassificationCode = businessClassificationCode;
    }

    @Override
    public String getEconomicActivityClassificationCode() {
        return economicActivityClassificationCode;
    }

    @Override
    public void setEconomicActivityClassificationCode(String economicActivityClassificationCode) {
        this.economicActivityClassificationCode = economicActivityClassificationCode;
    }

    @Nullable
    public String getLegalAddress() {
        return legalAddress;
    }

    public void setLegalAddress(@Nullable String legalAddress) {
        this.legalAddress = legalAddress;
    }

    public String getActualAddress() {
        return actualAddress;
    }

    public void setActualAddress(String actualAddress) {
        this.actualAddress = actualAddress;
    }

    public Account getBankStatementCorrespondentAccount() {
        return bankStatementCorrespondentAccount;
    }

    public void setBankStatementCorrespondentAccount(Account bankStatementCorrespondentAccount) {
        updating();
        this.bankStatementCorrespondentAccount = bankStatementCorrespondentAccount;
        update();
    }

    public CashFlowCategory getBankStatementCashFlowCategory() {
        return bankStatementCashFlowCategory;
    }

    public void setBankStatementCashFlowCategory(CashFlowCategory bankStatementCashFlowCategory) {
        updating();
        this.bankStatementCashFlowCategory = bankStatementCashFlowCategory;
        update();
    }

    @Nullable
    public String getLicenseActivityType() {
        return licenseActivityType;
    }

    public void setLicenseActivityType(@Nullable String licenseActivityType) {
        updating();
        this.licenseActivityType = licenseActivityType;
        update();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getUsePriceList() {
        return usePriceList;
    }

    public void setUsePriceList(Boolean usePriceList) {
        this.usePriceList = usePriceList;
    }

    @Nullable
    public Integer getPaymentDelay() {
        return paymentDelay;
    }

    public void setPaymentDelay(@Nullable Integer paymentDelay) {
        this.paymentDelay = paymentDelay;
    }

    @Nullable
    public WeekDays getPaymentWeekday() {
        return paymentWeekday;
    }

    public void setPaymentWeekday(@Nullable WeekDays paymentWeekday) {
        this.paymentWeekday = paymentWeekday;
    }

    @org.jetbrains.annotations.NotNull
    public AllowableDeviationAction getDeviationActionEffective(@Nullable SupplierPriceList currentPriceList) {
        // Without a current price list, the corporation's default deviation action applies
        // regardless of the user's own setting; with one, the user's stored value, which starts at
        // DISABLE, is returned.
        AllowableDeviationAction effectiveSavedValue = currentPriceList == null ? CorporationService.getCorporation().getDefaultDeviationAction() : getDeviationActionRaw();
        return effectiveSavedValue;
    }

    public AllowableDeviationAction getDeviationActionRaw() {
        return deviationAction;
    }

    public void setDeviationAction(AllowableDeviationAction deviationAction) {
        this.deviationAction = deviationAction;
    }

    public boolean isAllowInvoiceIncomeNotInPriceList() {
        // null считается как true
        return !Boolean.FALSE.equals(allowInvoiceIncomeNotInPriceList);
    }

    public void setAllowInvoiceIncomeNotInPriceList(boolean allowInvoiceIncomeNotInPriceList) {
        this.allowInvoiceIncomeNotInPriceList = allowInvoiceIncomeNotInPriceList;
    }

    // Runs three checks in a fixed order into the same ValidationInfo: legal-person data, the
    // main-role rule and public external data. Every problem found is reported, not just the
    // first.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        new JurPersonInfoHolderValidator(this).validate(info);
        validateMainRole(info);

        PublicExternalDataValidator.validate(this, info);
    }

    private void validateMainRole(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // У неудалённого сотрудника должна быть основная роль
        if (mainRole == null && isEmployee() && !isDeleted()) {
            // Fills the user's name into the localized message template.
            String errorMessage = String.format(LocalizationUtil.getMessage(RestoServerErrors.Employee_main_role_is_null), getName());
            info.error(errorMessage);
        }
    }

    @org.jetbrains.annotations.Nullable
    public SavedImageInfo getPhoto() {
        return photo;
    }

    public void setPhoto(@org.jetbrains.annotations.Nullable SavedImageInfo photo) {
        this.photo = photo;
    }

    @Nullable
    public JurPerson getJurPerson() {
        return jurPerson;
    }

    public void setJurPerson(@Nullable JurPerson jurPerson) {
        this.jurPerson = jurPerson;
    }

    // Prefers the explicit jurPerson. Otherwise it takes the JurPerson parent of each assigned
    // department, drops nulls and removes duplicates. Exactly one distinct result is returned;
    // none or several give null.
    @Nullable
    public JurPerson evaluateJurPerson() {
        if (jurPerson != null)
            return jurPerson;
        if (assignedToDepartments != null) {
            // The null filter drops departments with no JurPerson parent, so they neither count as
            // a candidate nor cause an ambiguity.
            Set<JurPerson> jurPersons = Sets.newHashSet(Iterables.filter(Iterables.transform(assignedToDepartments,
                    CorporatedEntity.getParentOfTypeFunction(JurPerson.class)), Predicates.<JurPerson>notNull()));
            // For example, two departments under the same legal person collapse to one entry and
            // return it; departments under two different ones give null.
            if (jurPersons.size() == 1)
                return Iterables.getOnlyElement(jurPersons);
        }
        return null;
    }

    @Nullable
    public Set<MedicalAnalysis> getMedicalAnalysis() {
        return medicalAnalysis;
    }

    public void setMedicalAnalysis(Set<MedicalAnalysis> medicalAnalysis) {
        this.medicalAnalysis = medicalAnalysis;
    }

    @Nullable
    public DepartmentEntity getPreferredDepartment() {
        return preferredDepartment;
    }

    public void setPreferredDepartment(@Nullable DepartmentEntity preferredDepartment) {
        this.preferredDepartment = preferredDepartment;
    }

    /** В каких подразделениях этот пользователь может распоряжаться. */
    @Nullable
    public Set<DepartmentEntity> getResponsibilityDepartments() {
        return responsibilityDepartments != null ? Collections.unmodifiableSet(responsibilityDepartments) : null;
    }

    // Copies the given set with Sets.newHashSet, so the caller can keep changing its own set; null
    // is stored as null.
    public void setResponsibilityDepartments(@Nullable Set<DepartmentEntity> responsibilityDepartments) {
        updating();
        this.responsibilityDepartments = responsibilityDepartments == null
                ? null : Sets.newHashSet(responsibilityDepartments);
        update();
    }

    // The predicate calls hasPermission each time it is tested, so it reflects the roles and
    // settings at evaluation time, not at creation.
    @Override
    public Predicate<Permission> createAllowedPermissionPredicate() {
        return permission -> hasPermission(permission);
    }

    @Override
    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public FfdAgentType getFfdAgentType() {
        return ffdAgentType;
    }

    public void setFfdAgentType(@Nullable FfdAgentType ffdAgentType) {
        this.ffdAgentType = ffdAgentType;
    }

    @Nullable
    public SupplierType getSupplierType() {
        return supplierType;
    }

    public void setSupplierType(@Nullable SupplierType supplierType) {
        this.supplierType = supplierType;
    }

    @Nullable
    public PbxAuthorizationSettings getPbxAuthorizationSettings() {
        return pbxAuthorizationSettings;
    }

    public void setPbxAuthorizationSettings(@Nullable PbxAuthorizationSettings pbxAuthorizationSettings) {
        this.pbxAuthorizationSettings = pbxAuthorizationSettings;
    }

    @Nullable
    public CookingPlaceType getCookWorkPlace() {
        return cookWorkPlace;
    }

    public void setCookWorkPlace(@Nullable CookingPlaceType cookWorkPlace) {
        this.cookWorkPlace = cookWorkPlace;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }

    // Assigns directly without the updating()/update() pair and without the lookup the
    // constructors use.
    public void setEdiSystem(@org.jetbrains.annotations.NotNull EdiSystem ediSystem) {
        this.ediSystem = ediSystem;
    }

    /** Номер последней версии пользовательского соглашения, принятой пользователем. */
    @Nullable
    public Integer getEulaLastAcceptedVersion() {
        return eulaLastAcceptedVersion;
    }

    public void setEulaLastAcceptedVersion(@Nullable Integer eulaLastAcceptedVersion) {
        updating();
        this.eulaLastAcceptedVersion = eulaLastAcceptedVersion;
        update();
    }

    /** Дата последнего принятия соглашения пользователем. */
    @Nullable
    public Date getEulaLastAcceptedDate() {
        return eulaLastAcceptedDate;
    }

    public void setEulaLastAcceptedDate(@Nullable Date eulaLastAcceptedDate) {
        updating();
        // Stores the result of DateUtils.copyDate inside the updating()/update() pair.
        this.eulaLastAcceptedDate = DateUtils.copyDate(eulaLastAcceptedDate);
        update();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    // Adds the main role's name, taken through Named.FUNCTION_NAME, to the parent's text.
    @Override
    protected String toStringOverride() {
        return String.format("%s {mainRole=%s}", super.toStringOverride(), Named.FUNCTION_NAME.apply(mainRole));
    }
}
