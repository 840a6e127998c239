/*
 * Mapped base for EGAIS query documents that adds an API version and a string parameter map to the
 * internal document. It passes the id, automatic flag, department, status and source RAR id
 * straight to the base. The constructor and setParameters both store the parameters as a new
 * TreeMap copy, so they iterate in key order and are saved as XML through a custom Hibernate type.
 * Subclasses supply formatFullCaption, and the single internal status is reported as the status
 * list.
 */
package resto.external.egais.model.entities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;

/**
 * Базовый класс документов-запросов ЕГАИС с версией и параметрами запроса.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class EgaisAbstractQuery<TItem extends EgaisAbstractDocumentItem> extends EgaisAbstractInternalDocument<TItem> {

    /**
     * Stored by enum name in a column of at most 10 characters, so a longer constant name would
     * not fit.
     */
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisApiVersion versionQuery;

    @NotNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisAbstractQuery"),
                    @Parameter(name = "fieldName", value = "parameters")
            }
    )
    @org.jetbrains.annotations.NotNull
    private TreeMap<String, String> parameters;

    /**
     * Both stay null until the persistence layer loads the fields.
     */
    protected EgaisAbstractQuery() {
        versionQuery = null;
        parameters = null;
    }

    protected EgaisAbstractQuery(@org.jetbrains.annotations.NotNull Guid id,
                                 @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
                                 boolean automatic,
                                 @org.jetbrains.annotations.NotNull String sourceRarId,
                                 @Nullable DepartmentEntity localRestaurantDepartment,
                                 @org.jetbrains.annotations.NotNull EgaisApiVersion versionQuery,
                                 @org.jetbrains.annotations.NotNull Map<String, String> parameters) {
        super(id, automatic, localRestaurantDepartment, status, sourceRarId);

        this.versionQuery = versionQuery;
        // Because of the copy, later changes to the caller's map do not reach this document; a
        // null map is not accepted, since the TreeMap copy constructor throws on null.
        this.parameters = new TreeMap<String, String>(parameters);
    }

    // полная подпись, описывающая документ
    @org.jetbrains.annotations.NotNull
    public abstract String formatFullCaption();

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // The explicit type argument makes the result a List<Enum<?>> instead of a list of the
        // concrete status type.
        return Collections.<Enum<?>>singletonList(getStatus());
    }

    @org.jetbrains.annotations.NotNull
    public EgaisApiVersion getVersionQuery() {
        return versionQuery;
    }

    public void setVersionQuery(@org.jetbrains.annotations.NotNull EgaisApiVersion versionQuery) {
        updating();
        this.versionQuery = versionQuery;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public SortedMap<String, String> getParameters() {
        // Returns the stored map itself, not a copy, sorted by key.
        return parameters;
    }

    public void setParameters(@org.jetbrains.annotations.NotNull Map<String, String> parameters) {
        updating();
        // Replaces the map rather than merging into it: keys absent from the new map are dropped.
        this.parameters = new TreeMap<String, String>(parameters);
        update();
    }

}
