/*
 * Rebuilds the customer cache tables and fills them from the XML store. runUpgradeScript first
 * calls createTables, then walks every XML Customer entity. For each entity it writes one Customer
 * row and passes the phone, email and address maps to the three form...List helpers. Each helper
 * inserts one child row per map entry, keyed by the customer id, and marks the entry as main when
 * its integer key equals the matching ...CurrentId property. All inserts go through
 * getConnection(), and every address row points at one shared placeholder street that is inserted
 * at most once per run.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

/**
 * Скрипт загрузки данных из XML для кеширования клиентов.
 * Создание таблиц БД.
 */
public class CreateCachedEntityCustomers extends UpgradeScript {

    /**
     * The ten placeholders are bound by position from the array built in runUpgradeScript, so the
     * column order here and the value order there must change together; the XML comments property
     * lands in the comment column and cardType in discountCardType.
     */
    private static final String INSERT_CUSTOMERS_QUERY = "INSERT INTO Customer (id,lastModifyNode,revision,cardNumber,comment,name,nick,surname,discountCardType,deleted) VALUES (?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_EMAILS_QUERY = "INSERT INTO CustomersEmails (customerId,emails_element_comment,emails_element_email,emails_element_isMain) VALUES (?,?,?,?)";
    /**
     * Only five values are bound: building and flat are always written as empty strings and house
     * as '0', so the XML address text is stored in additionalInfo.
     */
    private static final String INSERT_ADDRESSES_QUERY = "INSERT INTO CustomersAddresses(customerId,addresses_element_additionalInfo,addresses_element_building,addresses_element_flat,addresses_element_house,addresses_element_isMainAddress,addresses_element_region,addresses_element_street_id)  VALUES (?,?,'','','0',?,?,?)";
    private static final String INSERT_PHONES_QUERY = "INSERT INTO CustomersPhones(customerId,phones_element_comment,phones_element_isMain,phones_element_phoneNumber) VALUES (?,?,?,?)";
    /**
     * name and revision are not null in the Street schema built by createTables, so
     * insertEmptyStreet must supply both.
     */
    private static final String INSERT_EMPTY_STREET = "INSERT INTO Street            ([id],[lastModifyNode],[revision],[deleted],[name]) VALUES (?,?,?,?,?)";

    /**
     * Shared by insertEmptyStreet and every address row written by formCustomerAddressesList, so
     * all addresses reference the one placeholder street row.
     */
    public static final Guid EMPTY_STREET_ID = Guid.named("EMPTY_STREET");

