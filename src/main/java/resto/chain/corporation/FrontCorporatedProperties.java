/*
 * Holds settings about the corporation, the legal entity and the department, plus a few front-side
 * display and rounding options, as a plain data class with a getter and setter for each field. It
 * has no logic: values are set one by one and read back unchanged. Every field keeps its Java
 * default (null, zero or false) until set, except the course name map, which starts as an empty
 * HashMap.
 */
package resto.chain.corporation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.currency.Currency;

/**
 * Свойства с информацией об юр. лице, подразделении.
 */
@DataClass
public class FrontCorporatedProperties {

    /**
     * Id корпорации.
     */
    private Guid corporationId;

    /**
     * Имя корпорации.
     */
    private String corporationName;

    /**
     * Валюта учета.
     */
    private Currency currency;

    /**
     * Точность вычисления итоговой суммы.
     */
    private int moneyPrecision;

    /**
     * Имена для произнесения курсов заказа.
     */
    private Map<Integer, String> courseCustomNames = new HashMap<Integer, String>();

    /**
     * Настройки внешнего GDPR-соглашения
     */
    private PersonalDataProcessingSettings personalDataProcessingSettings;

    /**
     * Настройки отображения кнопки адреса доставке на кассе
     */
    private AddressShowTypeSettings addressShowTypeSettings;

    /**
     * Наименование юр. лица.
     */
    private String jurPersonName;

    /**
     * Адрес юр. лица.
     */
    private String jurPersonAddress;

    /**
     * Детальный Адрес юр. лица.
     */
    private LegalAddress jurPersonDetailedAddress;

    /**
     * ИНН юр. лица.
     */
    private String jurPersonInn;

    /**
     * ФИО руководителя юр. лица.
     */
    private String jurPersonLeader;

    /**
     * ФИО бухгалтера юр. лица.
     */
    private String jurPersonAccountant;

    /**
     * ФИО технолога юр. лица.
     */
    private String jurPersonTechnologist;

    /**
     * Код причины постановки на учет
     */
    private String jurPersonAccountingReasonCode;

    /**
     * Код ОКПО.
     */
    private String jurPersonBusinessClassificationCode;

    /**
     * Код ОКВЭД.
     */
    private String jurPersonEconomicActivityClassificationCode;

    /**
     * Банк
     */
    private String jurPersonBank;

    /**
     * Расчетный счет
     */
    private String jurPersonSettlementAccount;

    /**
     * БИК
     */
    private String jurPersonBik;

    /**
     * Кор. счет
     */
    private String jurPersonCorrespondentAccount;

    /**
     * Телефон юр. лица.
     */
    private String jurPersonPhone;

    /**
     * IBAN юр. лица.
     */
    private String jurPersonIban;

    /**
     * SWIFT/BIC юр. лица.
     */
    private String jurPersonSwiftBic;

    /**
     * Регистрационный номер юр. лица для печати на чеке.
     */
    private String jurPersonRegistrationNumber;

    /**
     * Дата регистрационного номера юр. лица.
     */
    private Date jurPersonRegistrationDate;

    /**
     * Имя подразделения в рамках юр. лица.
     */
    private String departmentName;

    /**
     * Адрес подразделения в рамках юр. лица.
     */
    private String departmentAddress;

    /**
     * Идентификатор подразделения.
     */
    private Guid departmentId;

    /**
     * Карта НДС.
     * Используется для НДС
     */
    private Guid departmentVatAccumulator;

    /**
     * Код заведения в магазине приложений.
     */
    private String departmentCode;

    /**
     * Округление стоимости для гостей.
     * <code>true</code> - стоимость округляется для гостей,
     * <code>false</code> - без округления.
     */
    private boolean roundCostForGuests;

    /**
     * Округление цены за единицу блюда для гостей.
     * <code>true</code> - цена за единицу блюда округляется для гостей,
     * <code>false</code> - без округления.
     */
    private boolean roundPricePerUnitForGuests;

    /**
     * Id корпорации, к которой принадлежит юр. лицо, к к-му относится подразделение.
     */
    public Guid getCorporationId() {
        return corporationId;
    }

    /**
     * The value is stored without any check; the same holds for every setter in this class, so
     * nulls and empty strings are accepted everywhere.
     */
    public void setCorporationId(Guid corporationId) {
        this.corporationId = corporationId;
    }

    /**
     * Имя корпорации, к которой принадлежит юр. лицо, к к-му относится подразделение.
     */
    public String getCorporationName() {
        return corporationName;
    }

    public void setCorporationName(String corporationName) {
        this.corporationName = corporationName;
    }

