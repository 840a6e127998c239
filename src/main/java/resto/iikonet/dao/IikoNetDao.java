/*
 * Reads, saves and resets the stored iikoNet exchange events, one per exchange kind, each holding
 * the last exchange date and revisions. resetExchangeEvent picks a loaded event by exchange type,
 * rewinds its markers in memory and saves it through saveIikoNetExchangeEvent. The other reset
 * methods instead run bulk HQL statements over all rows of one entity without loading objects.
 */
package resto.iikonet.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.iikonet.IikoNetExchangeEvent;
import resto.iikonet.cities.IikoNetCitiesExportEvent;
import resto.iikonet.customers.CustomersExchangeEvent;
import resto.iikonet.customers.IikoBizCustomersExchangeEvent;
import resto.iikonet.nomenclature.IikoNetNomenclatureExportEvent;
import resto.iikonet.protocol.IikoBizExchangeType;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class IikoNetDao {
    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Получить событие выгрузки городов
     */
    @UsesDB
    @Nullable
    public IikoNetCitiesExportEvent getIikoNetCitiesExportEvent() {
        // Returns the single stored cities export event, or null when none has been saved yet.
        return TypedCriteria.forClass(IikoNetCitiesExportEvent.class).uniqueResult();
    }

    /**
     * Получить событие обмена клиентами (iikoNet)
     */
    @UsesDB
    @Nullable
    public CustomersExchangeEvent getIikoNetCustomersExchangeEvent() {
        // Queries the IikoBizCustomersExchangeEvent entity and returns it as a
        // CustomersExchangeEvent, which the instanceof check in resetExchangeEvent then matches.
        return TypedCriteria.forClass(IikoBizCustomersExchangeEvent.class).uniqueResult();
    }

    /**
     * Сбросить состояние события обмена
     * @param exchangeType тип обмена
     */
    @UsesDB(write = true)
    public void resetExchangeEvent(@NotNull IikoBizExchangeType exchangeType) {
        // В зависимости от типа обмена подбираем нужное событие
        IikoNetExchangeEvent exchangeEvent = null;
        // Only customers, cities and nomenclature have a stored event; for the listed types
        // nothing changes, and an enum value missing from the cases is logged as a warning and
        // likewise changes nothing.
        switch (exchangeType) {
            case CUSTOMERS_EXCHANGE: {
                exchangeEvent = getIikoNetCustomersExchangeEvent();
                break;
            }
            case CITY_EXPORT: {
                exchangeEvent = getIikoNetCitiesExportEvent();
                break;
            }
            case NOMENCLATURE_EXPORT: {
                exchangeEvent = getIikoNetNomenclatureExportEvent();
                break;
            }
            case ORGANIZATION_USERS:
            case RMS_SETTINGS:
            case DELIVERY_SETTINGS:
            case PAYMENT_TYPES:
            case DELIVERY_ORDERS:
            case STOP_LISTS:
            case MOBILE_DELIVERY:
            case OLAPS:
            case EVENTS:
            case NOTICES:
            case EMPLOYEES_DATA:
            case RABBIT_MQ: {
                // Данные категории не имеют событий для сброса
                break;
            }
            default: {
                LOG.warn.format("Unknown exchangeType = %s", exchangeType.name());
            }
        }

        // A null event, whether the type has none or no row exists yet, is skipped, so a reset
        // never creates a new event.
        if (exchangeEvent != null) {
            exchangeEvent.setLastExchangeDate(DateUtils.MIN_DATE);
            exchangeEvent.setLastExportedRevision(-1);
            if (exchangeEvent instanceof CustomersExchangeEvent) {
                ((CustomersExchangeEvent) exchangeEvent).setLastImportedRevision(-1L);
            }
            saveIikoNetExchangeEvent(exchangeEvent);
        }
    }

    /**
     * Получить событие выгрузки номенклатуры
     */
    @UsesDB
    @Nullable
    public IikoNetNomenclatureExportEvent getIikoNetNomenclatureExportEvent() {
        return TypedCriteria.forClass(IikoNetNomenclatureExportEvent.class).uniqueResult();
    }

    /**
     * Сохранить событие обмена
     * @param exchangeEvent событие обмена
     */
    @UsesDB(write = true)
    public void saveIikoNetExchangeEvent(@NotNull IikoNetExchangeEvent exchangeEvent) {
        // saveOrUpdate inserts a transient event and updates a persistent one, so both newly built
        // and loaded events can be passed here.
        HibernateSession.get().saveOrUpdate(exchangeEvent);
    }

    /**
     * Сбросить ревизию выгрузки номенклатуры
     */
    @UsesDB(write = true)
    public void resetIikoNetNomenclatureExportEvent() {
        // Changes only lastExportedRevision on every nomenclature export row, leaves
        // lastExchangeDate untouched, and does not refresh event objects already loaded in the
        // current session.
        HibernateSession.get().createQuery("update IikoNetNomenclatureExportEvent set lastExportedRevision = -1").executeUpdate();
    }

    /**
     * Сбросить ревизию выгрузки городов
     */
    @UsesDB(write = true)
    public void resetIikoNetCitiesExportEvent() {
        HibernateSession.get().createQuery("update IikoNetCitiesExportEvent set lastExportedRevision = -1").executeUpdate();
    }

    /**
     * Сбросить информацию об обмене клиентами
     */
    @UsesDB(write = true)
    public void resetIikoNetCustomersExchangeEvent() {
        // Deletes every customers exchange row instead of rewinding it; afterwards
        // getIikoNetCustomersExchangeEvent returns null until a new event is saved, and
        // resetExchangeEvent for customers does nothing.
        HibernateSession.get().createQuery("delete from IikoBizCustomersExchangeEvent").executeUpdate();
    }
}
