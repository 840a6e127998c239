/*
 * Copies a CashFlowCategory into a serializable record of its id, code, parent category id and
 * type, and exposes it through IdCodeName. Only fields are bound: XML needs @XmlElement, and
 * Jackson ignores getters and setters, so getName never reaches the output.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.dto.IdCodeName;
import resto.back.accounting.CashFlowCategory;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE
)
public class CashFlowCategoryDto implements IdCodeName {
    @XmlElement
    private UUID id;
    @XmlElement
    private String code;
    @XmlElement
    @Nullable
    private UUID parentCategoryId;
    @XmlElement
    private CashFlowTypeDto type;

    /**
     * For serialization frameworks, which fill the fields after construction.
     */
    protected CashFlowCategoryDto() {
    }

    public CashFlowCategoryDto(@NotNull CashFlowCategory category) {
        this.id = Guid.toUuidNullable(category);
        this.code = category.getCode();
        // A category without a parent keeps parentCategoryId null instead of passing null to
        // Guid.toUuidNullable.
        this.parentCategoryId = category.getParentCategory() == null
                ? null : Guid.toUuidNullable(category.getParentCategory());
        this.type = CashFlowTypeDto.fromCashFlowType(category.getType());
    }

    @Override
    @Nullable
    public UUID getId() {
        return this.id;
    }

    @Override
    @Nullable
    public String getCode() {
        return code;
    }

    /**
     * The DTO stores no name, so this always returns null.
     */
    @Override
    @Nullable
    public String getName() {
        return null;
    }
}
