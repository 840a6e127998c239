/*
 * Flattens departments, legal persons and stores into one XML/JSON item with id, parent id, code,
 * name and a type tag, plus tax, VAT and legal-person details when the source has them. Two nested
 * mappers fill it one way only: DepartmentMapper from any CorporatedEntity and StoreMapper from a
 * Store, both writing the private fields directly. Their createPrimary and copyBackward methods
 * throw IllegalStateException, so an item can never be turned back into an entity.
 */
package resto.api.v1.department.dto;

import java.util.Locale;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.api.v1.dto.IdCodeName;
import resto.api.v2.entities.dto.AccountDto;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.db.EntityManager;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class CorporateItemDto implements IdCodeName {

    @XmlElement
    private UUID id;

    /**
     * Null for a corporated entity whose getParent() is null; StoreMapper always fills it.
     */
    @XmlElement
    private UUID parentId;

    @XmlElement
    private String code;

    @XmlElement
    private String name;

    /**
     * Holds the upper-cased simple class name of the mapped entity, so clients tell
     * CorporatedEntity subclasses and stores apart by this string.
     */
    @XmlElement
    private String type;

    /**
     * Set only for department entities linked to a legal person, from that person's INN.
     */
    @XmlElement
    private String taxpayerIdNumber;

    /**
     * Present only when the department has a VAT accumulator. It has no accessor, so it reaches
     * clients only through serialization.
     */
    @XmlElement
    private AccountDto vatAccount;

    /**
     * Filled only when the mapped entity is itself a JurPerson.
     */
    @XmlElement
    private JurPersonAdditionalPropertiesDto jurPersonAdditionalPropertiesDto;

    public CorporateItemDto() {}

    /**
     * Leaves the taxpayer number, VAT account and legal-person block null.
     */
    public CorporateItemDto(UUID id, UUID parentId, String code, String name, String type) {
        this.id = id;
        this.parentId = parentId;
        this.code = code;
        this.name = name;
        this.type = type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    public void setTaxpayerIdNumber(String taxpayerIdNumber) {
        this.taxpayerIdNumber = taxpayerIdNumber;
    }

    public JurPersonAdditionalPropertiesDto getJurPersonAdditionalPropertiesDto() {
        return jurPersonAdditionalPropertiesDto;
    }

    public void setJurPersonAdditionalPropertiesDto(JurPersonAdditionalPropertiesDto jurPersonAdditionalPropertiesDto) {
        this.jurPersonAdditionalPropertiesDto = jurPersonAdditionalPropertiesDto;
    }

    /**
     * Converts any CorporatedEntity into an item. createPrimary and copyBackward throw, so callers
     * must use this mapper only for reading.
     */
    public static class DepartmentMapper extends AbstractObjectsMapper<CorporatedEntity, CorporateItemDto> {

        private final EntityManager entityManager;

        public DepartmentMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public DepartmentEntity createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public CorporateItemDto createSecondary() {
            return new CorporateItemDto();
        }

        @Override
        public void copyForward(@NotNull CorporatedEntity src, @NotNull CorporateItemDto dest) {
            // The entity id is converted with toUUID into the UUID type the DTO exposes.
            dest.id = src.getId().toUUID();
            dest.parentId = src.getParent() != null ? src.getParent().getId().toUUID() : null;
            // The DepartmentEntity check and the JurPerson check are independent. An entity
            // matching both gets the code, taxpayer number and VAT account as well as the full
            // legal-person block.
            if (src instanceof DepartmentEntity departmentEntity) {
                // The code comes only from getDepartmentId, so entities that are not a
                // DepartmentEntity leave code null.
                dest.code = departmentEntity.getDepartmentId();
                JurPerson jurPerson = departmentEntity.getJurPerson();
                if (jurPerson != null) {
                    dest.taxpayerIdNumber = jurPerson.getInn();
                }
                if (departmentEntity.getVatAccumulator() != null) {
                    dest.vatAccount = new AccountDto(departmentEntity.getVatAccumulator());
                }
            }
            if (src instanceof JurPerson jurPerson) {
                dest.jurPersonAdditionalPropertiesDto = new JurPersonAdditionalPropertiesDto(
                        jurPerson.getInn(),
                        jurPerson.getAccountingReasonCode(),
                        jurPerson.getBusinessClassificationCode(),
                        jurPerson.getEconomicActivityClassificationCode(),
                        jurPerson.getIban(),
                        jurPerson.getSwiftBic(),
                        jurPerson.getRegistrationNumber(),
                        jurPerson.getRegistrationDate(),
                        jurPerson.getAddress(),
                        jurPerson.getSettlementAccount(),
                        jurPerson.getBik(),
                        jurPerson.getBank(),
                        jurPerson.getBankCity(),
                        jurPerson.getCorrespondentAccount(),
                        jurPerson.getPhone(),
                        jurPerson.getGln(),
                        jurPerson.getDescription(),
                        jurPerson.getDetailedAddress(),
                        jurPerson.getOfficialEmployees()
                );
            }
            // Name and type are set last, after the subtype-specific branches, so they are filled
            // for every entity kind.
            dest.name = src.getName();
            // Locale.ROOT keeps the result independent of the server locale. Under a Turkish
            // default locale, an "i" in a class name would otherwise upper-case to a dotted
            // capital I. JurPerson always yields JURPERSON.
            dest.type = src.getClass().getSimpleName().toUpperCase(Locale.ROOT);
        }

        @Override
        public void copyBackward(@NotNull CorporateItemDto src, @NotNull CorporatedEntity dest) {
            throw new IllegalStateException();
        }
    }

    /**
     * Maps a Store to the same item shape, taking the code from the store itself. The taxpayer,
     * VAT and legal-person fields stay null.
     */
    public static class StoreMapper extends AbstractObjectsMapper<Store, CorporateItemDto> {

        private final EntityManager entityManager;

        public StoreMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public Store createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public CorporateItemDto createSecondary() {
            return new CorporateItemDto();
        }

        @Override
        public void copyForward(@NotNull Store src, @NotNull CorporateItemDto dest) {
            dest.id = src.getId().toUUID();
            // The parent is always read from getNpeParent and dereferenced without a null check,
            // so mapping requires every store to have a parent.
            dest.parentId = src.getNpeParent().getId().toUUID();
            dest.code = src.getCode();
            dest.name = src.getName();
            // The type tag is the store's runtime class name upper-cased, for example STORE for a
            // plain Store.
            dest.type = src.getClass().getSimpleName().toUpperCase(Locale.ROOT);
        }

        @Override
        public void copyBackward(@NotNull CorporateItemDto src, @NotNull Store dest) {
            throw new IllegalStateException();
        }
    }
}
