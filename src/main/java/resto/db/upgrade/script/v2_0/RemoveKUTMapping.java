/*
 * Moves the KUTMapping singleton's data into MappingElement rows. Each row is tagged with transfer
 * type "CoffeHouse" and the current transaction revision, and the KUTMapping entity is deleted
 * afterwards. Payment-type keys are copied directly. String keys are resolved to entity ids by
 * searching entity XML for the matching localId. Then every non-deleted Product, ProductGroup,
 * ProductCategory and RemovalType gets a row keyed by its localId. The MappingElement table is
 * created first if it is missing, since every insert targets it.
 */
package resto.db.upgrade.script.v2_0;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Удаление кофехаусной реализации KUTMapping и перенос данных в MappingElement
 * Так же добавляются данные о продуктах, группах продуктов, причинах списания и категориях продуктов
 */
public class RemoveKUTMapping extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Parameters in order: new row id, revision, element type (short class name), external key,
     * native entity guid, transfer type.
     */
    private static final String INSERT_QUERY =
            "INSERT INTO MappingElement (id, revision, elementType, externalElementId, nativeElementId ,transferType) " +
                    "VALUES(?, ?, ?, ?, ?, ?)";
    private static final String COFFE_HOUSE_TRANSFER_TYPE = "CoffeHouse";
    private static final String TABLE_CREATION_SCRIPT = "CREATE TABLE [MappingElement] (\n" +
            "[id] [uniqueidentifier] NOT NULL,\n" +
            "[lastModifyNode] [uniqueidentifier] NULL,\n" +
            "[revision] [int] NOT NULL,\n" +
            "[conception] [uniqueidentifier] NULL,\n" +
            "[elementType] [nvarchar](255) NOT NULL,\n" +
            "[externalElementId] [nvarchar](255) NOT NULL,\n" +
            "[nativeElementId] [uniqueidentifier] NOT NULL,\n" +
            "[transferType] [nvarchar](255) NOT NULL,\n" +
            "PRIMARY KEY NONCLUSTERED ([id]))";


    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity kutMapping = dao.tryLoadSingleton("KUTMapping");
        // The KUTMapping entity is deleted at the end, so a rerun returns here and inserts no
        // duplicate rows.
        if (kutMapping == null) return;

        LOG.info("Find KUTMapping, process...");

        Connection conn = getConnection();
        int revision = dao.getTransactionRevision(); //нужен текущий номер ревизии для MappingElement

        //создадим табличку в БД, если еще не создана
        if (!DBUtil.tableExists(conn, "MappingElement")) {
            DBUtil.execute(conn, TABLE_CREATION_SCRIPT);
        }

        //перенесем маппинг для платежей
        XMLValue paymentTypes = kutMapping.getProperty("paymentTypes");
        for (Map.Entry<XMLValue, XMLValue> payment : paymentTypes.getMapValue().entrySet()) {
            // The key is the external integer payment code and the value the native payment type
            // guid; e.g. 3 mapped to a guid gives a PaymentType row with externalElementId 3.
            int paymentKey = payment.getKey().getIntValue();
            Guid paymentGuid = payment.getValue().getGuidValue();
            LOG.info("Add mapping for payment " + paymentKey + ", " + paymentGuid);

            new QueryBuilder(INSERT_QUERY, new Object[]{
                    Guid.next(), revision, "PaymentType", paymentKey, paymentGuid, COFFE_HOUSE_TRANSFER_TYPE}).execute(getConnection());
        }

        //перенесем маппинг для сущностей кофехауса
        XMLValue stringIdToLocalIds = kutMapping.getProperty("stringIdToLocalId");
        for (Map.Entry<XMLValue, XMLValue> stringIdToLocalId : stringIdToLocalIds.getMapValue().entrySet()) {
            int localId = stringIdToLocalId.getValue().getIntValue();
            XMLValue stringIdValue = stringIdToLocalId.getKey();
            // Each key is a two-element collection holding the full class name, then the string
            // id; a collection of any other size is logged and skipped.
            List<XMLValue> stringIdArray = stringIdValue.getCollectionValue();

            if (stringIdArray.size() != 2) {
                LOG.error.format("Too many fields in type KUTStringEntityKey: %d, localId=%d", stringIdArray.size(), localId);
                continue;
            }

            String fullClsName = stringIdArray.get(0).getStringValue();
            String stringId = stringIdArray.get(1).getStringValue();

            //получим короткое название класса, нам в XML нужны именно такие
            if (LOG.isDebugEnabled()) {
                LOG.debug("find fullClsName=" + fullClsName + ", stringId=" + stringId + ", localId=" + localId);
            }
            int lastIndex = fullClsName.lastIndexOf('.');
            String clsName = fullClsName;
            // For example, "a.b.Product" becomes "Product"; a name with no dot, or with its only
            // dot at index 0, is kept whole.
            if (lastIndex > 0) {
                clsName = fullClsName.substring(lastIndex + 1);
            }

            //пропустим те, которые не нужны для RMS
            if (clsName.equals("User") || clsName.equals("DepartmentEntity")
                    || clsName.equals("DiscountCard") || clsName.equals("PaymentType")) {
                continue;
            }

            //найдем необходимую  сущность по localId
            List<Object[]> rows = DBUtil.executeQuery(getConnection(),
                    String.format("select id from entity where type=? and xml like '%%<localId>%d</localId>%%'", localId),
                    clsName);

            // The entity is matched by its type and a literal <localId>n</localId> fragment in its
            // XML; zero or several matches are logged and the key is skipped, so only a unique
            // match is mapped.
            if (rows.size() != 1) {
                LOG.error.format("failed find %s with localId=%d", clsName, localId);
                continue;
            }

            // The id column comes back as a string and is parsed into a Guid.
            Guid id = Guid.parseUUID((String) rows.get(0)[0]);

            LOG.info("Add " + clsName + " with key=" + stringId + ", id=" + id);
            new QueryBuilder(INSERT_QUERY, new Object[]{
                    Guid.next(), revision, clsName, stringId, id, COFFE_HOUSE_TRANSFER_TYPE}).execute(getConnection());
        }

        //добавим нужные данные о продуктах, группах продуктов, причинах списания и категориях продуктов
        addMappingForClass("Product", revision);
        addMappingForClass("ProductGroup", revision);
        addMappingForClass("ProductCategory", revision);
        addMappingForClass("RemovalType", revision);

        //удалим запись
        DBUtil.execute(conn, "DELETE FROM entity WHERE type='KUTMapping'");

        LOG.info("RemoveKUTMapping finished");
    }

    /**
     * На вход -- имя класс. По этому имени в БД находим все значения <localId>
     * И для каждого наденного значения добавляем запись в MappingElement
     * @param className - имя требуемого класса
     */
    private void addMappingForClass(@NotNull String className, int revision) {
        LOG.info("addMappingForClass: " + className);
        // The localId is the first /r/localId element of the XML cast to SQL Server's xml type,
        // and only rows with deleted = 0 are read; a missing element gives null in row[1], which
        // String.valueOf turns into the text "null".
        List<Object[]> rows = DBUtil.executeQuery(getConnection(),
                String.format("select id, CAST(xml AS xml ).value('(/r/localId)[1]', 'int') AS LocalId from entity where type='%s' AND (deleted = 0)",
                        className));
        for (Object[] row : rows) {
            Guid id = Guid.parseUUID((String) row[0]);
            // The external key is stored as text, so an int localId of 42 is written as "42".
            String localId = String.valueOf(row[1]);

            LOG.info("Add " + className + " with key=" + localId + ", id=" + id);
            new QueryBuilder(INSERT_QUERY, new Object[]{
                    Guid.next(), revision, className, localId, id, COFFE_HOUSE_TRANSFER_TYPE}).execute(getConnection());
        }
    }
}
