/*
 * Holds a legal entity's name, tax and classification codes, phone, bank details and address for
 * XML transfer. The public constructor reads each value from a JurPerson once, and there are no
 * setters. Because access is by field, each value is written under its field name, not under the
 * JurPerson getter it came from. The class has no XmlRootElement, so it is written only as a
 * nested element of another document.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.JurPerson;

@XmlAccessorType(XmlAccessType.FIELD)
public class JurPersonInfoDto {
    private String name;
    private String inn;
    private String kpp;
    private String okpo;
    private String okdp;
    private String phone;
    private String settlementAccount;
    private String correspondentAccount;
    private String bic;
    private String bankName;
    private String address;

    /**
     * конструктор для JAXB
     */
    private JurPersonInfoDto() {
    }

    /**
     * Copies every value straight from the getter; null values from the entity are kept as null
     * and simply omitted from the XML.
     */
    public JurPersonInfoDto(@NotNull JurPerson jurPerson) {
        this.name = jurPerson.getName();
        this.inn = jurPerson.getInn();
        // Three fields differ from their getters: kpp comes from getAccountingReasonCode, okpo
        // from getBusinessClassificationCode and okdp from getEconomicActivityClassificationCode.
        // Renaming any of these fields changes the XML element name that receivers read.
        this.kpp = jurPerson.getAccountingReasonCode();
        this.okpo = jurPerson.getBusinessClassificationCode();
        this.okdp = jurPerson.getEconomicActivityClassificationCode();
        this.phone = jurPerson.getPhone();
        this.settlementAccount = jurPerson.getSettlementAccount();
        this.correspondentAccount = jurPerson.getCorrespondentAccount();
        // bic is filled from getBik and bankName from getBank, so the field names, not these
        // getters, define the XML.
        this.bic = jurPerson.getBik();
        this.bankName = jurPerson.getBank();
        this.address = jurPerson.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public String getKpp() {
        return kpp;
    }

    public String getOkpo() {
        return okpo;
    }

    public String getOkdp() {
        return okdp;
    }

    public String getPhone() {
        return phone;
    }

    public String getSettlementAccount() {
        return settlementAccount;
    }

    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    public String getBic() {
        return bic;
    }

    public String getBankName() {
        return bankName;
    }

    public String getAddress() {
        return address;
    }
}
