/*
 * PostgreSQL dialect that overrides several column types, adds a to_string function and routes
 * type-name lookup through the shared DbDialect rules.
 */
package resto.db.hibernate.dialect;

import java.sql.Types;

import org.apache.commons.lang3.Validate;
import org.hibernate.HibernateException;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

import resto.utils.log4j.RestoLogger;

public class RestoPostgresDialect extends PostgreSQL10Dialect implements WithGetTypeName {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public RestoPostgresDialect() {

        // Redefining default column types - do not affect on Hibernate types
        registerColumnType(Types.DATE, "date");
        registerColumnType(Types.CHAR, "char($l)");
        registerColumnType(Types.BIT, "boolean");
        registerColumnType(Types.CLOB, "text");
        registerColumnType(Types.BLOB, "bytea");
        registerColumnType(Types.BINARY, "uuid");
        registerColumnType(Types.SQLXML, "text");

        // Function declaration - affect on Hibernate types
        registerFunction(DbDialect.TO_STRING, new SQLFunctionTemplate(StandardBasicTypes.STRING, "?1::VARCHAR(4096)"));

        // check registered functions
        Validate.isTrue(getFunctions().containsKey(DbDialect.CONCAT));
    }

    public String getTypeName(int code) throws HibernateException {
        // Fills in Hibernate's default size, so char and varbinary lookups throw and numeric gets
        // the configured precision with scale 9.
        return getTypeName(code, 255, 19, 2);
    }

    @Override
    public String getTypeName(int code, long length, int precision, int scale) throws HibernateException {
        // The lambda calls super, so the shared rules wrap Hibernate's lookup without recursing
        // into this override.
        return DbDialect.getTypeName(code, length, precision, scale, (code1, length1, precision1, scale1) -> super.getTypeName(code1, length1, precision1, scale1));
    }

    @Override
    protected void registerColumnType(int code, long capacity, String name) {
        // Superclass constructors register their types through this override as well, so every
        // registration is traced.
        LOG.trace.format("registerColumnType(%d, %d, \"%s\")", code, capacity, name);
        super.registerColumnType(code, capacity, name);
    }

    @Override
    protected void registerColumnType(int code, String name) {
        LOG.trace.format("registerColumnType(%d, \"%s\")", code, name);
        super.registerColumnType(code, name);
    }
}
