/*
 * Loads the numbers of external documents whose date falls in a period, for one stub document
 * class of the back office. The constructor fixes that class. Each load resolves it through the
 * ExternalDocumentTypesResolver from the service locator into type info, which gives the real
 * document class and its date and number properties. The method then fetches only the number
 * values of matching documents.
 */
package resto.external;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.back.documents.stub.StubDocument;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.RestrictionUtils;

/**
 * Загружает номера внешних документов за указанный период.
 */
public class ExternalDocumentNumbersLoader implements DocumentNumbersLoader {

    @NotNull
    private final Class<? extends StubDocument> mappedStubDocumentClass;

    /**
     * Создаёт новый загрузчик номеров внешних документов по указанному классу этих документов в бэке.
     * 
     * @param mappedStubDocumentClass класс внешнего документа в бэке
     */
    public ExternalDocumentNumbersLoader(@NotNull Class<? extends StubDocument> mappedStubDocumentClass) {
        this.mappedStubDocumentClass = mappedStubDocumentClass;
    }

    @Override
    @SuppressWarnings("unchecked") // для Objects.requireNonNull(info.getDocumentNumberProperty());
    public Collection<String> loadDocumentNumbers(Date startDate, Date endDate) {
        // The type info is resolved on every call rather than once in the constructor, so the
        // resolver is looked up only when numbers are actually loaded.
        ExternalDocumentTypeInfo<?, ?> info = RestoServiceLocator.get(ExternalDocumentTypesResolver.class)
                .resolve(mappedStubDocumentClass);
        // TRUE_CRITERION adds no condition, so the period is the only filter. If the type info has
        // no number property, requireNonNull throws NullPointerException before any fetch runs.
        return HibernateUtil.fetchAll(info.getDocumentClass(), HibernateUtil.and(
                info.getDocumentDateProperty().betweenIncludingLower(startDate, endDate),
                RestrictionUtils.TRUE_CRITERION),
                Objects.requireNonNull(info.getDocumentNumberProperty()).typedValue());
    }

}
