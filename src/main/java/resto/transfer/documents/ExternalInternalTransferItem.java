/*
 * Converts one internal transfer line into its external item. Product, amount and container, plus
 * the transfer's destination store, go through inherited setters. The source store's code and
 * name, its department's id and name, and the legal entity found through the corporate hierarchy
 * are copied into the "From" fields. The getters and setters only expose those six fields.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InternalTransferItem;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.db.DataClass;

@DataClass
public class ExternalInternalTransferItem extends ExternalProductDocumentItem {
    private String storeFromCode;
    private String storeFromName;
    private String jurPersonINNFrom;
    private String jurPersonNameFrom;
    private String departmentIdFrom;
    private String departmentNameFrom;

    @NotNull
    public static ExternalInternalTransferItem toExternal(@NotNull final InternalTransferItem item){
        final ExternalInternalTransferItem extDocumentItem = new ExternalInternalTransferItem();
        extDocumentItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        // The item's own store is the destination; the source side is described only by the "From"
        // fields below.
        extDocumentItem.setStore(item.getTransfer().getStoreTo());

        // A transfer without a source store leaves all six "From" fields null.
        if (item.getTransfer().getStoreFrom() != null){
            final Store storeFrom = item.getTransfer().getStoreFrom();
            extDocumentItem.storeFromCode = storeFrom.getCode();
            extDocumentItem.storeFromName = storeFrom.getName();

            final DepartmentEntity department = storeFrom.getDepartment();

            extDocumentItem.departmentIdFrom = department.getDepartmentId();
            extDocumentItem.departmentNameFrom = department.getName();

            // The legal entity is resolved from the source department through CorporatedHierarchy;
            // when none is found, the INN and name stay null while the department fields are still
            // filled.
            final JurPerson jurPerson = CorporatedHierarchy.newInstanceFor(department).getJurPerson();
            if (jurPerson !=  null) {
                extDocumentItem.jurPersonNameFrom = jurPerson.getName();
                extDocumentItem.jurPersonINNFrom = jurPerson.getInn();
            }
        }

        return extDocumentItem;
    }

    public String getStoreFromCode() {
        return storeFromCode;
    }

    public void setStoreFromCode(String storeFromCode) {
        this.storeFromCode = storeFromCode;
    }

    public String getStoreFromName() {
        return storeFromName;
    }

    public void setStoreFromName(String storeFromName) {
        this.storeFromName = storeFromName;
    }

    public String getJurPersonINNFrom() {
        return jurPersonINNFrom;
    }

    public void setJurPersonINNFrom(String jurPersonINNFrom) {
        this.jurPersonINNFrom = jurPersonINNFrom;
    }

    public String getJurPersonNameFrom() {
        return jurPersonNameFrom;
    }

    public void setJurPersonNameFrom(String jurPersonNameFrom) {
        this.jurPersonNameFrom = jurPersonNameFrom;
    }

    public String getDepartmentIdFrom() {
        return departmentIdFrom;
    }

    public void setDepartmentIdFrom(String departmentIdFrom) {
        this.departmentIdFrom = departmentIdFrom;
    }

    public String getDepartmentNameFrom() {
        return departmentNameFrom;
    }

    public void setDepartmentNameFrom(String departmentNameFrom) {
        this.departmentNameFrom = departmentNameFrom;
    }
}
