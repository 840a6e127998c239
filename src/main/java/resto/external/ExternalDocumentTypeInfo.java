/*
 * Describes one kind of external document: its persistent document and item classes and the
 * properties that hold its number and date, so that generic code (numbering, look-ups) can
 * query documents of that kind.
 */
package resto.external;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.hibernate.ComparableProperty;

@DataClass
public interface ExternalDocumentTypeInfo<TDoc extends AbstractExternalDocument<?>, TDocItem extends AbstractExternalDocumentItem> {

    @NotNull
    Class<? extends TDoc> getDocumentClass();

    @NotNull
    Class<? extends TDocItem> getDocumentItemClass();

    /**
     * Свойство с номером документа; null, если у документа нет номера.
     */
    @Nullable
    ComparableProperty<String> getDocumentNumberProperty();

    @NotNull
    ComparableProperty<Date> getDocumentDateProperty();
}
