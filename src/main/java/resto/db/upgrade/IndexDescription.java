/*
 * Describes one database index, whether declared in code, built from a Hibernate mapping or given
 * field by field, in a normalized form that can be compared with other descriptions and turned
 * into SQL Server or PostgreSQL DDL. The constructors and factories normalize table, column and
 * filter text once, so equals and hashCode can match a declared index against an existing one
 * without regard to spacing, quoting or parentheses. When two descriptions differ,
 * getSqlDropString and getSqlCreateString produce the statements that replace the old index. The
 * drop comment embeds the DDL that would recreate the dropped index.
 */
package resto.db.upgrade;

import java.util.function.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.hibernate.DBNamingStrategy;
import resto.utils.reflect.ReflectionUtil;

@SuppressWarnings({"rawtypes", "unchecked", "SQLDeprecatedAPI", "OverlyComplexBooleanExpression", "ConstantConditions", "HardCodedStringLiteral"})
public class IndexDescription {
	// Strips spaces and double quotes from table and column names before case folding, so
	// `"Amount"` and `Amount` normalize to the same name.
	private static final Pattern PATTERN_NORMALIZE_COLUMN = Pattern.compile("[ \"]");
	// Also strips line breaks and parentheses, so `(a IS NOT NULL)` and `a IS NOT NULL` both
	// reduce to `aISNOTNULL` before case folding.
	private static final Pattern PATTERN_NORMALIZE_FILTERING_CONDITION = Pattern.compile("[ \"\n()]");
	/**
	 * Comment put into the DDL generated for an existing index; it is stripped again
	 * when that DDL is embedded into a drop statement's comment.
	 */
	private static final String COMMENT_TO_REMOVE = "old";
	private static final Pattern PATTERN_COMMENT_TO_REMOVE = Pattern.compile(" /* " + COMMENT_TO_REMOVE + " */", Pattern.LITERAL);

	/**
	 * Table name (normalized).
	 */
	private final String tableName;
	/**
	 * Column names (normalized).
	 */
	private final List<String> columnNames;
	/**
	 * Included columns (normalized).
	 */
	private final Set<String> includedColumnNames;
	/**
	 * Index type (clustered, non-clustered...).
	 */
	@NotNull
	private final IndexType type;
	/**
	 * Whether the index represents a table's primary key.
	 */
	private final boolean primary;
	/**
	 * Whether the index is unique.
	 * <p>For indexes built from a Hibernate {@link Index} it is set to {@code false}.</p>
	 */
	private final boolean unique;
	/**
	 * <p>If the index represents a unique <em>constraint</em> as opposed to
	 * unique <em>index</em>.</p>
	 * <p>Such a constraint is dropped with {@code ALTER TABLE .. DROP CONSTRAINT}
	 * instead of {@code DROP INDEX}.</p>
	 */
	private final boolean uniqueConstraint;
	/**
	 * The condition that defines which rows should be included in the index.
	 */
	@Nullable
	private final String filteringCondition;
	/**
	 * The condition required for {@link #equals(Object)} purposes to
	 * ignore differences in spaces, quotes, line breaks and parentheses of the filter.
	 */
	@Nullable
	private final String filteringConditionForEquals;
	/**
	 * FILLFACTOR of the index, {@link FillFactorGroup#UNKNOWN} for not set.
	 */
	private final int fillFactor;
	/**
	 * Whether the fill factor is taken into account when comparing indexes.
	 */
	private final boolean fillFactorMatters;
	/**
	 * Hibernate index this description was built from, if any.
	 */
	@Nullable
	private Index originalIndex;
	/**
	 * Index declared as a Java annotation, if any.
	 */
	private TableIndex tableIndex;

	// The collections are allocated before the null check on tableName, and the given column lists
	// are copied through normalize rather than kept. A null list simply leaves the index with no
	// columns.
	public IndexDescription(String tableName,
							@Nullable List<String> columnNames,
							@Nullable Collection<String> includedColumnNames,
							@NotNull IndexType type,
							boolean primary,
							boolean unique,
							boolean uniqueConstraint,
							@Nullable String filteringCondition,
							int fillFactor,
							boolean fillFactorMatters) {
		this.columnNames = new ArrayList<>();
		this.includedColumnNames = new LinkedHashSet<>();
		if (tableName == null) {
			throw RestoException.format("Argument tableName is null");
		}
		this.tableName = normalize(tableName);
		this.type = type;
		this.primary = primary;
		this.unique = unique;
		this.uniqueConstraint = uniqueConstraint;
		this.filteringCondition = filteringCondition;
		// Only the comparison form is normalized. The raw condition is kept because
		// getSqlCreateString writes it into the WHERE clause unchanged.
		this.filteringConditionForEquals = filteringCondition == null
				? null
				: DBUtil.toSafeCase(PATTERN_NORMALIZE_FILTERING_CONDITION.matcher(filteringCondition)
				.replaceAll("").trim());

		this.fillFactor = fillFactor;
		this.fillFactorMatters = fillFactorMatters;
		if (columnNames != null) {
			addColumns(columnNames);
		}
		if (includedColumnNames != null) {
			addIncludedColumns(includedColumnNames);
		}
	}

