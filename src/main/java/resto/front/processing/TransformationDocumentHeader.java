/*
 * Key that decides which transformation document a sale event belongs to. It adds the source
 * store, target store, product and assembly-chart writeoff flag to the date, conception and
 * session passed to DocumentHeader. getHashKeys and specificEquals compare only these four added
 * values. A processor builds one header per event, and an existing TransformationDocument can be
 * turned back into a header through the second constructor so the two can be compared. The getters
 * throw IllegalStateException through reportNull if a field is null.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.TransformationDocument;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Headers with equal store pair, product and flag but different assemblyChartWriteoff values lead
 * to separate documents.
 */
public class TransformationDocumentHeader extends DocumentHeader {
    @NotNull
    private final Store storeFrom;
    @NotNull
    private final Store storeTo;
    @NotNull
    private final Product product;
    private final boolean assemblyChartWriteoff;

    /**
     * Stores its arguments without checking them. A null store or product surfaces only when its
     * getter is called.
     */
    public TransformationDocumentHeader(
            @NotNull ZonedDateTime dateIncoming,
            @Nullable Conception conception,
            Guid sessionId,
            @NotNull Store storeFrom,
            @NotNull Store storeTo,
            @NotNull Product product,
            boolean assemblyChartWriteoff) {
        super(dateIncoming, conception, sessionId);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
        this.product = product;
        this.assemblyChartWriteoff = assemblyChartWriteoff;
    }

    /**
     * Создание из TransformationDocument
     */
    public TransformationDocumentHeader(TransformationDocument doc) {
        // Reads every field from the document, so a header rebuilt from a saved document compares
        // equal to one built from a matching sale event.
        this(doc.getDateTimeIncoming(),
                doc.getConception(),
                doc.getSessionId(),
                doc.getStoreFrom(),
                doc.getStoreTo(),
                doc.getProduct(),
                doc.isAssemblyChartWriteoff());
    }
    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // The order is store from, store to, product, flag, with the flag boxed. List equality
        // compares these element by element in that order.
        List<Object> hashKeys = Lists.newArrayList(getStoreFrom(), getStoreTo(), getProduct(), isAssemblyChartWriteoff());
        // Fires only on a null list, which Lists.newArrayList does not return.
        if (hashKeys == null) reportNull(4);
        return hashKeys;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Goes through the getters, so a header with a null store or product throws here instead
        // of returning false.
        return obj instanceof TransformationDocumentHeader &&
                getHashKeys().equals(((TransformationDocumentHeader) obj).getHashKeys());
    }

    @NotNull
    public Store getStoreFrom() {
        Store storeFrom = this.storeFrom;
        // A null field makes the getter throw IllegalStateException with code 5. Codes 6 and 7
        // below do the same for storeTo and product.
        if (storeFrom == null) reportNull(5);
        return storeFrom;
    }

    @NotNull
    public Store getStoreTo() {
        Store storeTo = this.storeTo;
        if (storeTo == null) reportNull(6);
        return storeTo;
    }

    @NotNull
    public Product getProduct() {
        Product product = this.product;
        if (product == null) reportNull(7);
        return product;
    }

    public boolean isAssemblyChartWriteoff() {
        return assemblyChartWriteoff;
    }

    /*
	 * Argument for @NotNull parameter '%s' of %s.%s must not be null
	 * @NotNull method %s.%s must not return null
	 */
    private static void reportNull(int code) {
        // Builds and throws the not-null violation for a code. Codes 0–3 name a constructor
        // parameter and throw IllegalArgumentException. Codes 4–7 name a getter and throw
        // IllegalStateException. Example: code 6 gives "@NotNull method
        // resto/front/processing/TransformationDocumentHeader.getStoreTo must not return null".
        // Unknown codes follow the code 0 path.
        String template;
        Object[] args;
        int argCount = 3;
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                template = "@NotNull method %s.%s must not return null";
            }
        }
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                argCount = 3;
                break;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                argCount = 2;
            }
        }
        // The array is sized to the template: three placeholders for parameter messages and two
        // for return messages.
        Object[] argArray = new Object[argCount];
        switch (code) {
            default:
            case 0: {
                args = argArray;
                args[0] = "dateIncoming";
                break;
            }
            case 1: {
                args = argArray;
                args[0] = "storeFrom";
                break;
            }
            case 2: {
                args = argArray;
                args[0] = "storeTo";
                break;
            }
            case 3: {
                args = argArray;
                args[0] = "product";
                break;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                args = argArray;
                args[0] = "resto/front/processing/TransformationDocumentHeader";
                break;
            }
        }
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                args = argArray;
                args[1] = "resto/front/processing/TransformationDocumentHeader";
                break;
            }
            case 4: {
                args = argArray;
                args[1] = "getHashKeys";
                break;
            }
            case 5: {
                args = argArray;
                args[1] = "getStoreFrom";
                break;
            }
            case 6: {
                args = argArray;
                args[1] = "getStoreTo";
                break;
            }
            case 7: {
                args = argArray;
                args[1] = "getProduct";
            }
        }
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                args = argArray;
                args[2] = "<init>";
                break;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                break;
            }
        }
        // String.format fills the template with the class path, the member name and, for
        // parameters, the parameter name.
        String message = String.format(template, args);
        switch (code) {
            default:
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                throw new IllegalArgumentException(message);
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: 
        }
        throw new IllegalStateException(message);
    }
}
