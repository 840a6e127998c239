/*
 * Holds one report line: a product, producer and store, an opening balance that accumulates, and
 * the transaction info items attached to it. The nested Key compares the same three fields by
 * value, nulls included, so report builders can use it as a map key, and getKey rebuilds an equal
 * key from an item.
 */
package resto.back.reports.alcohol;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Позиция в отчёте по обороту алкогольной продукции
 */
@DataClass
public class AlcoholTurnoverReportItem {
    private final Product product;
    private final User producer;
    private final Store store;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Decimal initialBalance = Decimal.ZERO;

    @DefaultNull
    @org.jetbrains.annotations.NotNull
    private Collection<AlcoholTransactionInfoItem> transactionInfoItems = Lists.newArrayList();

    /**
     * The no-argument constructor leaves product, producer and store null.
     */
    protected AlcoholTurnoverReportItem() {
        this(null, null, null);
    }

    public AlcoholTurnoverReportItem(Product product, User producer, Store store) {
        this.product = product;
        this.producer = producer;
        this.store = store;
    }

    public Product getProduct() {
        return product;
    }

    public User getProducer() {
        return producer;
    }

    public Store getStore() {
        return store;
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getInitialBalance() {
        return initialBalance;
    }

    public void addInitialBalance(@org.jetbrains.annotations.NotNull Decimal amount) {
        this.initialBalance = this.initialBalance.add(amount);
    }

    @org.jetbrains.annotations.NotNull
    public Collection<AlcoholTransactionInfoItem> getTransactionInfoItems() {
        // Returns the live collection, so additions made through it change this item.
        return transactionInfoItems;
    }

    /**
     * Replaces the collection outright; later addTransactionInfoItem calls append to the given
     * collection, so it must accept additions.
     */
    public void setTransactionInfoItems(@org.jetbrains.annotations.NotNull Collection<AlcoholTransactionInfoItem> items) {
        transactionInfoItems = items;
    }

    public void addTransactionInfoItem(@org.jetbrains.annotations.NotNull AlcoholTransactionInfoItem item) {
        transactionInfoItems.add(item);
    }

    public Key getKey() {
        // Creates a new Key on each call, equal to any other Key built from the same three values.
        return new Key(product, producer, store);
    }

    public static class Key {
        private final Product product;
        private final User producer;
        private final Store store;

        /**
         * Package-private, so keys are created only inside this package.
         */
        Key(Product product, User producer, Store store) {
            this.product = product;
            this.producer = producer;
            this.store = store;
        }

        public Product getProduct() {
            return product;
        }

        public User getProducer() {
            return producer;
        }

        public Store getStore() {
            return store;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            // Each field must be null on both sides or equal; a null producer therefore matches
            // only another null producer.
            if (product != null ? !product.equals(key.product) : key.product != null) return false;
            if (producer != null ? !producer.equals(key.producer) : key.producer != null) return false;
            if (store != null ? !store.equals(key.store) : key.store != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: a null field contributes 0 and each step multiplies by 31,
            // so hashes 1, 2 and 3 give ((1*31)+2)*31+3 = 1026.
            int result = product != null ? product.hashCode() : 0;
            result = 31 * result + (producer != null ? producer.hashCode() : 0);
            result = 31 * result + (store != null ? store.hashCode() : 0);
            return result;
        }
    }
}
