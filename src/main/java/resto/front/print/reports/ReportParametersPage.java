/*
 * One page of parameters a user fills in before a front report is built: its caption and the names
 * of the parameters on it.
 */
package resto.front.print.reports;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class ReportParametersPage {

    @NotNull
    private String caption = "";

    @NotNull
    private List<String> parameters = new ArrayList<>();

    protected ReportParametersPage() {
    }
}
