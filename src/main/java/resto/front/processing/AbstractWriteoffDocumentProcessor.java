/*
 * Base for processors that build writeoff acts. It fixes the document type to WRITEOFF_DOCUMENT,
 * which AbstractDocumentProcessing uses to pick the document pool. New lines are created from a
 * stub's product, size, amount factor and amount only.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.AbstractProductsWriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.db.DataClass;
import resto.event.StoreBase;

/**
 * Абстрактный {@link DocumentProcessor} для формирования актов списания.
 *
 * @param <TDoc> Тип документа, который формируется при помощи этого процессора
 */
@DataClass
public abstract class AbstractWriteoffDocumentProcessor<TSourceEvent extends StoreBase, TDoc extends AbstractProductsWriteoffDocument<WriteoffDocumentItem, WriteoffDocumentHeader>>
        extends AbstractStoreDocumentProcessor<WriteoffDocumentHeader, TSourceEvent, WriteoffDocumentItem, TDoc> {


    /**
     * Создание новой позиции в появившемся документе
     *
     * @param doc   Документ
     * @param stub  Зерно итоговой строки
     */
    @Override
    public WriteoffDocumentItem createNewItem(TDoc doc, ItemStub stub) {
        // Stub sums and VAT data are not passed on; only the quantity reaches the new line.
        return doc.addItem(stub.getProduct(), stub.getProductSize(), stub.getAmountFactor(), stub.getAmount());
    }

    @NotNull
    @Override
    public DocumentType getDocumentType() {
        return DocumentType.WRITEOFF_DOCUMENT;
    }
}
