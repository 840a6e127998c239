/*
 * Turns identifier classes into their creator entities and builds identifiers from string ids.
 * getCreatorEntity fills a shared static cache on its first call with one creator per known
 * identifier class, then looks up the requested class. create picks a static add method by exact
 * class comparison and converts the id to the form that add needs. Both throw DisplayableException
 * when the class is unknown, and create also throws when the chosen add returns null for the id.
 */
package resto.transfer.mappings;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.db.Guid;
import resto.db.PersistedEntity;

/**
 * Фабрика стратегий сопоставления.
 */
public class MappingStrategyFactory {

    /**
     * Кэш сопоставлений.
     */
    private static Map<Class<? extends MappingIdentifier>, MappingCreatorEntity> cache = Maps.newHashMap();


    /**
     * Возвращает сущность стратегии сопоставления.
     *
     * @param cls класс идентификатора сопоставления
     * @return сущность для генерации идентификаторов сопоставлений
     */
    @NotNull
    public static synchronized MappingCreatorEntity getCreatorEntity(@NotNull Class<? extends MappingIdentifier> cls) {
        // The cache is filled only while it is empty, so the first call registers every creator at
        // once and later calls only read. Keys are exact identifier classes, so a subclass passed
        // as cls is not found.
        if (cache.isEmpty()) {
            cache.put(UserFIOBIdentifier.class, UserFIOBIdentifier.getCreatorEntity());
            cache.put(UserCodeIdentifier.class, UserCodeIdentifier.getCreatorEntity());
            cache.put(SupplierCodeIdentifier.class, SupplierCodeIdentifier.getCreatorEntity());
            cache.put(ClientCodeIdentifier.class, ClientCodeIdentifier.getCreatorEntity());
            cache.put(ProductMappingElementIdentifier.class, ProductMappingElementIdentifier.getCreatorEntity());
            cache.put(ProductArticleIdentifier.class, ProductArticleIdentifier.getCreatorEntity());
            cache.put(ProductArticleNameIdentifier.class, ProductArticleNameIdentifier.getCreatorEntity());
            cache.put(LocalIdIdentifier.class, LocalIdIdentifier.getCreatorEntity());
            cache.put(EntityMappingElementIdentifier.class, EntityMappingElementIdentifier.getCreatorEntity());
            cache.put(PaymentTypeMappingElementIdentifier.class, PaymentTypeMappingElementIdentifier.getCreatorEntity());
            cache.put(StoreCodeIdentifier.class, StoreCodeIdentifier.getCreatorEntity());
            cache.put(DepartmentCodeIdentifier.class, DepartmentCodeIdentifier.getCreatorEntity());
            cache.put(DiscountCardBySlip.class, DiscountCardBySlip.getCreatorEntity());
            cache.put(GuidIdentifier.class, GuidIdentifier.getCreatorEntity());
            cache.put(EntityNameIdentifier.class, EntityNameIdentifier.getCreatorEntity());
            cache.put(ClientPriceCategoryIdentifier.class, ClientPriceCategoryIdentifier.getCreatorEntity());
            cache.put(AccountingCategoryByCode.class, AccountingCategoryByCode.getCreatorEntity());
            cache.put(OuterEconomicActivityNomenclatureCodeByCodeIdentifier.class, OuterEconomicActivityNomenclatureCodeByCodeIdentifier.getCreatorEntity());
        }

        // For example, cls = GuidIdentifier.class returns the creator registered above. A class
        // missing from the list gives null here and leads to the exception below.
        MappingCreatorEntity me = cache.get(cls);
        if (me != null) {
            return me;
        }
        // The message carries the full class name, so the failing identifier type can be found
        // from the displayed error.
        throw new DisplayableException("Failed find creator for: " + cls.getName());
    }

    /**
     * Builds an identifier of class mapClass from the text id. cls is passed only to
     * EntityMappingElementIdentifier.add and otherwise appears only in the error message.
     */
    @NotNull
    public static MappingIdentifier create(@NotNull Class<? extends PersistedEntity> cls, @NotNull Class<? extends MappingIdentifier> mapClass, @NotNull String id) {
        MappingIdentifier mapId;
        // Each branch uses equals, so only the exact classes listed here match.
        // UserFIOBIdentifier, ProductMappingElementIdentifier and ProductArticleNameIdentifier
        // have creators in the cache but are not branched on here.
        if (mapClass.equals(EntityMappingElementIdentifier.class)) {
            mapId = EntityMappingElementIdentifier.add(cls, id);
        } else if (mapClass.equals(DepartmentCodeIdentifier.class)) {
            mapId = DepartmentCodeIdentifier.add(id);
        } else if (mapClass.equals(DiscountCardBySlip.class)) {
            mapId = DiscountCardBySlip.add(id);
        } else if (mapClass.equals(UserCodeIdentifier.class)) {
            mapId = UserCodeIdentifier.add(id);
        } else if (mapClass.equals(LocalIdIdentifier.class)) {
            mapId = LocalIdIdentifier.add(id);
        } else if (mapClass.equals(ProductArticleIdentifier.class)) {
            mapId = ProductArticleIdentifier.add(id);
        } else if (mapClass.equals(SupplierCodeIdentifier.class)) {
            mapId = SupplierCodeIdentifier.add(id);
        } else if (mapClass.equals(ClientCodeIdentifier.class)) {
            mapId = ClientCodeIdentifier.add(id);
        } else if (mapClass.equals(PaymentTypeMappingElementIdentifier.class)) {
            // Integer.decode accepts decimal, hex with 0x or #, and octal with a leading 0, so
            // "0x1F" gives 31. A non-numeric id throws NumberFormatException, not
            // DisplayableException.
            mapId = PaymentTypeMappingElementIdentifier.add(Integer.decode(id));
        } else if (mapClass.equals(StoreCodeIdentifier.class)) {
            mapId = StoreCodeIdentifier.add(id);
        } else if (mapClass.equals(GuidIdentifier.class)) {
            mapId = GuidIdentifier.add(Guid.parseUUID(id));
        } else if (mapClass.equals(EntityNameIdentifier.class)) {
            mapId = EntityNameIdentifier.add(id);
        } else if (mapClass.equals(ClientPriceCategoryIdentifier.class)) {
            mapId = ClientPriceCategoryIdentifier.add(id);
        } else if (mapClass.equals(AccountingCategoryByCode.class)) {
            mapId = AccountingCategoryByCode.add(id);
        } else if (mapClass.equals(OuterEconomicActivityNomenclatureCodeByCodeIdentifier.class)) {
            mapId = OuterEconomicActivityNomenclatureCodeByCodeIdentifier.add(id);
        } else {
            // Reached for every identifier class with no branch above, including classes that do
            // have a cached creator.
            throw new DisplayableException("Failed find strategy for: " + mapClass.getName());
        }

        // A null from add means that strategy rejected the id. For example,
        // OuterEconomicActivityNomenclatureCodeByCodeIdentifier.add returns null for blank text,
        // so an id of "  " ends in the 'not valid' exception.
        if (mapId != null) {
            return mapId;
        }
        throw new DisplayableException("Id '" + id + "' not valid for strategy: " + mapClass.getName() + ", and class: " + cls);
    }

}
