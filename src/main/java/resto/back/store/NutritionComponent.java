/*
 * Persisted nutrition component with a localizable name, a display priority and three franchise
 * replication ids. Static factories produce TreeMaps keyed by component and ordered by priority,
 * then id. They fill the fat, protein and carbohydrate components from ProductHelper either with
 * the given amounts or with zeros. The map compares keys with its comparator rather than with
 * equals, so a component's priority must not change while it is a key in such a map.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

/**
 * Пищевые вещества.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NutritionComponent extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Ties on priority are broken by id, so different components with equal priority stay distinct
     * map keys; priorities 1 and 5 iterate as 1 then 5. The cast selects the key-extractor
     * overload of thenComparing, which also requires Guid to be Comparable.
     */
    private static final Comparator<NutritionComponent> PRIORITY_THEN_ID_COMPARATOR =
        Comparator
            .comparing(NutritionComponent::getPriority)
            .thenComparing((Function<NutritionComponent, Guid>) Entity::getId);

    /**
     * Приоритет отображения.
     */
    @XmlElement
    @Updatable
    private int priority;

    /**
     * Serialized under the XML name uniqueId and null by default, as are the other two franchise
     * ids.
     */
    @XmlElement(name = "uniqueId")
    @Nullable
    @DefaultNull
    private Guid franchiseUniqueId;

    @Deprecated
    @XmlElement(name = "originalId")
    @Nullable
    @DefaultNull
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @Nullable
    @DefaultNull
    private Guid franchiseMasterId;


    @ConstructorWithoutArgs
    protected NutritionComponent() {
    }

    public NutritionComponent(Guid id, @NotNull LocalizedMessages name, int priority) {
        super(id, name);
        this.priority = priority;
    }

    /**
     * Создает словарь для общепринятых составных компонентов блюда с указанными значениями. <br/>
     * Сейчас это жиры/белки/углеводы.
     *
     * @param fatAmount          масса жиров
     * @param proteinAmount      масса белков
     * @param carbohydratesAmount масса углеводов
     * @return новый словарь
     */
    @NotNull
    public static Map<NutritionComponent, BigDecimal> buildCommonComponentsMap(
        @Nullable BigDecimal fatAmount, @Nullable BigDecimal proteinAmount, @Nullable BigDecimal carbohydratesAmount
    ) {
        Map<NutritionComponent, BigDecimal> result = newEmptyComponentsMap();
        // Each amount, which the signature allows to be null, passes through
        // DecimalUtils.guardNulls before it is stored.
        result.put(ProductHelper.getFatComponent(), DecimalUtils.guardNulls(fatAmount));
        result.put(ProductHelper.getProteinComponent(), DecimalUtils.guardNulls(proteinAmount));
        result.put(ProductHelper.getCarbohydrateComponent(), DecimalUtils.guardNulls(carbohydratesAmount));
        return result;
    }

    /**
     * Создает словарь для общепринятых составных компонентов блюда с нулевыми значения. <br/>
     * Сейчас это жиры/белки/углеводы.
     *
     * @return новый словарь
     */
    @NotNull
    public static Map<NutritionComponent, BigDecimal> newCommonComponentsZeroMap() {
        Map<NutritionComponent, BigDecimal> result = newEmptyComponentsMap();
        // Same three keys as buildCommonComponentsMap, but with BigDecimal.ZERO values and no
        // arguments.
        result.put(ProductHelper.getFatComponent(), BigDecimal.ZERO);
        result.put(ProductHelper.getProteinComponent(), BigDecimal.ZERO);
        result.put(ProductHelper.getCarbohydrateComponent(), BigDecimal.ZERO);
        return result;
    }

    /**
     * Создает словарь с упорядочиванием содержимого
     */
    @NotNull
    public static Map<NutritionComponent, BigDecimal> newEmptyComponentsMap() {
        // A new empty TreeMap is returned on each call. Lookups use the comparator, so get or
        // containsKey with a component whose priority has since changed can miss its entry.
        return new TreeMap<>(PRIORITY_THEN_ID_COMPARATOR);
    }


    // <editor-fold defaultstate="collapsed" desc="Getters/Setters">
    public int getPriority() {
        return priority;
    }

    /**
     * Changing the priority of a component already used as a key in a map from
     * newEmptyComponentsMap breaks that map's ordering and lookups.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }


    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    // </editor-fold>
}
