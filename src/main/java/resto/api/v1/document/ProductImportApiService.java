/*
 * Exposes REST endpoints under products/import that create a product from a DTO and mark products
 * or product groups as deleted or restored. Each endpoint gets the EntityManager from
 * RestoServiceLocator and does all its work inside one transacted call. Import builds a new
 * Product from its main unit and article, then fills plain fields, tree-entity fields, containers
 * and finally barcodes, and passes the result to ProductsService.createProduct. Every referenced
 * entity given as an id-or-code pair is resolved through findEntityByParameter. Lookup and
 * validation failures surface as a WebApplicationException with a 409 Conflict status and a
 * plain-text message.
 */
package resto.api.v1.document;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.ApiProductsService;
import resto.api.v1.document.dto.product.AdditionalUnitDto;
import resto.api.v1.document.dto.product.BarcodeContainerDto;
import resto.api.v1.document.dto.product.ChoiceBindingDto;
import resto.api.v1.document.dto.product.ContainerDto;
import resto.api.v1.document.dto.product.CustomCategoryDto;
import resto.api.v1.dto.IdCodeDto;
import resto.api.v1.document.dto.product.IdListDto;
import resto.api.v1.document.dto.product.NutritionComponentDto;
import resto.api.v1.document.dto.product.ProductDto;
import resto.api.v1.document.dto.product.ProductImageDto;
import resto.api.v1.document.dto.product.ProductMarkupSettingsDto;
import resto.api.v1.document.dto.product.ProductTreeEntityDto;
import resto.api.v1.document.dto.product.StoreLevelValueDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.entities.product.dto.RGBColorDto;
import resto.back.images.SavedImageInfo;
import resto.back.store.AccountingCategory;
import resto.back.store.BarcodeContainer;
import resto.back.store.Container;
import resto.back.store.CookingType;
import resto.back.store.CustomCategoryList;
import resto.back.store.CustomCategoryValue;
import resto.back.store.MeasureUnit;
import resto.back.store.NutritionComponent;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductImage;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTypeForCooking;
import resto.back.store.ProductsService;
import resto.back.store.Store;
import resto.back.store.StoreLevelValue;
import resto.back.store.alcohol.AlcoholClass;
import resto.chain.corporation.Department;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.ChoiceBinding;
import resto.front.User;
import resto.utils.Named;
import resto.utils.RGBColor;
import resto.utils.math.Decimal;

