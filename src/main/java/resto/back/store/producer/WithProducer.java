/*
 * A product row that names who produced the goods.
 */
package resto.back.store.producer;

import org.jetbrains.annotations.Nullable;

import resto.back.store.WithProduct;
import resto.front.User;

public interface WithProducer extends WithProduct {

    @Nullable
    User getProducer();

    void setProducer(@Nullable User producer);
}
