/*
 * Wraps a list of per-employee attendance records for transfer. When it is built through the
 * public constructor on a non-chain edition, it also attaches the taxpayer number of the legal
 * entity taken from the corporated hierarchy.
 */
package resto.transfer.employees;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.JurPerson;
import resto.customization.EditionManager;
import resto.db.DataClass;

@DataClass
public class ExternalTimeSheet {

    private @NotNull @org.jetbrains.annotations.NotNull List<ExternalEmployeeAttendance> employees;

    private String inn;

    /**
     * Leaves both fields unset; only the public constructor fills the employee list and inn.
     */
    protected ExternalTimeSheet() {
    }

    public ExternalTimeSheet(@org.jetbrains.annotations.NotNull List<ExternalEmployeeAttendance> employees) {
        if (!EditionManager.INSTANCE.current().isChain()) {
            CorporatedHierarchy hierarchy = CorporationService.getRMSCorporatedHierarchy();
            JurPerson jurPerson = hierarchy.getJurPerson();
            // On a chain edition, or when the hierarchy has no legal entity, inn stays null.
            if (jurPerson != null) this.inn = jurPerson.getInn();
        }
        this.employees = employees;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalEmployeeAttendance> getEmployees() {
        return employees;
    }

    public void setEmployees( @org.jetbrains.annotations.NotNull List<ExternalEmployeeAttendance> employees) {
        this.employees = employees;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }
}
