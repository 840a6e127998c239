/*
 * Records whether a delivery has a problem and gathers the problem descriptions into one text.
 * appendProblem raises the flag and merges new text newest first, skips text already present, and
 * caps the result at 1000 characters. The setters overwrite either value directly and bypass that
 * logic.
 */
package resto.frontDelivery.dto.order;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class DeliveryProblemDto {

    private boolean hasProblem;

    @DefaultNull
    @Nullable
    private String problem = null;

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    protected DeliveryProblemDto() { }

    /**
     * hasProblem is assigned after appending, so it overrides the true that appendProblem sets.
     * For example, ("late", false) stores "late" with the flag false.
     */
    public DeliveryProblemDto(@Nullable String problem, boolean hasProblem) {
        if (problem != null) {
            appendProblem(problem);
        }
        this.hasProblem = hasProblem;
    }

    public boolean hasProblem() {
        return hasProblem;
    }

    @Nullable
    public String getProblem() {
        return problem;
    }

    public void setProblem(@Nullable String problem) {
        this.problem = problem;
    }

    public void setHasProblem(boolean hasProblem) {
        this.hasProblem = hasProblem;
    }

    public void appendProblem(@NotNull String problemText) {
        hasProblem = true;

        // Null or empty text is replaced outright. A new text that already appears as a substring
        // is not added again, so appending "late" to "very late" changes nothing.
        if (StringUtils.isEmpty(problem)) {
            problem = problemText;
        } else if (!problem.contains(problemText)) {
            problem = String.format("%s \n %s", problemText, problem);
        }

        // keep the text within 1000 characters
        if (problem != null && problem.length() > 1000) {
            problem = problem.substring(0, 997) + "...";
        }
    }
}