	// Starts as a non-unique regular index with no filter, then takes the mapped columns in their
	// iteration order. Any uniqueness carried by the Hibernate index is not recorded here.
	public IndexDescription(@NotNull Index index, int fillFactor, boolean fillFactorMatters) {
		this(index.getTable().getName(),
				null, null,
				IndexType.REGULAR, false, false, false, null,
				fillFactor, fillFactorMatters);
		this.originalIndex = index;

		Iterator<Column> colIter = index.getColumnIterator();
		while (colIter.hasNext()) {
			final Column column = colIter.next();
			addColumn(column.getName());
		}
	}

	// The copy has the same columns, flags, filter and fill factor but a different table, and it
	// keeps the source and annotation links. Its equality with the original therefore depends only
	// on the table name.
	@NotNull
	public IndexDescription forChildTable(@NotNull String childTableName) {
		IndexDescription clone = new IndexDescription(childTableName, this.columnNames, this.includedColumnNames, this.type,
				this.primary, this.unique, this.uniqueConstraint, this.filteringCondition, this.fillFactor,
				this.fillFactorMatters);
		clone.originalIndex = originalIndex;
		clone.tableIndex = tableIndex;
		return clone;
	}

	// Resolves the filter, fill factor and columns from the annotation for one dialect. A fill
	// factor left unset on the annotation falls back to tableFillFactor through getValueOrParent.
	public static IndexDescription createDeclared(String tableName,
												  TableIndex index,
												  boolean filteredIndexesAreSupported,
												  boolean postgres,
												  int tableFillFactor,
												  boolean fillFactorMatters) {
		IndexType indexType = index.clustered() ? IndexType.CLUSTERED : IndexType.REGULAR;
		String filteringCondition = getFilteringCondition(index, postgres, filteredIndexesAreSupported);
		int fillFactor = index.fillFactor().getValueOrParent(tableFillFactor);
		IndexDescription indexDescription = new IndexDescription(tableName, null, null,
				indexType, false, index.unique(), false,
				filteringCondition, fillFactor, fillFactorMatters);
		indexDescription.tableIndex = index;
		// The check runs for every dialect, not only PostgreSQL. Any unique declaration without
		// postgresColumnNames is rejected, even when the target is SQL Server.
		if (index.unique() && index.postgresColumnNames().length == 0) {
			throw new IllegalArgumentException(
					String.format("Suspicious unique index declared: %s on %s(%s).\n" +
									"Please double check unique index constraint: nullable columns work differently in" +
									" MS SQL and PostgreSQL!\n" +
									"You may want to add filtering condition for MS SQL (fieldName IS NOT NULL)\n" +
									"or something like (COALESCE(fieldName, '00000000-0000-0000-0000-000000000000'))" +
									" for PostgreSQL.",
							index.name(), tableName, Arrays.stream(index.columnNames()).collect(Collectors.joining(", "))));
		}
		// PostgreSQL-specific columns replace both the key and the included columns. Otherwise on
		// PostgreSQL the included columns are appended to the key columns, because the PostgreSQL
		// DDL below never writes an INCLUDE clause.
		if (postgres && index.postgresColumnNames().length != 0) {
			indexDescription.addColumns(Arrays.asList(index.postgresColumnNames()));
		} else if (postgres) {
			indexDescription.addColumns(Arrays.asList(index.columnNames()));
			indexDescription.addColumns(Arrays.asList(index.includedColumnNames()));
		} else {
			indexDescription.addColumns(Arrays.asList(index.columnNames()));
			// TableIndex is reused for both PG and MSSQL, so logic differ there:
			indexDescription.addIncludedColumns(Arrays.asList(index.includedColumnNames()));
		}
		return indexDescription;
	}