    /**
     * Объект валюты учета.
     */
    public Currency getCurrency() {
        // Null until set; no default currency is chosen here.
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Точность вычисления итоговой суммы.
     */
    public int getMoneyPrecision() {
        return moneyPrecision;
    }

    /**
     * Defaults to zero until set, and the setter takes any int, including negatives, without a
     * range check.
     */
    public void setMoneyPrecision(int moneyPrecision) {
        this.moneyPrecision = moneyPrecision;
    }

    /**
     * Получить имена курсов для произнесения в заказе.
     * Имена курсов мапа, в которой ключ - это номер курса, а значение - это имя курса.
     */
    public Map<Integer, String> getCourseCustomNames() {
        // Returns the stored map itself, not a copy, so entries added or removed by a caller
        // change this object.
        return courseCustomNames;
    }

    /**
     * Replaces the map reference entirely: passing null drops the empty default map, and the
     * getter then returns null.
     */
    public void setCourseCustomNames(Map<Integer, String> courseCustomNames) {
        this.courseCustomNames = courseCustomNames;
    }

    /**
     * Настройки внешнего GDPR-соглашения
     */
    public PersonalDataProcessingSettings getPersonalDataProcessingSettings() {
        // Null until set; no default settings object is created, and the same holds for the
        // address button settings.
        return personalDataProcessingSettings;
    }

    public void setPersonalDataProcessingSettings(PersonalDataProcessingSettings personalDataProcessingSettings) {
        this.personalDataProcessingSettings = personalDataProcessingSettings;
    }

    /**
     * Наименование юр. лица.
     */
    public String getJurPersonName() {
        return jurPersonName;
    }

    public void setJurPersonName(String jurPersonName) {
        this.jurPersonName = jurPersonName;
    }

    /**
     * Получить Детальный Адрес юр. лица.
     */
    public LegalAddress getJurPersonDetailedAddress() {
        // The detailed address is kept apart from the plain jurPersonAddress string; setting one
        // never updates the other.
        return jurPersonDetailedAddress;
    }

    /**
     * Установить Детальный Адрес юр. лица.
     */
    public void setJurPersonDetailedAddress(LegalAddress jurPersonDetailedAddress) {
        this.jurPersonDetailedAddress = jurPersonDetailedAddress;
    }

    /**
     * Адрес юр. лица.
     */
    public String getJurPersonAddress() {
        return jurPersonAddress;
    }

    public void setJurPersonAddress(String jurPersonAddress) {
        this.jurPersonAddress = jurPersonAddress;
    }

    /**
     * ИНН.
     */
    public String getJurPersonInn() {
        return jurPersonInn;
    }

    public void setJurPersonInn(String jurPersonInn) {
        this.jurPersonInn = jurPersonInn;
    }

    /**
     * Код причины постановки на учет
     */
    public String getJurPersonAccountingReasonCode() {
        return jurPersonAccountingReasonCode;
    }

    public void setJurPersonAccountingReasonCode(String jurPersonAccountingReasonCode) {
        this.jurPersonAccountingReasonCode = jurPersonAccountingReasonCode;
    }

    /**
     * ФИО руководителя юр. лица.
     */
    public String getJurPersonLeader() {
        return jurPersonLeader;
    }

    public void setJurPersonLeader(String jurPersonLeader) {
        this.jurPersonLeader = jurPersonLeader;
    }

    /**
     * ФИО бухгалтера юр. лица.
     */
    public String getJurPersonAccountant() {
        return jurPersonAccountant;
    }

    public void setJurPersonAccountant(String jurPersonAccountant) {
        this.jurPersonAccountant = jurPersonAccountant;
    }

    /**
     * ФИО технолога юр. лица.
     */
    public String getJurPersonTechnologist() {
        return jurPersonTechnologist;
    }

    public void setJurPersonTechnologist(String jurPersonTechnologist) {
        this.jurPersonTechnologist = jurPersonTechnologist;
    }

    /**
     * Имя подразделения в рамках юр. лица.
     */
    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    /**
     * Адрес подразделения в рамках юр. лица.
     */
    public String getDepartmentAddress() {
        return departmentAddress;
    }

    public void setDepartmentAddress(String departmentAddress) {
        this.departmentAddress = departmentAddress;
    }

    /**
     * Идентификатор подразделения.
     */
    public Guid getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Guid departmentId) {
        this.departmentId = departmentId;
    }

    /**
     * Карта НДС.
     * Используется для НДС
     */
    public Guid getDepartmentVatAccumulator() {
        // Holds only an identifier, not the accumulator object itself.
        return departmentVatAccumulator;
    }

    public void setDepartmentVatAccumulator(Guid departmentVatAccumulator) {
        this.departmentVatAccumulator = departmentVatAccumulator;
    }

    /**
     * Код заведения в магазине приложений.
     */
    public String getDepartmentCode() {
        return departmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }

