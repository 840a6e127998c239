/*
 * Codes of a customer organization that is a public authority: the project code and the tender
 * code used in its purchase documents. Embedded in the organization details.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Field access: Hibernate maps the two fields directly; they are set only by the constructor or by
 * Hibernate.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CustomerPublicOrganizationDetailsInfo {

    @Nullable
    private String projectCode;
    @Nullable
    private String tenderCode;

    @ConstructorWithoutArgs
    protected CustomerPublicOrganizationDetailsInfo() {
    }

    /**
     * Either code may be null; neither is checked.
     */
    public CustomerPublicOrganizationDetailsInfo(@Nullable String projectCode, @Nullable String tenderCode) {
        this.projectCode = projectCode;
        this.tenderCode = tenderCode;
    }

    @Nullable
    public String getProjectCode() {
        return projectCode;
    }

    @Nullable
    public String getTenderCode() {
        return tenderCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomerPublicOrganizationDetailsInfo)) {
            return false;
        }
        CustomerPublicOrganizationDetailsInfo that = (CustomerPublicOrganizationDetailsInfo) o;
        // Equal when both codes match, null matching only null.
        return Objects.equals(projectCode, that.projectCode) && Objects.equals(tenderCode, that.tenderCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same two codes that equals compares, so equal instances share a hash.
        return Objects.hash(projectCode, tenderCode);
    }

    @Override
    public String toString() {
        // String concatenation prints a null code as the word null: project "P1" with no tender
        // gives "project P1, tender null".
        return "project " + projectCode + ", tender " + tenderCode;
    }
}