	// A non-empty PostgreSQL condition wins on PostgreSQL; otherwise the generic one is used. When
	// filtering is optional and the server cannot filter, the result is null and the index is
	// built unfiltered. Otherwise the UseStringCondition marker means the text is used as is, and
	// any other provider class is instantiated reflectively and applied to that text.
	@Nullable
	private static String getFilteringCondition(@NotNull TableIndex index,
												boolean postgres, boolean filteredIndexesAreSupported) {
		String vendorSpecificCondition = postgres && !index.postgresFilteringCondition().isEmpty()
				? index.postgresFilteringCondition()
				: index.filteringCondition();
		return index.filteringIsOptional() && !filteredIndexesAreSupported
				? null
				: index.filteringConditionProvider() == TableIndex.UseStringCondition.class
				? vendorSpecificCondition
				: ((Function<String, String>) ReflectionUtil.createInstance(
				index.filteringConditionProvider())).apply(vendorSpecificCondition);
	}

	// A primary key can only be added with ALTER TABLE, so it needs the table to exist. A filtered
	// index needs server support for filtering.
	public boolean canBeCreated(boolean supportsFilteredIndexes, boolean tableExists) {
		boolean filterOk = !isFiltered() || supportsFilteredIndexes;
		boolean primaryOk = !isPrimary() || tableExists;
		return filterOk && primaryOk;
	}

	// Builds the CREATE statement or statements for this index under newIndexName. A heap type
	// yields an empty list.
	@NotNull
	public List<DdlInfo> getSqlCreateString(@NotNull String comment,
													boolean affected,
											 @NotNull Dialect dialect,
													@Nullable SqlStringGenerationContext context,
									 @NotNull String newIndexName) {
		Validate.isTrue(dialect instanceof SQLServerDialect || dialect instanceof PostgreSQL10Dialect,
				"Dialect not yet implemented: " + dialect);

		if (type.isHeap()) {
			return Collections.emptyList();
		}
		// Without a generation context the plain table name is used, wrapped in the dialect's
		// quote characters when the Hibernate table is marked quoted.
		String tableQualifiedName = context == null
				? getDefaultQualifiedName(new Table(tableName), dialect)
				: new Table(tableName).getQualifiedName(context);

		StringBuilder buf;
		// Primary keys become an ADD CONSTRAINT statement. On SQL Server a non-clustered type adds
		// NONCLUSTERED, because the key would otherwise default to clustered.
		if (primary) {
			buf = new StringBuilder(
					String.format("ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY%s (",
							tableQualifiedName, dialect.qualifyIndexName() ? newIndexName : unqualify(newIndexName),
							dialect instanceof SQLServerDialect && !type.isClustered()
									? " NONCLUSTERED"
									: ""));
		} else {
			buf = new StringBuilder("CREATE").append(unique ? " UNIQUE" : "")
					.append(dialect instanceof SQLServerDialect && type.isClustered() ? " CLUSTERED" : "")
					.append(" INDEX ")
					.append(dialect.qualifyIndexName() ? newIndexName : unqualify(newIndexName))
					.append(" ON ").append(tableQualifiedName).append(" (");
		}

		int effectiveFillFactor;
		// An unset fill factor is replaced by the default and noted in the comment. The
		// replacement is skipped when rendering an existing index for a drop comment, so that text
		// shows the index as it is. For example, an empty comment becomes "forcing default
		// fillfactor".
		if (fillFactor == FillFactorGroup.UNKNOWN.getValue() && !COMMENT_TO_REMOVE.equals(comment)) {
			effectiveFillFactor = FillFactorGroup.DEFAULT.getValue();
			if (comment.isEmpty()) {
				comment = "forcing default fillfactor";
			} else {
				comment = comment + ", forcing default fillfactor";
			}
		} else {
			effectiveFillFactor = fillFactor;
		}

		boolean primaryOrUnique = primary || unique || uniqueConstraint;
		if (dialect instanceof SQLServerDialect) {
			char openQuote = dialect.openQuote();
			char closeQuote = dialect.closeQuote();
			buf.append(columnNames.stream()
					.map(c -> openQuote + c + closeQuote).collect(Collectors.joining(", ")));
			buf.append(")");
			if (!includedColumnNames.isEmpty()) {
				buf.append(" INCLUDE (");
				buf.append(includedColumnNames.stream()
						.map(c -> openQuote + c + closeQuote).collect(Collectors.joining(", ")));
				buf.append(")");
			}
			if (isFiltered()) {
				buf.append(" WHERE ").append(filteringCondition);
			}
			if (effectiveFillFactor != FillFactorGroup.UNKNOWN.getValue()) {
				buf.append(" WITH (FILLFACTOR = ").append(effectiveFillFactor).append(")");
			}
			buf.append(" /* ").append(comment).append(" */");
			return Collections.singletonList(DdlInfo.newCreateIndex(tableName, newIndexName,
					primaryOrUnique, affected,buf.toString()));
		}

		// PostgreSQL columns are case-folded and reserved words are masked instead of quoted. In
		// the PostgreSQL grammar the WITH storage clause must come before WHERE, so the order
		// differs from the SQL Server branch.
		buf.append(columnNames.stream().map(
				columnName -> DBNamingStrategy.maskReservedWord(DBUtil.toSafeCase(columnName))
		).collect(Collectors.joining(", ")));
		buf.append(")");
		if (effectiveFillFactor != FillFactorGroup.UNKNOWN.getValue()) {
			buf.append(" WITH (FILLFACTOR = ").append(effectiveFillFactor).append(")");
		}
		if (isFiltered()) {
			buf.append(" WHERE ").append(filteringCondition);
		}
		buf.append(" /* ").append(comment).append(" */");
		// PostgreSQL has no clustered index type, so a clustered index is emitted as a plain
		// CREATE followed by ALTER TABLE ... CLUSTER ON. Both statements carry the same comment.
		if (type.isClustered()) {
			return Arrays.asList(
					DdlInfo.newCreateIndex(tableName, newIndexName, primaryOrUnique,
							affected, buf.toString()),
					DdlInfo.newCreateIndex(tableName, newIndexName, primaryOrUnique,
							affected,
							String.format("ALTER TABLE %s CLUSTER ON %s /* %s */", tableName, newIndexName, comment))
			);
		}
		return Collections.singletonList(DdlInfo.newCreateIndex(tableName, newIndexName,
				primaryOrUnique, affected, buf.toString()));
	}

