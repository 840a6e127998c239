/*
 * Describes a product or product group from the store tree as a JAXB document, so it can be
 * returned by the employees API. ProductMapper only fills a new DTO from a ProductTreeEntity.
 * Fields common to every tree entry are always copied. A Product also gets its type, containers,
 * barcodes, cooking place and main unit, while a group gets only its group type. ALPHABETICAL
 * orders the resulting DTOs by name, then code.
 */
package resto.api.v1.employees.dto;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.back.store.BarcodeContainer;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.config.CookingPlaceType;
import resto.db.ConstructorWithoutArgs;

/**
 * DTO для маппинга категорий и продуктов
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ProductDto {
    /**
     * Starts as null, and the no-argument constructor leaves it so. Only copyForward, the full
     * constructor or setId give it a value.
     */
    @XmlElement
    @NotNull
    private UUID id = null;

    @XmlElement
    private UUID parentId;
    @XmlElement
    private String num;
    @XmlElement
    private String code;
    @XmlElement
    private String name;
    /**
     * copyForward fills this for a Product and productGroupType for a group, so a mapped DTO never
     * carries both.
     */
    @XmlElement
    private String productType;
    @XmlElement
    private String productGroupType;
    /**
     * Stays null for groups and for products that have no cooking place type.
     */
    @XmlElement
    private String cookingPlaceType;
    @XmlElement
    private String mainUnit;
    /**
     * Holds the category's name, not an id. The argument constructor leaves it null, as it does
     * containers and barcodes.
     */
    @XmlElement
    private String productCategory;

    /**
     * With XmlAccessType.NONE only annotated fields are written. Here the list becomes a
     * containers element holding one container element per entry.
     */
    @XmlElementWrapper(name = "containers")
    @XmlElement(name = "container")
    private List<ContainerDto> containers;

    /**
     * Each entry comes from a value of the product's barcode map, so the map keys are not written
     * out.
     */
    @XmlElementWrapper(name = "barcodes")
    @XmlElement(name = "barcodeContainer")
    private List<BarcodeContainerDto> barcodes;

    @ConstructorWithoutArgs
    public ProductDto() {
    }

    /**
     * Sets both productType and productGroupType if both are given, unlike copyForward.
     * productCategory, containers and barcodes stay null.
     */
    public ProductDto(@NotNull UUID id, UUID parentId, String num, String code, String name,
                      String productType, String productGroupType, String cookingPlaceType, String mainUnit) {
        this.id = id;
        this.parentId = parentId;
        this.num = num;
        this.code = code;
        this.name = name;
        this.productType = productType;
        this.productGroupType = productGroupType;
        this.cookingPlaceType = cookingPlaceType;
        this.mainUnit = mainUnit;
    }

    /**
     * Базовый маппер
     */
    public static class ProductMapper extends AbstractObjectsMapper<ProductTreeEntity, ProductDto> {

        /**
         * The mapper works in one direction only: both createPrimary and copyBackward throw
         * IllegalStateException, so a DTO cannot be turned back into an entity.
         */
        @Override
        @NotNull
        public ProductTreeEntity createPrimary() {
            throw new IllegalStateException();
        }

        @Override
        @NotNull
        public ProductDto createSecondary() {
            return new ProductDto();
        }

        /**
         * Copies the shared tree fields first, then branches on the concrete entity class. Fields
         * of the other branch are left as they are on the DTO.
         */
        @Override
        public void copyForward(@NotNull ProductTreeEntity entity, @NotNull ProductDto dto) {
            dto.id = entity.getId().toUUID();
            // A root entry with no parent gets a null parentId.
            dto.parentId = entity.getParent() != null ? entity.getParent().getId().toUUID() : null;
            dto.num = entity.getNum();
            dto.code = entity.getCode();
            dto.name = entity.getName();
            dto.productCategory = entity.getCategory() == null ? null : entity.getCategory().getName();
            // Any entity that is not a Product falls to the else branch and is cast to
            // ProductGroup. Another subclass would throw ClassCastException there.
            if ( entity instanceof Product ) {
                Product product = (Product) entity;
                dto.productType = product.getType().name();
                dto.setContainers(getContainerDtos(product));
                Map<String, BarcodeContainer> barcodeContainer = product.getBarcodes();
                // Containers are always set, as an empty list if the product has none, but
                // barcodes stay null when the product's barcode map is null.
                if (barcodeContainer != null)
                    dto.setBarcodes(convertBarcodeContainerToDto(barcodeContainer));

                CookingPlaceType productCookingPlaceType = product.getCookingPlaceType();
                if (productCookingPlaceType != null)
                    dto.cookingPlaceType = productCookingPlaceType.getName();

                dto.mainUnit = product.getMainUnit().getName();
            } else {
                ProductGroup group = (ProductGroup) entity;
                dto.productGroupType = group.getType().name();
            }
        }

        /**
         * Builds a fresh BarcodeContainerDto and mapper per map entry and copies only the value.
         * The list order follows the map's iteration order, and an empty map gives an empty list.
         */
        @NotNull
        private List<BarcodeContainerDto> convertBarcodeContainerToDto(Map<String, BarcodeContainer> barcodeContainer) {
            List<BarcodeContainerDto> tempBarcodes = new ArrayList<>();
            for (Map.Entry<String, BarcodeContainer> entrySrc : barcodeContainer.entrySet()) {
                BarcodeContainerDto barcodeContainerDto = new BarcodeContainerDto();
                BarcodeContainerDto.BarcodeContainerDtoMapper mapper = new BarcodeContainerDto.BarcodeContainerDtoMapper();
                mapper.copyForward(entrySrc.getValue(), barcodeContainerDto);
                tempBarcodes.add(barcodeContainerDto);
            }
            return tempBarcodes;
        }

        /**
         * Returns an empty list, never null, when the product's container list is null. Otherwise
         * it has one ContainerDto per container, in the same order.
         */
        @NotNull
        private static List<ContainerDto> getContainerDtos(Product product) {
            List<ContainerDto> tempContainersDto = new ArrayList<>();
            List<Container> tempContainers = product.getContainers();
            if (tempContainers != null) {
                for (Container src : tempContainers) {
                    ContainerDto containerDto = new ContainerDto();
                    ContainerDto.ContainerDtoMapper mapper = new ContainerDto.ContainerDtoMapper();
                    mapper.copyForward(src, containerDto);
                    tempContainersDto.add(containerDto);
                }
            }
            return tempContainersDto;
        }

        /**
         * Rejects any reverse mapping, like createPrimary above.
         */
        @Override
        public void copyBackward(@NotNull ProductDto e, @NotNull ProductTreeEntity user) {
            throw new IllegalStateException();
        }
    }

    /**
     * Compares names with nulls first, then codes the same way when names are equal. A null name
     * sorts before "Apple". Two items named "Tea" with codes "2" and "10" order "10" first,
     * because codes compare as strings. Both DTOs must be non-null, since their fields are read
     * directly.
     */
    public static final Comparator<ProductDto> ALPHABETICAL = new Comparator<ProductDto>() {
        final Ordering<String> ordering = Ordering.natural().nullsFirst();

        @Override
        public int compare(ProductDto o1, ProductDto o2) {
            int cmp = ordering.compare(o1.name, o2.name);
            if (cmp == 0) cmp = ordering.compare(o1.code, o2.code);
            return cmp;
        }
    };

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductGroupType() {
        return productGroupType;
    }

    public void setProductGroupType(String productGroupType) {
        this.productGroupType = productGroupType;
    }

    public String getCookingPlaceType() {
        return cookingPlaceType;
    }

    public void setCookingPlaceType(String cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public String getMainUnit() {
        return mainUnit;
    }

    public void setMainUnit(String mainUnit) {
        this.mainUnit = mainUnit;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    /**
     * Returns the stored list itself, so a caller changing it changes this DTO. It is null until
     * setContainers runs, for example for a group.
     */
    @NotNull
    public List<ContainerDto> getContainers() {
        return containers;
    }


    public void setContainers(@NotNull List<ContainerDto> srcContainers) {
        this.containers = srcContainers;
    }

    public List<BarcodeContainerDto> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(@NotNull List<BarcodeContainerDto> barcodes) {
        this.barcodes = barcodes;
    }
}
