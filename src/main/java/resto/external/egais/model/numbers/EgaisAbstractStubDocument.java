/*
 * Base of the numbering stand-ins of EGAIS documents: a stub document of the back office that
 * carries only the type, number, date and department of an EGAIS document, so that the shared
 * document numbering and number validation can treat EGAIS documents like any other document.
 */
package resto.external.egais.model.numbers;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;

@DataClass
public abstract class EgaisAbstractStubDocument extends StubDocument {

    // for deserialization
    protected EgaisAbstractStubDocument() {
    }

    /**
     * Документ без подразделения нумеруется общей нумерацией.
     */
    protected EgaisAbstractStubDocument(@Nullable Guid departmentId) {
        if (departmentId != null) {
            DepartmentEntity department = RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, departmentId);
            setDepartments(Collections.singleton(department));
        }
    }
}