	// A subselect-backed table is rendered as a parenthesized subquery rather than a name.
	private static String getDefaultQualifiedName(@NotNull Table table, @NotNull Dialect dialect) {
		if (table.getSubselect() != null) {
			return "( " + table.getSubselect() + " )";
		}
		final String quotedName = table.isQuoted()
				? dialect.openQuote() + table.getName() + dialect.closeQuote()
				: table.getName();
		return quotedName;
	}

	// Keeps only the text after the last dot, so "dbo.ix_a" becomes "ix_a"; a name without a dot
	// is returned unchanged.
	private static String unqualify(String qualifiedName) {
		int loc = qualifiedName.lastIndexOf(".");
		return loc < 0 ? qualifiedName : qualifiedName.substring(qualifiedName.lastIndexOf(".") + 1);
	}

	// Renders this description as it would be created under the given name, with the marker
	// comment removed from each statement. When there are two statements, as for a PostgreSQL
	// clustered index, they are joined with "; ".
	private String getSqlCreateStringForExistingIndex(Dialect dialect,
													  SqlStringGenerationContext context, String newIndexName) {
		return getSqlCreateString(COMMENT_TO_REMOVE, false, dialect, context, newIndexName)
				.stream()
				.map(di -> PATTERN_COMMENT_TO_REMOVE.matcher(di.getDdl()).replaceAll(""))
				.collect(Collectors.joining("; "));
	}

	// The drop comment reads "reason: <recreate DDL>", so the statement log shows how to rebuild
	// what was dropped.
	public List<DdlInfo> getSqlDropString(@NotNull String reasonComment,
										  boolean affected, @NotNull Dialect dialect,
										  @NotNull SqlStringGenerationContext context,
										  @NotNull String existingIndexName) {
		String comment = String.format("%s: %s", reasonComment,
				getSqlCreateStringForExistingIndex(dialect, context, existingIndexName));
		return getSqlDropStringOnly(comment, affected, dialect instanceof PostgreSQL10Dialect, existingIndexName);
	}

	// Constraints are removed with ALTER TABLE and flagged true in the DdlInfo. Plain indexes pass
	// their own unique flag instead. The branch order matters: a description that is both primary
	// and a unique constraint is dropped as a primary key.
	@NotNull
	public List<DdlInfo> getSqlDropStringOnly(@NotNull String comment,
											  boolean affected, boolean isPostgreSql,
											  @NotNull String existingIndexName) {
		if (type.isHeap()) {
			return Collections.emptyList();
		}

		if (primary) {
			return Collections.singletonList(
					DdlInfo.newDropIndex(tableName, existingIndexName, true, affected,
							String.format("ALTER TABLE %s DROP CONSTRAINT %s /* as primary key, %s */",
									tableName, existingIndexName, comment)));
		}

		if (uniqueConstraint) { // it is a constraint, not an index
			return Collections.singletonList(
					DdlInfo.newDropIndex(tableName, existingIndexName, true, affected,
							String.format("ALTER TABLE %s DROP CONSTRAINT %s /* as unique constraint, %s */",
									tableName, existingIndexName, comment)));
		}

		if (isPostgreSql) {
			return Collections.singletonList(
					DdlInfo.newDropIndex(tableName, existingIndexName, unique, affected,
							String.format("DROP INDEX %s /* %s */",
									existingIndexName, comment)));
		}

		// SQL Server form, naming the index through its table as table.index.
		return Collections.singletonList(
				DdlInfo.newDropIndex(tableName, existingIndexName, unique, affected,
						String.format("DROP INDEX %s.%s /* %s */",
								tableName, existingIndexName, comment)));
	}

