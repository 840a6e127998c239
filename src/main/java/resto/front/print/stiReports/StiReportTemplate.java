/*
 * Persisted, root-cached entity holding one print template: its report type, the template text,
 * and the operation info for its creation and last change. The type is final and set only by the
 * constructors, while the text can be replaced through its setter. The created and modified info
 * start null until the report service stamps them on save. New instances get a fresh Guid, so
 * identity is separate from the type that lookups use.
 */
package resto.front.print.stiReports;

import javax.validation.constraints.NotNull;

import resto.caller.OperationInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Системная сущность, представляющая шаблон для печати отчета
 *
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class StiReportTemplate extends PersistedEntity{

    /**
     * Final, so a template can never change its report type; the service finds templates by this
     * value.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final StiReportType type;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String template;

    /**
     * Stays null until the service saves the first template of this type.
     */
    @DefaultNull
    private OperationInfo createdInfo;

    @DefaultNull
    private OperationInfo modifiedInfo;

    /**
     * Leaves both required fields null; the UnusedDeclaration suppression marks it as not called
     * directly from code.
     */
    @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
    protected StiReportTemplate() {
        super();
        type = null;
        template = null;
    }

    public StiReportTemplate(@org.jetbrains.annotations.NotNull StiReportType type,
            @org.jetbrains.annotations.NotNull String template) {
        super(Guid.next());
        this.type = type;
        this.template = template;
    }

    @org.jetbrains.annotations.NotNull
    public StiReportType getType() {
        return type;
    }

    @org.jetbrains.annotations.NotNull
    public String getTemplate() {
        return template;
    }

    /**
     * Replaces the text in place, the only required field that can change after construction.
     */
    public void setTemplate(@org.jetbrains.annotations.NotNull String template) {
        this.template = template;
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createdInfo) {
        this.createdInfo = createdInfo;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }
}
