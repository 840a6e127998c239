/*
 * Holds repositories indexed first by repository class and then by document class. At startup it
 * builds the invoice repository when the uniqueness-check property is enabled, then initializes
 * every registered repository. Lookups walk up the document class hierarchy, so a repository
 * registered for a base class also serves its subclasses.
 */
package resto.back.documents.repository;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.repository.invoice.InvoiceRepository;
import resto.back.store.AbstractInvoiceDocument;
import resto.config.ServerComponent;

/**
 * Менеджер коллекции хранилищ информации по документам определенного типа.
 */
public class DocumentInfoRepositoryManager implements ServerComponent {

    private RestoProperties properties;

    private Map<Class<? extends DocumentInfoRepository>, Map<Class<? extends AbstractDocument>, DocumentInfoRepository>> repositories = Maps.newHashMap();

    public DocumentInfoRepositoryManager(RestoProperties properties) {
        this.properties = properties;
    }

    @Nullable
    public final <TDocument extends AbstractDocument, TKey, TValue, TRepository extends DocumentInfoRepository<TDocument, TKey, TValue, ?>>
        Collection<TValue> getFromRepository(Class<TRepository> repositoryClass, Class<TDocument> documentClass, Class<TValue> valueClass, TKey key) {
        TRepository repository = this.getRepository(repositoryClass, documentClass);
        if (repository == null) {
            // A missing repository is an error, unlike a missing key, for which the repository
            // returns null.
            throw RestoException.format("No Repository{%s} managed by DocumentInfoRepositoryManager", repositoryClass);
        }
        return repository.getValues(key);
    }

    @Nullable
    public final <TRepository, TDocument> TRepository getRepository(@NotNull Class<TRepository> repositoryClass, @NotNull Class<? extends TDocument> documentClass) {
        Class<? super TDocument> currentDocumentClass = (Class<? super TDocument>) documentClass;
        // Starts at the exact class and climbs superclasses until a match is found or
        // getSuperclass returns null above Object; e.g. any subclass of AbstractInvoiceDocument
        // finds the invoice repository registered for that base class.
        while (currentDocumentClass != null) {
            if (repositories.containsKey(repositoryClass) && repositories.get(repositoryClass).containsKey(currentDocumentClass)) {
                return (TRepository)repositories.get(repositoryClass).get(currentDocumentClass);
            }
            currentDocumentClass = currentDocumentClass.getSuperclass();
        }

        return null;
    }

    public final <TRepository extends DocumentInfoRepository>
        void addRepository(@NotNull Class<TRepository> repositoryClass, @NotNull Class<? extends AbstractDocument> documentClass, @NotNull DocumentInfoRepository repository) {

        if (!repositories.containsKey(repositoryClass)) {
            repositories.put(repositoryClass, Maps.newHashMap());
        }

        // Registering again for the same repository and document class pair replaces the earlier
        // repository.
        repositories.get(repositoryClass).put(documentClass, repository);
    }

    @Override
    public void initialize() {
        if (properties.isEnabledInvoicesUniquenessCheck()) {
            final InvoiceRepository invoiceRepository = new InvoiceRepository(AbstractInvoiceDocument.class);
            addRepository(invoiceRepository.getClass(), AbstractInvoiceDocument.class, invoiceRepository);
        }

        // Every repository registered so far is loaded and subscribed here; repositories added
        // after this call are not initialized by it.
        repositories.values().forEach(x -> x.values().forEach(y -> y.initialize()));
    }
}
