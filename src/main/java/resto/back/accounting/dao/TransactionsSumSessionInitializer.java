/*
 * Rebuilds the per-session sums of product write-offs (ATransactionSumSession) from the stored
 * write-off transactions, for instance after the database was shrunk and the table emptied. The
 * sums are keyed like LoadedTransactions keeps them while the server runs: by session, day, store,
 * product and produced size, over the write-offs that have a session and a product. Existing sums
 * of a key are overwritten, missing ones created.
 */
package resto.back.accounting.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.back.accounting.ATransactionSumSession;
import resto.back.accounting.ATransactionSumSessionKey;
import resto.back.accounting.AccountingTransaction;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class TransactionsSumSessionInitializer {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private TransactionsSumSessionInitializer() {
    }

    public static void calculateSummarizedTransactions() {
        // Index 0 holds the sum, index 1 the to-amount of every key.
        Map<ATransactionSumSessionKey, BigDecimal[]> sums = HibernateSession.exec(() -> {
            List<ProductWriteoffTransaction> transactions = TypedCriteria.forClass(ProductWriteoffTransaction.class)
                    .add(AccountingTransaction.SESSION_ID.isNotNull())
                    .list();
            Map<ATransactionSumSessionKey, BigDecimal[]> result = new HashMap<>();
            for (ProductWriteoffTransaction tr : transactions) {
                if (tr.getToPart().getProduct() == null) {
                    continue;
                }
                ATransactionSumSessionKey key = new ATransactionSumSessionKey(
                        tr.getSessionId(),
                        DateUtils.toLocalDate(tr.getDate()),
                        (Store) tr.getAccountFrom(),
                        tr.getProductTo(),
                        tr.getProducedProductSize());
                BigDecimal[] values = result.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                values[0] = values[0].add(tr.getSum());
                values[1] = values[1].add(tr.getAmountTo());
            }
            return result;
        });

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Saving %d summarized session write-off sums", sums.size()));
        }

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> {
            Map<ATransactionSumSessionKey, ATransactionSumSession> existing = new HashMap<>();
            Collection<ATransactionSumSession> stored = entityManager.getAll(ATransactionSumSession.class);
            for (ATransactionSumSession sum : stored) {
                existing.put(sum.getKey(), sum);
            }
            for (Map.Entry<ATransactionSumSessionKey, BigDecimal[]> entry : sums.entrySet()) {
                ATransactionSumSession sum = existing.get(entry.getKey());
                if (sum == null) {
                    new ATransactionSumSession(Guid.next(), entry.getKey(), entry.getValue()[0], entry.getValue()[1]).save();
                } else {
                    sum.setSum(entry.getValue()[0]);
                    sum.setAmountTo(entry.getValue()[1]);
                }
            }
        });
    }
}
