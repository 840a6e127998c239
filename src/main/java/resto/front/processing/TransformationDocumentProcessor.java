/*
 * Document processor that turns sale events into transformation documents for one configured
 * product. getHeader keys each event by date from SessionWriteoffHelper, conception, session, the
 * event's source and target stores, the product and the current assembly-chart writeoff setting.
 * createNewDocumentSpecific opens a document for a new header, and createNewItem appends numbered
 * items. updateItemStubAmount adds each event's amount, converted by the configured operation, to
 * the item stub. The product must be set through setProduct before getHeader, equals or hashCode
 * are used, because getProduct throws IllegalStateException while it is null.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.TransformationDocument;
import resto.back.store.TransformationDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * @noinspection UnusedDeclaration
 */
@DataClass
public class TransformationDocumentProcessor extends AbstractStorePairDocumentProcessor<TransformationDocumentHeader, TransformationDocumentItem, TransformationDocument> {
    /**
     * Starts null despite its annotations. It is filled in by setProduct after the no-argument
     * constructor.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product = null;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ItemOperation operation = ItemOperation.ADDITION;

    @ConstructorWithoutArgs
    public TransformationDocumentProcessor() {
    }

    @Override
    public TransformationDocumentHeader getHeader(ItemSaleEvent event) {
        // The assembly-chart flag comes from the static TransformationDocument setting at the
        // moment of the call, not from the event.
        return new TransformationDocumentHeader(
                SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()),
                event.getConception(),
                event.getSessionId(),
                event.getOrRetrieveStore(),
                event.getStoreTo(),
                getProduct(),
                TransformationDocument.isNewDocumentWriteoffByAssemblyChart());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DocumentType getDocumentType() {
        DocumentType documentType = DocumentType.TRANSFORMATION_DOCUMENT;
        if (documentType == null) reportNull(0);
        return documentType;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected TransformationDocument createNewDocumentSpecific(TransformationDocumentHeader key) {
        // The document date is the header's ZonedDateTime converted by DateUtils.toDate. The
        // stores and product are taken from the header.
        return new TransformationDocument(
                DateUtils.toDate(key.getDateIncoming()),
                "",
                key.getStoreFrom(),
                key.getStoreTo(),
                key.getProduct(),
                BigDecimal.ONE,
                TransformationDocument.isNewDocumentWriteoffByAssemblyChart()
        );
    }

    @Override
    public TransformationDocumentItem createNewItem(TransformationDocument document, ItemStub stub) {
        // The line number is the current item count plus one, so items are numbered 1, 2, 3 in the
        // order they are added. The item is attached to the document before it is returned.
        TransformationDocumentItem newItem = new TransformationDocumentItem(document, document.getItems().size() + 1,
                stub.getProduct(),
                stub.getProductSize(),
                stub.getAmountFactor(),
                stub.getAmount());
        document.addItem(newItem);
        return newItem;
    }

    @Override
    protected void updateItemStubAmount(ItemStub stub, BigDecimal amount) {
        // Accumulates onto the stub's current amount. For example, a stub holding 5 with apply
        // returning r ends at 5 + r, so the stub amount must already be non-null.
        BigDecimal amountAddition = operation.apply(amount);
        stub.setAmount(stub.getAmount().add(amountAddition));
    }

    @Override
    public boolean isNdsSupported() {
        // Always false for this processor.
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        Product product = this.product;
        if (product == null) reportNull(1);
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        if (product == null) reportNull(2);
        this.product = product;
    }

    @org.jetbrains.annotations.NotNull
    public ItemOperation getOperation() {
        ItemOperation operation = this.operation;
        if (operation == null) reportNull(3);
        return operation;
    }

    public void setOperation(@org.jetbrains.annotations.NotNull ItemOperation operation) {
        if (operation == null) reportNull(4);
        this.operation = operation;
    }

    @Override
    public boolean equals(Object obj) {
        // Product and operation take part in equality, so two processors for different products
        // stay distinct when events are grouped by processor. Calling getProduct makes this throw
        // if either product is unset.
        return super.equals(obj)
                && obj instanceof TransformationDocumentProcessor
                && Objects.equal(getProduct(), ((TransformationDocumentProcessor) obj).getProduct())
                && Objects.equal(getOperation(), ((TransformationDocumentProcessor) obj).getOperation());
    }

    @Override
    public int hashCode() {
        // Mixes the same product and operation into the base hash by XOR, so it agrees with
        // equals.
        return super.hashCode()
                ^ Objects.hashCode(getProduct(), getOperation());
    }

    /*
     * Argument for @NotNull parameter '%s' of %s.%s must not be null
     * @NotNull method %s.%s must not return null
     */
    private static void reportNull(int code) {
        // Builds and throws the not-null violation for a code. Codes 0, 1 and 3 report a getter
        // returning null and throw IllegalStateException. Codes 2 and 4 report a null setter
        // argument and throw IllegalArgumentException. Example: code 2 gives "Argument for
        // @NotNull parameter 'product' of
        // resto/front/processing/TransformationDocumentProcessor.setProduct must not be null".
        // Unknown codes follow the code 0 path.
        String template;
        Object[] args;
        int argCount = 3;
        switch (code) {
            default:
            case 0:
            case 1:
            case 3: {
                template = "@NotNull method %s.%s must not return null";
                break;
            }
            case 2:
            case 4: {
                template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            }
        }
        switch (code) {
            default:
            case 0:
            case 1:
            case 3: {
                argCount = 2;
                break;
            }
            case 2:
            case 4: {
                argCount = 3;
            }
        }
        // The array is sized to match the chosen template: two slots for return messages and three
        // for parameter messages.
        Object[] argArray = new Object[argCount];
        switch (code) {
            default:
            case 0: {
                args = argArray;
                args[0] = "resto/front/processing/TransformationDocumentProcessor";
                break;
            }
            case 1: 
            case 3: {
                args = argArray;
                args[0] = "resto/front/processing/TransformationDocumentProcessor";
                break;
            }
            case 2: {
                args = argArray;
                args[0] = "product";
                break;
            }
            case 4: {
                args = argArray;
                args[0] = "operation";
            }
        }
        switch (code) {
            default:
            case 0: {
                args = argArray;
                args[1] = "getDocumentType";
                break;
            }
            case 1: {
                args = argArray;
                args[1] = "getProduct";
                break;
            }
            case 3: {
                args = argArray;
                args[1] = "getOperation";
                break;
            }
            case 2: 
            case 4: {
                args = argArray;
                args[1] = "resto/front/processing/TransformationDocumentProcessor";
            }
        }
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 3: {
                break;
            }
            case 2: {
                args = argArray;
                args[2] = "setProduct";
                break;
            }
            case 4: {
                args = argArray;
                args[2] = "setOperation";
            }
        }
        // The filled message goes into whichever of the two exceptions the code selects below.
        String message = String.format(template, args);
        switch (code) {
            default:
            case 0:
            case 1:
            case 3: {
                throw new IllegalStateException(message);
            }
            case 2:
            case 4: 
        }
        throw new IllegalArgumentException(message);
    }
}
