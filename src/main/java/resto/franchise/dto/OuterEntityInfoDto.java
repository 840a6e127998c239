/*
 * Describes a store or department to the outside: its UUID, the simple class name of the source
 * entity, its name and its legal person as a JurPersonInfoDto. Each public constructor first runs
 * the protected Entity constructor for the id and type, then adds the name and legal person. For a
 * store, the legal person comes from the store's department.
 */
package resto.franchise.dto;

import com.google.common.base.MoreObjects;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;

@XmlAccessorType(XmlAccessType.FIELD)
public class OuterEntityInfoDto {
    @NotNull
    private UUID id;
    @Nullable
    private String name;
    @Nullable
    private JurPersonInfoDto jurPersonInfo;
    @Nullable
    private String outerEntityType;

    protected OuterEntityInfoDto() {
        id = null;
    }

    protected OuterEntityInfoDto(@NotNull Entity entity) {
        this.id = entity.getId().toUUID();
        // Taken from the runtime class, so a subclass of Store or DepartmentEntity yields its own
        // simple name.
        this.outerEntityType = entity.getClass().getSimpleName();
    }

    public OuterEntityInfoDto(@NotNull Store store) {
        // The cast selects the protected Entity constructor; without it, this(store) would resolve
        // to this same constructor.
        this((Entity) store);
        this.name = store.getName();
        this.jurPersonInfo = new JurPersonInfoDto(store.getDepartment().getJurPerson());
    }

    public OuterEntityInfoDto(@NotNull DepartmentEntity department) {
        this((Entity) department);
        this.name = department.getName();
        this.jurPersonInfo = new JurPersonInfoDto(department.getJurPerson());
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public JurPersonInfoDto getJurPersonInfo() {
        return jurPersonInfo;
    }

    @Nullable
    public String getOuterEntityType() {
        return outerEntityType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("jurPerson", jurPersonInfo)
                .add("outerEntityType", outerEntityType)
                .toString();
    }
}