    /**
     * Создает таблицы кеширования клиентов.
     * Загружает сущности "Customer" из XML.
     * Для каждой существующей сущности формирует списки свойств и заполняет таблицы.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Must run before the loop: Customer is dropped and recreated, so rows from an earlier run
        // are discarded, while the child tables and Street are not dropped here.
        createTables();

        final XMLEntityDao entityDao = getXmlDao();
        // Records whether the placeholder street has been written during this run, so that it is
        // inserted once and before the first address row that references it.
        boolean emptyStreetInserted = false;
        for (XMLEntity entity : entityDao.loadAll("Customer")) {

            // Missing string properties become empty strings; the name column is not null, so an
            // absent name is stored as "" and the insert still succeeds.
            final String name = entity.hasProperty("name") ? entity.getProperty("name").getStringValue() : "";
            final String nick = entity.hasProperty("nick") ? entity.getProperty("nick").getStringValue() : "";
            final String surname = entity.hasProperty("surname") ? entity.getProperty("surname").getStringValue() : "";
            final String comments = entity.hasProperty("comments") ? entity.getProperty("comments").getStringValue() : "";
            final String cardNumber = entity.hasProperty("cardNumber") ? entity.getProperty("cardNumber").getStringValue() : "";
            // Missing GUID properties become null, which the Customer schema allows for
            // lastModifyNode and discountCardType.
            final Guid lastModifyNode = entity.hasProperty("lastModifyNode") ? entity.getProperty("lastModifyNode").getGuidValue() : null;
            final Guid discountCardType = entity.hasProperty("cardType") ? entity.getProperty("cardType").getGuidValue() : null;
            final boolean deleted = entity.isDeleted();
            // The revision comes from the DAO's current transaction and not from the entity
            // itself.
            final int revision = entityDao.getTransactionRevision();
            new QueryBuilder(INSERT_CUSTOMERS_QUERY, new Object[] {
                entity.getId(),
                lastModifyNode,
                revision,
                cardNumber,
                comments,
                name,
                nick,
                surname,
                discountCardType,
                deleted
            }).execute(getConnection());

            final Map<XMLValue, XMLValue> phones = entity.getProperty("phones").getMapValue();
            // Phone rows are written only when phoneCurrentId is present; without it, this
            // customer gets no phone rows even if the map has entries.
            if (entity.hasProperty("phoneCurrentId")) {
                final int phoneCurrentId = entity.getProperty("phoneCurrentId").getIntValue();
                formCustomerPhonesList(phones,phoneCurrentId,entity.getId());
            }

            if (entity.hasProperty("emailCurrentId")) {
                final int emailCurrentId = entity.getProperty("emailCurrentId").getIntValue();
                final Map<XMLValue, XMLValue> emails = entity.getProperty("emails").getMapValue();
                formCustomerEmailsList(emails,emailCurrentId,entity.getId());
            }

            if (entity.hasProperty("addressCurrentId")) {
                final int addressCurrentId = entity.getProperty("addressCurrentId").getIntValue();
                final Map<XMLValue, XMLValue> addresses = entity.getProperty("addresses").getMapValue();
                // The placeholder street is inserted only once some customer actually has
                // addresses, so a database with no addresses gets no Street row from this script.
                if (!emptyStreetInserted && addresses != null && !addresses.isEmpty()) {
                    emptyStreetInserted = true;
                    insertEmptyStreet();
                }
                // Every address is linked to EMPTY_STREET_ID, because only the address text and
                // the region are copied from the XML.
                formCustomerAddressesList(addresses, addressCurrentId, entity.getId(), EMPTY_STREET_ID);
            }

        }
    }

    /**
     * Для каждого email формирует запрос для добавления в таблицу CustomersEmails
     * @param emails Все emails текущего клиента
     * @param mainEmailIndex Порядковый номер "основного" email
     * @param customerId Идентификатор текущего клиента
     */
    private void formCustomerEmailsList(@NotNull Map<XMLValue, XMLValue> emails, int mainEmailIndex, @NotNull Guid customerId) {
        // The key, not the iteration order, decides isMain. Example: with keys 0, 1 and 2 and
        // mainEmailIndex 1, only the row for key 1 gets 1; if no key matches, every row gets 0.
        // The comment column is always blank.
        for (Map.Entry<XMLValue, XMLValue> email : emails.entrySet()) {
            final int number = email.getKey().getIntValue();
            final int isMain = number == mainEmailIndex ? 1 : 0;
            final String emailString = email.getValue().getStringValue();
            new QueryBuilder(INSERT_EMAILS_QUERY, new Object[] {
                customerId,
                "",
                emailString,
                isMain
            }).execute(getConnection());
        }
    }
    /**
     * Для каждого телефона формирует запрос для добавления в таблицу CustomersPhones
     * @param phones Все телефоны текущего клиента
     * @param mainPhoneIndex Порядковый номер "основного" телефонного номера
     * @param customerId Идентификатор текущего клиента
     */
    private void formCustomerPhonesList(@NotNull Map<XMLValue, XMLValue> phones, int mainPhoneIndex,@NotNull Guid customerId) {
        // Same rule as for emails, but the values are bound in the order customerId, comment,
        // isMain, phoneNumber, which matches the column list of INSERT_PHONES_QUERY and not the
        // order used for emails.
        for (Map.Entry<XMLValue, XMLValue> phone : phones.entrySet()) {
            final int number = phone.getKey().getIntValue();
            final int isMain = number == mainPhoneIndex ? 1 : 0;
            final String phoneNumber = phone.getValue().getStringValue();
            new QueryBuilder(INSERT_PHONES_QUERY, new Object[] {
                customerId,
                "",
                isMain,
                phoneNumber
            }).execute(getConnection());
        }
    }

