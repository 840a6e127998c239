/*
 * A document with no items whose save, merge and delete operations do nothing. A new instance gets
 * the current date as its incoming date, a fresh id and an empty number. saveNumber is the one
 * operation with an effect. For a document that is not deleted and has a non-empty number, it
 * registers the number with DocumentNumberManager if that number is not already used for the
 * document's type and year.
 */
package resto.back.documents.stub;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

@DataClass
public abstract class StubDocument extends AbstractDocument<StubDocumentItem> {
    /**
     * Stays null until setDepartments is called, and getDepartments then returns null.
     */
    protected Set<DepartmentEntity> departments = null;

    protected StubDocument() {
        super();
        this.dateIncoming = new Date();
        this.setId(Guid.next());

        // Documents without a number keep an empty string instead of null
        this.documentNumber = "";
    }

    /**
     * Items are dropped, so getModifiableItems below always returns an empty list.
     */
    @Override
    public void addItem(@NotNull StubDocumentItem item) {
    }

    @Override
    public List<StubDocumentItem> getModifiableItems() {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(Collection<DepartmentEntity> departments) {
        this.departments = CollectionsUtil.toSet(departments);
    }

    /**
     * This and the next two persistence methods do nothing.
     */
    @Override
    public void mergeSaveOrUpdate() {
    }

    @Override
    public void merge() {
    }

    @Override
    public void delete() {
    }

    public void saveNumber() {
        // Deleted documents and documents with an empty number are skipped. This includes new
        // ones, whose constructor sets the number to an empty string.
        if (getStatus() != DocumentStatus.DELETED &&
                !Strings.isNullOrEmpty(getDocumentNumber())) {
            DocumentNumberManager numberManager =
                    RestoServiceLocator.get(DocumentNumberManager.class);
            // The isUsed check keeps a number that is already taken for this type and year from
            // being registered a second time.
            if (!numberManager.isUsed(getType(), DocumentNumberManager.documentYear(this), getDocumentNumber())) {
                numberManager.registerStubDocument(this);
            }
        }
    }
}
