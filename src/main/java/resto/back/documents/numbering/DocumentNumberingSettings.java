/*
 * Stores, per corporation, restaurant or department and per document type, the template used to
 * number documents of that type. Constructing an instance assigns a fresh id and saves it at once,
 * and each setter wraps its assignment in updating() and update() so every change is persisted.
 * getDepartments turns the owner into the set of departments the setting covers, walking the
 * parent chain from every non-deleted department.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Loaded through the generic persisted-entity loader and cached as a root entity.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DocumentNumberingSettings extends PersistedEntity implements MultiDepartmentableEntity{

    /**
     * The owner is stored as a reference, so it can be a corporation, a restaurant or a
     * department; getDepartments branches on which one it is.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CorporatedEntity corporatedEntity;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentType documentType;

    /**
     * New records get this default template when no value is supplied.
     */
    @DefaultString("####")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String template;

    /**
     * Конструктор для Hibernate
     */
    protected DocumentNumberingSettings() {
    }

    /**
     *
     * @param corporatedEntity корпорация, ресторан или отдел ресторана
     * @param documentType тип документа
     * @param template шаблон нумератора
     */
    public DocumentNumberingSettings(@org.jetbrains.annotations.NotNull CorporatedEntity corporatedEntity, @org.jetbrains.annotations.NotNull DocumentType documentType, @org.jetbrains.annotations.NotNull String template) {
        // The id is generated before save() runs, so the record already has its identity when it
        // is persisted.
        super(Guid.next());
        this.corporatedEntity = corporatedEntity;
        this.documentType = documentType;
        this.template = template;
        save();
    }

    @org.jetbrains.annotations.NotNull
    public CorporatedEntity getCorporatedEntity() {
        return corporatedEntity;
    }

    public void setCorporatedEntity(@org.jetbrains.annotations.NotNull CorporatedEntity corporatedEntity) {
        // updating() is called before the field changes and update() after, which brackets the
        // change for persistence; keep that order when adding setters.
        updating();
        this.corporatedEntity = corporatedEntity;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@org.jetbrains.annotations.NotNull DocumentType documentType) {
        updating();
        this.documentType = documentType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getTemplate() {
        return template;
    }

    public void setTemplate(@org.jetbrains.annotations.NotNull String template) {
        updating();
        this.template = template;
        update();
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // A corporation-level setting returns null rather than a set, meaning it is not tied to
        // particular departments.
        if(corporatedEntity instanceof Corporation){
            return null;
        }else if (corporatedEntity instanceof DepartmentEntity){
            // A department-level setting covers exactly that one department.
            return Sets.newHashSet((DepartmentEntity)getCorporatedEntity());
        }else {
            //restaurant
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Set<DepartmentEntity> result = Sets.newHashSet();
            // Any other owner is treated as a restaurant: a department belongs to it if the owner
            // appears anywhere up its parent chain, so nested departments are found too.
            for(DepartmentEntity department : em.getAllNotDeletedCopy(DepartmentEntity.class)){
                CorporatedEntity dep = department.getParent();
                while (dep != null){
                    // Stops at the first match so a department is added once even if the walk
                    // could go on; the loop ends when getParent() returns null at the top.
                    if(corporatedEntity.equals(dep)){
                        result.add(department);
                        break;
                    }
                    dep = dep.getParent();
                }
            }
            return result;
        }
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        //Not needed
    }

    @Override
    protected String toStringOverride() {
        // Prints the base description followed by owner, type and template, e.g. "… ({owner,type}
        // -> "template")".
        return String.format("%s ({%s,%s} -> \"%s\")",
                super.toStringOverride(),
                getCorporatedEntity(), getDocumentType(),
                getTemplate());
    }
}
