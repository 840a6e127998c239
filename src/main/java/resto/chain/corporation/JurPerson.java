/*
 * Holds the registration, tax, banking and contact details of a legal entity that sits under a
 * Corporation in the entity tree, together with its conceptions, optional bank statement accounts
 * and at most one official employee per role. Both public constructors run init to give the
 * required text fields empty strings and set the parent, then call save(). The conception list,
 * inn and official employees are changed inside an updating() and update() pair, while several
 * other setters assign and then call update(). Lifecycle hooks publish created, updated and
 * deleted events through BackEvents. validate checks the Corporation parent and then hands the
 * field rules to JurPersonInfoHolderValidator.
 */
package resto.chain.corporation;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@XmlRootElement
public class JurPerson extends CorporatedEntity implements Validatable, JurPersonInfoHolder, WithSavedImage {

    /**
     * Starts as an empty string rather than null, and its getter and setter are declared non-null,
     * so readers need no null check.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String inn = "";

    @Updatable
    @DefaultNull
    private String accountingReasonCode;

    @Updatable
    @DefaultNull
    private String businessClassificationCode;

    @Updatable
    @DefaultNull
    private String economicActivityClassificationCode;

    @Updatable
    @DefaultNull
    private String iban;

    @Updatable
    @DefaultNull
    private String swiftBic;

    @Updatable
    @DefaultNull
    private String registrationNumber;

    @Updatable
    @DefaultNull
    @Nullable
    private Date registrationDate;

    /**
     * This field, settlementAccount, bik, bank and correspondentAccount carry no DefaultNull. Both
     * public constructors set them to empty strings through init; the no-argument constructor
     * leaves them unset.
     */
    @Updatable
    private String address;

    /**
     * A structured address kept next to the plain address string; the two are stored separately
     * and neither is derived from the other.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private LegalAddress detailedAddress;

    @Updatable
    private String settlementAccount;

    @Updatable
    private String bik;

    @Updatable
    private String bank;

    @Updatable
    @DefaultNull
    @Nullable
    private String bankCity;

    @Updatable
    private String correspondentAccount;

    /**
     * Список всех концепций юрлица.
     */
    @CleanOnRmsReg
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Conception> conceptions = Lists.newArrayList();

    /**
     * Счет банковских выписок (входящий).
     * Может быть null.
     */
    @CleanOnRmsReg
    @DefaultNull
    @Updatable
    @Nullable
    private Account bankStatementAccountIn;

    @CleanOnRmsReg
    @DefaultNull
    @Updatable
    @Nullable
    private Account bankStatementAccountOut;


    @DefaultNull
    @Updatable
    @Nullable
    private String fsrarId;

    /**
     * Final, so the map instance never changes; only its contents do, through setOfficialEmployee
     * and removeOfficialEmployee. The EnumMap keeps one employee per role and iterates in the role
     * enum's declaration order.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<OfficialEmployeeRole, OfficialEmployee> officialEmployees = new EnumMap<>(OfficialEmployeeRole.class);

    @Updatable
    @DefaultNull
    @Nullable
    private String phone;

    /**
     * Skips init and save, so only fields with initializers get values: inn is "", conceptions is
     * an empty list and the employee map is empty. Everything else stays null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected JurPerson()
    {
    }

    /**
     * @param id      ID.
     * @param name    Имя.
     * @param parent  Родительский объект.
     */
    public JurPerson(Guid id, String name, CorporatedEntity parent) {
        super(id, name);
        // init runs before save(), so the saved state already holds the empty text fields and the
        // parent link.
        init(parent);
        save();
    }

    /**
     * Shared by both public constructors so that the two creation paths start from the same empty
     * required fields and parent.
     */
    private void init(CorporatedEntity parent) {
        address = "";
        settlementAccount = "";
        bik = "";
        bank = "";
        correspondentAccount = "";
        setParent(parent);
    }

