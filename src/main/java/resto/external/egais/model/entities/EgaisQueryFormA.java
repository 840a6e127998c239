/*
 * Holds a query document of type EGAIS_QUERY_FORM_A, built on the generic EgaisAbstractQuery with
 * EgaisQueryFormAItem rows and identified by an aRegId string. It adds the aRegId, the document
 * type and a caption to the parent. Both reprocess hooks have empty bodies here, so calling them
 * leaves the query unchanged.
 */
package resto.external.egais.model.entities;

import java.util.TreeMap;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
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
 * Cached as a root entity, with a clustered index on dateIncoming that orders rows by that column.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"dateIncoming"}, clustered = true)
})
public class EgaisQueryFormA extends EgaisAbstractQuery<EgaisQueryFormAItem> {

    @NotNull @org.jetbrains.annotations.NotNull private String aRegId;

    protected EgaisQueryFormA() {
        // hibernate
        super();
    }

    // A fresh, empty TreeMap is handed to the parent for every new query. aRegId is required and
    // is set after the parent constructor runs.
    public EgaisQueryFormA(
            @org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status, boolean isAutomatic,
            @org.jetbrains.annotations.NotNull String sourceRarId, @Nullable DepartmentEntity department,
            @org.jetbrains.annotations.NotNull EgaisApiVersion versionQuery, @org.jetbrains.annotations.NotNull String aRegId
    ) {
        super(id, status, isAutomatic, sourceRarId, department, versionQuery, new TreeMap<>());
        this.aRegId = aRegId;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_QUERY_FORM_A;
    }

    @Override
    public void reprocessLocal() {

    }

    @Override
    public void reprocessMarks() {

    }

    // Puts the localized name of the document type, a space, and the aRegId together, so two
    // form-A queries are told apart by aRegId.
    @org.jetbrains.annotations.NotNull
    @Override
    public String formatFullCaption() {
        return String.format("%s %s", LocalizationUtil.getEnumName(DocumentType.EGAIS_QUERY_FORM_A), getaRegId());
    }

    @org.jetbrains.annotations.NotNull
    public String getaRegId() {
        return aRegId;
    }

    public void setaRegId(@org.jetbrains.annotations.NotNull String aRegId) {
        this.aRegId = aRegId;
    }
}
