/*
 * Fields of an imported product (or group) that every product tree entity has: name, description,
 * nomenclature num and fast code, parent group, modifier bindings, markup, colours, position,
 * categories, custom categories, producer, alcohol class and store balance levels. Entities are
 * referenced by id or code; JAXB and Jackson bind the fields.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.dto.IdCodeDto;
import resto.api.v2.entities.product.dto.RGBColorDto;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ProductTreeEntityDto {

    @XmlElement
    private String name;

    @XmlElement
    @Nullable
    private String description;

    @XmlElement
    @Nullable
    private String num;

    @XmlElement
    @Nullable
    private String code;

    @XmlElement
    @Nullable
    private IdCodeDto parent;

    /**
     * Written as a modifiers wrapper of modifier elements. It starts as an empty list, so the
     * getter has a list to return when the input has no modifiers.
     */
    @XmlElementWrapper(name = "modifiers")
    @XmlElement(name = "modifier")
    @NotNull
    private List<ChoiceBindingDto> modifiers = new ArrayList<>();

    @XmlElement
    @Nullable
    private BigDecimal priceMarkupPercent;

    @XmlElement
    @Nullable
    private RGBColorDto color;

    @XmlElement
    @Nullable
    private RGBColorDto fontColor;

    /**
     * A boxed Integer, so a missing position stays null and is distinct from 0.
     */
    @XmlElement
    @Nullable
    private Integer position;

    @XmlElement
    @Nullable
    private IdCodeDto category;

    @XmlElement
    @Nullable
    private IdCodeDto accountingCategory;

    /**
     * Each markupSetting element holds one department and its percent. It is a separate field from
     * priceMarkupPercent, and this class does not relate the two.
     */
    @XmlElementWrapper(name = "markupSettings")
    @XmlElement(name = "markupSetting")
    @NotNull
    private List<ProductMarkupSettingsDto> markupSettings = new ArrayList<>();

    /**
     * Primitive boolean, so a missing element reads as false.
     */
    @XmlElement
    private boolean fixedPrice;

    /**
     * Starts as an empty list, like the other collections here.
     */
    @XmlElementWrapper(name = "customCategories")
    @XmlElement(name = "customCategory")
    @NotNull
    private List<CustomCategoryDto> customCategories = new ArrayList<>();

    @XmlElement
    @Nullable
    private IdCodeDto producer;

    @XmlElement
    @Nullable
    private IdCodeDto alcoholClass;

    /**
     * Its child elements use the name storeBalanceLevel, the same as maximumStoreBalanceLevels; in
     * XML only the wrapper element tells the two lists apart.
     */
    @XmlElementWrapper(name = "minimalStoreBalanceLevels")
    @XmlElement(name = "storeBalanceLevel")
    @NotNull
    private List<StoreLevelValueDto> minimalStoreBalanceLevels = new ArrayList<>();

    /**
     * Null when the element is missing; nothing here compares it with the maximum level.
     */
    @XmlElement
    @Nullable
    private BigDecimal defaultMinimumStoreBalanceLevel;

    /**
     * Shares the storeBalanceLevel child name with minimalStoreBalanceLevels; its wrapper is
     * maximumStoreBalanceLevels.
     */
    @XmlElementWrapper(name = "maximumStoreBalanceLevels")
    @XmlElement(name = "storeBalanceLevel")
    @NotNull
    private List<StoreLevelValueDto> maximumStoreBalanceLevels = new ArrayList<>();

    @XmlElement
    @Nullable
    private BigDecimal defaultMaximumStoreBalanceLevel;

    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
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
    public IdCodeDto getParent() {
        return parent;
    }

    /**
     * Returns the field's own list, not a copy, so a caller that changes it changes this DTO. The
     * same holds for every list getter below.
     */
    @NotNull
    public List<ChoiceBindingDto> getModifiers() {
        return modifiers;
    }

    @Nullable
    public BigDecimal getPriceMarkupPercent() {
        return priceMarkupPercent;
    }

    @Nullable
    public RGBColorDto getColor() {
        return color;
    }

    @Nullable
    public RGBColorDto getFontColor() {
        return fontColor;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    @Nullable
    public IdCodeDto getCategory() {
        return category;
    }

    @Nullable
    public IdCodeDto getAccountingCategory() {
        return accountingCategory;
    }

    @NotNull
    public List<ProductMarkupSettingsDto> getMarkupSettings() {
        return markupSettings;
    }

    /**
     * False when the input omitted fixedPrice.
     */
    public boolean isFixedPrice() {
        return fixedPrice;
    }

    @NotNull
    public List<CustomCategoryDto> getCustomCategories() {
        return customCategories;
    }

    @Nullable
    public IdCodeDto getProducer() {
        return producer;
    }

    @Nullable
    public IdCodeDto getAlcoholClass() {
        return alcoholClass;
    }

    @NotNull
    public List<StoreLevelValueDto> getMinimalStoreBalanceLevels() {
        return minimalStoreBalanceLevels;
    }

    @Nullable
    public BigDecimal getDefaultMinimumStoreBalanceLevel() {
        return defaultMinimumStoreBalanceLevel;
    }

    @NotNull
    public List<StoreLevelValueDto> getMaximumStoreBalanceLevels() {
        return maximumStoreBalanceLevels;
    }

    @Nullable
    public BigDecimal getDefaultMaximumStoreBalanceLevel() {
        return defaultMaximumStoreBalanceLevel;
    }
}
