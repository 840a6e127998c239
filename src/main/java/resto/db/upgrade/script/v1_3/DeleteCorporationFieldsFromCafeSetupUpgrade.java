/*
 * Moves corporate details out of the single CafeSetup XML row and onto the jur person and
 * department of the corporated hierarchy. Before entities load, the row is read and six fields are
 * cut out of its XML, along with legalEntitySettings. Their texts are kept in instance fields, and
 * the trimmed XML is written back. After entities load, those kept values fill only empty
 * properties. The same instance must therefore serve both phases, with beforeLoadEntites first.
 */
package resto.db.upgrade.script.v1_3;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.utils.log4j.RestoLogger;

public class DeleteCorporationFieldsFromCafeSetupUpgrade extends OldUpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String SELECT_CAFE_SETUP = "select id,xml from entity where type = 'CafeSetup'";
    /**
     * Each kept value stays "" when its element is absent or malformed, and afterLoadEntites
     * treats "" as nothing to copy.
     */
    private String companyName = "";
    private String legalName = "";
    private String legalAddress = "";
    private String taxId = "";
    private String ndsAccount = "";
    private String departmentId = "";

    public void beforeLoadEntites() throws Exception {
        LOG.info(SELECT_CAFE_SETUP);

        Map<Guid, String> result = new HashMap<>();
        DBUtil.executeQuery(HibernateSession.getJDBCConnection(),
                SELECT_CAFE_SETUP,
                resultSet -> {
                    try {
                        while (resultSet.next()) {
                            result.put(Guid.parseUUID(resultSet.getString("id")), resultSet.getString("xml"));
                        }
                    } catch (SQLException e) {
                        throw RestoException.rethrow(e);
                    }
                });

        // Zero rows or more than one both stop the upgrade with an exception before any XML is
        // changed.
        if (result.size() == 1) {
            Guid id = result.keySet().iterator().next();
            updateCafeSetup(id, result.get(id));
        } else {
            throw RestoException.format("CafeSetup have not only one instance");
        }
    }

    @Override
    public void afterLoadEntites() {
        // Функциональность актуальна только для ресто/яник
        if (EditionManager.INSTANCE.current().isChain()) {
            return;
        }

        // A missing jur person or department just skips its block; each property is set only when
        // a value was kept and the target is still empty, so existing data is not overwritten.
        JurPerson jurPerson = CorporationService.getRMSCorporatedHierarchy().getJurPerson();
        DepartmentEntity department = CorporationService.getRMSCorporatedHierarchy().getDepartment();

        if (jurPerson != null) {
            if (!legalName.isEmpty() && StringUtils.isEmpty(jurPerson.getName())) {
                jurPerson.setName(legalName);
            }
            if (!legalAddress.isEmpty() && StringUtils.isEmpty(jurPerson.getAddress())) {
                jurPerson.setAddress(legalAddress);
            }
            if (!taxId.isEmpty() && StringUtils.isEmpty(jurPerson.getInn())) {
                jurPerson.setInn(taxId);
            }
        }

        if (department != null) {
            if (!companyName.isEmpty() && StringUtils.isEmpty(department.getName())) {
                department.setName(companyName);
            }
            if (!departmentId.isEmpty() && StringUtils.isEmpty(department.getDepartmentId())) {
                department.setDepartmentId(departmentId);
            }
            if (!ndsAccount.isEmpty() && department.getVatAccumulator() == null) {
                // ndsAccount holds the account id as text; the account whose id compares equal
                // becomes the VAT accumulator, and with no match the accumulator stays null.
                for (Account account : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)) {
                    if (account.getId().compareTo(Guid.parseUUID(ndsAccount)) == 0) {
                        department.setVatAccumulator(account);
                    }
                }
            }
        }
    }

    @NotNull
    public String getId() {
        return "DeleteCorporationFieldsFromCafeSetupUpgrade";
    }

    private void updateCafeSetup(Guid id, String xml) throws Exception {
        StringBuffer xmlField = new StringBuffer(xml);
        companyName = deleteField(xmlField, "companyName");
        legalName = deleteField(xmlField, "legalName");
        legalAddress = deleteField(xmlField, "legalAddress");
        taxId = deleteField(xmlField, "taxId");
        ndsAccount = deleteField(xmlField, "ndsAccount");
        departmentId = deleteField(xmlField, "departmentId");
        // The legalEntitySettings element is removed and its text is discarded.
        deleteField(xmlField, "legalEntitySettings");

        // the xml is bound as a parameter so that quotes inside it don't break the statement
        String updateCafeSetup = String.format("UPDATE entity SET xml=? WHERE id = '%s'",
                id.toString());
        LOG.info(updateCafeSetup);

        DBUtil.prepareAndExecute(HibernateSession.getJDBCConnection(), updateCafeSetup,
                new Object[]{xmlField.toString()});
    }

    private static String deleteField(StringBuffer xmlField, String fieldName) {
        // Takes the text between the opening tag's '>' and the next close tag, then deletes the
        // whole element. For "<taxId>123</taxId>" at 0, index is 6, the close tag starts at 10 so
        // the value is "123", and the final '>' at 17 means chars 0 through 17 go. Any missing tag
        // or bracket returns "" and leaves the buffer unchanged.
        String fieldTag = "<" + fieldName;
        int indexOfTag = xmlField.indexOf(fieldTag);
        if (indexOfTag == -1) {
            return "";
        }
        int index = xmlField.indexOf(">", indexOfTag);
        if (index == -1) {
            return "";
        }
        String fieldCloseTag = "</" + fieldName;
        int indexOfCloseTag = xmlField.indexOf(fieldCloseTag, index);
        if (indexOfCloseTag == -1) {
            return "";
        }
        int indexOfEnd = xmlField.indexOf(">", indexOfCloseTag);
        if (indexOfEnd == -1) {
            return "";
        }

        // The pre-increments move the value start past the opening '>' and make the deleted range
        // include the closing '>'.
        String result = StringEscapeUtils.unescapeXml(xmlField.toString().substring(++index, indexOfCloseTag));
        xmlField.delete(indexOfTag, ++indexOfEnd);
        LOG.info("Field <" + fieldName + "/> was deleted from xml");
        LOG.info("Stored value = " + result);
        return result;
    }
}
