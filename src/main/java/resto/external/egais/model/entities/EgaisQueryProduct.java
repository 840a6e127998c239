/*
 * Persists an EGAIS product query document whose rows are EgaisQueryProductItem entities. All
 * state (id, status, automatic flag, source RAR id, department, API version and the sorted
 * parameter map) goes unchanged to EgaisAbstractQuery, which owns it. This class only fixes the
 * document type, makes both reprocess hooks no-ops and builds a caption from the localized type
 * name and the parameters.
 */
package resto.external.egais.model.entities;

import java.util.SortedMap;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.localization.LocalizationUtil;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader=CachingHibernateEntityLoader.class)
@TableIndexes({
    // dateIncoming is not declared here; the indexed column comes from the base classes.
    @TableIndex(columnNames={"dateIncoming"}, clustered = true)
})
@SuppressWarnings("unused")
public class EgaisQueryProduct extends EgaisAbstractQuery<EgaisQueryProductItem> {

    // No-arg constructor for the persistence layer, which fills fields directly because access is
    // AccessType.FIELD.
    @ConstructorWithoutArgs(publicInSharp=true)
    protected EgaisQueryProduct() {
    }

    // A SortedMap keeps parameter keys in key order, so the same set of parameters always iterates
    // the same way whatever order they were added in.
    public EgaisQueryProduct(@NotNull Guid id,
                      @NotNull EgaisInternalDocumentStatus status,
                      boolean isAutomatic,
                      @NotNull String sourceRarId,
                      @Nullable DepartmentEntity department,
                      @NotNull EgaisApiVersion versionQuery,
                      @NotNull SortedMap<String, String> parameters) {
        super(id, status, isAutomatic, sourceRarId, department, versionQuery, parameters);
    }

    // A product query has nothing to derive locally, so both reprocess hooks do no work.
    @Override
    public void reprocessLocal() {
        // nothing
    }

    @Override
    public void reprocessMarks() {
        /// nothing
    }

    @Override
    @NotNull
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_QUERY_PRODUCT;
    }

    @Override
    @NotNull
    public String formatFullCaption() {
        // The result is the localized EGAIS_QUERY_PRODUCT name, one space, then the toString of
        // getParameters(); for a standard map holding a mapped to 1 that part reads {a=1}.
        return String.format("%s %s",
                LocalizationUtil.getEnumName(DocumentType.EGAIS_QUERY_PRODUCT), getParameters());
    }
}
