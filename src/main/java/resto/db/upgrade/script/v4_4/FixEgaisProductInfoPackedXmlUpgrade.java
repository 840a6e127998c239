/*
 * Rewrites the product info XML stored in four item tables so that the packed flag agrees with
 * capacity. A null packed becomes false when capacity is null or zero and true otherwise, and an
 * existing true becomes false when capacity is null or zero. Each table that exists gets three
 * UPDATE statements built from one text template, with placeholders filled per table and per
 * database kind.
 */
package resto.db.upgrade.script.v4_4;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Некорректное значение поля Фасованный для алкогольной продукции
 */
public class FixEgaisProductInfoPackedXmlUpgrade extends UpgradeScript
{
    /**
     * Item tables whose productInfo column holds the XML. A table missing from the database is
     * skipped rather than failing the script.
     */
    private static final String[] TABLES = new String[] { "EgaisBalanceDocumentItem",
                                                          "EgaisShopIncomingItem",
                                                          "EgaisShopTransferItem",
                                                          "EgaisShopWriteoffItem"
                                                        };

    /**
     * Runs the three updates once per existing table in TABLES. Any exception from executeUpdate
     * propagates and stops the remaining tables.
     */
    @Override
    public void runUpgradeScript() throws Exception
    {
        // Only the expression inside REPLACE changes between databases: the bare column on
        // PostgreSQL, a cast to varchar(max) elsewhere. The LIKE filters always use the bare
        // column.
        final String productInfo = DBUtil.isPostgreSQL(getConnection()) ?
                                         "productInfo" :
                                         "CAST(productInfo AS varchar(max))";

        for (String tableName : TABLES)
        {
            // The first two updates share the null-packed filter and split it by capacity. For
            // example, packed null with capacity 0.000 becomes false, and packed null with
            // capacity 0.5 becomes true. The third update turns rows that already had true into
            // false when capacity is null or zero. Zero is recognised as a value starting with
            // 0.000 or as exactly 0E-9. Fixed rows no longer match any filter, so a repeat run
            // leaves them alone.
            if (DBUtil.tableExists(getConnection(), tableName))
            {
                // Null в вместимости то же что и ноль, заменяем null в фасованности на false
                executeUpdate(StringUtils.replaceEachRepeatedly("UPDATE ${tableName}                         \n" +
                                                                "   SET productInfo = REPLACE(${productInfo}, '<packed null=\"1\"></packed>', '<packed>false</packed>')  \n" +
                                                                " WHERE productInfo LIKE '%<packed null=\"1\"></packed>%'                                                     \n" +
                                                                "   AND (productInfo LIKE '%<capacity null=\"1\"></capacity>%'                            \n" +
                                                                "     OR productInfo LIKE '%<capacity>0.000%</capacity>%'                                     \n" +
                                                                "     OR productInfo LIKE '%<capacity>0E-9</capacity>%')                                      \n" +
                                                                ";",
                                                                new String[] { "${tableName}", "${productInfo}" },
                                                                new String[] { tableName, productInfo }));

                // Вместимость задана и ненулевая: заменяем null в фасованности на true
                executeUpdate(StringUtils.replaceEachRepeatedly("UPDATE ${tableName}                 \n" +
                                                                "   SET productInfo = REPLACE(${productInfo}, '<packed null=\"1\"></packed>', '<packed>true</packed>')   \n" +
                                                                " WHERE productInfo LIKE '%<packed null=\"1\"></packed>%'                                                     \n" +
                                                                "   AND productInfo NOT LIKE '%<capacity null=\"1\"></capacity>%'                                         \n" +
                                                                "   AND productInfo NOT LIKE '%<capacity>0.000%</capacity>%'                                           \n" +
                                                                "   AND productInfo NOT LIKE '%<capacity>0E-9</capacity>%'                                             \n" +
                                                                ";",
                                                                new String[] { "${tableName}", "${productInfo}" },
                                                                new String[] { tableName, productInfo }));

                // Вместимость пустая или нулевая: фасованность true исправляем на false
                executeUpdate(StringUtils.replaceEachRepeatedly("UPDATE ${tableName}                       \n" +
                                                                "   SET productInfo = REPLACE(${productInfo},  '<packed>true</packed>', '<packed>false</packed>') \n" +
                                                                " WHERE productInfo LIKE '%<packed>true</packed>%'                                                            \n" +
                                                                "   AND (productInfo LIKE '%<capacity null=\"1\"></capacity>%'                                          \n" +
                                                                "     OR productInfo LIKE '%<capacity>0.000%</capacity>%'                                                   \n" +
                                                                "     OR productInfo LIKE '%<capacity>0E-9</capacity>%')                                                    \n" +
                                                                ";",
                                                                new String[] { "${tableName}", "${productInfo}" },
                                                                new String[] { tableName, productInfo }));

            }
        }
    }

    @Override
    @NotNull
    public String getId()
    {
        return "FixEgaisProductInfoPackedXmlUpgrade2";
    }
}
