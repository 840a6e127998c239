/*
 * Persists an EGAIS organization query document whose result rows are EgaisQueryOrganizationItem
 * entities. EgaisAbstractQuery stores the id, status, automatic flag, source RAR id, department,
 * API version and sorted parameter map. This class adds one enum column that records which kind of
 * organization query it is. The type getter and the caption both name the organization-query
 * document, but through two different enums, EgaisDocumentTypes and DocumentType.
 */
package resto.external.egais.model.entities;

import java.util.SortedMap;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.localization.LocalizationUtil;

/**
 * Класс документа запроса организаций
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // Uses the same clustered dateIncoming index as EgaisQueryNotAnsweredInvoices. The column
        // is not declared in this class.
        @TableIndex(columnNames = "dateIncoming", clustered = true)
})
public class EgaisQueryOrganization extends EgaisAbstractQuery<EgaisQueryOrganizationItem> {

    /**
     * Тип запроса организации
     */
    @NotNull
    @Column(length = 20)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisQueryOrganizationType queryOrganizationType;

    /**
     * Конструктор для Hibernate.
     *
     */
    protected EgaisQueryOrganization() {
        // This constructor is only for Hibernate. queryOrganizationType stays null until the row
        // is loaded, so the not-null getter returns null before then.
        queryOrganizationType = null;
    }

    public EgaisQueryOrganization(@org.jetbrains.annotations.NotNull final Guid id,
                                  @org.jetbrains.annotations.NotNull final EgaisQueryOrganizationType queryOrganizationType,
                                  @org.jetbrains.annotations.NotNull final EgaisInternalDocumentStatus status,
                                  final boolean isAutomatic,
                                  @org.jetbrains.annotations.NotNull final String sourceRarId,
                                  @Nullable final DepartmentEntity department,
                                  @org.jetbrains.annotations.NotNull final EgaisApiVersion versionQuery,
                                  @org.jetbrains.annotations.NotNull final SortedMap<String, String> parameters) {
        // This constructor takes its arguments in a different order from the base: status comes
        // before isAutomatic, and department after sourceRarId. Keep the positions straight when
        // adding parameters.
        super(id, status, isAutomatic, sourceRarId, department, versionQuery, parameters);
        // The query type is stored by constant name (EnumType.STRING) in a column of at most 20
        // characters. Renaming a constant stops it matching values already stored, and a constant
        // name longer than 20 characters would not fit.
        this.queryOrganizationType = queryOrganizationType;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public String formatFullCaption() {
        // The caption is the localized name of DocumentType.EGAIS_QUERY_ORGANIZATION, then one
        // space, then the string form of getParameters().
        return String.format("%s %s", LocalizationUtil.getEnumName(DocumentType.EGAIS_QUERY_ORGANIZATION), getParameters());
    }

    @Override
    public void reprocessLocal() { // do nothing
    }

    @Override
    public void reprocessMarks() { // do nothing
    }

    @org.jetbrains.annotations.NotNull
    public EgaisQueryOrganizationType getQueryOrganizationType() {
        return queryOrganizationType;
    }

    public void setQueryOrganizationType(@org.jetbrains.annotations.NotNull EgaisQueryOrganizationType queryOrganizationType) {
        this.queryOrganizationType = queryOrganizationType;
    }
}
