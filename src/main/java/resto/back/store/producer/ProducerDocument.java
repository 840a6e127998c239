/*
 * A document whose rows name producers. On a save over an earlier version, restoreProducers gives
 * rows that already existed their earlier producers back and new rows the first producer of their
 * product (see DocumentProducerHelper).
 */
package resto.back.store.producer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentItem;
import resto.db.Guid;

public interface ProducerDocument<TDoc, TItem extends DocumentItem> {

    Guid getId();

    /** Every row of the document, by row id. */
    @NotNull
    Map<Guid, WithProducer> getItemsWithProducer();

    void restoreProducers(@Nullable TDoc oldDocument) throws IllegalArgumentException;
}
