/*
 * Captures a department together with the jur person and corporation above it. newInstanceFor
 * walks the parent chain from the department upward, records every JurPerson and Corporation it
 * meets, and fails if either kind is absent. The fields are final, so an instance never changes
 * after construction.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.Exceptions;

@DataClass
public class CorporatedHierarchy {
    @DefaultNull
    private final Corporation corporation;
    @DefaultNull
    private final JurPerson jurPerson;
    @DefaultNull
    private final DepartmentEntity department;

    protected CorporatedHierarchy() {
        // Leaves all three fields null, as their DefaultNull markings allow.
        this(null, null, null);
    }

    public CorporatedHierarchy(Corporation corporation, JurPerson jurPerson, DepartmentEntity department) {
        this.corporation = corporation;
        this.jurPerson = jurPerson;
        this.department = department;
    }

    public Corporation getCorporation() {
        return corporation;
    }

    public JurPerson getJurPerson() {
        return jurPerson;
    }

    public DepartmentEntity getDepartment() {
        return this.department;
    }

    public static CorporatedHierarchy newInstanceFor(@NotNull DepartmentEntity department) {
        Corporation corporation = null;
        JurPerson jurPerson = null;

        // The walk includes the department itself, not just its ancestors.
        CorporatedEntity entity = department;
        while(true) {
            if (entity == null) {
                break;
            }
            // Later matches overwrite earlier ones, and the walk goes upward, so the topmost match
            // of each kind is kept. For a department under jur person A under jur person B,
            // jurPerson ends as B.
            if (entity instanceof JurPerson) {
                jurPerson = (JurPerson)entity;
            } else if (entity instanceof Corporation) {
                corporation = (Corporation)entity;
            }
            // getParent already returns a CorporatedEntity, so the instanceof test only turns a
            // null parent into null, which ends the loop.
            entity = entity.getParent() instanceof CorporatedEntity ? (CorporatedEntity)entity.getParent() : null;
        }

        // A jur person is checked first, so a department missing both reports only the missing
        // JurPerson.
        if (jurPerson == null) {
            throw Exceptions.illegalState("JurPerson for department not found: %s", department);
        }
        if (corporation == null) {
            throw Exceptions.illegalState("Corporation for department not found: %s", department);
        }
        return new CorporatedHierarchy(corporation, jurPerson, department);
    }
}