    /**
     * Код ОКПО.
     */
    public String getJurPersonBusinessClassificationCode() {
        return jurPersonBusinessClassificationCode;
    }

    public void setJurPersonBusinessClassificationCode(String jurPersonBusinessClassificationCode) {
        this.jurPersonBusinessClassificationCode = jurPersonBusinessClassificationCode;
    }

    /**
     * Код ОКВЭД.
     */
    public String getJurPersonEconomicActivityClassificationCode() {
        return jurPersonEconomicActivityClassificationCode;
    }

    public void setJurPersonEconomicActivityClassificationCode(String jurPersonEconomicActivityClassificationCode) {
        this.jurPersonEconomicActivityClassificationCode = jurPersonEconomicActivityClassificationCode;
    }

    /**
     * Банк
     */
    public String getJurPersonBank() {
        return jurPersonBank;
    }

    public void setJurPersonBank(String jurPersonBank) {
        this.jurPersonBank = jurPersonBank;
    }

    /**
     * Расчетный счет
     */
    public String getJurPersonSettlementAccount() {
        return jurPersonSettlementAccount;
    }

    public void setJurPersonSettlementAccount(String jurPersonSettlementAccount) {
        this.jurPersonSettlementAccount = jurPersonSettlementAccount;
    }

    /**
     * БИК
     */
    public String getJurPersonBik() {
        return jurPersonBik;
    }

    public void setJurPersonBik(String jurPersonBik) {
        this.jurPersonBik = jurPersonBik;
    }

    /**
     * Кор. счет
     */
    public String getJurPersonCorrespondentAccount() {
        return jurPersonCorrespondentAccount;
    }

    public void setJurPersonCorrespondentAccount(String jurPersonCorrespondentAccount) {
        this.jurPersonCorrespondentAccount = jurPersonCorrespondentAccount;
    }

    /**
     * Телефон юр. лица.
     */
    public String getJurPersonPhone() {
        return jurPersonPhone;
    }

    public void setJurPersonPhone(String jurPersonPhone) {
        this.jurPersonPhone = jurPersonPhone;
    }

    /**
     * IBAN юр. лица.
     */
    public String getJurPersonIban() {
        return jurPersonIban;
    }

    public void setJurPersonIban(String jurPersonIban) {
        this.jurPersonIban = jurPersonIban;
    }

    /**
     * SWIFT/BIC юр. лица.
     */
    public String getJurPersonSwiftBic() {
        return jurPersonSwiftBic;
    }

    public void setJurPersonSwiftBic(String jurPersonSwiftBic) {
        this.jurPersonSwiftBic = jurPersonSwiftBic;
    }

    /**
     * Регистрационный номер юр. лица для печати на чеке.
     */
    public String getJurPersonRegistrationNumber() {
        return jurPersonRegistrationNumber;
    }

    public void setJurPersonRegistrationNumber(String jurPersonRegistrationNumber) {
        this.jurPersonRegistrationNumber = jurPersonRegistrationNumber;
    }

    /**
     * Дата регистрационного номера юр. лица.
     */
    public Date getJurPersonRegistrationDate() {
        // Returns the stored Date object itself; since Date is mutable, changing the returned
        // value changes the date held here.
        return jurPersonRegistrationDate;
    }

    /**
     * Stores the given reference as is, so later changes to the caller's Date show through this
     * object.
     */
    public void setJurPersonRegistrationDate(Date jurPersonRegistrationDate) {
        this.jurPersonRegistrationDate = jurPersonRegistrationDate;
    }

    /**
     * Округление стоимости для гостей.
     * <code>true</code> - стоимость округляется для гостей,
     * <code>false</code> - без округления.
     */
    public boolean isRoundCostForGuests() {
        // False by default, meaning no rounding, until the setter is called.
        return roundCostForGuests;
    }

    public void setRoundCostForGuests(boolean roundCostForGuests) {
        this.roundCostForGuests = roundCostForGuests;
    }

    /**
     * Округление цены за единицу блюда для гостей.
     * <code>true</code> - цена за единицу блюда округляется для гостей,
     * <code>false</code> - без округления.
     */
    public boolean isRoundPricePerUnitForGuests() {
        // False by default, meaning prices per unit are not rounded, until the setter is called.
        return roundPricePerUnitForGuests;
    }

    public void setRoundPricePerUnitForGuests(boolean roundPricePerUnitForGuests) {
        this.roundPricePerUnitForGuests = roundPricePerUnitForGuests;
    }

    /**
     * Настройки отображения кнопки адреса доставке на кассе
     */
    public AddressShowTypeSettings getAddressShowTypeSettings() {
        return addressShowTypeSettings;
    }

    public void setAddressShowTypeSettings(AddressShowTypeSettings addressShowTypeSettings) {
        this.addressShowTypeSettings = addressShowTypeSettings;
    }
}
