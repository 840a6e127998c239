/*
 * A document list record for menu change documents, holding the documents' departments, the date
 * up to which the menu stays in force, and a schedule name. Dates go through DateUtils.copyDate
 * both in the constructor and in the setter, and the department set is stored as passed.
 */
package resto.chain.menu;

import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class MenuChangeDocumentListRecord extends AbstractDocumentListRecord {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments;

    //определяет дату, до которой меню будет являться действующим
    @Nullable
    private Date dateTo;

    // имя расписания
    @Nullable
    private String scheduleName;

    /**
     * Leaves departments null until setDepartments is called, despite the not-null annotations.
     */
    protected MenuChangeDocumentListRecord() {
    }

    public MenuChangeDocumentListRecord(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, @Nullable Date dateTo, @Nullable String scheduleName) {
        // The set is stored as passed, so later changes to the caller's set are seen by this
        // record.
        this.departments = departments;
        // The constructor and setDateTo both pass the date through DateUtils.copyDate, while
        // getDateTo returns the stored object.
        this.dateTo = DateUtils.copyDate(dateTo);
        this.scheduleName = scheduleName;
    }

    public @org.jetbrains.annotations.NotNull Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public @Nullable String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(@Nullable String scheduleName) {
        this.scheduleName = scheduleName;
    }
}
