/*
 * Holds a table whose cells are stored per column: each column maps to a list of values, and a
 * row's cell sits in that list at the index recorded for the row in rowToIndex. Rows and columns
 * must first be registered with addRow and addColumn; set, addValue and the typed getters throw
 * for an unknown row or column. Value lists grow lazily and are padded with nulls, so a cell never
 * written reads as null. All typed setters and getters go through setValue and getValue, and each
 * getter casts the stored object to the type it asks for.
 */
package resto.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;

@DataClass
public class DataSet extends Entity {

	/**
	 * Display order of the columns; it is independent of the data map, which is what actually
	 * holds the values.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<DataSetColumn> columns;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<DataSetRow> rows;
	
	/**
	 * Maps each row to the slot its values occupy in every column list; lookups rely on DataSetRow
	 * equals and hashCode.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<DataSetRow, Integer> rowToIndex;

	/**
	 * Per-column value lists indexed by the row's slot from rowToIndex, not by the row's position
	 * in rows; a list may be shorter than the number of rows.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<DataSetColumn, List<Object>> data;
	
	/**
	 * Leaves all four collections null, so any method called before they are filled throws
	 * NullPointerException.
	 */
	protected DataSet() {
	}
	
	public DataSet(final Guid id) {
		super(id);
		this.columns = new ArrayList<DataSetColumn>();
		this.rows = new ArrayList<DataSetRow>();
		this.rowToIndex = new HashMap<DataSetRow, Integer>();
		this.data = new HashMap<DataSetColumn, List<Object>>();
	}
	
	public <T extends DataSetColumn> T addColumn(@org.jetbrains.annotations.NotNull final T column, int index) {

		// Duplicates are detected through the data map's keys, so two columns that are equal by
		// equals count as the same column.
		if (data.containsKey(column)) {
			throw Exceptions.illegalArgument("Column already added: %s", column);
		}

		// The index follows List.add rules (0 to size, else IndexOutOfBoundsException); the new
		// column starts with an empty list, so every existing row reads null in it.
		columns.add(index, column);
		data.put(column, new ArrayList<Object>());

		return column;
	}

	/** Добавляет колонку в конец таблицы */
	@org.jetbrains.annotations.NotNull
	public <T extends DataSetColumn> T addColumn(@org.jetbrains.annotations.NotNull final T column) {

		final DataSetColumn result = addColumn(column, columns.size());

		// The unchecked cast is sound because the overload returns the very object passed in.
		return (T)result;
	}

	/**
	 * Добавляет строку в конец таблицы
	 * Добавлять новые строки можно только в конец таблицы. Вставлять строку в произвольное место запрещено 
	 */
	@org.jetbrains.annotations.NotNull
	public <T extends DataSetRow> T addRow(@org.jetbrains.annotations.NotNull final T row) {

		final DataSetRow result = addRow(row, rows.size());

		return (T)result;
	}
	
	/**
	 * Добавлять новые строки можно только в конец таблицы. Вставлять строку в произвольное место запрещено 
	 */
	public <T extends DataSetRow> T addRow(@org.jetbrains.annotations.NotNull final T row, int index) {

		if (rowToIndex.containsKey(row)) {
			throw Exceptions.illegalArgument("Row already added: %s", row);
		}

		rows.add(index, row);
		// The slot recorded is always the last position, whatever index was given; it matches the
		// row's place only when index equals rows.size(), as the appending overload guarantees.
		rowToIndex.put(row,	rows.size() - 1);

		return row;
	}

	public void removeColumn(@org.jetbrains.annotations.NotNull final DataSetColumn column) {

		if (columns.remove(column) == false) {
			throw Exceptions.illegalArgument("Column not found: %s", column);
		}

		data.remove(column);
	}

