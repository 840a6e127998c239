/*
 * Fills in rolledCard.slip inside the discount XML stored on OrderPaymentEvent rows, taking the
 * slip of the referenced DiscountCard. Card slips are first loaded into memory through the XML
 * DAO. Every payment event that has a discount is then read over JDBC and adjusted in memory, and
 * only the changed XML is written back in a single batch update.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DiscountCardItemRolledCardUpgrade extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "DiscountCardItemRolledCardUpgradeRerun";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // The DAO and the JdbcTemplate below both use the script's own connection.
        final XMLEntityDao dao = new XMLEntityDao(getConnection());
        final Map<Guid, String> cardNumbers = Maps.newHashMap();
        for(final XMLEntity card : dao.loadAll("DiscountCard")) {
            XMLValue cardProperty = card.tryGetProperty("card");
            if(cardProperty != null) {
                final XMLValue slipProperty = cardProperty.tryGetProperty("slip");
                if(slipProperty != null) {
                    // Cards without a card value or slip get no entry, so the lookup returns null
                    // for them.
                    cardNumbers.put(card.getId(), slipProperty.getStringValue());
                }
            }
        }

        // Wraps the existing upgrade connection in a data source so JdbcTemplate can run its
        // queries on it.
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(getConnection(), false));

        final Map<Guid, String> updates = Maps.newHashMap();
        // Changes are only collected while rows are being read. Writing happens in a separate
        // batch once the query has finished.
        jdbcTemplate.query("select id, discount from OrderPaymentEvent where discount is not null", resultSet -> {
            Guid id = Guid.fromByteArray(resultSet.getBytes("id"));
            final XMLValue discount = XMLValue.fromOuterXml(resultSet.getString("discount"));
            // Functions.forMap with a default of null returns null for unknown card ids instead of
            // throwing.
            if(upgradeDiscountIfNeeded(discount, Functions.forMap(cardNumbers, null))) {
                updates.put(id, discount.getXml());
            }
        });
        // Copied into a list so the batch setter can fetch entries by index.
        final ArrayList<Map.Entry<Guid, String>> updatesList = Lists.newArrayList(updates.entrySet());
        jdbcTemplate.batchUpdate("update OrderPaymentEvent set discount = ? where id = ?",  new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                final Map.Entry<Guid,String> updateEntry = updatesList.get(index);
                // Parameter order follows the SQL: the discount XML binds first and the id bytes
                // second.
                ps.setString(1, updateEntry.getValue());
                ps.setBytes(2,Guid.toByteArray(updateEntry.getKey()));
            }

            public int getBatchSize() {
                return updatesList.size();
            }
        });
    }

    /**
     * Returns true only when a slip was written. A non-DiscountCardItem discount, or one without a
     * card, gives false, and so does an existing rolledCard that already has a slip. Otherwise an
     * existing rolledCard is cleared, and the slip is set when the card has one. For example, if
     * card X maps to "123" and rolledCard is empty, then rolledCard.slip becomes "123" and true is
     * returned. If X has no slip, false is returned and the row is not written back.
     */
    public static boolean upgradeDiscountIfNeeded(@NotNull XMLValue discount, @NotNull Function<? super Guid, String> cardToSlipFunction) {
        if("DiscountCardItem".equals(discount.getConcreteClassName("Discount")) && discount.hasProperty("card")) {

            Guid cardId = discount.getProperty("card").getGuidValue();
            final String cardSlip = cardToSlipFunction.apply(cardId);

            if(discount.hasProperty("rolledCard")) {
                XMLValue rolledCard = discount.getProperty("rolledCard");
                if(rolledCard.hasProperty("slip")) {
                    return false;
                }
                rolledCard.clearValue();
            }
            if(cardSlip != null) {
                discount.getOrCreateProperty("rolledCard").getOrCreateProperty("slip").setStringValue(cardSlip);
                return true;
            }
        }
        return false;
    }
}
