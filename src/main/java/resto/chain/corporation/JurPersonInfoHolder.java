/*
 * Something that carries the legal and banking details of a legal person (a legal entity of the
 * corporation, or a user acting as supplier or client): reason code, accounts, bank, IBAN,
 * SWIFT/BIC, registration and classification codes.
 */
package resto.chain.corporation;

/**
 * Держатель реквизитов юридического лица.
 */
public interface JurPersonInfoHolder {

    /** КПП. */
    String getAccountingReasonCode();

    void setAccountingReasonCode(String accountingReasonCode);

    /** Расчётный счёт. */
    String getSettlementAccount();

    void setSettlementAccount(String settlementAccount);

    /** БИК банка. */
    String getBik();

    void setBik(String bik);

    /** Банк. */
    String getBank();

    void setBank(String bank);

    /** Корреспондентский счёт. */
    String getCorrespondentAccount();

    void setCorrespondentAccount(String correspondentAccount);

    /** IBAN. */
    String getIban();

    void setIban(String iban);

    /** SWIFT/BIC. */
    String getSwiftBic();

    void setSwiftBic(String swiftBic);

    /** Регистрационный номер. */
    String getRegistrationNumber();

    void setRegistrationNumber(String registrationNumber);

    /** Код классификации предприятия. */
    String getBusinessClassificationCode();

    void setBusinessClassificationCode(String businessClassificationCode);

    /** Код вида экономической деятельности. */
    String getEconomicActivityClassificationCode();

    void setEconomicActivityClassificationCode(String economicActivityClassificationCode);
}
