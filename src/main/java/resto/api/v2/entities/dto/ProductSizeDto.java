/*
 * Turns a stored ProductSize into the API's JSON shape, and back. Jackson reads and writes the
 * fields directly because getter and setter detection is switched off. The two-argument
 * constructor copies identity, naming, ordering and the default flag. The four-argument
 * constructor builds on it and also sets the disabled flag and turns a numeric factor map into a
 * factor list. The protected no-argument constructor gives deserialization a way to create an
 * empty instance.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductSize;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ProductSizeDto
{
    private UUID id;
    private boolean deleted;
    private String name;
    private String shortName;
    private int priority;

    /**
     * The JSON key is "default" instead of the field name, so clients never see an "isDefault"
     * key.
     */
    @JsonProperty("default")
    private boolean isDefault;

    /**
     * Left out of the JSON while null, and only the four-argument constructor or the setter
     * assigns it, so objects built with the two-argument constructor carry no "disabled" key at
     * all.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    private Boolean disabled;

    /**
     * NON_EMPTY drops the key while the initial empty list is kept. The four-argument constructor
     * always stores at least one entry, so the key appears whenever that constructor is used.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ProductSizeFactorDto> factors = Collections.emptyList();

    protected ProductSizeDto()
    {
    }

    public ProductSizeDto(@NotNull ProductSize productSize, boolean isDefault)
    {
        this.id = productSize.getId().toUUID();
        this.deleted = productSize.isDeleted();
        this.name = productSize.getName();
        this.shortName = productSize.getShortName().getValue();
        this.priority = productSize.getPriority();
        this.isDefault = isDefault;
    }

    public ProductSizeDto(
            @NotNull ProductSize productSize,
            boolean isDefault,
            @NotNull Boolean disabled,
            @Nullable Map<BigDecimal, BigDecimal> factors
    )
    {
        this(productSize, isDefault);

        this.disabled = disabled;

        // A null map and an empty map are treated the same and both take the else branch.
        if (factors != null && !factors.isEmpty())
        {
            this.factors = factors.entrySet().stream()
                    .map(e -> {
                        // The BigDecimal key is cut to an int with intValue, so a key of 2.7
                        // becomes factor id 2. Entries come out in the map's iteration order.
                        final int factorId = e.getKey().intValue();
                        return new ProductSizeFactorDto(factorId, e.getValue());
                    })
                    .collect(Collectors.toList());
        }
        else
        {
            // The list has one slot and is mutable, and it holds only the shared
            // DEFAULT_FACTOR_DTO, so a size without factors still reports one factor.
            this.factors = new ArrayList<>(1);
            this.factors.add(ProductSizeFactorDto.DEFAULT_FACTOR_DTO);
        }
    }

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean aDefault)
    {
        isDefault = aDefault;
    }

    @Nullable
    public Boolean getDisabled()
    {
        return disabled;
    }

    public void setDisabled(@NotNull Boolean disabled)
    {
        this.disabled = disabled;
    }

    @NotNull
    public List<ProductSizeFactorDto> getFactors()
    {
        return factors;
    }

    public void setFactors(@NotNull List<ProductSizeFactorDto> factors)
    {
        this.factors = factors;
    }
}
