/*
 * A document made from a production order to move the produced goods (an internal transfer or an
 * outgoing invoice). The order keeps its linked documents, saves them, soft-deletes the old ones
 * when it is shipped again, and takes its shipped and received states from them.
 */
package resto.chain.production;

import resto.back.documents.DocumentStatus;

public interface ProductionOrderLinkedDocument {

    DocumentStatus getStatus();

    void save();

    /**
     * Помечает документ удалённым.
     */
    void softDelete();

    /**
     * Отгружен ли товар по документу.
     */
    boolean isShipped();

    /**
     * Принят ли товар по документу.
     */
    boolean isReceived();
}
