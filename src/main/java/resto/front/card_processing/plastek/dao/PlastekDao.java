/*
 * Reads Plastek transactions from the database: those of one host terminal that were executed
 * but not verified yet.
 */
package resto.front.card_processing.plastek.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.TypedCriteria;
import resto.front.card_processing.plastek.PlastekCardTransaction;

public class PlastekDao {

    @NotNull
    public Collection<PlastekCardTransaction> getForVerifyByTerminal(@NotNull String terminalId) {
        return TypedCriteria.forClass(PlastekCardTransaction.class)
                .add(PlastekCardTransaction.TERMINAL_ID.isEqualTo(terminalId))
                .add(PlastekCardTransaction.EXECUTED.isEqualTo(true))
                .add(PlastekCardTransaction.VERIFIED.isEqualTo(false))
                .list();
    }
}
