/*
 * Shared persistent base for internal documents whose items carry marks. Construction is passed
 * straight to EgaisAbstractInternalDocument. The only behaviour added is to expose the document's
 * single status as an untyped list.
 */
package resto.external.egais.model.markinfo;

import java.util.Collections;
import java.util.List;

import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;

@MappedSuperclass
public abstract class EgaisAbstractMarkDocument<TItem extends EgaisAbstractMarkDocumentItem> extends EgaisAbstractInternalDocument<TItem>
{
    protected EgaisAbstractMarkDocument()
    {
    }

    protected EgaisAbstractMarkDocument(@NotNull Guid id, boolean isAutomatic, @Nullable DepartmentEntity department,
                                        @NotNull EgaisInternalDocumentStatus status, @NotNull String sourceRarId)
    {
        super(id, isAutomatic, department, status, sourceRarId);
    }

    /**
     * Always returns a one-element list holding getStatus(); Collections.singletonList cannot be
     * resized, so callers must not add to or remove from it.
     */
    @Override
    @NotNull
    public List<Enum<?>> getStatusesUntyped()
    {
        return Collections.singletonList(getStatus());
    }
}
