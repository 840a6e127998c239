/*
 * Properties of a legal person that the corporation API adds to its corporate item: taxpayer and
 * classification codes, bank details, registration data, addresses, phone, GLN, description and
 * the official employees (by role) who sign its documents.
 */
package resto.api.v1.department.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.LegalAddress;
import resto.chain.corporation.OfficialEmployee;
import resto.chain.corporation.OfficialEmployeeRole;
import resto.db.ConstructorWithoutArgs;

/**
 * With NONE access only fields that carry a JAXB annotation are bound. A new field stays out of
 * the XML until it is annotated, and the constructors and nested class add nothing to the output
 * by themselves.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JurPersonAdditionalPropertiesDto {
    /**
     * Each string and the date are stored exactly as given to the constructor. A null one leaves
     * its element out.
     */
    @XmlElement
    private String taxpayerIdNumber;
    @XmlElement
    private String accountingReasonCode;
    @XmlElement
    private String businessClassificationCode;
    @XmlElement
    private String economicActivityClassificationCode;
    @XmlElement
    private String iban;
    @XmlElement
    private String swiftBic;
    @XmlElement
    private String registrationNumber;
    @XmlElement
    private Date registrationDate;
    @XmlElement
    private String address;
    @XmlElement
    private String settlementAccount;
    @XmlElement
    private String bik;
    @XmlElement
    private String bank;
    @XmlElement
    private String bankCity;
    @XmlElement
    private String correspondentAccount;
    @XmlElement
    private String phone;
    @XmlElement
    private String gln;
    @XmlElement
    private String description;
    /**
     * Bound directly as the model LegalAddress, so its XML shape comes from that class's own
     * mapping. Null leaves the element out.
     */
    @XmlElement
    @Nullable
    private LegalAddress detailedAddress;
    /**
     * Written as an officialEmployees element with one officialEmployee child per entry. Starting
     * as an empty list keeps it non-null under both constructors.
     */
    @XmlElementWrapper(name = "officialEmployees")
    @XmlElement(name = "officialEmployee")
    private List<OfficialEmployeeDto> officialEmployees = new ArrayList<>();

    /**
     * Used for JAXB and other no-argument creation. The fields stay unset and the employee list
     * stays empty until filled.
     */
    @ConstructorWithoutArgs
    protected JurPersonAdditionalPropertiesDto() {
    }

    public JurPersonAdditionalPropertiesDto(String taxpayerIdNumber, String accountingReasonCode,
                                            String businessClassificationCode, String economicActivityClassificationCode,
                                            String iban, String swiftBic, String registrationNumber, Date registrationDate,
                                            String address, String settlementAccount, String bik, String bank,
                                            String bankCity, String correspondentAccount, String phone, String gln,
                                            String description, @Nullable LegalAddress detailedAddress,
                                            @Nullable Map<OfficialEmployeeRole, OfficialEmployee> officialEmployees) {
        this.taxpayerIdNumber = taxpayerIdNumber;
        this.accountingReasonCode = accountingReasonCode;
        this.businessClassificationCode = businessClassificationCode;
        this.economicActivityClassificationCode = economicActivityClassificationCode;
        this.iban = iban;
        this.swiftBic = swiftBic;
        this.registrationNumber = registrationNumber;
        this.registrationDate = registrationDate;
        this.address = address;
        this.settlementAccount = settlementAccount;
        this.bik = bik;
        this.bank = bank;
        this.bankCity = bankCity;
        this.correspondentAccount = correspondentAccount;
        this.phone = phone;
        this.gln = gln;
        this.description = description;
        this.detailedAddress = detailedAddress;
        // A null map is allowed and leaves the list empty. Otherwise one DTO is added per map
        // entry in the map's iteration order, so the XML order follows the map the caller passes.
        if (officialEmployees != null) {
            officialEmployees.forEach((role, employee) -> this.officialEmployees.add(new OfficialEmployeeDto(role, employee)));
        }
    }

    /**
     * An official employee of the legal person and the role they sign in.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class OfficialEmployeeDto {
        /**
         * The role is kept in its DTO form, converted from the model role in the constructor.
         */
        @XmlElement
        private OfficialEmployeeRoleDto role;
        @XmlElement
        private String name;

        @ConstructorWithoutArgs
        protected OfficialEmployeeDto() {
        }

        /**
         * The role must be non-null, as annotated. A null employee still yields an entry with the
         * role and a null name, and the name element is then left out.
         */
        public OfficialEmployeeDto(@NotNull OfficialEmployeeRole role, @Nullable OfficialEmployee employee) {
            this.role = OfficialEmployeeRoleDto.fromOfficialEmployeeRole(role);
            this.name = employee == null ? null : employee.getName();
        }
    }
}