	public void removeRow(@org.jetbrains.annotations.NotNull final DataSetRow row) {

		if (rowToIndex.containsKey(row) == false) {
			throw Exceptions.illegalArgument("Row not found: %s", row);
		}

		int rowIndex = rowToIndex.remove(row);
		
		rows.remove(row);

		for (final List<Object> values : data.values()) {
			if (rowIndex < values.size()) {
				values.remove(rowIndex);
			}
		}

		for (final Map.Entry<DataSetRow, Integer> entry : rowToIndex.entrySet()) {
			if (entry.getValue() > rowIndex) {
				entry.setValue(entry.getValue() - 1);
			}
		}
	}

	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final String value) {

		setValue(row, column, value);
	}
	
	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final Guid value) {

		setValue(row, column, value);
	}

	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final BigDecimal value) {

		setValue(row, column, value);
	}
	
	/** Увеличивает значение dataSet[row,column] на value */
	public void addValue(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @org.jetbrains.annotations.NotNull final BigDecimal value) {

		BigDecimal currentValue = getBigDecimal(row, column);
		
		// A missing value counts as zero: a cell holding 2.50 plus 1.25 becomes 3.75, and an empty
		// cell plus 1.25 becomes 1.25.
		currentValue = currentValue != null ? currentValue.add(value) : value;
		
		setValue(row, column, currentValue);
	}
	
	/** Увеличивает значение dataSet[row,column] на value */
	public void addValue(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, int value) {

		// getInteger casts the cell, so a cell holding a BigDecimal throws ClassCastException
		// here; an empty cell plus 3 gives 3, and a cell holding 4 plus 3 gives 7.
		Integer currentValue = getInteger(row, column);
	
		currentValue = currentValue != null ? currentValue + value : value;
		
		setValue(row, column, currentValue);
	}

	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final Date value) {

		setValue(row, column, value);
	}

	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, final int value) {

		setValue(row, column, value);
	}
	
	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final DayTime value) {

		setValue(row, column, value);
	}
	
	public void set(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final DateInfo value) {

		setValue(row, column, value);
	}
	
	@Nullable
	public String getString(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		// Like every typed getter, this casts the stored object: null passes through, and a value
		// of another type throws ClassCastException.
		return (String)getValue(row, column);
	}
	
	@Nullable
	public Guid getGuid(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (Guid)getValue(row, column);
	}

	@Nullable
	public BigDecimal getBigDecimal(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (BigDecimal)getValue(row, column);
	}
	
	/**
	 * Возвращает null, если значение не установлено, установлено в null или не может быть прочитано
	 * (строка или колонка отсутствует, значение не BigDecimal).
	 */
	@Nullable
	public BigDecimal getNullableBigDecimal(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		// Any Exception from the lookup or the cast, such as an unknown row or a String in the
		// cell, becomes null, so callers cannot tell a bad cell from an empty one.
		try {
			return (BigDecimal)getValue(row, column);
		}
		catch (final Exception e) {
			return null;
		}
	}

	@Nullable
	public Date getDate(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (Date)getValue(row, column);
	}
	
	@Nullable
	public DayTime getDayTime(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (DayTime)getValue(row, column);
	}
	
	@Nullable
	public DateInfo getDateInfo(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (DateInfo)getValue(row, column);
	}
	
	@Nullable
	public Integer getInteger(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		return (Integer)getValue(row, column);
	}

	public void setValue(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column, @Nullable final Object value) {
		
		if (rowToIndex.containsKey(row) == false) {
			throw Exceptions.illegalArgument("Row not found: %s", row);
		}

		if (data.containsKey(column) == false) {
			throw Exceptions.illegalArgument("Column not found: %s", column);
		}
		
		final Integer rowIndex = rowToIndex.get(row);
		final List<Object> values = data.get(column);

		// Pads with nulls up to the target slot: with rowIndex 3 and a list of size 1, three nulls
		// are added (slots 1 to 3) before slot 3 is overwritten.
		while (values.size() <= rowIndex) {
			values.add(null);
		}

		values.set(rowIndex, value);
	}

	@Nullable
	public Object getValue(@org.jetbrains.annotations.NotNull final DataSetRow row, @org.jetbrains.annotations.NotNull final DataSetColumn column) {

		if (rowToIndex.containsKey(row) == false) {
			throw Exceptions.illegalArgument("Row not found: %s", row);
		}

		if (data.containsKey(column) == false) {
			throw Exceptions.illegalArgument("Column not found: %s", column);
		}

		final Integer rowIndex = rowToIndex.get(row);
		final List<Object> values = data.get(column);

		// Slots past the end of the list were never written, so they read as null instead of
		// throwing.
		return (rowIndex < values.size()) ? values.get(rowIndex) : null;
	}

	public List<DataSetColumn> getColumns() {
		// These are read-only views over the live lists: callers cannot modify them but do see
		// later additions, removals and sorts.
		return Collections.unmodifiableList(columns);
	}

	public List<DataSetRow> getRows() {
		return Collections.unmodifiableList(rows);
	}

	public void sortRows(Comparator<? super DataSetRow> comparator) {

		// Only the order of the rows list changes; rowToIndex keeps each row's slot, so cell
		// values stay with their row object.
		Collections.sort(rows, comparator);
	}

	public int indexOf(DataSetColumn column) {

		// This is a linear scan by equals that returns -1 when the column is absent.
		return columns.indexOf(column);
	}

	public int indexOf(DataSetRow row) {

		// This returns the row's storage slot, which after sortRows can differ from its position
		// in getRows; unknown rows give -1.
		return rowToIndex.containsKey(row) ? rowToIndex.get(row) : -1;
	}

	public void clearRows() {

		// Each column keeps its place but gets a fresh empty list, so columns survive while every
		// old value is dropped.
		for (final DataSetColumn column : columns) {
			data.put(column, new ArrayList<Object>());
		}

		rows.clear();
		rowToIndex.clear();
	}

	public void clear() {

		columns.clear();
		rows.clear();
		rowToIndex.clear();
		data.clear();
	}

	public boolean isEmpty(final DataSetRow row, final DataSetColumn column) {
		
		// The answer comes from membership alone: it is true when the row or the column is not
		// registered, and a registered cell holding null gives false.
		return !rows.contains(row) || !columns.contains(column);
	}
	
	public void addValueToCell(final DataSetRow row, final DataSetColumn column, BigDecimal value) {
		
		// A null increment is a no-op here, whereas addValue takes a non-null BigDecimal.
		if (value == null) {
			return;
		}
		
		BigDecimal oldValue = getBigDecimal(row, column);
		
		set(row, column, (oldValue != null ? oldValue.add(value) : value));
	}
	
	public void negateCell(final DataSetRow row, final DataSetColumn column) {

		BigDecimal value = getBigDecimal(row, column);
		
		// An empty cell stays empty; a cell holding 5 becomes -5.
		if (value != null) {
			set(row, column, value.negate());
		}
	}
	
}
