/*
 * A persisted, root-cached entity that groups departments under one connection. It also records
 * representative supplier users, a single representative user, and outer and registered flags. It
 * can be serialized to XML and JSON. Setters for updatable state wrap each change between the
 * inherited updating() and update() calls. Department ids are exposed to JSON through a derived
 * list.
 */
package resto.franchise;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.utils.collect.CollectionsUtil;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ConnectionGroup extends PersistedEntity {

    @Updatable
    private String name;

    @Updatable
    @ConverterProperties(
            createField = false,
            createGetter = false,
            createSetter = false,
            createConstructorArg = false
    )
    @XmlID
    private Guid connectionId;

    @Updatable
    private Set<DepartmentEntity> departments;

    @Updatable
    @DefaultNull
    @Nullable
    private Set<User> representativeSuppliers;

    @Updatable
    @DefaultNull
    @Nullable
    private User representativeUser;

    @Updatable
    @DefaultBool(false)
    private boolean outer;

    @Updatable
    @DefaultBool(true)
    private boolean registered = true;

    /**
     * Leaves departments and connectionId null, so they must be set before getDepartmentsIds or
     * any use that relies on them.
     */
    public ConnectionGroup() {
    }

    public ConnectionGroup(Guid id, String name) {
        super(id);
        this.name = name;
    }

    /**
     * Maps each department to its id in set iteration order. Two departments give two ids, and a
     * null departments set throws NullPointerException.
     */
    @JsonProperty
    public List<Guid> getDepartmentsIds() {
        return departments.stream().map(Entity::getId).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        updating();
        this.name = name;
        update();
    }

    public Guid getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(@NotNull Guid connectionId) {
        // updating() runs before the assignment and update() after it. Keep new assignments
        // between the two, as the other setters do.
        updating();
        this.connectionId = connectionId;
        update();
    }

    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        this.departments = departments;
        update();
    }

    @Nullable
    public Set<User> getRepresentativeSuppliers() {
        return representativeSuppliers;
    }

    public void setRepresentativeSuppliers(@Nullable Set<User> representativeSuppliers) {
        updating();
        this.representativeSuppliers = representativeSuppliers;
        update();
    }

    /**
     * Creates the set lazily on first add. It returns false for a supplier already present, yet
     * updating()/update() still run in that case.
     */
    public boolean addRepresentativeSupplier(@NotNull User supplier) {
        updating();
        if (representativeSuppliers == null) representativeSuppliers = Sets.newHashSet();
        boolean result = representativeSuppliers.add(supplier);
        update();
        return result;
    }

    @Nullable
    public User getRepresentativeUser() {
        return representativeUser;
    }

    public void setRepresentativeUser(@Nullable User representativeUser) {
        updating();
        this.representativeUser = representativeUser;
        update();
    }

    public boolean isOuter() {
        return outer;
    }

    public void setOuter(boolean outer) {
        updating();
        this.outer = outer;
        update();
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        updating();
        this.registered = registered;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Produces, for example, "<base text> {connectionId = <id>, departments.size = 3}". It
        // logs the department count rather than listing each department.
        return String.format("%s {connectionId = %s, departments.size = %d}",
                super.toStringOverride(),
                connectionId,
                CollectionsUtil.tryGetSize(departments));
    }
}
