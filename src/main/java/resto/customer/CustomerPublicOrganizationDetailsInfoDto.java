/*
 * Codes of a customer organization that is a public authority, as clients exchange them: project
 * code and tender code.
 */
package resto.customer;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class CustomerPublicOrganizationDetailsInfoDto {

    @Nullable
    private String projectCode;
    @Nullable
    private String tenderCode;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomerPublicOrganizationDetailsInfoDto() {
    }

    public CustomerPublicOrganizationDetailsInfoDto(@Nullable String projectCode, @Nullable String tenderCode) {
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
}
