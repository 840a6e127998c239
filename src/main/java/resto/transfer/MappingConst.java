/*
 * Holds the named integration constants (element types, transfer types, document roles, discount
 * kinds and option codes), each carrying a display name, a numeric id or both, plus static helpers
 * used when matching entities to external mapping records. Conception helpers read not-deleted
 * Group, PointOfSale and Conception copies through the EntityManager from RestoServiceLocator and
 * throw DisplayableException when several conceptions compete. The type-name helpers turn an
 * entity or class into the element-type strings stored on MappingElement, using the R_KEEPER_*
 * names for that exchange and the simple name of the mapping class for every other transfer type.
 * The equality helpers compare possibly-null sets and maps.
 */
package resto.transfer;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductGroupType;
import resto.back.store.ProductType;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.front.order.RemovalType;
import resto.front.payment.PaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizationDuplicatesAllowed;
import resto.localization.generated.RestoServerErrors;

/**
 * Names repeat across constants (SALE_DOCUMENT_WRITEOFF, WRITEOFF_DOCUMENT_WRITEOFF and
 * OUTGOING_INVOICE_WRITEOFF share one), and ids repeat across groups. A constant is therefore
 * identified by its group plus its id or name, never by the id alone.
 */
@DataClass
@LocalizationDuplicatesAllowed({"NAME"})
public enum MappingConst implements LocalizableName {
    // Ids are numbered within each prefix group, so EXTERNAL_MENU_GROUP_TYPE_DISH and
    // EXTERNAL_MENU_ITEM_TYPE_DISH both have id 1; the PLASTEK and IIKONET item types continue
    // from 100.
    EXTERNAL_MENU_GROUP_TYPE_DISH("группа", 1),
    EXTERNAL_MENU_GROUP_TYPE_MODIFIER("группа модификаторов", 2),

    EXTERNAL_MENU_ITEM_TYPE_DISH("блюдо", 1),
    EXTERNAL_MENU_ITEM_TYPE_MODIFIER("модификатор", 2),
    EXTERNAL_MENU_ITEM_TYPE_GOODS("товар", 3),
    EXTERNAL_MENU_ITEM_TYPE_PREPARED("заготовка", 4),
    EXTERNAL_MENU_ITEM_TYPE_SERVICE("услуга", 5),
    EXTERNAL_MENU_ITEM_TYPE_OUTER("внешний товар", 6),
    EXTERNAL_MENU_ITEM_TYPE_PETROL("топливо", 7),

    // mapping plastek
    EXTERNAL_MENU_ITEM_TYPE_PLASTEK_ACTIVATION("активация карты Плас-Тек",
            100),
    EXTERNAL_MENU_ITEM_TYPE_PLASTEK_REPLENISH("пополнение карты Плас-Тек",
            101),

    // mapping iikonet
    @Deprecated
    EXTERNAL_MENU_ITEM_TYPE_IIKONET_ACTIVATION("активация iikoNet",
            102),
    @Deprecated
    EXTERNAL_MENU_ITEM_TYPE_IIKONET_REPLENISH("пополнение iikoNet",
            103),

    SALE_DOCUMENT_SALE("Продажа", 1),
    SALE_DOCUMENT_WRITEOFF("Списание", 2),
    SALE_DOCUMENT_WRITEOFF_SELF("Списывать со склада", 1),
    SALE_DOCUMENT_WRITEOFF_INGREDIENTS("Списывать ингредиенты", 2),

    WRITEOFF_DOCUMENT_WRITEOFF("Списание", 1),
    WRITEOFF_DOCUMENT_INGREDIENTS("Списание ингредиентов", 2),
    WRITEOFF_DOCUMENT_WRITEOFF_SELF("Списывать со склада", 1),
    WRITEOFF_DOCUMENT_WRITEOFF_INGREDIENTS("Списывать ингредиенты", 2),

    OUTGOING_INVOICE_WRITEOFF("Списание", 1),
    OUTGOING_INVOICE_INGREDIENTS("Списание ингредиентов", 2),
    OUTGOING_INVOICE_WRITEOFF_SELF("Списывать со склада", 1),
    OUTGOING_INVOICE_WRITEOFF_INGREDIENTS("Списывать ингредиенты", 2),

    PRODUCTION_DOCUMENT_INCOME("Приход", 1),
    PRODUCTION_DOCUMENT_OUTCOME("Расход", 2),

