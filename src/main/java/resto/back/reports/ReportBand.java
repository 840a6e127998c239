/*
 * Describes a named group of report columns that has an optional text alignment and a visibility
 * flag; columns stay in insertion order and toString returns the name.
 */
package resto.back.reports;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.Exceptions;

@DataClass
public class ReportBand {
	/**
	 * Stays null until setAligment is called.
	 */
	private TextAligment aligment = null;
    private String name;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ReportColumn> columns;
    private boolean visible = true;

    protected ReportBand() {
    }

    /**
     * Only this constructor creates the column list; the protected one leaves it null.
     */
    public ReportBand(String name) {
        this.columns = new ArrayList<ReportColumn>();
        this.name = name;
    }

    /**
     * Returns the same column, so a caller can add it and keep it in one expression.
     */
    public ReportColumn addColumn(@org.jetbrains.annotations.NotNull ReportColumn column) {
        this.columns.add(column);
        return column;
    }

    public void removeColumn(@org.jetbrains.annotations.NotNull ReportColumn column) {
        // Removal goes through List.remove, which uses equals, and an absent column is an error
        // rather than a silent no-op.
        if (!this.columns.remove(column))
            throw Exceptions.illegalArgument("Column not found: %s", column);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

	/**
	 * @return the aligment
	 */
	public TextAligment getAligment() {
		return aligment;
	}

	/**
	 * @param aligment the aligment to set
	 */
	public void setAligment(TextAligment aligment) {
		this.aligment = aligment;
	}

    public boolean isVisible() {
        return visible;
    }

    /**
     * Устанавливаем видимость группы
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
