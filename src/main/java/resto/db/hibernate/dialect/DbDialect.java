/*
 * Holds the vendor-to-dialect table and the column-type rules that both dialects apply before
 * falling back to Hibernate's own mapping. getTypeName rejects char and varbinary columns left at
 * the default length and widens default numerics to the configured precision with scale 9.
 */
package resto.db.hibernate.dialect;

import java.sql.Types;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.utils.DecimalUtils;

public class DbDialect {

    public static final String TO_STRING = "to_string";
    public static final String CONCAT = "concat";

    public static final Map<DbVendor, Dialect> DIALECTS;

    static {
        Map<DbVendor, Dialect> map = new EnumMap<>(DbVendor.class);
        map.put(DbVendor.MSSQL, new RestoSQLServerDialect());
        map.put(DbVendor.POSTGRES, new RestoPostgresDialect());
        DIALECTS = Collections.unmodifiableMap(map);
    }

    public static String getTypeName(int code, long length, int precision, int scale, @NotNull WithGetTypeName delegate) throws HibernateException {
        // 255, 19 and 2 are the length, precision and scale Hibernate uses when a mapping gives
        // none, so these branches catch columns declared without explicit sizes.
        if (code == Types.CHAR && length == 255) {
            throw RestoException.format("Length must be specified explicitly for columns of type 'char'");
        } else if (code == Types.VARBINARY && length == 255) {
            throw RestoException.format("Length must be specified explicitly for columns of type 'varbinary'. Check type mapping for new added Guid columns");
        } else if (code == Types.NUMERIC && length == 255 && precision == 19 && scale == 2) {
            // For example, a configured precision of 24 gives the column precision 28 and scale 9.
            precision = defineNumericPrecisionDb();
            scale = 9;
        }
        return delegate.getTypeName(code, length, precision, scale);
    }

    public static int defineNumericPrecision() {
        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        int precision = properties.getDbNumericPrecision();

        // Accepted settings lie between 19 and 28 inclusive; anything outside that range throws.
        if (precision < DecimalUtils.DEFAULT_NUMERIC_PRECISION) {
            throw RestoException.format("Numeric precision cannot be less than %s", precision);
        } else if (precision > DecimalUtils.EXTENDED_NUMERIC_PRECISION) {
            throw RestoException.format("Numeric precision cannot be greater than %s", precision);
        }
        return precision;
    }

    public static int defineNumericPrecisionDb() {
        int precision = defineNumericPrecision();
        // The database only ever gets 19 or 28: a setting of 19 stays 19, and any value from 20 to
        // 28 becomes 28.
        return precision > DecimalUtils.DEFAULT_NUMERIC_PRECISION ? DecimalUtils.EXTENDED_NUMERIC_PRECISION : DecimalUtils.DEFAULT_NUMERIC_PRECISION;
    }

}
