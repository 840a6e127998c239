/*
 * Builds and keeps the Hibernate setup for the application's entity classes, opens sessions from
 * it, and turns the difference between that model and a live database into DDL statements. The
 * constructor only gathers and orders the persisted classes. The registry, metadata, session
 * factory, table map and fill factors are built together by createConfiguration on the first call
 * of any getter that needs them, then reused, and destroy closes that factory.
 * generateUpdateScript starts from Hibernate's SchemaUpdate output, rewrites create table
 * statements and appends primary key, column and index scripts, the column part coming through
 * isColumnChanged, generateColumnUpdates and getDropDefaultScript.
 */
package resto.db.hibernate;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Lob;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.FlushMode;
import org.hibernate.Interceptor;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.UniqueConstraintSchemaUpdateStrategy;
import org.hibernate.tool.schema.TargetType;
import org.hibernate.type.SerializableType;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.Entity;
import resto.db.EntityClassesResolver;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TypesUtil;
import resto.db.hibernate.dialect.DbDialect;
import resto.db.hibernate.metadata.RestoColumnMetadata;
import resto.db.hibernate.metadata.RestoDatabaseMetadata;
import resto.db.hibernate.metadata.RestoTableMetadata;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.db.hibernate.type.GuidType;
import resto.db.hibernate.type.IgnoreEnumMappingCheck;
import resto.db.hibernate.type.JavaUtilDateType;
import resto.db.hibernate.type.ReferenceEntityType;
import resto.db.hibernate.type.WithEnumDbString;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;
import resto.db.metadata.ForeignKeysHelper;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.TableFillFactors;
import resto.server.RuntimeContext;
import resto.utils.DateUtils;
import resto.utils.Escape;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Implements DisposableBean so that a Spring container managing this bean calls destroy, which
 * closes the session factory if one was built.
 */
public class HibernateConfiguration implements DisposableBean {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Finds an inline primary key clause with its column list; group 1 is an optional closing
	 * parenthesis just before it, and replacing the match by $1 drops the clause, so "create table
	 * a (id int not null, primary key (id))" becomes "create table a (id int not null)".
	 */
	private static final Pattern PATTERN_PRIMARY_KEY = Pattern.compile("(?i)\\b(\\))?(,?\\s*primary\\s+key)\\b\\s+(\\([a-z_0-9, \"]+\\))");

	/**
	 * Same removal for an inline unique clause, which must follow whitespace: in "create table a
	 * (id int, code char(5), unique (code))" the match is "), unique (code)" with group 1 ")",
	 * giving "create table a (id int, code char(5))".
	 */
	private static final Pattern PATTERN_UNIQUE_KEY = Pattern.compile(
			"(?i)\\b(\\))?(,?\\s+unique)\\b\\s+(\\([a-z_0-9, \"]+\\))");

	/**
	 * Matches a whole create table statement and captures a table name made only of letters,
	 * underscores and dollar signs; statements that don't match go to the plain branch of
	 * generateUpdateScript.
	 */
	private static final Pattern CREATE_TABLE_PATTERN = Pattern.compile(
			"(?i)\\s*create\\s+table\\b\\s+\\b([a-z_$]+)\\b.*");

	/**
	 * Lower bound used only by validateConfiguration; a smaller count of mapped tables is logged,
	 * never rejected.
	 */
	private static final int EXPECTED_TABLES_COUNT = 150;

	private static final int POSTGRES_MAX_IDENTIFIER_LENGTH = 63;

	@NotNull
	private final SQLServerConnectionProperties connectionProperties;

	/**
	 * Entity.class first, then the other classes in the order ForeignKeysHelper leaves them;
	 * createConfiguration registers them in this order.
	 */
	@NotNull
	private final List<Class<? extends Entity>> persistedClasses;

	@NotNull
	private final ForeignKeysHelper foreignKeysHelper;

	/**
	 * Applied to every session returned by openSession.
	 */
	@NotNull
	private final FlushMode flushMode;

	/**
	 * Null until the first getter needs Hibernate; createConfiguration fills it and nothing in
	 * this class clears it, so one registry, metadata and session factory serve the instance.
	 */
	@Nullable
	private LazyConfiguration lazyConfiguration;

	/**
	 * Groups everything derived from the metadata so it is built in one step; the session factory
	 * is built before the tables are indexed, so a mapping error surfaces before the table map
	 * exists.
	 */
	private class LazyConfiguration {
		private final ServiceRegistry serviceRegistry;
		public MetadataImplementor metadataImplementor;
		private final Map<String, Table> tableMappings;
		private final SessionFactory sessionFactory;
		private final TableFillFactors tableFillFactors;

		private LazyConfiguration(ServiceRegistry serviceRegistry, MetadataImplementor metadataImplementor) {
			this.serviceRegistry = serviceRegistry;
			this.metadataImplementor = metadataImplementor;
			this.sessionFactory = this.metadataImplementor.buildSessionFactory();
			Collection<Table> tables = this.metadataImplementor.collectTableMappings();
			// Keys are the safe-case table names that getTableMappings callers look up; Guava's
			// uniqueIndex throws if two tables give the same key.
			this.tableMappings = Maps.uniqueIndex(tables, t -> DBUtil.toSafeCase(t.getName()));
			Validate.notEmpty(this.tableMappings, "Hibernate table mappings");

			// Reads the outer instance's persisted classes, so it relies on the outer constructor
			// having filled them.
			this.tableFillFactors = IndexesHelper.buildTableFillFactors(this.metadataImplementor, persistedClasses);
			Validate.notEmpty(this.tableMappings, "Table fill factors");
		}
	}

	/**
	 * Leaves every field null; getters, toString and createConfiguration read these fields, so
	 * they need an instance made by the other constructor.
	 */
	public HibernateConfiguration() {
		this.connectionProperties = null;
		this.persistedClasses = null;
    this.foreignKeysHelper = null;
		this.flushMode = null;
	}