    /**
     * @param id            ID.
     * @param resourceId    Имя ресурса.
     * @param parent        Родительский объект.
     */
    public JurPerson(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId);
        init(parent);
        save();
    }

    /**
     * @return Список всех концепций юрлица.
     */
    @org.jetbrains.annotations.NotNull
    public List<Conception> getConceptions() {
        // Returns the stored list itself, not a copy, so edits made through it skip updating() and
        // update().
        return conceptions;
    }

    @XmlTransient
    public void setConceptions(@org.jetbrains.annotations.NotNull List<Conception> conceptions) {
        updating();
        // Keeps the caller's list reference, so any later change the caller makes to that list is
        // visible here.
        this.conceptions = conceptions;
        update();
    }

    public void setInn(@org.jetbrains.annotations.NotNull String inn) {
        updating();
        this.inn = inn;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getInn() {
        return inn;
    }

    /**
     * Счет банковских выписок (входящий).
     * Может быть null.
     * @return Счет или null
     */
    @Nullable
    public Account getBankStatementAccountIn() {
        return bankStatementAccountIn;
    }

    /**
     * @param bankStatementAccountIn Счет
     */
    public void setBankStatementAccountIn(@Nullable Account bankStatementAccountIn) {
        this.bankStatementAccountIn = bankStatementAccountIn;
    }

    /**
     * Счет банковских выписок (исходящий).
     * Может быть null.
     * @return Счет или null
     */
    @Nullable
    public Account getBankStatementAccountOut() {
        return bankStatementAccountOut;
    }

    /**
     * @param bankStatementAccountOut Счет
     */
    public void setBankStatementAccountOut(@Nullable Account bankStatementAccountOut) {
        this.bankStatementAccountOut = bankStatementAccountOut;
    }

    @Override
    public void setAccountingReasonCode(String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
        update();
    }

    @Override
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setAddress(String address) {
        this.address = address;
        update();
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return Подробные данные юридического адреса.
     */
    @Nullable
    public LegalAddress getDetailedAddress() {
        return detailedAddress;
    }

    public void setDetailedAddress(@Nullable LegalAddress detailedAddress) {
        this.detailedAddress = detailedAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSettlementAccount(String settlementAccount) {
        this.settlementAccount = settlementAccount;
        update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSettlementAccount() {
        return settlementAccount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBik(String bik) {
        this.bik = bik;
        update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBik() {
        return bik;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBank(String bank) {
        this.bank = bank;
        update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBank() {
        return bank;
    }

    /**
     * @return Город, в котором находится банк юрлица.
     */
    @Nullable
    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(@Nullable String bankCity) {
        this.bankCity = bankCity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCorrespondentAccount(String correspondentAccount) {
        this.correspondentAccount = correspondentAccount;
        update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCorrespondentAccount() {
        return correspondentAccount;
    }


    @Override
    public String getBusinessClassificationCode()
    {
        return businessClassificationCode;
    }

    @Override
    public void setBusinessClassificationCode(final String businessClassificationCode)
    {
        this.businessClassificationCode = businessClassificationCode;
    }

    @Override
    public String getEconomicActivityClassificationCode()
    {
        return economicActivityClassificationCode;
    }

    @Override
    public void setEconomicActivityClassificationCode(final String economicActivityClassificationCode)
    {
        this.economicActivityClassificationCode = economicActivityClassificationCode;
    }


    @Override
    public String getIban()
    {
        return iban;
    }

    @Override
    public void setIban(final String iban)
    {
        this.iban = iban;
    }

    @Override
    public String getSwiftBic()
    {
        return swiftBic;
    }

    @Override
    public void setSwiftBic(final String swiftBic)
    {
        this.swiftBic = swiftBic;
    }

    @Override
    public String getRegistrationNumber()
    {
        return registrationNumber;
    }

    @Override
    public void setRegistrationNumber(final String registrationNumber)
    {
        this.registrationNumber = registrationNumber;
    }

    /**
     * @return Дата регистрации юридического лица в государственном реестре.
     */
    @Nullable
    public  Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(@Nullable Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    /**
     * Each lifecycle hook publishes the matching JurPerson event with this instance as its
     * subject.
     */
    @Override
    public void onAfterSaved() {
        BackEvents.fireJurPersonCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireJurPersonUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireJurPersonDeleted(this, true);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        // Always throws; generic code that asks a CorporatedEntity for its department must not do
        // so for a JurPerson.
        throw new UnsupportedOperationException("JurPerson cannot have department");
    }

    /**
     * Провести валидацию юридического лица.
     * Требует, чтобы объект уже был проинициализирован значениями родительских объектов
     *
     * @param info ValidationInfo для добавления информации о проблемах.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The parent check runs first, and then the field rules run; both report into the same
        // info object.
        checkParents(info, Corporation.class);
        new JurPersonInfoHolderValidator(this).validate(info);
    }

    @Override
    public Set<Guid> getImageIds() {
        // Collects the ids of employees' signature images into a set, so two roles that share one
        // image give a single id. Entries whose extracted id is null are dropped, and with no
        // employees the result is an empty set.
        Set<Guid> result = officialEmployees.values().stream()
                .map(OfficialEmployee::getSignatureImage)
                .map(SavedImageUtil::extractImageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Map<OfficialEmployeeRole, OfficialEmployee> getOfficialEmployees() {
        // Returns a read-only view that follows later changes, so any modification must go through
        // setOfficialEmployee or removeOfficialEmployee.
        return Collections.unmodifiableMap(officialEmployees);
    }

    public OfficialEmployee getOfficialEmployee(@org.jetbrains.annotations.NotNull OfficialEmployeeRole role) {
        // Returns null when no employee is set for the role.
        return officialEmployees.get(role);
    }

    public void setOfficialEmployee(OfficialEmployeeRole role, OfficialEmployee officialEmployee) {
        updating();
        // Replaces any employee already stored for this role; a null role makes the EnumMap throw
        // NullPointerException.
        officialEmployees.put(role, officialEmployee);
        update();
    }

    public void removeOfficialEmployee(OfficialEmployeeRole role) {
        updating();
        // Removing a role that has no employee leaves the map as it was, but the updating() and
        // update() calls still run.
        officialEmployees.remove(role);
        update();
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }
}
