/*
 * Holds the parameters of a search for external documents: the document class, a date period,
 * whether deleted records count, and an optional set of departments. Subclasses implement
 * loadDocuments and read these values through the getters to build their query. All values are set
 * in the single constructor, and no setter is shown, so a criteria object keeps the values it was
 * built with.
 */
package resto.external.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.external.AbstractExternalDocument;
import resto.external.AbstractExternalDocumentItem;
import resto.utils.DateUtils;

/**
 * Фильтр для поиска документов
 */
public abstract class AbstractExternalDocumentCriteria<
        TDocumentItem extends AbstractExternalDocumentItem, TDocument extends AbstractExternalDocument<TDocumentItem>> {

    /**
     * Тип документа
     */
    @NotNull
    private Class<TDocument> documentClass;

    /**
     * Начало периода
     */
    @NotNull
    private Date dateFrom;

    /**
     * Конец периода
     */
    @NotNull
    private Date dateTo;

    /**
     * Включить в фильтр удаленные записи
     */
    private boolean includeDeleted = false;

    /**
     * Отделения, фильтр по которым нужно применить в запросе
     */
    @Nullable
    private Collection<DepartmentEntity> departments;

    /**
     * The two dates go through DateUtils.copyDate. The departments collection is stored as the
     * caller's own reference and may be null.
     */
    protected AbstractExternalDocumentCriteria(@NotNull Class<TDocument> documentClass, @NotNull Date dateFrom,
                                               @NotNull Date dateTo, boolean includeDeleted,
                                               @Nullable Collection<DepartmentEntity> departments) {

        this.documentClass = documentClass;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        // This always overrides the false initializer on the field, because this is the only
        // constructor.
        this.includeDeleted = includeDeleted;
        this.departments = departments;
    }

    /**
     * Each subclass defines how the query is run. The result must be a list, never null, even when
     * nothing matches.
     */
    @NotNull
    public abstract List<TDocument> loadDocuments();

    @NotNull
    public Class<TDocument> getDocumentClass() {
        return documentClass;
    }

    @NotNull
    public Date getDateFrom() {
        // The stored Date object itself is returned, so a caller who mutates it changes this
        // filter's period.
        return dateFrom;
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    @Nullable
    public Collection<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public String toString() {
        // The text begins with a comma separator and carries no class name, so it reads as a
        // fragment to be appended after other text.
        return ", documentClass=" + documentClass +
                ", dateFrom=" + dateFrom +
                ", dateTo=" + dateTo +
                ", includeDeleted=" + includeDeleted +
                ", departments=" + departments;
    }
}
