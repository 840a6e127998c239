/*
 * Holds the user's choices for the store operations report and applies them in two places.
 * createCriteria turns them into a Hibernate query over AccountingTransaction rows. isSatisfiedBy
 * re-checks each built StoreOperationsReportItem in memory and adds the direction and zero-row
 * rules that the query does not express. In both places an empty set means no restriction on that
 * dimension. The sets are final and have no setters, so callers fill the filter by adding to the
 * sets the getters return.
 */
package resto.back.reports.store_operations;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreDataDirection;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.EntityRecord;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.front.User;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class StoreOperationsReportFilter {
    /**
     * Typed as Store but read by createCriteria as a collection of Account, so these stores are
     * matched against the account on either side of a transaction.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Store> primaryStores = new HashSet<Store>(); //Склад (по которому происходит выборка данных)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Account> secondaryAccounts = new HashSet<Account>(); //Контрсчета
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<User> counteragents = new HashSet<User>(); //Контрагенты
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Product> products = new HashSet<Product>(); // Номенклатура
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Product> secondaryProducts = new HashSet<Product>(); //Подборы
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<TransactionType> transactionTypes = Sets.newHashSet();
    /**
     * Each document type brings its own transaction types, which createCriteria merges with
     * transactionTypes into one set.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<DocumentType> documentTypes = Sets.newHashSet();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private StoreDataDirection dataDirection = StoreDataDirection.INOUT; // направление (расход/приход)
    /**
     * When false, isSatisfiedBy drops items whose amount, sum and secondary amount are all null or
     * zero.
     */
    @DefaultBool(false)
    private boolean includeZeroAmountAndSum = false; // чекбокс "Включая строки с нулевыми количеством и суммой"

    @ConstructorWithoutArgs(publicInSharp = true)
    public StoreOperationsReportFilter() {
    }

    /**
     * Returns the live set, not a copy, so adding to it changes what both isSatisfiedBy and
     * createCriteria select.
     */
    @org.jetbrains.annotations.NotNull
    public Set<Store> getPrimaryStores() {
        return primaryStores;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Account> getSecondaryAccounts() {
        return secondaryAccounts;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getProducts() {
        return products;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getSecondaryProducts() {
        return secondaryProducts;
    }

    @org.jetbrains.annotations.NotNull
    public Set<User> getCounteragents() {
        return counteragents;
    }

    @org.jetbrains.annotations.NotNull
    public Set<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    @org.jetbrains.annotations.NotNull
    public Set<DocumentType> getDocumentTypes() {
        return documentTypes;
    }

    @org.jetbrains.annotations.NotNull
    public StoreDataDirection getDataDirection() {
        return dataDirection;
    }

    public void setDataDirection(@org.jetbrains.annotations.NotNull StoreDataDirection dataDirection) {
        this.dataDirection = dataDirection;
    }


    public boolean isIncludeZeroAmountAndSum() {
        return includeZeroAmountAndSum;
    }

    public void setIncludeZeroAmountAndSum(boolean includeZeroAmountAndSum) {
        this.includeZeroAmountAndSum = includeZeroAmountAndSum;
    }


    /**
     * Accepts an item only if every non-empty set contains the matching item value, the direction
     * accepts the item's incoming flag, and the zero rule passes. Transaction and document types
     * are not checked here. Example: with only products = {A}, an item of product A with amount 0,
     * sum 0 and secondary amount 5 passes, because one non-zero measure is enough.
     */
    public boolean isSatisfiedBy(StoreOperationsReportItem item){
        return (primaryStores.isEmpty() || primaryStores.contains(item.getPrimaryStore()))
                && (secondaryAccounts.isEmpty() || secondaryAccounts.contains(item.getSecondaryAccount()))
                && (products.isEmpty() || products.contains(item.getProduct()))
                && (counteragents.isEmpty() || counteragents.contains(item.getSecondaryCounteragent()))
                && (secondaryProducts.isEmpty() || secondaryProducts.contains(item.getSecondaryProduct()))

                && dataDirection.isSatisfiedBy(item.isIncoming())
                && (includeZeroAmountAndSum
                    || !DecimalUtils.isNullOrZero(item.getAmount())
                    || !DecimalUtils.isNullOrZero(item.getSum())
                    || !DecimalUtils.isNullOrZero(item.getSecondaryAmount()));
    }


    /**
     * Each add is ANDed. Within each filter, a transaction matches if either its FROM side or its
     * TO side fits. The store condition is always added; the other conditions are added only for
     * non-empty sets.
     */
    public Criteria createCriteria(){
        org.hibernate.Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
        IndexedProperty<Account> atAccountFrom = AccountingTransaction.FROM.getAccount();
        IndexedProperty<Account> atAccountTo = AccountingTransaction.TO.getAccount();
        PropertyValuesAllowedRaw<User> atCounteragentFrom = PropertyValuesAllowedRaw.ofLegacy(AccountingTransaction.FROM.getCounteragent());
        PropertyValuesAllowedRaw<User> atCounteragentTo = PropertyValuesAllowedRaw.ofLegacy(AccountingTransaction.TO.getCounteragent());
        PropertyValuesAllowedRaw<Product> atProductFrom = PropertyValuesAllowedRaw.ofLegacy(AccountingTransaction.FROM.getProduct());
        PropertyValuesAllowedRaw<Product> atProductTo = PropertyValuesAllowedRaw.ofLegacy(AccountingTransaction.TO.getProduct());

        Collection<? extends Account> stores = this.getPrimaryStores();
        if (stores.isEmpty()){
            // With no stores chosen, one side must still be some store. The subquery selects the
            // ids of EntityRecord rows whose type equals the Store class's simple name.
            DetachedCriteria isStore = DetachedCriteria.forClass(EntityRecord.class)
                    .add(EntityRecord.TYPE.isEqualTo(Store.class.getSimpleName()))
                    .setProjection(EntityRecord.ID.value());
            criteria.add(HibernateUtil.or(atAccountFrom.isIn(isStore), atAccountTo.isIn(isStore)));
        } else {
            criteria.add(HibernateUtil.or(atAccountFrom.isIn(stores), atAccountTo.isIn(stores)));
        }

        // Copies the explicit types so that merging in document-type transaction types leaves the
        // filter's own set unchanged. For example, {X} plus a document type with {Y, Z} gives {X,
        // Y, Z}; an empty union adds no type condition.
        final Set<TransactionType> types = Sets.newHashSet(this.getTransactionTypes());
        for (DocumentType docType : this.getDocumentTypes()) {
            types.addAll(docType.getTransactionTypes());
        }
        if (!types.isEmpty()){
            criteria.add(AccountingTransaction.TYPE.isIn(types));
        }

        if (!this.getSecondaryAccounts().isEmpty()){
            criteria.add(HibernateUtil.or(atAccountFrom.isIn(this.getSecondaryAccounts()), atAccountTo.isIn(this.getSecondaryAccounts())));
        }

        if (!this.getCounteragents().isEmpty()){
            criteria.add(HibernateUtil.or(atCounteragentFrom.isIn(this.getCounteragents()), atCounteragentTo.isIn(this.getCounteragents())));
        }

        if (!this.getProducts().isEmpty()){
            criteria.add(HibernateUtil.or(atProductFrom.isIn(this.getProducts()), atProductTo.isIn(this.getProducts())));
        }

        // Uses the same FROM/TO product properties as the products filter, so when both sets are
        // non-empty a transaction has to satisfy each of them, on either side.
        if (!this.getSecondaryProducts().isEmpty()){
            criteria.add(HibernateUtil.or(atProductFrom.isIn(this.getSecondaryProducts()),atProductTo.isIn(this.getSecondaryProducts())));
        }

        return criteria;
    }

    /*
     * Пересечение множеств
     */
    private static <T> Collection<T> intersection(Collection<T> set1, Collection<T> set2) {
        // A null argument means no restriction, so the other collection itself is returned, not a
        // copy; two nulls give null.
        if (set1 == null) {
            return set2;
        }
        if (set2 == null) {
            return set1;
        }

        // Walks set2 and keeps the elements that set1 contains, collecting them into a new
        // HashSet; for example, {1,2,3} and {2,3,4} give {2,3}.
        HashSet<T> result = new HashSet<T>();
        for (T t : set2) {
            if (set1.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }

}