	public HibernateConfiguration(@NotNull SQLServerConnectionProperties connectionProperties,
        @NotNull EntityClassesResolver entityClassesResolver,
        @NotNull FlushMode flushMode) {
		this.connectionProperties = connectionProperties;
		// Copies the resolver's classes into a mutable list that is then passed to
		// sortPersistedClasses; the helper below is built from the list before that call.
		this.persistedClasses = Lists.newArrayList(getAllPersistedClasses(entityClassesResolver));

    this.foreignKeysHelper = new ForeignKeysHelper(this.persistedClasses);
    this.foreignKeysHelper.sortPersistedClasses(this.persistedClasses, true);
		this.flushMode = flushMode;
	}

	/**
	 * Builds the registry from Hibernate's default configuration resource plus the vendor dialect,
	 * registers every persisted class, builds the metadata, wraps it in a LazyConfiguration and
	 * validates it. The caller stores the result, so this runs once per instance unless it throws.
	 */
	@NotNull
	private LazyConfiguration createConfiguration() {
		Map<String, Object> settings = new HashMap<>();
		if (connectionProperties.getDbVendor() == DbVendor.POSTGRES) {
			// SKIP keeps SchemaUpdate from emitting unique constraint statements on PostgreSQL.
			settings.put("hibernate.schema_update.unique_constraint_strategy", UniqueConstraintSchemaUpdateStrategy.SKIP.name());
		}
		// The dialect is passed by class name, taken from the DbDialect instance registered for
		// the vendor.
		settings.put("hibernate.dialect", DbDialect.DIALECTS.get(connectionProperties.getDbVendor()).getClass().getName());
		// The id and reference column types read and bind values the way the vendor stores them.
		GuidType.setDbVendor(connectionProperties.getDbVendor());
		ReferenceEntityType.setDbVendor(connectionProperties.getDbVendor());
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder().configure().applySettings(settings).build();
        MetadataSources sources = new MetadataSources(registry);
        for (Class<?> cls : persistedClasses) {
            sources.addAnnotatedClass(cls);
        }
		MetadataBuilder metadataBuilder = sources.getMetadataBuilder();
		// Implicit table and column names come from this strategy, so the names keyed in
		// tableMappings and compared with the database all pass through it.
		metadataBuilder.applyImplicitNamingStrategy(new DBNamingStrategy());
		if (connectionProperties.getDbVendor() == DbVendor.POSTGRES) {
			// PostgreSQL keeps only the first 63 characters of a longer name: the mapping uses the
			// names as stored, so that the schema update finds the columns it has created.
			metadataBuilder.applyPhysicalNamingStrategy(new PhysicalNamingStrategyStandardImpl() {
				@Override
				public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment context) {
					return name == null || name.getText().length() <= POSTGRES_MAX_IDENTIFIER_LENGTH ? name
							: Identifier.toIdentifier(name.getText().substring(0, POSTGRES_MAX_IDENTIFIER_LENGTH), name.isQuoted());
				}
			});
		}
		metadataBuilder.applyBasicType(JavaUtilDateType.INSTANCE);

		MetadataImplementor metadata = (MetadataImplementor)metadataBuilder.build();

