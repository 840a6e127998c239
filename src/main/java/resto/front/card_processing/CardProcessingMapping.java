/*
 * Persisted mapping from points of sale to card-processing devices and to per-point settings for
 * one processing driver type. Each group-based method first reduces the group to a single point of
 * sale with getPointOfSale: the point of the main terminal's cash register, or else the group's
 * first non-null point. Every write to either map is wrapped in an updating()/update() pair. A
 * static listener, registered once entities have loaded, removes a point of sale from every
 * non-deleted mapping when that point is deleted or is updated with its deleted flag set.
 */
package resto.front.card_processing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObjectEventListener;
import resto.db.Updatable;
import resto.devices.Terminal;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

/**
 * Сущность связи между драйвером процессинга платежных карт и точками продаж
 * (т.е., вообще говоря, заведениями).
 *
 * <TDriver> Драйвер платежных карт, соответствующий связи.
 */
@DataClass
public class CardProcessingMapping<TDriver extends CardProcessingDriver, TSettings>
        extends LocalizableNamePersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    static {
        // The PointOfSale listener is added only when the entity-load callback fires, and this
        // block runs once per class load, so all mappings share one listener.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.addEntityLoadListener(() ->
                entityManager.addListener(PointOfSale.class, new PointOfSaleListener()));
    }

    /**
     * Both maps are ConcurrentHashMaps keyed by point of sale, which reject null keys, so a group
     * for which getPointOfSale finds no point makes put and get throw NullPointerException.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Map<PointOfSale, CardProcessingDevice> pointToDevice = new ConcurrentHashMap<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Map<PointOfSale, TSettings> pointToSettings = new ConcurrentHashMap<>();

    protected CardProcessingMapping() {
    }

    public CardProcessingMapping(Guid id, String name) {
        super(id, name);
    }

    // Возвращает точку продаж основного терминала группы, иначе первую точку продаж
    @Nullable
    private static PointOfSale getPointOfSale(Group group) {
        // Example: if the main terminal's agent id equals that of the second point's cash
        // register, the second point is chosen even though a first point exists; points with no
        // cash register are skipped.
        Terminal mainTerminal = group.getMainTerminal();
        if (mainTerminal != null) {
            // Получаем точки продаж с кассой основного терминала
            List<PointOfSale> mainTerminalPointsOfSale = group.getPointsOfSale().stream().
                    filter(i -> i.getCashRegister() != null &&
                            i.getCashRegister().getAgentId() == mainTerminal.getAgentId()).
                    collect(Collectors.toList());
            if (!mainTerminalPointsOfSale.isEmpty()) {
                return mainTerminalPointsOfSale.get(0);
            }
        }

        // Fallback for a group with no main terminal or with no matching point; a group with no
        // non-null points yields null.
        PointOfSale firstPoint = null;
        for (PointOfSale point : group.getPointsOfSale()) {
            if (point != null) {
                firstPoint = point;
                break;
            }
        }
        return firstPoint;
    }

    /**
     * Принимает драйвер к работе на заведении и приводит к нему обязательную связь.
     */
    public void putDriver(Group group, TDriver driver) {
        // A point keeps only one device, so putting a driver for a group replaces any device
        // already mapped to the same resolved point.
        updating();
        pointToDevice.put(getPointOfSale(group), driver.getDevice());
        update();
    }

    /**
     * Привязывает настройки к определенной точке продаж.
     */
    public void putSettings(Group group, TSettings settings) {
        updating();
        pointToSettings.put(getPointOfSale(group), settings);
        update();
    }

    /**
     * Возвращает драйвер, связанный с определенным заведением.
     * Если связи нет, возвращает null.
     */
    public TDriver tryGetDriver(Group group) {
        // The cast is unchecked: the device's driver is returned as TDriver without a type check.
        CardProcessingDevice device = pointToDevice.get(getPointOfSale(group));
        //noinspection unchecked
        return device != null ? (TDriver) device.getDriver() : null;
    }

    /**
     * Возвращает драйвер, связанный с определенным заведением.
     * Если связи нет, выбрасывает исключение.
     */
    public TDriver getDriver(Group group) {
        TDriver driver = tryGetDriver(group);
        if (driver == null) {
            throw DisplayableException.error(RestoServerErrors.NoSetUpProcessing, getName(), group.getName());
        }
        return driver;
    }

    /**
     * Возвращает настройки, связанные с определенной точкой продаж.
     * Если связи нет, возвращает null.
     */
    public TSettings tryGetSettings(PointOfSale point) {
        return pointToSettings.get(point);
    }

    /**
     * Возвращает настройки, связанные с определенным заведением. Если связи нет,
     * возвращает null.
     */
    public TSettings tryGetSettings(Group group) {
        return tryGetSettings(getPointOfSale(group));
    }

    /**
     * Возвращает настройки, связанные с определенной точкой продаж.
     * Если связи нет, выбрасывает исключение.
     */
    public TSettings getSettings(PointOfSale point) {
        TSettings settings = tryGetSettings(point);
        if (settings == null) {
            throw DisplayableException.error(RestoServerErrors.DoNotSetUpDeviceForProcessingPointOfSale,
                    getName(), point.getName());
        }
        return settings;
    }

    /**
     * Возвращает настройки, связанные с определенным заведением. Если связи нет,
     * выбрасывает исключение.
     */
    public TSettings getSettings(Group group) {
        return getSettings(getPointOfSale(group));
    }

    /**
     * Возвращает настройки, привязанные к устройству
     */
    public TSettings getSettingsByDevice(CardProcessingDevice device) {
        // Returns the settings of the first point whose device equals the argument. If that point
        // has no settings, getSettings throws; if no point uses the device, a RestoException with
        // the localized message is thrown.
        for (Map.Entry<PointOfSale, CardProcessingDevice> entry : pointToDevice.entrySet()) {
            if (entry.getValue().equals(device)) {
                return getSettings(entry.getKey());
            }
        }
        throw new RestoException(String.format(
                LocalizationUtil.getMessage(RestoServerErrors.NotConfiguredDeviceProcessing), getName()));
    }

    /**
     * Находит такой драйвер в pointToDevice и исключает его.
     */
    public void detachDriver(TDriver driver) {
        for (Map.Entry<PointOfSale, CardProcessingDevice> entry : pointToDevice.entrySet()) {
            // Drivers are compared by identity, and only the first matching entry is removed; the
            // loop stops right after the removal instead of iterating over the changed map.
            if (entry.getValue().getDriver() == driver) {
                updating();
                pointToDevice.remove(entry.getKey());
                update();
                break;
            }
        }
    }

    // Пытается вернуть терминал.
    protected Terminal getTerminal(Group group) {
        // Lookup order: the current session's terminal if it belongs to this group, then a
        // terminal in any section of the group named after the mapping plus Mapping (a mapping
        // named X looks for XMapping), and finally a newly created terminal with that name.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            // Используем текущую сессию
            Terminal terminal = terminalSession.getTerminal();
            if (terminal.getActualGroup() == group) {
                return terminal;
            }
        }
        // Если не получилось, то ищем на заведении "наш" анонимный терминал
        String terminalName = getName() + "Mapping";
        for (RestaurantSection section : group.getRestaurantSections()) {
            for (Terminal terminal : section.getTerminals()) {
                if (terminal.getName().equals(terminalName)) {
                    return terminal;
                }
            }
        }
        // Если не нашли, то создаем анонимный терминал
        LOG.warn.format("No terminal session set: create anonymous terminal '%s' in group '%s'",
                terminalName, group.getName());
        // The new terminal goes into the first section returned by the group's iterator, so the
        // group must have at least one restaurant section here.
        Terminal terminal = Terminal.getTerminal(null, terminalName, true);
        // Добавляем в любой раздел зала
        terminal.addRestaurantSection(group.getRestaurantSections().iterator().next());
        return terminal;
    }

    // Удаляет все использования точки продаж в этом маппинге
    private void detachPointOfSale(PointOfSale point) {
        // Returning early when neither map holds the point avoids an updating()/update() pair for
        // mappings that never used it.
        if (!pointToSettings.containsKey(point) && !pointToDevice.containsKey(point)) {
            return;
        }

        updating();
        pointToSettings.remove(point);
        pointToDevice.remove(point);
        update();
    }

    private static class PointOfSaleListener implements ObjectEventListener<PointOfSale> {

        @Override
        public void onCreated(PointOfSale entity) {
        }

        @Override
        public void onUpdating(PointOfSale entity) {
        }

        @Override
        public void onUpdated(PointOfSale entity) {
            // An update that sets the deleted flag is handled the same as onDeleted.
            if (entity.isDeleted()) {
                onDeleted(entity);
            }
        }

        @Override
        public void onDeleted(PointOfSale entity) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // Deleted mappings are skipped; every other mapping drops both its device and its
            // settings for the point.
            for (CardProcessingMapping mapping : entityManager.getAll(CardProcessingMapping.class)) {
                if (mapping.isDeleted()) {
                    continue;
                }
                mapping.detachPointOfSale(entity);
            }
        }

        @Override
        public void onUnloading(PointOfSale entity) {
        }

        @Override
        public void onUnloaded(PointOfSale entity) {
        }
    }
}