@Path("products/import")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public class ProductImportApiService {

    // Creates one product from the request body and returns the id it was saved under. Lookups,
    // construction and saving all run in a single callTransacted block, so any exception thrown
    // while filling the product propagates out before createProduct is reached.
    @POST
    @Path("product")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public UUID importProduct(ProductDto productDto) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Product productSaved = em.callTransacted(() -> {
            IdCodeDto mainUnitInfo = productDto.getMainUnit();
            // The main unit is matched by code when the DTO has no id. Additional units further
            // down are matched by name instead.
            MeasureUnit measureUnit = findEntityByParameter(MeasureUnit.class, mainUnitInfo, unit -> unit.getCode());
            // The article is required to build the Product, so a request without num fails here
            // with a NullPointerException instead of the 409 message.
            String article = Objects.requireNonNull(productDto.getNum());
            Product product = new Product(Guid.next(), productDto.getType(), productDto.getName(), measureUnit, article);

            // The order matters: containers must be set before barcodes, because
            // setBarcodesForProduct resolves barcode containers against the containers already on
            // the product.
            fillProductInfo(productDto, product);
            fillProductTreeEntityInfo(productDto, product);
            setContainersForProduct(productDto, product);
            setBarcodesForProduct(productDto, product);

            // The product is wrapped with ByValue before it is handed over. What is saved is
            // whatever createProduct returns, and its id is what the endpoint responds with.
            return ProductsService.createProduct(ByValue.wrap(product), false, false);
        });
        return productSaved.getId().toUUID();
    }

    // Deletes groups through ProductsService.deleteProductsAndGroups with an empty product list.
    // The product endpoints below only flip a deleted flag through ApiProductsService.
    @DELETE
    @Path("productGroups")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteProductGroups(final IdListDto ids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(new Runnable() {
            @Override
            public void run() {
                // Groups are looked up by id or, failing that, by num. The first id or num that
                // cannot be resolved aborts the whole batch with a 409.
                List<ProductGroup> productGroups = findEntities(ids, ProductGroup.class, false);
                ProductsService.deleteProductsAndGroups(Collections.<Product>emptyList(), productGroups);
            }
        });
    }

    // Clears the deleted status of the listed groups. When a group is identified by num, the code
    // lookup searches the deleted groups.
    @POST
    @Path("restoreProductGroups")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void undeleteProductGroups(final IdListDto ids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(new Runnable() {
            @Override
            public void run() {
                List<ProductGroup> productGroups = findEntities(ids, ProductGroup.class, true);
                ApiProductsService.setProductGroupsDeletedStatus(productGroups, false);
            }
        });
    }

    // Marks products as deleted by setting their status flag to true. This is a POST endpoint,
    // unlike the group deletion, which uses DELETE.
    @POST
    @Path("deleteProducts")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteProducts(final IdListDto ids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(new Runnable() {
            @Override
            public void run() {
                List<Product> products = findEntities(ids, Product.class, false);
                ApiProductsService.setProductsDeletedStatus(products, true);
            }
        });
    }

    // Reverses deleteProducts by setting the deleted status back to false for each resolved
    // product.
    @POST
    @Path("restoreProducts")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void undeleteProducts(final IdListDto ids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(new Runnable() {
            @Override
            public void run() {
                List<Product> products = findEntities(ids, Product.class, true);
                ApiProductsService.setProductsDeletedStatus(products, false);
            }
        });
    }

    // When the request lists no containers, the product's containers are left untouched.
    private void setContainersForProduct(ProductDto productDto, Product product) {
        if (!productDto.getContainers().isEmpty()) {
            List<Container> containers = new ArrayList<>();
            for (ContainerDto containerDto : productDto.getContainers()) {
                // Containers get sequential numbers as strings, based on how many are already in
                // the list. For three DTOs this gives "1", "2" and "3", in request order.
                Container container = new Container(Guid.next(), String.format("%d", containers.size() + 1),
                        containerDto.getName(), containerDto.getCount(),
                        containerDto.getContainerWeight(), containerDto.getFullContainerWeight());
                containers.add(container);
            }
            product.setContainers(containers);
        }
    }

    // Copies the scalar and reference fields that only a Product has. Referenced units, sections,
    // place type, cooking types and nutrition components are resolved through
    // findEntityByParameter, so an unknown reference fails the whole import.
    private void fillProductInfo(ProductDto productDto, Product product) {
        product.setFullName(productDto.getFullName());

        for (AdditionalUnitDto addUnit : productDto.getAdditionalUnitsGetter()) {
            IdCodeDto measureUnitInfo = addUnit.getMeasureUnit();
            MeasureUnit measureUnit = findEntityByParameter(MeasureUnit.class, measureUnitInfo, unit -> unit.getName());
            product.addUnit(measureUnit, addUnit.getAmount());
        }

        // Excluded sections always replace the product's set. An empty request list therefore
        // leaves an empty set, and duplicate references collapse into one entry.
        Set<RestaurantSection> excludedSections = new HashSet<>();
        for (IdCodeDto sectionInfo : productDto.getExcludedSections()) {
            RestaurantSection restaurantSection = findEntityByParameter(RestaurantSection.class, sectionInfo, section -> section.getName());
            excludedSections.add(restaurantSection);
        }
        product.setExcludedSections(excludedSections);

        // The images list is also always replaced. Each image only points at an already saved
        // image through the UUID parsed from imageId.
        List<ProductImage> images = new ArrayList<>();
        for (ProductImageDto image : productDto.getImages()) {
            ProductImage productImage = new ProductImage();

            productImage.setDateEnd(image.getDateEnd());
            productImage.setDateStart(image.getDateStart());
            productImage.setImage(new SavedImageInfo(Guid.parseUUID(image.getImageId())));
            productImage.setType(image.getType());

            images.add(productImage);
        }
        product.setImages(images);

        product.setDefaultSalePrice(productDto.getDefaultSalePrice());
        product.setReceiptsSum(productDto.getReceiptsSum());
        product.setEstimatedPurchasePrice(productDto.getEstimatedPurchasePrice());

        // The place type is optional. It is matched by name when no id is given.
        if (productDto.getPlaceType() != null) {
            CookingPlaceType cookingPlaceType = findEntityByParameter(CookingPlaceType.class, productDto.getPlaceType(), placeType -> placeType.getName());
            product.setPlaceType(cookingPlaceType);
        }

        product.setInventoryPeriodDays(productDto.getInventoryPeriodDays());
        product.setNameEnglish(productDto.getNameEnglish());
        product.setFullNameEnglish(productDto.getFullNameEnglish());
        product.setDescriptionEnglish(productDto.getDescriptionEnglish());
        product.setDefaultIncludedInMenu(productDto.isDefaultIncludedInMenu());

        // Nutrition values are written only when the product does not calculate them
        // automatically.
        if (!product.isNutritionValueAutoCalculated()) {
            List<NutritionComponentDto> nutritionComponentsDtos = productDto.getNutritionComponents();
            NutritionValue nutritionValue;

            // Without a component list, energy, fiber, fat and carbohydrate all come from the
            // DTO's scalar fields.
            if (nutritionComponentsDtos.isEmpty()) {
                nutritionValue = new NutritionValue(
                        null,
                        null,
                        productDto.getEnergyAmount(),
                        productDto.getFiberAmount(),
                        productDto.getFatAmount(),
                        productDto.getCarbohydrateAmount()
                );
            } else {
                // With a component list, only energy is taken from the scalar fields; the fiber,
                // fat and carbohydrate fields are not read. Components the request does not
                // mention keep the entries the fresh map starts with.
                Map<NutritionComponent, BigDecimal> mapToPut = NutritionComponent.newEmptyComponentsMap();

                for (NutritionComponentDto entry : nutritionComponentsDtos) {
                    // Components are looked up strictly by id. The code is passed as null and no
                    // code function is given, so an entry with no id fails with the "neither code
                    // nor id" 409.
                    NutritionComponent nutritionComponent = ProductImportApiService.findEntityByParameter(
                            NutritionComponent.class, new IdCodeDto(entry.getId(), null), null
                    );
                    mapToPut.put(nutritionComponent, entry.getAmount());
                }

                nutritionValue = new NutritionValue(
                        null,
                        null,
                        productDto.getEnergyAmount(),
                        mapToPut
                );
            }
            // Any earlier nutrition values are replaced by this single entry.
            product.setNutritionValues(Collections.singletonList(nutritionValue));
        }

        product.setUnitWeight(productDto.getUnitWeight());
        product.setUnitCapacity(productDto.getUnitCapacity());
        product.setCalculateUnitWeight(productDto.isCalculateUnitWeight());

        IdCodeDto productTypeForCookingInfo = productDto.getProductTypeForCooking();
        if (productTypeForCookingInfo != null) {
            // Named.FUNCTION_NAME is adapted through a method reference to the Function type that
            // findEntityByParameter expects.
            ProductTypeForCooking productTypeForCooking = findEntityByParameter(ProductTypeForCooking.class, productTypeForCookingInfo, Named.FUNCTION_NAME::apply);
            product.setProductTypeForCooking(productTypeForCooking);
        }

        IdCodeDto cookingTypeInfo = productDto.getCookingType();
        if (cookingTypeInfo != null) {
            CookingType cookingType = findEntityByParameter(CookingType.class, cookingTypeInfo, type -> type.getName());
            product.setCookingType(cookingType);
        }

        product.setDishOfDay(productDto.isDishOfDay());
        product.setFlyerProgram(productDto.isFlyerProgram());
        product.setPrechequePrintable(productDto.isPrechequePrintable());
        product.setChequePrintable(productDto.isChequePrintable());
        product.setUseBalanceForSell(productDto.isUseBalanceForSell());
        product.setTimePayProduct(productDto.isTimePayProduct());
        product.setExpirationDate(productDto.getExpirationDate());
        product.setCookWithMainDish(productDto.isCookWithMainDish());
        product.setPrintOnAdd(productDto.isPrintOnAdd());
        // The DTO's loss percentages are converted with Decimal.valueOf before being stored.
        product.setColdLossPercent(Decimal.valueOf(productDto.getColdLossPercent()));
        product.setHotLossPercent(Decimal.valueOf(productDto.getHotLossPercent()));
        product.setAmountIndependentOfParentAmount(productDto.isAmountIndependentOfParentAmount());
        product.setNameKitchen(productDto.getNameKitchen());
    }

    // Resolves each id-or-code pair in order and returns the entities in the same order, matching
    // codes against num among the deleted entities or those not deleted, as deleted says.
    // Duplicate pairs yield duplicate entries. An empty item list yields an empty result, so the
    // calling endpoints change nothing.
    private <T extends ProductTreeEntity> List<T> findEntities(final IdListDto ids,
                                                               final Class<T> cls, final boolean deleted) {
        List<T> productGroups = new ArrayList<>();
        for (IdCodeDto idCodeInfo : ids.getItems()) {
            T productGroup = findEntityByParameter(cls, idCodeInfo, entity -> entity.getNum(), deleted);
            productGroups.add(productGroup);
        }
        return productGroups;
    }

    // Fills the fields shared by every tree entity. The em local is used for modifiers and stores,
    // which are fetched strictly by id, so a missing one fails with whatever getStrict throws
    // rather than a 409 message.
    private void fillProductTreeEntityInfo(ProductTreeEntityDto productDto, ProductTreeEntity productTreeEntity) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        productTreeEntity.setDescription(productDto.getDescription());
        // Only products take their article from the DTO here. A product with no num is rejected
        // with a 409.
        if (productTreeEntity instanceof Product) {
            String article = productDto.getNum();
            if (article == null) {
                throw createWebException("Product article is not specified");
            }
            productTreeEntity.setNum(article);
        }
        // The parent group is optional and is matched by num when no id is given.
        IdCodeDto parentGroupInfo = productDto.getParent();
        if (parentGroupInfo != null) {
            ProductGroup parentGroup = findEntityByParameter(ProductGroup.class, parentGroupInfo, group -> group.getNum());
            productTreeEntity.setParent(parentGroup);
        }
        // The code, markup percent and colors are only set when present, so a null in the DTO
        // keeps the entity's current value.
        if (productDto.getCode() != null) {
            productTreeEntity.setCode(productDto.getCode());
        }

        List<ChoiceBinding> bindings = new ArrayList<>();
        // Every modifier binding copies its amount limits and flags from the DTO. The bindings are
        // added to the entity's existing modifiers rather than replacing them.
        for (ChoiceBindingDto choice : productDto.getModifiers()) {
            ProductTreeEntity modifier = em.getStrict(ProductTreeEntity.class, choice.getModifier());
            ChoiceBinding binding = new ChoiceBinding(modifier, choice.isRequired());
            binding.setMaximumAmount(choice.getMaximumAmount());
            binding.setMinimumAmount(choice.getMinimumAmount());
            binding.setDefaultAmount(choice.getDefaultAmount());
            binding.setHideIfDefaultAmount(choice.isHideIfDefaultAmount());
            binding.setChildModifiersHaveMinMaxRestrictions(choice.isChildModifiersHaveMinMaxRestrictions());
            bindings.add(binding);
        }
        productTreeEntity.addModifiers(bindings);

        if (productDto.getPriceMarkupPercent() != null) {
            productTreeEntity.setPriceMarkupPercent(productDto.getPriceMarkupPercent());
        }

        RGBColorDto colorDto = productDto.getColor();
        if (colorDto != null) {
            RGBColor rgbColor = new RGBColor(colorDto.getRed(), colorDto.getGreen(), colorDto.getBlue());
            productTreeEntity.setColor(rgbColor);
        }

        RGBColorDto fontColorDto = productDto.getFontColor();
        if (fontColorDto != null) {
            RGBColor fColor = new RGBColor(fontColorDto.getRed(), fontColorDto.getGreen(), fontColorDto.getBlue());
            productTreeEntity.setFontColor(fColor);
        }

        // The position is copied unconditionally, even when the DTO carries no value.
        productTreeEntity.setPosition(productDto.getPosition());

        IdCodeDto categoryInfo = productDto.getCategory();
        if (categoryInfo != null) {
            ProductCategory productCategory = findEntityByParameter(ProductCategory.class, categoryInfo, category -> category.getName());
            productTreeEntity.setCategory(productCategory);
        }

        IdCodeDto accountingCategoryInfo = productDto.getAccountingCategory();
        if (accountingCategoryInfo != null) {
            AccountingCategory accountingCategory = findEntityByParameter(AccountingCategory.class, accountingCategoryInfo, category -> category.getCode());
            productTreeEntity.setAccountingCategory(accountingCategory);
        }

        // Each markup entry resolves its department by departmentId when no id is given. Later
        // entries for the same department are applied after earlier ones.
        for (ProductMarkupSettingsDto markup : productDto.getMarkupSettings()) {
            Department dep = findEntityByParameter(Department.class, markup.getDepartmentEntity(), department -> department.getDepartmentId());
            productTreeEntity.setPriceMarkupFor(dep, markup.getMarkupPercent());
        }

        productTreeEntity.setFixedPrice(productDto.isFixedPrice());
        // Both the category list and its value are resolved by name. An unknown list or value
        // fails the import.
        for (CustomCategoryDto cust : productDto.getCustomCategories()) {
            CustomCategoryList customCategoryList = findEntityByParameter(CustomCategoryList.class, cust.getCustomCategoryList(), categoryList -> categoryList.getName());
            CustomCategoryValue customCategoryValue = findEntityByParameter(CustomCategoryValue.class, cust.getCustomCategoryValue(), categoryValue -> categoryValue.getName());
            productTreeEntity.setCustomCategoryValue(customCategoryList, customCategoryValue);
        }

        // A single producer from the DTO is added to the entity's existing producer set, creating
        // a new set if it is null. It does not replace producers already present.
        IdCodeDto producerInfo = productDto.getProducer();
        if (producerInfo != null) {
            User producer = findEntityByParameter(User.class, producerInfo, user -> user.getName());
            Set<User> producers = productTreeEntity.getProducers();
            if (producers == null) {
                producers = new HashSet<>();
            }
            producers.add(producer);
            productTreeEntity.setProducers(producers);
        }

        IdCodeDto alcoholClassInfo = productDto.getAlcoholClass();
        if (alcoholClassInfo != null) {
            // The alcohol class is matched through AlcoholClass.FUNCTION_CODE when no id is given.
            AlcoholClass alcoholClass = findEntityByParameter(AlcoholClass.class, alcoholClassInfo, AlcoholClass.FUNCTION_CODE);
            productTreeEntity.setAlcoholClass(alcoholClass);
        }

        // Store balance levels are keyed by store. If the same store appears twice, the later
        // value overwrites the earlier one, and an empty list stores an empty map.
        Map<Store, StoreLevelValue> minimalStoreBalanceLevels = new HashMap<>();
        for (StoreLevelValueDto storeVal : productDto.getMinimalStoreBalanceLevels()) {
            Store store = em.getStrict(Store.class, Guid.parseUUID(storeVal.getStore()));
            minimalStoreBalanceLevels.put(store, new StoreLevelValue(storeVal.getValue()));
        }
        productTreeEntity.setMinimalStoreBalanceLevels(minimalStoreBalanceLevels);
        productTreeEntity.setDefaultMinimumStoreBalanceLevel(productDto.getDefaultMinimumStoreBalanceLevel());

        Map<Store, StoreLevelValue> maximumStoreBalanceLevels = new HashMap<>();
        for (StoreLevelValueDto storeVal : productDto.getMaximumStoreBalanceLevels()) {
            Store store = em.getStrict(Store.class, Guid.parseUUID(storeVal.getStore()));
            maximumStoreBalanceLevels.put(store, new StoreLevelValue(storeVal.getValue()));
        }
        productTreeEntity.setMaximumStoreBalanceLevels(maximumStoreBalanceLevels);
        productTreeEntity.setDefaultMaximumStoreBalanceLevel(productDto.getDefaultMaximumStoreBalanceLevel());
    }

    // With no barcodes in the request, the product's barcodes are left as they are.
    private void setBarcodesForProduct(ProductDto productDto, Product product) {
        if (productDto.getBarcodes().isEmpty()) {
            return;
        }

        // Barcodes are keyed by their string, so a repeated barcode keeps only its last container
        // binding.
        Map<String, BarcodeContainer> barcodes = new HashMap<>();
        for (BarcodeContainerDto barcodeContainerDto : productDto.getBarcodes()) {
            IdCodeDto containerInfo = barcodeContainerDto.getContainer();
            String barcode = barcodeContainerDto.getBarcode();
            if (containerInfo != null) {
                // The container is resolved against the containers just set on the product, so a
                // barcode can only point at a container created in the same request.
                Container container = EntityResolverHelper.resolveProductContainer(product, containerInfo.getId(),
                        containerInfo.getCode());
                if (container == null) {
                    throw createWebException(String.format("Container for barcode is not found by id=%s and code='%s'",
                            containerInfo.getId(), containerInfo.getCode()));
                }
                barcodes.put(barcode, new BarcodeContainer(barcode, container));
            } else {
                // A barcode without container info is bound to the product itself, with no
                // container.
                barcodes.put(barcode, new BarcodeContainer(barcode));
            }
        }
        product.setBarcodes(barcodes);
    }

    /**
     * Finds an entity by id, or, when no id is given, by code matched through {@code codeFunction}
     * among the entities that are not deleted.
     */
    @NotNull
    public static <T extends PersistedEntity> T findEntityByParameter(
            @NotNull final Class<T> cls,
            @NotNull final IdCodeDto info,
            @Nullable Function<? super T, String> codeFunction) {
        return findEntityByParameter(cls, info, codeFunction, false);
    }

    /**
     * Finds an entity by id, or, when no id is given, by code matched through {@code codeFunction}
     * among the deleted entities when {@code deleted} is set, else among those not deleted.
     */
    @NotNull
    public static <T extends PersistedEntity> T findEntityByParameter(
            @NotNull final Class<T> cls,
            @NotNull final IdCodeDto info,
            @Nullable Function<? super T, String> codeFunction,
            final boolean deleted) {
        // A given id always takes precedence over a given code. The code function is only used on
        // the code branch, so it may be null when the caller passes an id.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        String entityClassName = cls.getSimpleName();
        if (info.getId() != null) {
            final T entity;
            try {
                // Any exception from getStrict, whatever its type, is turned into a 409 "not
                // found" response that keeps the original as its cause.
                entity = em.getStrict(cls, Guid.fromUUID(info.getId()));
            } catch (Exception e) {
                throw createWebException(e, String.format("%s with id=%s is not found", entityClassName,
                        info.getId()));
            }
            return entity;
        } else if (info.getCode() != null) {
            // Code lookup loads every entity of the class in the requested deleted state and keeps
            // those whose codeFunction value equals the code.
            List<T> entities = deleted ? em.getAllCopy(cls) : em.getAllNotDeletedCopy(cls);
            entities.removeIf(entity -> entity.isDeleted() != deleted);
            final String code = info.getCode();
            final T onlyElement;
            try {
                // getOnlyElement separates the outcomes. With no match it throws
                // NoSuchElementException, which becomes "not found". With two matches, for example
                // two groups whose num is "10", it throws IllegalArgumentException, which becomes
                // the "multiple entities" 409.
                onlyElement = Iterables.getOnlyElement(Collections2.filter(entities, Predicates.compose(Predicates.equalTo(code), codeFunction)));
            } catch (NoSuchElementException e) {
                throw createWebException(e, String.format("%s with code=%s is not found", entityClassName,
                        code));
            } catch (IllegalArgumentException e) {
                throw createWebException(e, String.format("Multiple entities of type %s with code=%s are found",
                        entityClassName, code));
            }
            return onlyElement;
        } else {
            throw createWebException(String.format("Neither code not id is specified to find entity of type '%s'",
                    entityClassName));
        }
    }

    // Convenience overload that builds the 409 exception with no cause.
    public static WebApplicationException createWebException(@NotNull String message) {
        return createWebException(null, message);
    }

    // Builds, but does not throw, a WebApplicationException whose response is 409 Conflict with a
    // UTF-8 plain-text body. The message becomes the body when present, and the cause is attached
    // only when one is supplied.
    public static WebApplicationException createWebException(@Nullable Throwable exception, @Nullable String message) {
        Response.ResponseBuilder builder = Response.status(Response.Status.CONFLICT)
                .type("text/plain; charset=UTF-8");
        if (message != null) {
            builder.entity(message);
        }
        if (exception != null) {
            return new WebApplicationException(exception, builder.build());
        } else {
            return new WebApplicationException(builder.build());
        }
    }
}