    TRANSFORMATION_DOCUMENT_INCOME("Приход", 1),
    TRANSFORMATION_DOCUMENT_OUTCOME("Расход", 2),

    DISASSEMBLE_DOCUMENT_FROM("Продукт", 1),
    DISASSEMBLE_DOCUMENT_TO("Ингредиент", 2),

    // mapping rkeeper elements names
    R_KEEPER_DISH("R-Keeper Dish"),
    R_KEEPER_MODIFIER("R-Keeper Modifier"),
    R_KEEPER_DISH_GROUP("R-Keeper Dish Group"),
    R_KEEPER_MODIFIER_GROUP("R-Keeper Modifier Group"),
    R_KEEPER_CATEGORY("R-Keeper Category"),
    R_KEEPER_PAYMENT_TYPE("R-Keeper Payment Type"),
    R_KEEPER_STREAM("R-Keeper Stream"),
    R_KEEPER_REASON("R-Keeper Reason"),

    // mapping rkeeper transfer type
    R_KEEPER_TRANSFER_TYPE("R-Keeper"),
    R_KEEPER_EXPORT_END_DAY_CLIENT("R-Keeper Export to EndDay"),
    R_KEEPER_EXPORT_END_DAY_MENU_CLIENT("R-Keeper Export Menu to EndDay"),
    R_KEEPER_EXPORT_MENU_WITH_KEYS_CLIENT("R-Keeper Export Menu with keys"),

    // R-Keeper discount constants
    R_KEEPER_DISCOUNT_PERIOD("R-Keeper Discount Period"),
    R_KEEPER_DISCOUNT_TYPE("R-Keeper Discount Type"),

    // mapping coffeeHouse transfer type
    COFFE_HOUSE_TRANSFER_TYPE("CoffeHouse"),

    // mapping External transfer type
    REFERENCE_IMPORT_TRANSFER_TYPE("1CIntegration"),

    // mapping evotor transfer type
    EVOTOR_TRANSFER_TYPE("Evotor"),

    // Discount types
    DISCOUNT_TYPE_CARD("DiscountCardType", 0),
    DISCOUNT_TYPE_FLYER("FlyerDiscountType", 1),
    @Deprecated
    DISCOUNT_TYPE_IIKONET("IikoNetDiscountType", 2),
    DISCOUNT_TYPE_INCREASE("OrderIncrease", 3),

    PAYMENT_DISCOUNT_CONSTRAINT_ONLY_NEW("", 0),
    PAYMENT_DISCOUNT_CONSTRAINT_FOR_ALL("", 1),

    CATEGORISED_DISCOUNT_SKIP("", 0),
    CATEGORISED_DISCOUNT_ALL("", 1),
    CATEGORISED_DISCOUNT_APPLAY("", 2),
    CATEGORISED_DISCOUNT_NOT_APPLAY("", 3),

    REFERENCE_IMPORT_INCREMENT("", 0),
    REFERENCE_IMPORT_FULL("", 1),

    STORE_SPECIFICATION_EXCEPT("", 0),
    STORE_SPECIFICATION_INCLUDE("", 1),

    PRODUCT_WRITEOFF_STRATEGY_ASSEMLBE("", 0),
    PRODUCT_WRITEOFF_STRATEGY_DIRECT("", 1);


    // Set only by the constructors that take a name; constants built with an id only keep null
    // here.
    private String name;
    // Stays 0 for constants declared with a name only, such as all R_KEEPER_* and *_TRANSFER_TYPE
    // constants, so 0 is not a marker that an id was given.
    private int id;

    MappingConst(String name) {
        this.name = name;
    }

    MappingConst(int id) {
        this.id = id;
    }