    /**
     * Для каждого адреса формирует запрос для добавления в таблицу CustomersAddresses
     * @param addresses Все адреса текущего клиента
     * @param mainAddressIndex Порядковый номер "основного" адреса
     * @param customerId Идентификатор текущего клиента
     * @param emptyStreetId Идентификатор пустой улицы
     */
    private void formCustomerAddressesList(@NotNull Map<XMLValue, XMLValue> addresses, int mainAddressIndex,@NotNull Guid customerId,@NotNull Guid emptyStreetId) {
        for (Map.Entry<XMLValue, XMLValue> address : addresses.entrySet()) {
            final int number = address.getKey().getIntValue();
            final int isMain = number == mainAddressIndex ? 1 : 0;
            // Each map value is a nested structure: its address property becomes additionalInfo,
            // and its region GUID fills the region column.
            final String addressString = address.getValue().getProperty("address").getStringValue();
            final Guid regionId = address.getValue().getProperty("region").getGuidValue();
            new QueryBuilder(INSERT_ADDRESSES_QUERY, new Object[] {
                customerId,
                addressString,
                isMain,
                regionId,
                emptyStreetId
            }).execute(getConnection());
        }
    }

    /**
     * Writes the placeholder street with no lastModifyNode and deleted set to 1, so address rows
     * have a row to reference while that row stays flagged as deleted.
     */
    private void insertEmptyStreet() {
        final int revision = getXmlDao().getTransactionRevision();
        new QueryBuilder(INSERT_EMPTY_STREET, new Object[] {
            EMPTY_STREET_ID,
            null,
            revision,
            1,
            "Нет улицы"
        }).execute(getConnection());
    }
    /**
     * Удаление таблицы Customer, если таковая существует
     * Создание таблиц Customer,CustomersAddresses,CustomersEmails,CustomersPhones,Street
     */
    private void createTables() {
        // Only Customer is dropped, so its schema is always rebuilt from scratch; the other tables
        // go through createOrAlterTable alone.
        if (DBUtil.tableExists(getConnection(),"Customer")) {
            DBUtil.dropTable(getConnection(),"Customer");
        }
        // The order of these columns does not need to match INSERT_CUSTOMERS_QUERY, because the
        // inserts name their columns explicitly.
        DBUtil.createOrAlterTable(getConnection(),"Customer", new Pair[] {
            Pair.create("id","uniqueidentifier not null primary key"),
            Pair.create("cardNumber","nvarchar(255)"),
            Pair.create("comment","nvarchar(255)"),
            Pair.create("name","nvarchar(255) not null"),
            Pair.create("nick","nvarchar(255)"),
            Pair.create("surname","nvarchar(255)"),
            Pair.create("revision","int not null"),
            Pair.create("lastModifyNode","uniqueidentifier"),
            Pair.create("discountCardType","uniqueidentifier"),
            Pair.create("deleted","tinyint")
        });
        DBUtil.createOrAlterTable(getConnection(),"CustomersAddresses", new Pair[] {
            Pair.create("customerId","uniqueidentifier not null"),
            Pair.create("addresses_element_street_id","uniqueidentifier"),
            Pair.create("addresses_element_region","uniqueidentifier"),
            Pair.create("addresses_element_isMainAddress","tinyint"),
            Pair.create("addresses_element_house","nvarchar(255)"),
            Pair.create("addresses_element_flat","nvarchar(255)"),
            Pair.create("addresses_element_building","nvarchar(255)"),
            Pair.create("addresses_element_additionalInfo","nvarchar(255)")
        });
        DBUtil.createOrAlterTable(getConnection(),"CustomersEmails", new Pair[] {
            Pair.create("customerId","uniqueidentifier not null"),
            Pair.create("emails_element_isMain","tinyint"),
            Pair.create("emails_element_email","nvarchar(255)"),
            Pair.create("emails_element_comment","nvarchar(255)")
        });
        DBUtil.createOrAlterTable(getConnection(),"CustomersPhones", new Pair[] {
            Pair.create("customerId","uniqueidentifier not null"),
            Pair.create("phones_element_isMain","tinyint"),
            Pair.create("phones_element_phoneNumber","nvarchar(255)"),
            Pair.create("phones_element_comment","nvarchar(255)")
        });
        // Street is created here because address rows reference EMPTY_STREET_ID, which
        // insertEmptyStreet writes later during the customer loop.
        DBUtil.createOrAlterTable(getConnection(), "Street", new Pair[]{
            Pair.create("id", "uniqueidentifier not null primary key"),
            Pair.create("lastModifyNode", "uniqueidentifier null"),
            Pair.create("revision", "int not null"),
            Pair.create("deleted", "tinyint null"),
            Pair.create("name", "nvarchar(255) not null")
        });
    }
}
