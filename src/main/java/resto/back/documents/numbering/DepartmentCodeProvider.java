/*
 * Supplies the department-code element of a document number, taken from a department's id, and
 * reports whether the document's departments differ between two versions of it.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;

class DepartmentCodeProvider implements NumberElementValueProvider {

    @Override
    public @NotNull String getValue(
            @NotNull DocumentType documentType,
            @Nullable AbstractDocument<?> document
    ) {
        // The server instance is fetched in both modes but is only used outside chain mode.
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = dao.getServerInstance();

        DepartmentEntity department = null;
        // In chain mode the department comes from the document, and only when it lists exactly
        // one; no document, no departments or several departments all give an empty string.
        if (ServerInstance.isChain()) {
            if (document != null) {
                Collection<DepartmentEntity> departments = document.getDepartments();
                if (departments != null && departments.size() == 1) {
                    department = Iterables.getOnlyElement(departments);
                }
            }
        } else {
            department = serverInstance.getRmsDepartment();
        }
        // A missing department and a null department id both yield the empty string, never null.
        return department != null && department.getDepartmentId() != null ? department.getDepartmentId() : "";
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // Having no previous document always counts as a change; null department collections
        // compare as empty, and elementsEqual compares them in iteration order.
        return prevDoc == null || !Iterables.elementsEqual(
                prevDoc.getDepartments() != null ? prevDoc.getDepartments() : Collections.<DepartmentEntity>emptySet(),
                currentDoc.getDepartments() != null ? currentDoc.getDepartments() : Collections.<DepartmentEntity>emptySet()
        );
    }
}
