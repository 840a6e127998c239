/*
 * Carries producer assignments over when a producer document is saved over a previous version.
 * restoreProducers matches items of the new and old document by item id: an item that already
 * existed gets its old producer back, while a new item gets the first producer in its product's
 * ordered producer list. getItemsWithProducer is a helper that casts every item of a document to
 * WithProducer and maps it by item id.
 */
package resto.back.store.producer;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.store.Product;
import resto.db.Guid;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

public class DocumentProducerHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static <TDoc extends AbstractDocument<TItem> & ProducerDocument<TDoc, TItem>, TItem extends DocumentItem> void restoreProducers(
            @NotNull TDoc newDocument, @Nullable TDoc oldDocument) throws IllegalArgumentException {
        Map<Guid, WithProducer> newItems = newDocument.getItemsWithProducer();
        // With no old document every item counts as new and takes its product's first producer.
        Map<Guid, WithProducer> oldItems = oldDocument == null ? Collections.emptyMap() : oldDocument.getItemsWithProducer();
        for (Map.Entry<Guid, WithProducer> entry : newItems.entrySet()) {
            Guid newItemId = entry.getKey();
            WithProducer newItem = entry.getValue();
            if (oldItems.containsKey(newItemId)) {
                // The old producer is copied as is, even when it is null, so existing items never
                // switch to the product's default.
                newItem.setProducer(oldItems.get(newItemId).getProducer());
                continue;
            }

            Product product = newItem.getProduct();
            List<User> producers = product.getProducersOrdered();
            LOG.warn.format("Restoring producer for %s using first available from %s: %s", entry.getValue(), product, producers);
            // A warning is logged for every new item; if the product lists no producers,
            // Iterables.getFirst yields null and the item is left without a producer.
            newItem.setProducer(Iterables.getFirst(producers, null));
        }
    }

    @NotNull
    public static <TDoc extends AbstractDocument<TItem> & ProducerDocument<TDoc, TItem>, TItem extends DocumentItem> Map<Guid, WithProducer> getItemsWithProducer(@NotNull TDoc newDocument) {
        // Collectors.toMap throws IllegalStateException if two items share an id, and the cast
        // throws ClassCastException for an item that is not WithProducer.
        return newDocument.getItems().stream().collect(Collectors.toMap(DocumentItem::getId, i -> (WithProducer) i));
    }
}
