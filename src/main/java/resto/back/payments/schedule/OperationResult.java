/*
 * Holds the outcome of processing one item: the item itself, the error and warning messages
 * gathered along the way, and an optional result value. A caller builds it around the item, with
 * or without a result. It then appends messages through addError and addWarning. Readers check
 * isHasErrors, isHasWarnings and isHasResults before reading getResult. Whether a result exists is
 * decided by the hasResults flag, not by a null check on result.
 */
package resto.back.payments.schedule;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class OperationResult<TItem, TResult> {
	
	@NotNull
	private TItem item;
	
	@NotNull
	private List<String> errors;

	@NotNull
	private List<String> warnings;

	/**
	 * Becomes true only through the constructor that takes a result or through setResult, and
	 * nothing resets it to false.
	 */
	private boolean hasResults;

	@Nullable
	private TResult result;

    @ConstructorWithoutArgs
    protected OperationResult() {
        // Leaves both message lists null, so addError, addWarning, the isHas checks and toString
        // work only after these fields have been populated.
        item = null;
        errors = null;
	    warnings = null;
		hasResults = false;
    }
    
	public OperationResult(@NotNull TItem item) {
		this.item = item;
		errors = new ArrayList<>();
		warnings = new ArrayList<>();
		hasResults = false;
	}
	
	public OperationResult(@NotNull TItem item, @NotNull TResult result) {
		this.item = item;
		errors = new ArrayList<>();
		warnings = new ArrayList<>();
		this.result = result;
		hasResults = true;
	}

	public void addError(@NotNull String error) {
		this.errors.add(error);
	}

	public boolean isHasErrors() {
		return errors.size() > 0;
	}
	
	public void addWarning(@NotNull String warning) {
		this.warnings.add(warning);
	}

	public boolean isHasWarnings() {
		return warnings.size() > 0;
	}

	public void setResult(@NotNull TResult result) {
		this.result = result;
		hasResults = true;
	}

	@NotNull
	public TItem getItem() {
		return item;
	}

	public boolean isHasResults() {
		return hasResults;
	}

	@Nullable
	public TResult getResult() {
		return result;
	}
	
	@NotNull
	public List<String> getErrors() {
		// Returns the live list rather than a copy, so additions made through it change what
		// isHasErrors reports.
		return errors;
	}

	@NotNull
	public List<String> getWarnings() {
		return warnings;
	}

	@Override
	public String toString() {
		// For an object with one error, no warnings and no result this yields "OperationResult{has
		// errors has no warnings <item> no result}", where the item is rendered by its own
		// toString.
		return String.format(
				"%s{%s %s %s %s}", getClass().getSimpleName(), isHasErrors() ? "has errors" : "has no errors",
				isHasWarnings() ? "has warnings" : "has no warnings", getItem(),
				getResult() == null ? "no result" : getResult());
	}
}
