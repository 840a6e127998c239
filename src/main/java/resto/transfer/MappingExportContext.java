/*
 * Resolves exported entities to their external keys through MappingElement rows, which the
 * constructor loads once into a map keyed by native entity id. The constructor derives the
 * transfer type and conception from ClientInfo, with all R-Keeper clients collapsed to one shared
 * transfer type. getExternalKey first consults the map. It then falls back according to the client
 * type and an ExportNotFoundBehavior, and for end-of-day exports it can generate missing keys on
 * the fly. Key generation finds the first free numeric key per R-Keeper table and writes each new
 * mapping into the same map, so later lookups see it at once. The new mappings are then saved in
 * one transaction.
 */
package resto.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.sales.CloseSessionEvent;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.dao.TransferDao;
import resto.transfer.menu.ExternalMenu;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class MappingExportContext extends EntityExportContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keyed by native id, so each entity has at most one entry. When the loaded rows repeat an id,
     * the row put last wins, and the sort in loadMappingElementForConception places
     * conception-specific rows last.
     */
    private final Map<Guid, MappingElement> mappingElements = Maps.newHashMap();
    /**
     * Differs from clientType only for R-Keeper clients, where the constructor replaces it with
     * the common R-Keeper name.
     */
    private String transferType;
    private final String clientType;
    private Conception conception;

    /**
     * Конструктор для экспорта
     */
    public MappingExportContext(ClientInfo clientInfo) {
        clientType = clientInfo.getClientType();
        transferType = clientInfo.getClientType();
        conception = MappingConst.findConceptionByCode(clientInfo.getConceptionCode());
        //для RKeeper-а тип обмена общий, без суффикса типа клиента
        //вне сети без концепции берется концепция для RMS
        if (clientInfo.getClientType().startsWith(MappingConst.R_KEEPER_TRANSFER_TYPE.getName())) {
            transferType = MappingConst.R_KEEPER_TRANSFER_TYPE.getName();
            // The RMS conception is used as a fallback only when the client sent no known
            // conception and the edition is not a chain.
            if (conception == null
                    && !EditionManager.INSTANCE.current().isChain() ) {
                conception = MappingConst.getConceptionForRMS();
            }
        }

        if (transferType == null || transferType.isEmpty()) {
            throw new DisplayableException("Empty transferType for client: " + clientInfo.toString());
        }

        LOG.info("MappingExportContext with transferType=" + transferType + ", clientType=" + clientType);

        // Rows arrive sorted with general mappings first, so a conception-specific mapping for the
        // same native id overwrites the general one.
        for (MappingElement element : loadMappingElementForConception(transferType, conception)) {
            mappingElements.put(element.getNativeElementId(), element);
        }

        //для экспорта меню Root-department/ресторана нужно перед выгрузкой проверить маппинг на наличие ключей.
        if (MappingConst.R_KEEPER_EXPORT_END_DAY_MENU_CLIENT.getName().equals(clientInfo.getClientType())) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Check external keys befor export menu for End day");
            }
            // A null extra entity generates keys only for the products of the current department
            // and the entities collected with them.
            generateKeysForIncludedMenuItems(null);
        }
    }


    @Override
    public boolean isRKeeper() {
        return isRKeeper(clientType);
    }

    /**
     * Prefix match, so every client type starting with the R-Keeper name counts; null gives false.
     */
    public static boolean isRKeeper(@Nullable String clientType) {
        if (clientType != null && clientType.startsWith(MappingConst.R_KEEPER_TRANSFER_TYPE.getName()))
            return true;
        else
            return false;
    }

    /**
     * Passing a set of the conception and null fetches both the conception's rows and the general
     * rows. When conception is null, the set holds only null. The rows are copied into a new list
     * before sorting.
     */
    public static List<MappingElement> loadMappingElementForConception(@NotNull String transferType, @Nullable Conception conception) {
        //маппинги концепции и общие (без концепции)
        List<MappingElement> elements = new ArrayList<>(RestoServiceLocator.get(TransferDao.class)
                .getMappingElements(transferType, null, Sets.newHashSet(conception, null)));
        if (elements.isEmpty()) {
            return elements;
        }
        //сначала с null, потом по ид.
        elements.sort((e1, e2) -> {
            if (e1.getConception() == null) {
                return e2.getConception() == null ? 0 : -1;
            }
            if (e2.getConception() == null) {
                return 1;
            }
            return e1.getConception().getId().compareTo(e2.getConception().getId());
        });
        return elements;
    }

    @Override
    public String getExternalKey(PersistedEntity entity) {
        // A null behavior lets the two-argument overload choose the fallback from the client type.
        return getExternalKey(entity, null);
    }

    @Override
    public String getExternalKey(@Nullable PersistedEntity entity, @Nullable ExportNotFoundBehavior behavior) {
        //для экспорта оборотки, entity = null
        if (entity == null &&
                (MappingConst.R_KEEPER_EXPORT_END_DAY_CLIENT.getName().equals(clientType)
                        || MappingConst.R_KEEPER_EXPORT_END_DAY_MENU_CLIENT.getName().equals(clientType))) {
            return null;
        }

        MappingElement el = mappingElements.get(entity.getId());
        if (el != null) return el.getExternalElementId();

        // Chain root product groups are never given a key; null is returned when no mapping
        // exists.
        if (entity instanceof ProductGroup
                && ((ProductGroup) entity).isChainRoot()) {
            return null;
        }

        //в экспорте меню с ключами ключи не нужны
        if (MappingConst.R_KEEPER_EXPORT_MENU_WITH_KEYS_CLIENT.getName().equals(clientType)
                && entity instanceof ProductTreeEntity) {
            return null;
        }

        // For the end-of-day client, cooking place types fall back to their local id. Payment,
        // removal and discount types throw, product tree entities trigger key generation, and any
        // other type returns null. Every other client throws.
        if (behavior == null) {
            if (MappingConst.R_KEEPER_EXPORT_END_DAY_CLIENT.getName().equals(clientType)) {
                if (entity instanceof CookingPlaceType) {
                    return String.valueOf(entity.getLocalId());
                } else if (entity instanceof PaymentType
                        || entity instanceof RemovalType
                        || entity instanceof DiscountType) {
                    behavior = ExportNotFoundBehavior.THROW_EXCEPTION;
                } else if (entity instanceof ProductTreeEntity) {
                    LOG.info("Не найден ключ для элемента: " + entity);

                    //попытаемся сгенерировать мапинги
                    generateKeysForIncludedMenuItems(entity);

                    // Generation put any new element into mappingElements, so a second lookup
                    // finds it without reloading.
                    el = mappingElements.get(entity.getId());
                    if (el != null) return el.getExternalElementId();

                    LOG.error.format("Не найден код после генерации кодов!");
                    behavior = ExportNotFoundBehavior.THROW_EXCEPTION;
                } else return null;
            } else behavior = ExportNotFoundBehavior.THROW_EXCEPTION;
        }

        // RETURN_DEFAULT uses the entity's local id as its key, the same value cooking place types
        // get above.
        switch (behavior) {
            case THROW_EXCEPTION:
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.NotFoundKeyForItem), entity));
            case RETURN_NULL:
                return null;
            case RETURN_DEFAULT:
                return String.valueOf(entity.getLocalId());
            default:
                throw Exceptions.illegalArgument("Wrong behaviour was specified!");
        }
    }

    @Override
    public <T extends PersistedEntity> boolean existExternalKey(Class<T> cls, String externalKey) {
        // TODO here must be implemented search
        return false;
    }

    @Override
    public String getMappingDescription(PersistedEntity entity) {
        // Returns the MappingConst text of the mapping, or null when the entity has none.
        MappingElement el = mappingElements.get(entity.getId());
        if (el != null)
            return MappingConst.convertToString(el);
        return null;
    }

    @Override
    public String getMappingExternalType(PersistedEntity entity) {
        MappingElement el = mappingElements.get(entity.getId());
        if (el == null) return null;
        return el.getElementType();
    }

    @Override
    public boolean exportWriteoffOrders() {
        // Only the end-of-day client leaves out write-off orders.
        if (MappingConst.R_KEEPER_EXPORT_END_DAY_CLIENT.getName().equals(clientType)) {
            return false;
        }
        return true;
    }

    /**
     * Генерирует ключи для всех сущностей используемых продуктов
     *
     * @param extraEntity дополнительная сущность для генерации
     */
    private void generateKeysForIncludedMenuItems(@Nullable PersistedEntity extraEntity) {
        // A hash set, so an entity reached from several products is considered once.
        Set<PersistedEntity> entities = Sets.newHashSet();

        if (extraEntity != null) {
            if (extraEntity instanceof Product) {
                // A product goes through addEntityToPriceList, the same collector used for
                // department products below; other entities are added by themselves.
                ExternalMenu.addEntityToPriceList((Product) extraEntity, entities, true, null);
            } else {
                entities.add(extraEntity);
            }
        }
        for (Product product : ExternalMenu.getProductsOfCurrentDepartment()) {
            if (LOG.isInfoEnabled() && !mappingElements.containsKey(product.getId())) {
                LOG.info("Found product not have external key: " + product);
            }
            ExternalMenu.addEntityToPriceList(product, entities, true, null);
        }

        //выбираются элементы, которых нет в обменке
        List<MappingElement> newExportMappings = Lists.newArrayList();
        // Already-mapped entities are skipped, and every new element is also put into the
        // mappingElements field. This makes the keys visible to getExternalKey immediately.
        newExportMappings.addAll(createNewMappingElements(entities, mappingElements, conception));

        if (!newExportMappings.isEmpty()) {
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                for (MappingElement element : newExportMappings) {
                    element.mergeSaveOrUpdate();
                }
            });
        }
    }

    /**
     * Создает и возвращает коллекцию новых значений для мапинга для выгружаемой сущности, в том числе создает новые ключи
     *
     * @param entitiesToCreate список сущности для создания мапингов
     * @param mappingElements  общий список мапингов
     */
    public static Collection<MappingElement> createNewMappingElements(@NotNull Collection<PersistedEntity> entitiesToCreate,
                                                                      @NotNull Map<Guid, MappingElement> mappingElements,
                                                                      @Nullable Conception conception) {
        // The per-table used-key sets in mappingsHashMap live only for this call and are shared
        // across its loop. A duplicate entity in the input gets one mapping, because the first one
        // is written into mappingElements before the duplicate is checked. Conception is set here
        // because createNewMappingElement leaves it null.
        List<MappingElement> newExportMappings = Lists.newArrayList();
        //таблицы, для которых созданы хеш-наборы ключей
        Map<String, Set<String>> mappingsHashMap = Maps.newHashMap();
        for (PersistedEntity entityToCreate : entitiesToCreate) {

            if (mappingElements.containsKey(entityToCreate.getId()))
                continue;

            MappingElement newElement = createNewMappingElement(entityToCreate, mappingsHashMap, mappingElements);

            newElement.setConception(conception);
            newExportMappings.add(newElement);
        }

        return newExportMappings;
    }


    /**
     * Возвращает мапинг по созданной сущности
     */
    private static MappingElement createNewMappingElement(@NotNull PersistedEntity entityToCreate,
                                                          @NotNull Map<String, Set<String>> mappingsHashMap,
                                                          @NotNull Map<Guid, MappingElement> mappingElements) {
        // Keys must be unique across every element type stored in the same R-Keeper table, not
        // just the entity's own type.
        List<String> externalTypes = MappingConst.getExternalTypesInTable(entityToCreate, MappingConst.R_KEEPER_TRANSFER_TYPE.getName());
        String tableName = MappingConst.getRKeeperTableName(entityToCreate);

        Set<String> mappingHash = mappingsHashMap.get(tableName);
        if (mappingHash == null) {
            // заполним коллекцию текущими номерами ключей, дабы не спертить номер ключа
            mappingHash = Sets.newHashSet();
            mappingsHashMap.put(tableName, mappingHash);

            for (Map.Entry<Guid, MappingElement> element : mappingElements.entrySet()) {
                if (externalTypes.contains(element.getValue().getElementType())) {
                    mappingHash.add(element.getValue().getExternalElementId());
                }
            }
        }

        String externalId = findNextExternalKey(entityToCreate, mappingHash);
        if (LOG.isInfoEnabled()) {
            LOG.info("Create new externalCode " + externalId + " for entity: " + entityToCreate);
        }

        mappingHash.add(externalId);

        String externalTypeName = MappingConst.getTypeName(entityToCreate, MappingConst.R_KEEPER_TRANSFER_TYPE.getName());
        // The new mapping always uses the R-Keeper transfer type, whatever the context's own
        // transfer type is.
        MappingElement newElement = new MappingElement(Guid.next(), MappingConst.R_KEEPER_TRANSFER_TYPE.getName(),
                externalTypeName, entityToCreate.getId(), externalId);

        // Mutates the caller's map, which is how the field in this class picks up generated keys.
        mappingElements.put(entityToCreate.getId(), newElement);
        return newElement;
    }

    /**
     * Group modifiers search upward from 1 and other modifiers search downward from 8191, both
     * stopping before 0. Non-modifiers search upward from 255 to 65534. For example, a non-group
     * modifier with 8191 and 8190 taken gets 8189. Keys are compared as decimal strings, so a
     * stored key written differently, such as "0257", does not block 257. If the range is full,
     * the method logs and throws.
     */
    private static String findNextExternalKey(PersistedEntity entity, Set<String> hashIds) {
        //ищем первый свободный ключ: для модификаторов до 8191 или 65535, для остальных от 255
        if (MappingConst.isEntityIsModifier(entity)) {
            //групповые модификаторы начинаются с 1
            if (entity instanceof ProductGroup) {
                for (int i = 1; i < 0xffff; i++) {
                    if (!hashIds.contains(String.valueOf(i))) {
                        return String.valueOf(i);
                    }
                }
            } else {
                for (int i = 0x1fff; i > 0; i--) {
                    if (!hashIds.contains(String.valueOf(i))) {
                        return String.valueOf(i);
                    }
                }
            }
        } else {
            int maxValue = 0xffff;
            for (int i = 0xff; i < maxValue; i++) {
                if (!hashIds.contains(String.valueOf(i))) {
                    return String.valueOf(i);
                }
            }
        }

        LOG.error.format("Failed set external key to entity: %s", entity);
        throw new DisplayableException("Failed set external key to entity: " + entity);
    }

    //создать внешний номер для смены
    private static void createExternalSessionNumber(Map<Guid, MappingElement> elements, List<MappingElement> newExportMappings,
                                                    CloseSessionEvent event, int number, ClientInfo clientInfo, Map<Guid, Integer> result) {
        MappingElement element = elements.get(event.getSessionId());

        // для смены маппинг уже есть
        if (element != null) return;

        result.put(event.getSessionId(), number);

        element = new MappingElement(Guid.next(), clientInfo.getClientType(), "CloseSessionEvent",
                event.getSessionId(), String.valueOf(number));

        newExportMappings.add(element);
    }

    @Override
    @Nullable
    public Conception getConception() {
        return conception;
    }

}
