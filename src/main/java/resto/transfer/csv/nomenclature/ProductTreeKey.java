/*
 * Identifies a nomenclature tree entity by the pair of its runtime class and its num, so entities
 * of different classes that share a num stay distinct as map or set keys. FACTORY_FUNCTION lets
 * Guava collection helpers build a key straight from an entity.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Function;
import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;

public class ProductTreeKey {

    static final Function<ProductTreeEntity, ProductTreeKey> FACTORY_FUNCTION = entity -> new ProductTreeKey(entity);

    private final Class<? extends ProductTreeEntity> entityClass;
    private final String num;

    /**
     * Uses getClass(), so a subclass instance yields a key that is unequal to one built from its
     * superclass with the same num.
     */
    public ProductTreeKey(@NotNull ProductTreeEntity entity) {
        this(entity.getClass(), entity.getNum());
    }

    public ProductTreeKey(Class<? extends ProductTreeEntity> entityClass, String num) {
        this.entityClass = entityClass;
        this.num = num;
    }

    @Override
    public int hashCode() {
        // Either part may be null; Guava hashes null without failing, which matches the
        // null-tolerant comparison in equals.
        return Objects.hashCode(entityClass, num);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ProductTreeKey) {
            ProductTreeKey otherKey = (ProductTreeKey) obj;
            return Objects.equal(entityClass, otherKey.entityClass) && Objects.equal(num, otherKey.num);
        }
        return false;
    }

    @Override
    public String toString() {
        // Relies on Class.toString, so a Product with num "42" prints as "class
        // resto.back.store.Product:42".
        return String.format("%s:%s", entityClass, num);
    }

    public Class<? extends ProductTreeEntity> getEntityClass() {
        return entityClass;
    }

    public String getNum() {
        return num;
    }
}
