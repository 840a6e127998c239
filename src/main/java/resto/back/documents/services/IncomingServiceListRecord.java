/*
 * List row of an incoming service document: the employee the sum is passed to, the date the
 * services start from, and whether the document was created automatically.
 */
package resto.back.documents.services;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class IncomingServiceListRecord extends BaseServiceListRecord {

    @DefaultNull
    @Nullable
    private User employeePassToAccount;
    @DefaultNull
    @Nullable
    private Date fromDate;
    private boolean automatic;

    @Nullable
    public User getEmployeePassToAccount() {
        return employeePassToAccount;
    }

    public void setEmployeePassToAccount(@Nullable User employeePassToAccount) {
        this.employeePassToAccount = employeePassToAccount;
    }

    @Nullable
    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(@Nullable Date fromDate) {
        this.fromDate = DateUtils.copyDate(fromDate);
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }
}
