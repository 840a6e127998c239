/*
 * Produces batches of test documents, each saved with status PROCESSED. A template document with
 * ten numbered items is built lazily, once, through the subclass hooks createTemplate and
 * createItem. Each generated document is a duplicate of that template under a fresh number, and
 * the subclass alters its items before it is saved. The user is picked at random and the date is
 * fixed when the generator is constructed, so every document from one generator shares both.
 */
package resto.replication.importer.generator.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.front.User;
import resto.replication.importer.generator.RandomEntityChooser;

public abstract class AbstractDocumentsGenerator<T extends DocumentItem, D extends AbstractDocument<T>> {
    /**
     * Number of items added to the template; createItem receives 1-based numbers, so the items are
     * numbered 1 to 10.
     */
    private static final int DEFAULT_ITEM_COUNT = 10;

    /**
     * Chosen once per generator instance, not once per document.
     */
    private User user = RandomEntityChooser.getRandomEntity(User.class);
    private Date date = new Date();

    private D template;

    private static long lastDocumentNumber;

    protected AbstractDocumentsGenerator() {
    }

    /**
     * A count of zero returns an empty list without building the template; each document is saved
     * before it is added to the result.
     */
    public Collection<D> generate(int count) {
        Collection<D> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            D document = getTemplate();
            mutateDocument(document);
            document.saveWithStatus(DocumentStatus.PROCESSED, getUser(), getDate());

            result.add(document);
        }
        return result;
    }
    
    public D getTemplate() {
        // The template is built only on the first call, so createTemplate and createItem run once
        // per generator instance and later calls reuse the cached template.
        if (template == null) {
            template = createTemplate();
            for (int i = 0; i < DEFAULT_ITEM_COUNT; i++) {
                template.addItem(createItem(template, i + 1));
            }
        }
        // Returns the result of duplicate under a new number rather than the cached template
        // itself, which generate then mutates and saves.
        return  (D) template.duplicate(createDocumentNumber());
    }

    protected abstract D createTemplate();

    protected abstract T createItem(D template, int number);

    protected void mutateDocument(D document) {
        for (T item : document.getItems()) {
            mutateItem(item);
        }
    }

    protected abstract void mutateItem(T item);

    protected User getUser() {
        return user;
    }

    protected Date getDate() {
        return date;
    }

    @NotNull
    protected String createDocumentNumber() {
        // Uses the current time in milliseconds. It is moved forward when needed, so each number is
        // greater than the previous one; for example, 1700000123456 gives "TEST1700000123456".
        synchronized (AbstractDocumentsGenerator.class) {
            lastDocumentNumber = Math.max(lastDocumentNumber + 1, System.currentTimeMillis());
            return "TEST" + lastDocumentNumber;
        }
    }
}