    MappingConst(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Функция предоставляет определённые аттрибуты для поиска сопоставлений.
     * <p>
     * При работе в сети функция вернёт коды концепций из сопоставлений блюд R-Keeper.
     * <p>
     * При работе в ресторане - только те коды концепций, которые используются в заведении.
     *
     * @return Коды концепций.
     */
    @NotNull
    public static Set<String> getAllConceptionCodes() {
        // Guava HashSet, which accepts null, so a conception-less record adds a null code instead
        // of being skipped.
        Set<String> conceptions = Sets.newHashSet();
        //region chain
        if (EditionManager.INSTANCE.current().isChain()) {
            // Chain edition: codes are read from the Conception values grouped over MappingElement
            // rows whose element type is R_KEEPER_DISH's name, so only conceptions that already
            // appear in dish mappings are returned.
            for (Conception conception : HibernateUtil.fetchAll(
                    MappingElement.class,
                    MappingElement.ELEMENT_TYPE.isEqualTo(R_KEEPER_DISH.getName()),
                    MappingElement.CONCEPTION.typedGroupValue())) {
                // A mapping without a conception contributes null; callers iterating the result
                // must allow it.
                conceptions.add(conception != null ? conception.getCode() : null);
            }
        }
        //endregion
        //region Rms
        else {
            // Restaurant edition: the walk over groups and their points of sale runs inside
            // runTransacted, and the lambda fills the outer set, which is returned after the
            // transaction finishes.
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                for (Group group : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)) {
                    for (PointOfSale pointOfSale : group.getPointsOfSale()) {
                        conceptions.add(
                                pointOfSale.getConception() != null ? pointOfSale.getConception().getCode() : null);
                    }
                }
            });
        }
        //endregion

        return conceptions;
    }

    /**
     * Возвращает концепцию для указанного подразделения.
     *
     * @param departmentEntity Подразделение.
     * @return Единственная концепция подразделения. Если для подразделения указаны разные концепции - выбрасывает
     * ошибку.<br> NULL - если концепции не указаны или передано не подразделение.
     */
    @Nullable
    public static Conception getConceptionForDepartment(DepartmentEntity departmentEntity) {
        // Stays null when the entity is not a Department, when its conception collection is null
        // or empty, or when every element is null.
        Conception conception = null;
        if (departmentEntity instanceof Department) {
            if (((Department) departmentEntity).getConceptions() != null) {
                for (Conception c : ((Department) departmentEntity).getConceptions()) {
                    // A repeated equal conception is accepted, so [A, A] yields A. [A, B] reaches
                    // the else branch on B and throws. A null element after A also throws, because
                    // A.equals(null) is false.
                    if (conception == null || conception.equals(c)) {
                        conception = c;
                    } else {
                        // The localized message is formatted with the department itself, so its
                        // toString appears in the text shown to the user.
                        throw new DisplayableException(String.format(
                                LocalizationUtil.getMessage(RestoServerErrors.UnitsSeveralConcepts),
                                departmentEntity));
                    }
                }
            }
        }
        return conception;
    }

    /**
     * Возвращает концепцию точек продаж заведения. Если у точек продаж разные концепции - выбрасывает ошибку.
     *
     * @return Концепция заведения. NULL, если концепция не указана.
     */
    @Nullable
    public static Conception getConceptionForRMS() {
        // Unlike getAllConceptionCodes, this does not open a transaction itself; it reads all
        // not-deleted groups directly.
        Conception conception = null;
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)) {
            for (PointOfSale pointOfSale : group.getPointsOfSale()) {
                // Points of sale without a conception are ignored, so [null, A, null, A] yields A,
                // and only two different non-null conceptions cause the error.
                if (pointOfSale.getConception() != null) {
                    if (conception == null || conception.equals(pointOfSale.getConception())) {
                        conception = pointOfSale.getConception();
                    } else {
                        throw DisplayableException.error(
                                RestoServerErrors.InDivisionFewConcepts
                        );
                    }
                }
            }
        }
        return conception;
    }

    /**
     * Находит концепцию по коду концепции.
     *
     * @param conceptionCode Код концепции.
     * @return Найденная концепция. Если указан NULL или пустой код, возвращает null. Если в БД существует более 1
     * концепции с таким кодом или концепция не найдена, выбрасывает ошибку.
     */
    @Nullable
    public static Conception findConceptionByCode(@Nullable String conceptionCode) {
        // Null or empty code is the only path that returns null; any other code either returns a
        // conception or throws.
        if (conceptionCode == null || conceptionCode.isEmpty()) {
            return null;
        }

        Conception resultConception = null;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The whole not-deleted set is scanned instead of stopping at the first hit, so that a
        // second conception with the same code is detected.
        for (Conception conception : em.getAllNotDeletedCopy(Conception.class)) {
            if (conceptionCode.equals(conception.getCode())) {
                // A second match throws immediately, naming the code in the localized message.
                if (resultConception != null) {
                    // нашли две концепции с таким идентификатором - больше быть не должно
                    throw new DisplayableException(
                            String.format(LocalizationUtil.getMessage(RestoServerErrors.TwoConceptsWithOneCode),
                                    conceptionCode));
                }

                resultConception = conception;
            }
        }
        // Reached only after the full scan; exactly one match returns, zero matches fall through
        // to the CouldNotFindConcept error below.
        if (resultConception != null) {

            return resultConception;
        }

        // не нашли ни одной концепции с таким идентификатором
        throw new DisplayableException(
                String.format(LocalizationUtil.getMessage(RestoServerErrors.CouldNotFindConcept), conceptionCode));
    }

    /**
     * Функция проверяет, относится ли сопоставление к обмену R-Keeper с указанной концепцией. Если концепция не
     * указана, подходят сопоставления без концепции.
     *
     * @param element    Сопоставление.
     * @param conception Концепция.
     * @return true, если сопоставление относится к R-Keeper и его концепция совпадает с указанной.
     */
    public static boolean isRKeeperKey(@NotNull MappingElement element, @Nullable Conception conception) {
        // The transfer type must equal R_KEEPER_TRANSFER_TYPE's name exactly; the export transfer
        // types do not pass. Guava Objects.equal is null-safe, so a null conception matches only
        // elements whose conception is also null.
        return element.getTransferType().equals(MappingConst.R_KEEPER_TRANSFER_TYPE.getName()) &&
               Objects.equal(element.getConception(), conception);
    }

    /**
     * Возвращает название типа сущности, в соответствии с иерархией из MappingConst
     *
     * @param entity           Сущность.
     * @param transferTypeName Тип обмена.
     * @return Название типа сущности.
     */
    public static <T extends PersistedEntity> String getTypeName(T entity, String transferTypeName) {
        // A prefix test, so R_KEEPER_EXPORT_END_DAY_CLIENT and the other export transfer types,
        // whose names start with R_KEEPER_TRANSFER_TYPE's name, also take this branch.
        if (transferTypeName.startsWith(MappingConst.R_KEEPER_TRANSFER_TYPE.getName())) {
            if (entity instanceof ProductCategory) {
                return MappingConst.R_KEEPER_CATEGORY.getName();
            } else if (entity instanceof ProductGroup) {
                ProductGroup productGroup = (ProductGroup) entity;
                // The concrete entity decides the name here: a group of type MODIFIERS gives
                // R_KEEPER_MODIFIER_GROUP, any other group type gives R_KEEPER_DISH_GROUP.
                return productGroup.getType() == ProductGroupType.MODIFIERS ?
                        MappingConst.R_KEEPER_MODIFIER_GROUP.getName() : MappingConst.R_KEEPER_DISH_GROUP.getName();
            } else if (entity instanceof Product) {
                Product product = (Product) entity;
                return product.getType() == ProductType.MODIFIER ? MappingConst.R_KEEPER_MODIFIER.getName() :
                        MappingConst.R_KEEPER_DISH.getName();
            } else if (entity instanceof CookingPlaceType) {
                return MappingConst.R_KEEPER_STREAM.getName();
            } else if (entity instanceof PaymentType) {
                return MappingConst.R_KEEPER_PAYMENT_TYPE.getName();
            } else if (entity instanceof RemovalType) {
                return MappingConst.R_KEEPER_REASON.getName();
            } else {
                // Only the six entity kinds above are supported for these transfer types; any
                // other entity is rejected with its class in the message.
                throw new DisplayableException("Unknown type: " + entity.getClass());
            }
        } else {
            // Non-R_KEEPER transfer types store the simple class name, with PaymentType subclasses
            // collapsed to "PaymentType" by getMappingClass.
            return getMappingClass(entity.getClass()).getSimpleName();
        }
    }

    /**
     * Для указанной сущности возвращает список типов обмена, которые содержат сопоставления данной сущности.
     *
     * @param entity       Сущность, для которой находим сопоставление.
     * @param transferType Основной тип обмена, для которого находим.
     * @return Список типов EXTERNAL_TABLE/
     */
    public static List<String> getExternalTypesInTable(@NotNull PersistedEntity entity,
            @NotNull String transferType) {
        List<String> externalTypes;
        // Only for the exact R_KEEPER_TRANSFER_TYPE and a Product or ProductGroup instance.
        // Because the instance is known, the result pairs the item table with its group table:
        // modifiers give R_KEEPER_MODIFIER with R_KEEPER_MODIFIER_GROUP, anything else gives
        // R_KEEPER_DISH with R_KEEPER_DISH_GROUP.
        if (R_KEEPER_TRANSFER_TYPE.getName().equals(transferType) &&
            (entity instanceof Product || entity instanceof ProductGroup)) {
            externalTypes = isEntityIsModifier(entity) ?
                    Arrays.asList(R_KEEPER_MODIFIER.getName(), R_KEEPER_MODIFIER_GROUP.getName()) :
                    Arrays.asList(R_KEEPER_DISH.getName(), R_KEEPER_DISH_GROUP.getName());

        } else {
            // Falls back to the class-based lookup, which cannot tell dish from modifier and so
            // returns both names for products and groups.
            externalTypes = getExternalTypes(entity.getClass(), transferType);
        }
        return externalTypes;
    }

    /**
     * Для указанной сущности возвращает список типов обмена (внешний тип), которые содержат сопоставления данной сущности.
     *
     * @param cls          Сущность, для которой находим сопоставление.
     * @param transferType Тип обмена.
     * @return Список типов EXTERNAL_TABLE/
     */
    public static List<String> getExternalTypesForClass(@NotNull Class<? extends PersistedEntity> cls,
            @NotNull String transferType) {
        return getExternalTypes(cls, transferType);
    }

    /**
     * @param cls Сущность, для которой находим сопоставление.
     * @return Список типов
     */
    @NotNull
    private static List<String> getExternalTypes(@NotNull Class<? extends PersistedEntity> cls,
            @NotNull String transferType) {
        List<String> externalTypes;
        // Exact match only; other transfer types, the export ones included, always get the single
        // mapping-class name from the else branch.
        if (R_KEEPER_TRANSFER_TYPE.getName().equals(transferType)) {
            // A branch matches when cls is that entity class or one of its subclasses, such as a
            // PaymentType subclass or a proxy class.
            if (ProductCategory.class.isAssignableFrom(cls)) {
                externalTypes = Arrays.asList(R_KEEPER_CATEGORY.getName());
            } else if (PaymentType.class.isAssignableFrom(cls)) {
                externalTypes = Arrays.asList(R_KEEPER_PAYMENT_TYPE.getName());
            } else if (RemovalType.class.isAssignableFrom(cls)) {
                externalTypes = Arrays.asList(R_KEEPER_REASON.getName());
            } else if (CookingPlaceType.class.isAssignableFrom(cls)) {
                externalTypes = Arrays.asList(R_KEEPER_STREAM.getName());
            } else if (ProductGroup.class.isAssignableFrom(cls)) {
                // при проверке, не указан ли указанный элемент в используемых обменах, проверяем оба возможных типа
                externalTypes = Arrays.asList(R_KEEPER_DISH_GROUP.getName(), R_KEEPER_MODIFIER_GROUP.getName());
            } else if (Product.class.isAssignableFrom(cls)) {
                // при проверке, не указан ли указанный элемент в используемых обменах, проверяем оба возможных типа
                externalTypes = Arrays.asList(R_KEEPER_DISH.getName(), R_KEEPER_MODIFIER.getName());
            } else {
                // Any other class under this transfer type falls back to the generic class-name
                // form instead of throwing as getTypeName does.
                externalTypes = Arrays.asList(getMappingClass(cls).getSimpleName());
            }
        } else {
            // Single-element list with the mapping class's simple name, e.g. "PaymentType" for any
            // PaymentType subclass.
            externalTypes = Arrays.asList(getMappingClass(cls).getSimpleName());
        }
        return externalTypes;
    }

    // Decides modifier versus dish from the entity instance via isEntityIsModifier, then delegates
    // to the class-based overload.
    @NotNull
    public static String getRKeeperTableName(PersistedEntity entity) {
        return getRKeeperTableName(entity.getClass(), isEntityIsModifier(entity));
    }

    @NotNull
    public static <T extends PersistedEntity> String getRKeeperTableName(@NotNull Class<T> cls, boolean isModifier) {
        // Both ProductGroup and Product resolve to the item tables R_KEEPER_MODIFIER or
        // R_KEEPER_DISH, not to the group names, so groups and items of the same kind share one
        // table name. The same subclass matching as in getExternalTypes applies.
        if (ProductGroup.class.isAssignableFrom(cls)) {
            return isModifier ? R_KEEPER_MODIFIER.getName() : R_KEEPER_DISH.getName();
        } else if (Product.class.isAssignableFrom(cls)) {
            return isModifier ? R_KEEPER_MODIFIER.getName() : R_KEEPER_DISH.getName();
        } else if (ProductCategory.class.isAssignableFrom(cls)) {
            return R_KEEPER_CATEGORY.getName();
        } else if (CookingPlaceType.class.isAssignableFrom(cls)) {
            return R_KEEPER_STREAM.getName();
        } else if (PaymentType.class.isAssignableFrom(cls)) {
            return R_KEEPER_PAYMENT_TYPE.getName();
        } else if (RemovalType.class.isAssignableFrom(cls)) {
            return R_KEEPER_REASON.getName();
        } else {
            throw new DisplayableException("UnknownType: " + cls.getName());
        }
    }

    // Maps a stored element type to its table name. The two group types collapse onto their item
    // types, e.g. R_KEEPER_DISH_GROUP's name becomes R_KEEPER_DISH's, and any other string is
    // returned unchanged, including unknown ones.
    @NotNull
    public static String getRKeeperTableName(@NotNull String elementType) {
        if (elementType.equals(R_KEEPER_MODIFIER_GROUP.getName())) {
            return R_KEEPER_MODIFIER.getName();
        } else if (elementType.equals(R_KEEPER_DISH_GROUP.getName())) {
            return R_KEEPER_DISH.getName();
        }
        return elementType;
    }

    /**
     * Возвращает класс, который нужно использовать в качестве класса сущности при проверке наличия сопоставлений.
     * Для наследников PaymentType возвращает PaymentType, для остальных классов - сам класс.
     *
     * @param cls Класс, для которого ищем название.
     * @return Класс, который можно использовать для проверки.
     */
    public static Class<? extends PersistedEntity> getMappingClass(@NotNull Class<? extends PersistedEntity> cls) {
        // Checked in the normal subclass direction, so every PaymentType subclass shares the
        // single PaymentType key and mappings are looked up under one name.
        if (PaymentType.class.isAssignableFrom(cls)) {
            return PaymentType.class;
        } else {
            return cls;
        }
    }

    // True only for a Product of type MODIFIER or a ProductGroup of type MODIFIERS; every other
    // entity, null included, is treated as a dish.
    public static boolean isEntityIsModifier(PersistedEntity entity) {
        if (entity instanceof Product) {
            return ((Product) entity).getType() == ProductType.MODIFIER;
        } else if (entity instanceof ProductGroup) {
            return ((ProductGroup) entity).getType() == ProductGroupType.MODIFIERS;
        }
        return false;
    }

    public static String convertToString(MappingElement el) {
        // Joins three fields with "##" and also appends a trailing separator, e.g. transfer T,
        // element E, external id 42 gives "T##E##42##". Null fields are rendered as "null" by
        // string concatenation.
        return el.getTransferType() + "##" + el.getElementType() + "##" + el.getExternalElementId() + "##";
    }

    /**
     * Сравнивает два множества. Эквивалентно <code>first.equals(second)</code>, но работает корректно и в случае, когда
     * любое из
     * множеств является <code>null</code>.
     *
     * @param first  Первое множество.
     * @param second Второе множество.
     * @return <code>true</code> если множества содержат одинаковые элементы. <code>false</code> иначе.
     */
    public static boolean setEquals(@Nullable Set<?> first, @Nullable Set<?> second) {
        // Two nulls are equal, and a null never equals a non-null set, even an empty one.
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        // Set.equals compares contents regardless of the implementation, so a HashSet and a
        // TreeSet holding the same elements are equal.
        return first.equals(second);
    }

    /**
     * Сравнивает два отображения по размеру и значениям ключей первого. Работает корректно и в случае, когда любое из
     * отображений является <code>null</code>.
     */
    public static boolean mapEquals(@Nullable Map<?, ?> first, @Nullable Map<?, ?> second) {
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        // After the size check, matching every key of first against second is enough: a key
        // missing from second yields get() == null and fails the comparison. For example, {a=1}
        // against {b=1} has equal sizes but second.get(a) is null, so the result is false.
        if (first.size() != second.size()) {
            return false;
        }
        for (Object k : first.keySet()) {
            // Values are compared with first's value as the receiver, using its equals method.
            if(!first.get(k).equals(second.get(k))) {
                return false;
            }
        }
        return true;
    }
}