		// The session factory is built inside this constructor, before validation; if
		// validateConfiguration throws, the getter never stores the result and the next getter
		// call runs this method again.
		LazyConfiguration newLazyConfiguration = new LazyConfiguration(registry, metadata);
		try {
			validateConfiguration(newLazyConfiguration.metadataImplementor, persistedClasses);
		} catch (RuntimeException e) {
			newLazyConfiguration.sessionFactory.close();
			StandardServiceRegistryBuilder.destroy(registry);
			throw e;
		}
		return newLazyConfiguration;
	}

	/**
	 * Does nothing when no getter ever built the configuration; otherwise logs whether the factory
	 * was already closed and calls close either way.
	 */
	@Override
	public void destroy() throws Exception {
		if (lazyConfiguration != null && lazyConfiguration.sessionFactory != null) {
			LOG.info.format("Stopping Hibernate session factory %s (%s)...",
					lazyConfiguration.sessionFactory,
					lazyConfiguration.sessionFactory.isClosed() ? "already closed" : "opened");
			lazyConfiguration.sessionFactory.close();
		}
	}

	/**
	 * Entity.class is always first, whether or not the resolver returns it; every other class must
	 * pass isHibernatePersisted and have a no-argument constructor of any visibility, otherwise
	 * startup fails naming the class.
	 */
	private static List<Class<? extends Entity>> getAllPersistedClasses(EntityClassesResolver entityClassesResolver) {
		List<Class<? extends Entity>> persistedClasses = new ArrayList<>();

		persistedClasses.add(Entity.class);
		for (Class<?> cls : entityClassesResolver.getEntityClasses()) {
			if (TypesUtil.isHibernatePersisted(cls) && cls != Entity.class) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Adding annotated class: " + cls.getName());
				}
				try {
					cls.getDeclaredConstructor();
				} catch (NoSuchMethodException e) {
					throw RestoException.wrap(e)
							.format("Cannot find default constructor for class %s", cls);
				}
				persistedClasses.add((Class<? extends Entity>)cls);
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Found %s persisted classes in total", persistedClasses.size()));
		}

		return persistedClasses;
	}

	/**
	 * Gathers every violation over all tables and classes and throws once, so one failure lists
	 * all bad columns and fields; the table count is checked only after that and a low count only
	 * logs.
	 */
	private static void validateConfiguration(MetadataImplementor metadataImpl,
	                                          List<Class<? extends Entity>> persistedClasses) {
		List<String> errorMessages = new ArrayList<>();
		int tablesCount = 0;

		for (Table table : metadataImpl.collectTableMappings()) {
			// Counted before the physical check, so non-physical tables add to the total too.
			tablesCount++;
			if (!table.isPhysicalTable()) {
				continue;
			}
			for (Iterator<Column> columnsIt = table.getColumnIterator(); columnsIt.hasNext(); ) {
				Column column = columnsIt.next();
				Type type = column.getValue().getType();
				if (type instanceof SerializableType) {
					errorMessages.add(String.format("Serializable type is not allowed: '%s', column '%s.%s'",
							type.getName(), table.getName(), column.getName()));
				}

				Class<?> returnedClass = type.getReturnedClass();
				// For an enum column the SQL types decide: enums implementing WithEnumDbString or
				// EnumeratedAsString need a character type, all others an integer-like one, and a
				// column passes if any one of its SQL types qualifies.
				if (Enum.class.isAssignableFrom(returnedClass)) {
					if (returnedClass.isAnnotationPresent(IgnoreEnumMappingCheck.class)) {
						LOG.info.format(
								"This enum marked with @IgnoreEnumMappingCheck and probably stored both " +
										"as string and as ordinal in different tables: '%s', column '%s.%s'",
								returnedClass.getSimpleName(), table.getName(), column.getName());
						// Skips only the remaining checks of this column, not the rest of the
						// table.
						continue;
					}
					if (WithEnumDbString.class.isAssignableFrom(returnedClass) ||
							EnumeratedAsString.class.isAssignableFrom(returnedClass)) {
						if (Arrays.stream(type.sqlTypes(metadataImpl)).noneMatch(HibernateConfiguration::isValidTypeForEnumString)) {
							errorMessages.add(String.format("This enum should be stored as string, not as integer ordinal: '%s', column '%s.%s'",
									returnedClass.getSimpleName(), table.getName(), column.getName()));
						}
					} else if (Arrays.stream(type.sqlTypes(metadataImpl)).noneMatch(HibernateConfiguration::isValidTypeForEnumOrdinal)) {
						errorMessages.add(String.format("This enum should be stored as integer ordinal, not as string " +
										"(more likely, some enum annotation is missing): '%s', column '%s.%s'",
								returnedClass.getSimpleName(), table.getName(), column.getName()));
					}
				}
			}
		}

		// @Lob is checked on class fields through ClassMetaData rather than on mapped columns, so
		// every field carrying it is reported whatever type Hibernate chose.
		for (Class<?> cls : persistedClasses) {
			for (Field field : ClassMetaData.getMetaData(cls).getFields()) {
				if (field.isAnnotationPresent(Lob.class)) {
					errorMessages.add(String.format(
							"Annotation @Lob is not supported, please use @Type(type = \"text\": field %s.%s",
							cls.getName(), field.getName()));
				}
			}
		}

		if (!errorMessages.isEmpty()) {
			throw RestoException.format("HibernateConfiguration validation failed:%n%s",
					String.join(System.lineSeparator(), errorMessages));
		}

		// Below the threshold, some tables with no pending database load logs info without a stack
		// trace; zero tables or a pending load logs a warning with one. Neither case stops
		// startup.
		if (tablesCount < EXPECTED_TABLES_COUNT) {
			RestoException tooFewTablesException = RestoException.format("Too few tables declared: %d. At least %d expected.",
					tablesCount, EXPECTED_TABLES_COUNT);
			if (tablesCount > 0 && !RuntimeContext.getRuntimeContext().needsLoadDatabase()) {
				LOG.info.messageOnly(tooFewTablesException);
			} else {
				LOG.warn.stacktrace(tooFewTablesException);
			}
		}
	}

	/**
	 * CHAR, VARCHAR and LONGVARCHAR count as string storage; every other type code, including
	 * NVARCHAR, does not.
	 */
	private static boolean isValidTypeForEnumString(int sqlType) {
		switch (sqlType) {
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case Types.CHAR:
				return true;
			default:
				return false;
		}
	}

	/**
	 * NUMERIC is accepted alongside TINYINT, SMALLINT and INTEGER; BIGINT is not.
	 */
	private static boolean isValidTypeForEnumOrdinal(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.NUMERIC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * No interceptor and a negative timeout, so no transaction timeout is set.
	 */
	public Session openSession() {
		return openSession(null, -1);
	}

	/**
	 * getSessionFactory runs outside the try, so a failure building the configuration is not
	 * decorated; only failures opening or setting up the session get the resolved-IP detail
	 * attached before being rethrown. A timeout of zero or less leaves the transaction timeout
	 * untouched.
	 */
	@NotNull
	public Session openSession(@Nullable Interceptor interceptor, int transactionTimeoutMs) {
		SessionFactory factory = getSessionFactory();
		Session session;
    	try {
		    final Session newSession;
    	    if (interceptor != null) {
        	    newSession = factory.withOptions().interceptor(interceptor).openSession();
    	    } else {
        	    newSession = factory.openSession();
    	    }
		    if (transactionTimeoutMs > 0) {
    	    	int timeoutSec = convertMsToSec(transactionTimeoutMs);
		        newSession.getTransaction().setTimeout(timeoutSec);
    	    }
    	    // Set on every new session, with or without an interceptor.
    	    newSession.setFlushMode(flushMode);
		    session = newSession;
		} catch (RuntimeException e) {
			getConnectionProperties().addResolvedIpSuppressedException(e, getConnectionProperties().getUserConnectionUrl());
			throw e;
		}
		return session;
	}

	/**
	 * Rounds up so a positive timeout never becomes zero seconds: with MILLIS_PER_SECOND at 1000,
	 * 1 ms gives 1 + 0/1000 = 1, 1000 gives 1 + 999/1000 = 1 and 1500 gives 1 + 1499/1000 = 2;
	 * subtracting one first keeps exact multiples from rounding up.
	 */
	private int convertMsToSec(int timeoutMs) {
		return timeoutMs <= 0 ? 0 : Math.toIntExact(1L + (timeoutMs - 1) / DateUtils.MILLIS_PER_SECOND);
	}

	/**
	 * Turns the checked SQLException into a RestoException with a message, so callers need no
	 * checked handling.
	 */
	public static DatabaseMetaData getJdbcMetadata(Connection connection) {
		try {
			return connection.getMetaData();
		} catch (SQLException e) {
			throw RestoException.wrap(e).format("Cannot get database metadata");
		}
	}

	/**
	 * Only adds context to failures: the wrapping exception names the table and both the database
	 * and model column names.
	 */
	public static boolean isColumnChanged(String table, Dialect dialect, Mapping mapping, Column newColumn,
	                                      RestoColumnMetadata oldColumnInfo, boolean allowNotNullUpgrade) {
		try {
			return isColumnChangedImpl(table, dialect, mapping, newColumn, oldColumnInfo, allowNotNullUpgrade);
		} catch (RuntimeException e) {
			throw RestoException.wrap(e).format("While checking column %s.%s (new name %s) for changes",
					table, oldColumnInfo.getName(), newColumn.getName());
		}
	}

	/**
	 * Checks run in a fixed order and the first that decides wins: xml type, nullability,
	 * reference and Guid types, rendered type names, then vendor exceptions and a length-suffix
	 * comparison. So a Guid column whose nullability changed is still reported as changed.
	 */
	private static boolean isColumnChangedImpl(String table, Dialect dialect, Mapping mapping,
	                                           Column newColumn,
	                                           RestoColumnMetadata oldColumnInfo,
	                                           boolean allowNotNullUpgrade) {
		// xml columns are never treated as changed
		if ("xml".equals(oldColumnInfo.getTypeName())) {
			return false;
		}

		// if column not null in database and nullable in model - this is (suddenly changed from "not null" to nullable)
		if ("NO".equals(oldColumnInfo.getNullable()) && newColumn.isNullable()) {
			// A NOT NULL database column that the model allows to be null counts as changed
			// whatever allowNotNullUpgrade says; nullable values other than NO and YES match
			// neither check and go on to the type comparison.
			LOG.info(String.format("Column is not null in the database but nullable in the model: %s.%s",
					table, newColumn.getName()));
			return true;
		}

		// if not null upgrade is allowed, nullable in database and not null column in model - this is (changed from nullable to "not null")
		if (allowNotNullUpgrade && "YES".equals(oldColumnInfo.getNullable()) && !newColumn.isNullable()) {
			// The reverse direction counts only when allowNotNullUpgrade is set; otherwise a
			// nullable database column with a not-null model falls through to the type comparison.
			LOG.info(String.format("Column is nullable in the database but not null in the model: %s.%s",
					table, newColumn.getName()));
			return true;
		}

		// columns referring to another entity and Guid columns are ignored
		Class<?> returnedClass = newColumn.getValue().getType().getReturnedClass();
		if (Entity.class.isAssignableFrom(returnedClass) || Guid.class.equals(returnedClass)) {
			// Returns before any type comparison, so such columns never count as changed by type.
			return false;
		}

		// compare the rendered type names
		String newTypeName = newColumn.getSqlType(dialect, mapping);
		// Renders the database column's type through the same dialect, passing the column size as
		// both length and precision. The final return then treats the column as unchanged only if
		// the type codes match and the rendered old name has a length part that the new name
		// repeats after the reported type name: old varchar with rendered varchar(255) and new
		// varchar(255) is unchanged, while new varchar(100) is changed.
		String oldTypeName = dialect.getTypeName(
				oldColumnInfo.getTypeCode(),
				oldColumnInfo.getColumnSize(),
				oldColumnInfo.getColumnSize(),
				oldColumnInfo.getDecimalDigits());
		// A case-insensitive match of the rendered names ends the check as unchanged.
		if (oldTypeName.equalsIgnoreCase(newTypeName)) {
			return false;
		}

		// text columns on PostgreSQL and date columns on other databases are treated as unchanged
		if (dialect instanceof PostgreSQL10Dialect) {
			// Reached only when the rendered names differ; if the database reports text on
			// PostgreSQL, or date elsewhere, and the model renders the same plain name, the column
			// is still unchanged.
			if ("text".equalsIgnoreCase(oldColumnInfo.getTypeName()) && "text".equalsIgnoreCase(newTypeName)){
				return false;
			}
		} else {
			if ("date".equalsIgnoreCase(oldColumnInfo.getTypeName()) && "date".equalsIgnoreCase(newTypeName)){
				return false;
			}
		}

		// unchanged only if type codes match and the new type is the old type name with the rendered length suffix
		return
				newColumn.getSqlTypeCode(mapping) != oldColumnInfo.getTypeCode() ||
						oldTypeName.indexOf('(') == -1 ||
						!newTypeName.equals(oldColumnInfo.getTypeName() +
								oldTypeName.substring(oldTypeName.indexOf('('), oldTypeName.length()));
	}

	/**
	 * Builds the statements that bring one column to its mapped type: drops every existing index
	 * that depends on the column, alters the column, optionally drops its default, then recreates
	 * the dropped indexes that canBeCreated allows, under their existing names. The list is
	 * returned in that order.
	 */
	public static List<DdlInfo> generateColumnUpdates(Mapping mapping, @NotNull Connection connection,
	                                                  Dialect dialect,
	                                                  @NotNull SqlStringGenerationContext context,
	                                                  Table table,
	                                                  @NotNull Map<IndexDescription, String> existingIndexes,
	                                                  Column column,
	                                                  boolean allowNotNullUpgrade, boolean dropDefault,
	                                                  @NotNull Map<String, Map<String, String>> existingDefaultColumns) {
		List<DdlInfo> script = new ArrayList<>();

		Map<IndexDescription, String> affectedIndexes = new HashMap<>();
		for (Map.Entry<IndexDescription, String> entry : existingIndexes.entrySet()) {
			IndexDescription indexDescription = entry.getKey();
			// Matched by the column's mapped name; existingIndexes is the caller's map for this
			// table and may be empty, giving no drops or recreations.
			if (indexDescription.isDependentOnColumn(column.getName())) {
				affectedIndexes.put(indexDescription, entry.getValue());
			}
		}

		// indexes depending on the altered column are dropped here and restored afterwards
		for (Map.Entry<IndexDescription, String> entry : affectedIndexes.entrySet()) {
			IndexDescription indexDescription = entry.getKey();
			String indexName = entry.getValue();
			String message = String.format("\"%s\" index affected by altering column \"%s\"", indexDescription.isUnique() ? "unique" : "regular", column.getName());
			script.addAll(indexDescription.getSqlDropString(message, true, dialect, context, indexName));
		}

		// NOT NULL is applied only when the caller allows it and the mapped column is not
		// nullable; otherwise PostgreSQL gets an explicit DROP NOT NULL and other dialects one
		// ALTER COLUMN with no NOT NULL keyword, leaving a trailing space.
		boolean notNull = allowNotNullUpgrade && !column.isNullable();

		String tableName = table.getQualifiedName(context);
		String columnName = column.getQuotedName(dialect);
		if (dialect instanceof PostgreSQL10Dialect) {
			script.add(DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s",
					tableName,
					columnName,
					column.getSqlType(dialect, mapping))));
			if (notNull) {
				script.add(DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", tableName, columnName)));
			} else {
				script.add(DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s ALTER COLUMN %s DROP NOT NULL", tableName, columnName)));
			}
		} else {
			script.add(DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s ALTER COLUMN %s %s %s",
					tableName,
					columnName,
					column.getSqlType(dialect, mapping),
					notNull ? "NOT NULL" : "")));
		}

		// getDropDefaultScript gets the safe-case column name and may return null outside
		// PostgreSQL when no default constraint name is recorded, in which case nothing is added.
		if (dropDefault) {
			DdlInfo dropScript = getDropDefaultScript(
					dialect, context, table, DBUtil.toSafeCase(column.getName()), existingDefaultColumns);
			if (dropScript != null) {
				script.add(dropScript);
			}
		}

		// Asked once per call and used for every dropped index; an index failing canBeCreated is
		// not recreated.
		boolean supportsFilteredIndexes = DBUtil.supportsFilteredIndexes(connection);
		for (Map.Entry<IndexDescription, String> entry : affectedIndexes.entrySet()) {
			IndexDescription idxDesc = entry.getKey();
			String idxName = entry.getValue();
			if (idxDesc.canBeCreated(supportsFilteredIndexes, true)) {
				script.addAll(idxDesc.getSqlCreateString("restoring affected index", true, dialect, context, idxName));
			}
		}

		return script;
	}

	/**
	 * PostgreSQL drops a default by column, so a statement is always returned there; other
	 * databases need the default constraint's name, looked up by safe-case table and column in
	 * existingDefaultColumns, and without one the method returns null.
	 */
	@Nullable
	private static DdlInfo getDropDefaultScript(@NotNull Dialect dialect,
	                                            @NotNull SqlStringGenerationContext context,
	                                            @NotNull Table table, @NotNull String columnName,
	                                            @NotNull Map<String, Map<String, String>> existingDefaultColumns) {
		String tableName = table.getQualifiedName(context);
		String safeTableName = DBUtil.toSafeCase(table.getName());
		String safeColumnName = DBUtil.toSafeCase(columnName);
		String reasonComment = "default values not supported anymore";
		if (dialect instanceof PostgreSQL10Dialect) {
			return DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s ALTER COLUMN %s DROP DEFAULT /* %s */",
					tableName,
					safeColumnName,
					reasonComment));
		} else {
			// getOrDefault with an empty map turns a table with no recorded defaults into a null
			// name rather than an exception.
			String constraintName = existingDefaultColumns.getOrDefault(safeTableName, new HashMap<>()).get(safeColumnName);
			return constraintName == null ? null : DdlInfo.newCustom(tableName, null, String.format("ALTER TABLE %s DROP CONSTRAINT %s /* %s */",
					tableName,
					constraintName,
					reasonComment));
		}
	}

	/**
	 * For each mapped table whose name, as returned by the database metadata, differs from the
	 * mapped name under equals, emits a SQL Server sp_rename to the mapped name, e.g. an actual
	 * ORDERS for mapped Orders gives EXEC sp_rename 'ORDERS', 'Orders';. Tables not found produce
	 * nothing.
	 */
	public List<DdlInfo> generateRestoreTableNamesCaseScripts(Connection connection) {
		List<DdlInfo> resultScripts = new ArrayList<>();
		DatabaseMetaData jdbcMetadata = getJdbcMetadata(connection);
		RestoDatabaseMetadata databaseMetadata = new RestoDatabaseMetadata(jdbcMetadata, true);
		for (Table hibernateTable : getMetadata().collectTableMappings()) {
			RestoTableMetadata actualTable = databaseMetadata.getTableMetadata(
					hibernateTable.getName(), hibernateTable.getSchema(), hibernateTable.getCatalog(), hibernateTable.isQuoted());
			if (actualTable != null && !actualTable.getName().equals(hibernateTable.getName())) {
				DdlInfo ddlInfo = DdlInfo.newCustom(actualTable.getName(), null, String.format("EXEC sp_rename '%s', '%s';", actualTable.getName(), hibernateTable.getName()));
				resultScripts.add(ddlInfo);
			}
		}
		return resultScripts;
	}

	/**
	 * Returned order: SchemaUpdate statements with create table statements rewritten, then
	 * declared primary keys of newly created tables, then primary key and column changes for
	 * existing tables, then index upgrades. outDropScripts is only handed on to
	 * getIndexesUpgradeScript.
	 */
	public List<DdlInfo> generateUpdateScript(@NotNull Connection connection, @Nullable List<DdlInfo> outDropScripts) {
		List<String> schemas = DBUtil.getSchemas(connection);
		// More than one schema stops the update before anything is generated.
		if (schemas.size() > 1) {
			throw RestoException.format("Aborting update. There are more than one schema in the database. Some data may be lost. Schemas: %s", StringUtils.join(schemas, ", "));
		}

		Dialect dialect = getMetadata().getDatabase().getDialect();
		SqlStringGenerationContext context = getSessionFactoryImplementor().getSqlStringGenerationContext();

		// Sparse columns are used only if both the property and the database support allow them.
		boolean supportsSparse = RestoServiceLocator.get(RestoCoreProperties.class).isDbUseSparseColumns()
				&& DBUtil.supportsSparseColumns(connection, dialect);

		final String[] tablesUpdateScript;
		List<DdlInfo> script = Lists.newArrayList();
		try {
			final SystemEnvironment env = RestoServiceLocator.get(SystemEnvironment.class);
			// SchemaUpdate writes its statements to this scratch file under the home data
			// directory; it is emptied first so its content is this run's output.
			final File homeDir = env.makeRestoHomeDir("data/");
			final File tempFile = new File(homeDir, "schemaUpdate.sql");
			Files.write("", tempFile, StandardCharsets.UTF_8); //clear content

			// Run under a safe default locale; with TargetType.SCRIPT alone SchemaUpdate only
			// writes statements and executes nothing.
			DBUtil.runWithSafeDefaultLocale(() ->
				new SchemaUpdate()
					.setOutputFile(tempFile.getAbsolutePath())
					.setFormat(false)
					.setDelimiter(";")
					.execute(EnumSet.of(TargetType.SCRIPT), getMetadata(), getServiceRegistry()));

			// Splits on the delimiter set above and removes CRLF pairs, since formatting is off
			// and each statement is wanted on one line.
			tablesUpdateScript = Arrays.stream(FileUtils.readFileToString(tempFile, StandardCharsets.UTF_8.name()).trim().split(";"))
					.map(s -> s.replace("\r\n", ""))
					.toArray(String[]::new);

			java.nio.file.Files.delete(tempFile.toPath());

		} catch (IOException e) {
			throw RestoException.rethrow(e);
		}

		TableFillFactors tableDeclaredFillFactors = getTableFillFactors();

		List<DdlInfo> scriptPk = new ArrayList<>();
		for (String tableUpdateScript : tablesUpdateScript) {
			// Hibernate's constraint statements are dropped entirely; keys and indexes come from
			// the declared descriptions added later.
			if (StringUtils.containsIgnoreCase(tableUpdateScript, "ADD CONSTRAINT") ||
					StringUtils.containsIgnoreCase(tableUpdateScript, "DROP CONSTRAINT")) {
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("Ignoring hibernate constraint: %s", tableUpdateScript));
				}
				continue;
			}

			Matcher createTableMatcher = CREATE_TABLE_PATTERN.matcher(tableUpdateScript);
			if (createTableMatcher.matches()) {
				String tableName = createTableMatcher.group(1);
				// Looked up case-insensitively by the captured name; it feeds only the declared
				// primary key of this new table.
				int fillFactor = tableDeclaredFillFactors.getIgnoreCase(tableName);

				// primary and unique keys are removed from the create script; the declared primary key is added separately
				tableUpdateScript = PATTERN_PRIMARY_KEY.matcher(tableUpdateScript).replaceFirst("$1");
				tableUpdateScript = PATTERN_UNIQUE_KEY.matcher(tableUpdateScript).replaceFirst("$1");

				// The captured name must map through toSafeCase to a mapped table, otherwise
				// requireNonNull stops the update with the DDL in its message.
				Table table = Objects.requireNonNull(getTableMappings().get(DBUtil.toSafeCase(tableName)),
						String.format("Table declaration not found: %s. DDL: %s", tableName, tableUpdateScript));
				IndexDescription declaredPkDescription = IndexesHelper.getDeclaredPrimaryKey(table, DBUtil.toSafeCase(tableName), fillFactor, true);
				if (declaredPkDescription != null) {
					// Collected in scriptPk instead of the main list, so every key statement comes
					// after all table statements.
					String newIndexName = DBUtil.newPrimaryKeyName(DBUtil.isPostgreSQL(connection), tableName);
					scriptPk.addAll(declaredPkDescription.getSqlCreateString("declared pk", false, dialect, context, newIndexName));
				}

				// Sparse rewriting runs after key removal, on this table's statement only.
				if (supportsSparse) {
					tableUpdateScript = addSparseInTableCreateScript(tableUpdateScript, tableName);
				}
				script.add(DdlInfo.newCustom(tableName, null, tableUpdateScript));
			} else {
				// Any other statement, such as an added column, is kept as generated with no table
				// attached.
				script.add(DdlInfo.newCustom(null, null, tableUpdateScript));
			}
		}

		// primary keys are added after the table scripts
		script.addAll(scriptPk);

		// Column and primary key checks read the live database, so they cover only tables that
		// already exist there.
		script.addAll(generateAllColumnsUpdates(connection));

		List<DdlInfo> indexesUpgrade = IndexesHelper.getIndexesUpgradeScript(
				getMetadata(), getTableMappings(), getTableFillFactors(), dialect, context, connection, RestoServiceLocator.get(RestoCoreProperties.class).isDbForceApplicationDefinedFillfactor(), outDropScripts);
		script.addAll(indexesUpgrade);
		return script;
	}

	private String addSparseInTableCreateScript(String tableUpdateScript, String tableName) {
		Class<?> entityClass = RestoServiceLocator.get(ClassesRegistry.class).forNameNonStrict(tableName);
		Sparse sparse = entityClass != null ? entityClass.getAnnotation(Sparse.class) : null;
		if (sparse != null) {
			// we add sparse only for nullable columns
			StringBuilder patternBuilder = new StringBuilder("(?i)");
			List<String> exceptColumns = Arrays.asList(sparse.exceptColumns());
			if (!exceptColumns.isEmpty()) {
				// require whitespace before column name, to avoid 'noErrorId' reference to 'id'
				patternBuilder.append("(?<!\\s");
				// Each excepted name is regex-escaped and joined into a negative lookbehind of
				// whitespace-prefixed names, so with plain names id and code the prefix is
				// (?<!\sid|\scode) and a column whose name directly precedes the type is left
				// alone.
				patternBuilder.append(Joiner.on("|\\s").join(Iterables.transform(exceptColumns, Escape.FUNCTION_ESCAPE_REGEXP))).append(')');
			}
			// no 'not' before 'null' - to skip 'not null' columns
			// text, image, geometry and geography columns are skipped
			patternBuilder.append("(\\s+[a-z]+)(?<!not|text|image|geometry|geography)(\\b[\\(\\)\\d]*\\s+)(null)\\b");
			// $1 keeps the type word and $2 the size and spacing, so only the word null is
			// replaced.
			tableUpdateScript = tableUpdateScript.replaceAll(patternBuilder.toString(), "$1$2sparse");
		}
		return tableUpdateScript;
	}

	/**
	 * For each mapped physical table, first reconciles the primary key of the table and of every
	 * table its existing indexes name as children, then compares each column of the main table
	 * with the database and emits alterations. The database is only read, through JDBC metadata
	 * and IndexesHelper; nothing is executed.
	 */
	private List<DdlInfo> generateAllColumnsUpdates(Connection connection) {
		final Dialect dialect = getMetadata().getDatabase().getDialect();
		SqlStringGenerationContext context = getSessionFactoryImplementor().getSqlStringGenerationContext();
		boolean allowNotNullUpgrade = RestoServiceLocator.get(RestoCoreProperties.class).isDbAllowNotNullColumnUpgrade();

		List<DdlInfo> script = new ArrayList<>();
		RestoDatabaseMetadata restoJdbcMetadata = new RestoDatabaseMetadata(getJdbcMetadata(connection), true);
		ConfigurationService configService = getServiceRegistry().getService(ConfigurationService.class);
		// Used when a mapped table declares no schema or catalog of its own.
		String defaultCatalog = configService.getSetting("hibernate.default_catalog", Object::toString);
		String defaultSchema = configService.getSetting("hibernate.default_schema", Object::toString);
		Mapping mapping = getMetadataImplementor();

		TableFillFactors declaredFillFactors = getTableFillFactors();

		Map<String, Map<IndexDescription, String>> allExistingIndices = IndexesHelper.getExistingTableIndices(connection);
		// Maps each table key of the index map to the table names carried by its indexes;
		// existingPrimaryIndices maps a table name to its primary key name and description.
		// TreeMap keeps both ordered by name.
		Map<String, Set<String>> allChildTableNames = new TreeMap<>();
		Map<String, Pair<String, IndexDescription>> existingPrimaryIndices = new TreeMap<>();
		allExistingIndices.entrySet().stream().forEach(tableEntry -> {
			tableEntry.getValue().entrySet().forEach(indexEntry -> {
				allChildTableNames.computeIfAbsent(tableEntry.getKey(), t -> new TreeSet<>()).add(indexEntry.getKey().getTableName());
				if (indexEntry.getKey().isPrimary()) {
					existingPrimaryIndices.put(indexEntry.getKey().getTableName(), Pair.create(indexEntry.getValue(), indexEntry.getKey()));
				}
			});
		});

		boolean allowDropDefaultValues = RestoServiceLocator.get(RestoCoreProperties.class).isDbAllowDropDefaultValues();
		// Default constraints are read only when dropping defaults is allowed; otherwise this
		// empty map disables every default drop below.
		Map<String, Map<String, String>> existingDefaultColumns = allowDropDefaultValues
				? IndexesHelper.getExistingDefaultColumns(connection) : new HashMap<>();

		for (Iterator<Table> tablesIt = getMetadata().collectTableMappings().iterator(); tablesIt.hasNext(); ) {
			Table table = tablesIt.next();
			if (table.isPhysicalTable()) {
				String mainTableNameLowercase = DBUtil.toSafeCase(table.getName());
				// A table with no recorded indexes is treated as its own only child.
				Set<String> childTableNames = allChildTableNames.getOrDefault(mainTableNameLowercase, Collections.singleton(mainTableNameLowercase));
				for (String childTableNameLowercase : childTableNames) {
					RestoTableMetadata childTableInfo = restoJdbcMetadata.getTableMetadata(
							restoreCase(childTableNameLowercase, table.getName()),
							table.getSchema() == null ? defaultSchema : table.getSchema(),
							table.getCatalog() == null ? defaultCatalog : table.getCatalog(),
							table.isQuoted());
					if (childTableInfo != null) {
						// Partitioned PostgreSQL tables keep their primary key as it is.
						if (IndexesHelper.isPartitionedPostgresTable(allExistingIndices.get(childTableNameLowercase))) {
							LOG.debug.format("Will not create primary key for partitioned table: %s", childTableNameLowercase);
							continue;
						}
						// Taken from the main table's name even when checking a child table.
						int fillFactor = declaredFillFactors.getIgnoreCase(table.getName());
						IndexDescription declaredPkDescription =
								IndexesHelper.getDeclaredPrimaryKey(table, childTableNameLowercase, fillFactor, true);
						String existingPkName;
						IndexDescription existingPkDescription;
						if (existingPrimaryIndices.containsKey(childTableNameLowercase)) {
							existingPkName = existingPrimaryIndices.get(childTableNameLowercase).getFirstStrict();
							existingPkDescription = existingPrimaryIndices.get(childTableNameLowercase).getSecondStrict();
						} else {
							existingPkName = null;
							existingPkDescription = null;
						}


						// When dropping defaults is allowed, lists the declared key's columns that
						// still have a default in the database; any such column forces the key to
						// be rebuilt even if it matches.
						List<String> pkDefColumns = allowDropDefaultValues && declaredPkDescription != null
								? declaredPkDescription.getColumnNames().stream()
										.filter(columnName -> existingDefaultColumns.getOrDefault(declaredPkDescription.getTableName(), new HashMap<>()).containsKey(columnName))
										.collect(Collectors.toList())
								: new ArrayList<>();

						// The existing key is dropped, the listed defaults dropped and the
						// declared key created whenever the descriptions differ by equals or
						// defaults remain; with no declared key only the drop happens.
						if (!Objects.equals(declaredPkDescription, existingPkDescription) || pkDefColumns.size() > 0) {
							if (existingPkDescription != null) {
								script.addAll(existingPkDescription.getSqlDropString("hibernate configuration", false, dialect, context, existingPkName));
							}
							for (String columnName : pkDefColumns) {
								DdlInfo dropScript = getDropDefaultScript(dialect, context, table, columnName, existingDefaultColumns);
								if (dropScript != null) {
									script.add(dropScript);
								}
							}
							if (declaredPkDescription != null) {
								// A child table's key name is built from its lowercase name; the
								// main table keeps the mapped spelling.
								String newPkName = DBUtil.newPrimaryKeyName(DBUtil.isPostgreSQL(connection), table.getName().equalsIgnoreCase(childTableNameLowercase) ?
										table.getName() : childTableNameLowercase);
								script.addAll(declaredPkDescription.getSqlCreateString("hibernate configuration", false, dialect, context, newPkName));
							}
						}
					} else if (mainTableNameLowercase.equals(childTableNameLowercase)) {
						// the main table does not exist in the database yet
					} else {
						// A missing main table is skipped because generateUpdateScript creates it
						// from the create table statements, but a child table named by an existing
						// index must exist.
						throw RestoException.format("Table expected to be present: %s", childTableNameLowercase);
					}
				}

				RestoTableMetadata mainTableInfo = restoJdbcMetadata.getTableMetadata(
						restoreCase(mainTableNameLowercase, table.getName()),
						table.getSchema() == null ? defaultSchema : table.getSchema(),
						table.getCatalog() == null ? defaultCatalog : table.getCatalog(),
						table.isQuoted());
				// New tables have no columns to compare and are skipped.
				if (mainTableInfo == null) {
					continue;
				}

				for (Iterator<Column> columnsIt = table.getColumnIterator(); columnsIt.hasNext(); ) {
					Column column = columnsIt.next();
					RestoColumnMetadata columnInfo = mainTableInfo.getColumnMetadata(column.getName());
					if (columnInfo != null) {
						// A datetime2 column stops the whole upgrade with an exception instead of
						// being altered.
						Set<String> unsupportedColumnTypes = Sets.newHashSet("datetime2");
						if (unsupportedColumnTypes.contains(columnInfo.getTypeName())) {
							throw RestoException.format("Can not upgrade database. Unsupported column type detected: %s.%s (%s)", table.getName(), columnInfo.getName(), columnInfo.getTypeName());
						}
					}
					Type type = column.getValue().getType();
					// primary key columns and entity references are not altered here
					if (table.getPrimaryKey() != null && table.getPrimaryKey().containsColumn(column) || type.isEntityType()) {
						continue;
					}
					// A default is dropped only for a column present in the database, when
					// allowed, and when a constraint name is recorded for its safe-case table and
					// column.
					boolean dropDefault = columnInfo != null
							&& allowDropDefaultValues
							&& existingDefaultColumns.getOrDefault(DBUtil.toSafeCase(table.getName()), new HashMap<>()).get(DBUtil.toSafeCase(column.getName())) != null;
					// Passing allowNotNullUpgrade or a database NOT NULL keeps an already not-null
					// column not null after the ALTER: with upgrades disallowed, a NO column
					// mapped not nullable stays NOT NULL, while a YES column stays nullable.
					if (columnInfo != null && (isColumnChanged(table.getName(), dialect, mapping, column, columnInfo, allowNotNullUpgrade) || dropDefault)) {
						Map<IndexDescription, String> indexes = allExistingIndices.get(mainTableNameLowercase);
						script.addAll(generateColumnUpdates(mapping, connection, dialect,
								context,
								table, indexes == null ? Collections.emptyMap() : indexes,
								column, allowNotNullUpgrade || "NO".equals(columnInfo.getNullable()),
								dropDefault, existingDefaultColumns));
					}
				}
			}
		}
		return script;
	}

	/**
	 * Puts the template's spelling back by replacing the first occurrence of the lowercased
	 * template; e.g. orders_part1 with template Orders gives Orders_part1, and a name not
	 * containing it comes back unchanged.
	 */
	@NotNull
	private static String restoreCase(@NotNull String lowerCasedTableName, @NotNull String template) {
		String lowerCasedTemplate = template.toLowerCase(Locale.ROOT);
		String restored = StringUtils.replaceOnce(lowerCasedTableName, lowerCasedTemplate, template);
		return restored;
	}

	@NotNull
	public SQLServerConnectionProperties getConnectionProperties() {
		return connectionProperties;
	}

	@NotNull
	public List<Class<? extends Entity>> getPersistedClasses() {
		return persistedClasses;
	}

	@NotNull
	public ForeignKeysHelper getForeignKeysHelper() {
		return foreignKeysHelper;
	}

	@NotNull
	public FlushMode getFlushMode() {
		return flushMode;
	}

	@NotNull
	public Metadata getMetadata() {
		return getMetadataImplementor();
	}

	/**
	 * Every getter of this kind builds the whole configuration on first use, so whichever is
	 * called first pays for the session factory and validation.
	 */
	@NotNull
	public MetadataImplementor getMetadataImplementor() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return lazyConfiguration.metadataImplementor;
	}

	@NotNull
	public ServiceRegistry getServiceRegistry() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return lazyConfiguration.serviceRegistry;
	}

	@NotNull
	public Map<String, Table> getTableMappings() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return lazyConfiguration.tableMappings;
	}

	@NotNull
	public SessionFactory getSessionFactory() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return lazyConfiguration.sessionFactory;
	}

	@NotNull
	public SessionFactoryImplementor getSessionFactoryImplementor() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return (SessionFactoryImplementor)lazyConfiguration.sessionFactory;
	}

	/**
	 * Returns null instead of throwing when the class has no mapped persister.
	 */
	@Nullable
	public ClassMetadata getClassMetadataSafe(@NotNull Class<?> cls) {
		try {
			return (ClassMetadata)getSessionFactoryImplementor().getMetamodel().entityPersister(cls);
		} catch (MappingException e) {
			return null;
		}
	}

	@NotNull
	public TableFillFactors getTableFillFactors() {
		if (lazyConfiguration == null) {
			lazyConfiguration = createConfiguration();
		}
		return lazyConfiguration.tableFillFactors;
	}

	/**
	 * The connection URL is masked through DbVendor before printing.
	 */
	@Override
	public String toString() {
		return String.format("%s@%d {userConnectionUrl: %s, persistedClasses.size: %s, flushMode: %s}",
				this.getClass().getSimpleName(), System.identityHashCode(this),
				DbVendor.getMaskedUrl(connectionProperties.getUserConnectionUrl()),
				persistedClasses.size(),
				flushMode);
	}
}
