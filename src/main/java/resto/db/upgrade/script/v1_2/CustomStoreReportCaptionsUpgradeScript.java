/*
 * Works on raw StoreSummaryReportSettings rows before entities are loaded. A map of old column
 * keys to new constant names drives a text rewrite of each row's XML. The result is written back
 * with its own UPDATE statement, and every row is written back whether or not any key changed.
 */
package resto.db.upgrade.script.v1_2;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 *  Обновляет сохранённые пользовательские настройки отчёта StoreSummaryReportSettings:
 *  старые ключи столбцов заменяются на соответствующие константы.
 */

public class CustomStoreReportCaptionsUpgradeScript extends OldUpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "CustomStoreReportCaptionsUpgradeScript";
    }


    @Override
    public void beforeLoadEntites() throws Exception {
        // Maps an old key to its new constant; both are matched as whole <k>…</k> tags. No new
        // value equals any old key, so the order in which the HashMap is walked does not change
        // the result.
        final HashMap<String, String> corrector = new HashMap<>();
        corrector.put("Date", "OPERATIONAL_DAY");
        corrector.put("DateAndTme", "DATE_AND_TIME");
        corrector.put("DocumentType", "DOCUMENT_TYPE");
        corrector.put("DocumentNum", "DOCUMENT_NUMBER");
        corrector.put("Store", "STORE");
        corrector.put("Account", "ACCOUNT");
        corrector.put("CounterAgent", "COUNTERAGENT");
        corrector.put("Ingridient", "FIRST_PRODUCT");
        corrector.put("ProductGroup", "FIRST_PRODUCT_GROUP");
        corrector.put("ProductCategory", "FIRST_PRODUCT_CATEGORY");
        corrector.put("Unit", "FIRST_PRODUCT_MEASURE_UNIT");
        corrector.put("Amount", "FIRST_PRODUCT_AMOUNT");
        corrector.put("AverageCost", "FIRST_PRODUCT_AVERAGE_COST");
        corrector.put("Dish", "SECONDARY_PRODUCT");
        corrector.put("SecondaryMeasureUnit", "SECONDARY_PRODUCT_MEASURE_UNIT");
        corrector.put("SecondaryAmount", "SECONDATY_PRODUCT_AMOUNT");
        corrector.put("SecondaryAverageCost", "SECONDARY_PRODUCT_AVERAGE_COST");
        corrector.put("SecondaryProductGroup", "SECONDARY_PRODUCT_GROUP");
        corrector.put("SecondaryProductCategory", "SECONDARY_PRODUCT_CATEGORY");
        corrector.put("SecondaryAverageCost", "SECONDARY_PRODUCT_AVERAGE_COST");
        corrector.put("Summ", "SUM");
        corrector.put("NdsPercent", "NDS_PERCENT");
        corrector.put("SumNDS", "SUM_NDS");
        corrector.put("SumWithoutNDS", "SUM_WITHOUT_NDS");


        QueryBuilder queryBuilder = new QueryBuilder("select id,xml from entity where type='StoreSummaryReportSettings'");
        queryBuilder.executeQuery(HibernateSession.getJDBCConnection(), resultSet -> {
            while (resultSet.next()) {
                StringBuilder xmlField = new StringBuilder(resultSet.getString("xml"));
                for (Map.Entry<String, String> correct : corrector.entrySet()) {
                    // Matching the whole tag keeps Date from hitting DateAndTme. <k>Date</k>
                    // becomes <k>OPERATIONAL_DAY</k>, while <k>DateAndTme</k> is left for its own
                    // entry to turn into <k>DATE_AND_TIME</k>.
                    String replacedString = "<k>" + correct.getKey() + "</k>";
                    String stringToReplace = "<k>" + correct.getValue() + "</k>";

                    // Each old key is rewritten at every occurrence in the row's XML.
                    while (xmlField.indexOf(replacedString) > -1)
                        xmlField.replace(xmlField.indexOf(replacedString),
                                (xmlField.indexOf(replacedString) + replacedString.length()), stringToReplace);
                }

                // апострофы в xml экранируются для строкового литерала SQL
                final String updateString = "update entity set xml='" +
                        xmlField.toString().replace("'", "''") +
                        "' where id='" +
                        Guid.parseUUID(resultSet.getString("Id")) + "'";

                // The full statement, with the rewritten XML and the id parsed from the Id column,
                // is logged before it runs.
                log().info(updateString);

                new QueryBuilder(updateString)
                        .execute(HibernateSession.getJDBCConnection());

            }
        });
    }
}
