/*
 * Carries a point of sale's id, name, main-cash flag and cash register reference as an XML
 * element, filled from the PointOfSale entity by the nested mapper. The mapper works in one
 * direction only: copyForward reads the entity, while creating an entity or copying back throws
 * IllegalStateException.
 */
package resto.api.v1.department.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.api.v1.document.dto.product.ProductPropertyInfoDto;
import resto.api.v1.dto.IdName;
import resto.config.PointOfSale;
import resto.db.EntityManager;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class PointOfSaleDto implements IdName {

    @XmlElement
    private UUID id;
    @XmlElement
    private String name;
    /**
     * Holds the text "true" or "false" taken from the entity's main-cash flag, not a boolean.
     */
    @XmlElement
    private String main;
    /**
     * Null when the point of sale has no cash register.
     */
    @XmlElement
    private ProductPropertyInfoDto cashRegisterInfo;

    /**
     * No-argument constructor used by JAXB and by createSecondary; it leaves every field null.
     */
    public PointOfSaleDto() {

    }

    public PointOfSaleDto(UUID id, String name, String main, ProductPropertyInfoDto cashRegisterInfo) {
        this.id = id;
        this.name = name;
        this.main = main;
        this.cashRegisterInfo = cashRegisterInfo;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public ProductPropertyInfoDto getCashRegisterInfo() {
        return cashRegisterInfo;
    }

    public void setCashRegisterInfo(ProductPropertyInfoDto cashRegisterInfo) {
        this.cashRegisterInfo = cashRegisterInfo;
    }

    public static class PointOfSaleMapper extends AbstractObjectsMapper<PointOfSale, PointOfSaleDto> {

        private final EntityManager entityManager;

        public PointOfSaleMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public PointOfSale createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public PointOfSaleDto createSecondary() {
            return new PointOfSaleDto();
        }

        @Override
        public void copyForward(@NotNull PointOfSale src, @NotNull PointOfSaleDto dest) {
            dest.id = src.getId().toUUID();
            dest.name = src.getName();
            // String.valueOf turns the flag into text, so a main cash gives main = "true" and any
            // other gives "false".
            dest.main = String.valueOf(src.isMainCash());
            // Wrapped only when a register is present; otherwise any earlier value in dest is
            // replaced with null.
            dest.cashRegisterInfo =
                    src.getCashRegister() == null ? null : new ProductPropertyInfoDto(src.getCashRegister());
        }

        @Override
        public void copyBackward(@NotNull PointOfSaleDto src, @NotNull PointOfSale dest) {
            throw new IllegalStateException();
        }
    }
}
