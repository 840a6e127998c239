/*
 * Read-only value object for the alcohol-marking plugin. It links a raw product and its alcohol
 * type to the product it is sold as, with an optional size and the liters in one portion. All
 * fields are final and are set only in the constructors. The class has getters and a toString, and
 * no behaviour of its own.
 */
package resto.external.egais.model.settings;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.alcohol.AlcoholMarkingPluginAlcoholType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Элемент номенклатуры для плагина маркировки алкоголя: исходный продукт, тип алкоголя,
 * продукт продажи с размером и количество литров в порции.
 */
@DataClass
public class AlcoholMarkingPluginNomenclatureItemDto {
    /**
     * Исходный продукт
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product rawProduct;

    /**
     * Тип алкоголя
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final AlcoholMarkingPluginAlcoholType alcoholType;

    /**
     * Продукт продажи
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product saleProduct;
    /**
     * Sale product size; null when the sale product is used without a size.
     */
    @Nullable
    private final ProductSize saleProductSize;
    /**
     * Количество литров в порции
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal litersInPortion;

    /**
     * Every final field must be assigned in each constructor, so this no-argument form sets all of
     * them to null. The non-null annotations therefore do not hold for an instance built this way
     * until it is filled by other means.
     */
    @ConstructorWithoutArgs
    protected AlcoholMarkingPluginNomenclatureItemDto() {
        this.rawProduct = null;
        this.alcoholType = null;
        this.saleProduct = null;
        this.saleProductSize = null;
        this.litersInPortion = null;
    }

    /**
     * The arguments are stored by reference and not checked here, so no null check or copy is
     * made.
     */
    public AlcoholMarkingPluginNomenclatureItemDto(
            @org.jetbrains.annotations.NotNull Product rawProduct,
            @org.jetbrains.annotations.NotNull AlcoholMarkingPluginAlcoholType alcoholType,
            @org.jetbrains.annotations.NotNull Product saleProduct,
            @Nullable ProductSize saleProductSize,
            @org.jetbrains.annotations.NotNull BigDecimal litersInPortion
    ) {
        this.rawProduct = rawProduct;
        this.alcoholType = alcoholType;
        this.saleProduct = saleProduct;
        this.saleProductSize = saleProductSize;
        this.litersInPortion = litersInPortion;
    }

    public @org.jetbrains.annotations.NotNull Product getRawProduct() {
        return rawProduct;
    }

    public @org.jetbrains.annotations.NotNull AlcoholMarkingPluginAlcoholType getAlcoholType() {
        return alcoholType;
    }

    public @org.jetbrains.annotations.NotNull Product getSaleProduct() {
        return saleProduct;
    }

    public @Nullable ProductSize getSaleProductSize() {
        return saleProductSize;
    }

    /**
     * Liters in one portion of the sale product, kept as a BigDecimal to avoid rounding on the
     * stored value.
     */
    public @org.jetbrains.annotations.NotNull BigDecimal getLitersInPortion() {
        return litersInPortion;
    }

    @Override
    public String toString() {
        // Guava's helper lists all five fields in declaration order and prints null values as null
        // by default, so a missing size still shows up in the output.
        return MoreObjects.toStringHelper(this)
                .add("rawProduct", rawProduct)
                .add("alcoholType", alcoholType)
                .add("saleProduct", saleProduct)
                .add("saleProductSize", saleProductSize)
                .add("litersInPortion", litersInPortion)
                .toString();
    }
}