	@Nullable
	private static String normalize(@Nullable String s) {
		// Null passes through unchanged, which lets callers normalize optional names.
		return s == null ? null : DBUtil.toSafeCase(PATTERN_NORMALIZE_COLUMN.matcher(s).replaceAll("").trim());
	}

	// The given name is only case-folded, not stripped of quotes or spaces, so it should already
	// be a bare column name.
	public boolean isDependentOnColumn(String columnName) {
		String nameLowerCase = DBUtil.toSafeCase(columnName);
		return columnNames.contains(nameLowerCase) || includedColumnNames.contains(nameLowerCase);
	}

	// Appends even when the column is already present, so key columns can repeat. Included columns
	// are a set and ignore repeats.
	public final void addColumn(final String columnName) {
		columnNames.add(normalize(columnName));
	}

	public final void addIncludedColumn(String columnName) {
		includedColumnNames.add(normalize(columnName));
	}

	private void addIncludedColumns(Collection<String> includedColumns) {
		includedColumns.forEach(c -> includedColumnNames.add(normalize(c)));
	}

	private void addColumns(List<String> columns) {
		columns.forEach(c -> this.columnNames.add(normalize(c)));
	}

	public String getTableName() {
		return tableName;
	}

	// Read-only views over the live collections, so later addColumn calls show through them.
	public List<String> getColumnNames() {
		return Collections.unmodifiableList(columnNames);
	}

	public Set<String> getIncludedColumnNames() {
		return Collections.unmodifiableSet(includedColumnNames);
	}

	@NotNull
	public IndexType getType() {
		return type;
	}

	public boolean isPrimary() {
		return primary;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isUniqueConstraint() {
		return uniqueConstraint;
	}

	// A condition made only of whitespace counts as no filter, both here and in equals.
	public boolean isFiltered() {
		return !StringUtils.isBlank(this.filteringCondition);
	}

	@Nullable
	public String getFilteringCondition() {
		return filteringCondition;
	}

	@Nullable
	public String getFilteringConditionForEquals() {
		return filteringConditionForEquals;
	}

	public int getFillFactor() {
		return fillFactor;
	}

	public boolean isFillFactorMatters() {
		return fillFactorMatters;
	}

	@Nullable
	public Index getOriginalIndex() {
		return originalIndex;
	}

	public TableIndex getTableIndex() {
		return tableIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IndexDescription that = (IndexDescription) o;
		// Key column order matters because columnNames is a list. Included columns are compared as
		// a set, so their order is ignored.
		if (type != that.type || primary != that.primary || unique != that.unique
				|| uniqueConstraint != that.uniqueConstraint
				|| !columnNames.equals(that.columnNames) || !includedColumnNames.equals(that.includedColumnNames)
				|| !tableName.equalsIgnoreCase(that.tableName)
				|| isFiltered() != that.isFiltered()) {
			return false;
		}
		// Filters are compared in their stripped, case-folded form, so `("A" IS NOT NULL)` matches
		// `a IS NOT NULL` as long as toSafeCase maps A and a alike.
		if (isFiltered() && !Objects.equals(
				StringUtils.trimToEmpty(filteringConditionForEquals),
				StringUtils.trimToEmpty(that.filteringConditionForEquals))) {
			return false;
		}
		// Fill factors are compared only when at least one side says they matter.
		return (!fillFactorMatters && !that.fillFactorMatters) || fillFactor == that.fillFactor;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {
		// Columns and fill factor are left out of the hash. Descriptions that differ only in those
		// fields share a hash but can still be told apart by equals.
		if (isFiltered()) {
			return Objects.hash(normalize(tableName), type, primary, unique, uniqueConstraint,
					filteringConditionForEquals);
		}
		return Objects.hash(normalize(tableName), type, primary, unique, uniqueConstraint);
	}

	@Override
	public String toString() {
		return String.format("IndexDescription{tableName=%s, columnNames=%s, includedColumnNames=%s, type=%s, unique=%s,"
				+ " filteringCondition=%s, fillfactor=%d}",
				tableName, columnNames, includedColumnNames, type, unique, filteringCondition, fillFactor);
	}
}
