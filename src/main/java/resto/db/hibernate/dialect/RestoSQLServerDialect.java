/*
 * SQL Server dialect that stores booleans as tinyint, strings as Unicode nvarchar or ntext and
 * binary as uniqueidentifier, and adds concat, to_string and to_uuid functions. Type-name lookup
 * goes through the shared DbDialect rules, with Hibernate's own mapping as the fallback.
 */
package resto.db.hibernate.dialect;

import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.type.StandardBasicTypes;

import resto.db.hibernate.type.GuidType;
import resto.utils.log4j.RestoLogger;

public class RestoSQLServerDialect extends SQLServer2005Dialect implements WithGetTypeName {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public RestoSQLServerDialect() {

        // Redefining standard column types - do not affect on Hibernate types
        registerColumnType(Types.BIT, "tinyint");
        registerColumnType(Types.BOOLEAN, "tinyint");
        registerColumnType(Types.TINYINT, "tinyint");
        registerColumnType(Types.DATE, "date");
        registerColumnType(Types.CHAR, "char($l)");
        registerColumnType(Types.VARCHAR, "nvarchar($l)");
        registerColumnType(Types.LONGNVARCHAR, "nvarchar($l)");
        registerColumnType(Types.LONGVARCHAR, "ntext");
        registerColumnType(Types.CLOB, "ntext");
        registerColumnType(Types.BINARY, "uniqueidentifier");
        registerColumnType(Types.SQLXML, "xml");

        // Redefining default functions - do not affect on Hibernate types
        registerFunction("concat", new VarArgsSQLFunction(StandardBasicTypes.STRING, "(", "+", ")"));

        registerFunction(DbDialect.TO_STRING, new SQLFunctionTemplate(StandardBasicTypes.STRING, "convert(varchar(4096), ?1)"));
        // The function's declared type decides how Hibernate reads its result, here
        // GuidType.CUSTOM_TYPE.
        registerFunction("to_uuid", new SQLFunctionTemplate(GuidType.CUSTOM_TYPE, "CONVERT(UNIQUEIDENTIFIER, ?1)"));
    }

    public String getTypeName(int code) throws HibernateException {
        // Passes Hibernate's default size, so char and varbinary lookups throw and numeric gets
        // the configured precision with scale 9.
        return getTypeName(code, 255, 19, 2);
    }

    @Override
    public String getTypeName(int code, long length, int precision, int scale) throws HibernateException {
        // Calling super inside the lambda reaches Hibernate's lookup, so the rule check runs once
        // and does not recurse.
        return DbDialect.getTypeName(code, length, precision, scale, (code1, length1, precision1, scale1) -> super.getTypeName(code1, length1, precision1, scale1));
    }

    public String getNullColumnString() {
        // The leading space matters because Hibernate appends this string directly after the
        // column type in DDL for nullable columns.
        return " null";
    }

    @Override
    protected void registerColumnType(int code, long capacity, String name) {
        LOG.trace.format("registerColumnType(%d, %d, \"%s\")", code, capacity, name);
        super.registerColumnType(code, capacity, name);
    }

    @Override
    protected void registerColumnType(int code, String name) {
        LOG.trace.format("registerColumnType(%d, \"%s\")", code, name);
        super.registerColumnType(code, name);
    }
}
