/*
 * Restriction on the accounting transactions of a balance or turnover query. It is asked once per
 * query and gets the account, counteragent and product properties of the side the query reads, so
 * one specification serves the from side, the to side and the precomputed sums alike.
 */
package resto.back.accounting;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.front.User;

@FunctionalInterface
public interface AccountingTransactionSpecification {

    @NotNull
    Criterion getCriterion(@NotNull PropertyInCriteriaEntity<Account> accountProperty,
                           @NotNull PropertyInCriteriaEntity<User> counteragentProperty,
                           @NotNull PropertyInCriteriaEntity<Product> productProperty,
                           @NotNull AccountingTransactionQueryType atQueryType);
}
