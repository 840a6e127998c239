/*
 * Copies one menu template item into a JAXB-serializable form: its number, product, optional size,
 * base-category price and a map of prices per category. Entity references become UUIDs through
 * DtoHelper, while prices keep the same BigDecimal values. The class has no root element
 * annotation, so it is marshalled only when nested inside another element.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.MenuTemplateItem;

@XmlAccessorType(XmlAccessType.FIELD)
public class MenuTemplateItemDto {
    private int num;

    @NotNull
    private UUID product;

    @Nullable
    private UUID productSize;

    @Nullable
    private BigDecimal priceForBaseCategory;

    @NotNull
    private Map<UUID, BigDecimal> pricesForCategories;

    private MenuTemplateItemDto() {
        this.product = null;
        this.pricesForCategories = null;
    }

    public MenuTemplateItemDto(@NotNull MenuTemplateItem menuTemplateItem) {
        this.num = menuTemplateItem.getNum();
        this.product = DtoHelper.getOriginalUUID(menuTemplateItem.getProduct());
        this.productSize = DtoHelper.getOriginalUUIDNullable(menuTemplateItem.getProductSize());
        this.priceForBaseCategory = menuTemplateItem.getPriceForBaseCategory();
        // A fresh HashMap keyed by the converted category UUIDs. If two categories convert to the
        // same UUID, the later put wins, and the source map's iteration order is not kept.
        this.pricesForCategories = new HashMap<>();
        menuTemplateItem.getPricesForCategories().forEach((category, price) -> {
            pricesForCategories.put(DtoHelper.getOriginalUUID(category), price);
        });
    }

    public int getNum() {
        return num;
    }

    @NotNull
    public UUID getProduct() {
        return product;
    }

    @Nullable
    public UUID getProductSize() {
        return productSize;
    }

    @Nullable
    public BigDecimal getPriceForBaseCategory() {
        return priceForBaseCategory;
    }

    @NotNull
    public Map<UUID, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }
}
