/*
 * Base of the product and product group DTOs of franchise replication: the name, article and
 * code, description and parent group of the nomenclature node, its accounting category and
 * foreign-trade nomenclature code, and the product category and tax category that subclasses fill
 * only when those fields are replicated.
 */
package resto.franchise.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;

@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ProductTreeEntityDto extends ReplicationEntityDto {

    @Nullable
    private String name;

    @Nullable
    private String num;

    @Nullable
    private String code;

    @Nullable
    private String description;

    @Nullable
    private UUID parent;

    @Nullable
    private UUID accountingCategory;

    @Nullable
    private UUID outerEconomicActivityNomenclatureCode;

    @Nullable
    protected UUID productCategory;

    @Nullable
    protected UUID taxCategory;

    /**
     * Для JAXB.
     */
    protected ProductTreeEntityDto() {
    }

    protected ProductTreeEntityDto(@NotNull ProductTreeEntity entity) {
        super(entity);
        this.name = entity.getName();
        this.num = entity.getNum();
        this.code = entity.getCode();
        this.description = entity.getDescription();
        this.parent = DtoHelper.getOriginalUUIDNullable(entity.getParent());
        this.accountingCategory = DtoHelper.getOriginalUUIDNullable(entity.getAccountingCategory());
        this.outerEconomicActivityNomenclatureCode = DtoHelper.getOriginalUUIDNullable(entity.getOuterEconomicActivityNomenclatureCode());
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getNum() {
        return num;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public UUID getParent() {
        return parent;
    }

    @Nullable
    public UUID getAccountingCategory() {
        return accountingCategory;
    }

    @Nullable
    public UUID getOuterEconomicActivityNomenclatureCode() {
        return outerEconomicActivityNomenclatureCode;
    }

    @Nullable
    public UUID getProductCategory() {
        return productCategory;
    }

    @Nullable
    public UUID getTaxCategory() {
        return taxCategory;
    }
}
