/*
 * Renders Java values as SQL literal text for Hibernate criteria built in subclasses. tryFormat
 * picks a form by the value's runtime type and returns null when it has none, so callers can fall
 * back to something else; every quoted form goes through quoteStrict.
 */
package resto.db.hibernate;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.CustomType;
import org.hibernate.type.Type;
import org.hibernate.usertype.EnhancedUserType;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.db.hibernate.type.WithEnumDbString;
import resto.db.jdbc.SqlInjection;
import resto.utils.DateUtils;

public abstract class AbstractLiteralExpression implements Criterion {

    /**
     * Shared zero-length array that subclasses can return when a criterion binds no parameters,
     * instead of allocating a new one.
     */
    protected static final TypedValue[] NO_VALUES = new TypedValue[0];

    @Nullable
    protected String tryFormat(@NotNull Type type, @Nullable Object value) {
        // Stays null when no branch matches, for example for a String value, or for an enum that
        // is neither marked nor mapped by an EnhancedUserType.
        String result = null;
        if (value == null) {
            result = "NULL";
        } else if (value instanceof Number) {
            result = String.valueOf(value);
        } else if (value instanceof Date) {
            result = quoteStrict(DateUtils.DATETIME_ISO_FORMAT.format(value));
        } else if (value instanceof Guid) {
            result = quoteStrict(((Guid) value).format());
        } else if (value instanceof Entity) {
            result = quoteStrict(((Entity) value).getId().format());
        } else if (value instanceof Enum) {
            // Enum checks run in a fixed order: a WithEnumDbString value uses its own database
            // string, then EnumeratedAsString uses name(), and only after both is the property's
            // user type asked.
            if (value instanceof WithEnumDbString) {
                result = quoteStrict(((WithEnumDbString) value).getEnumDbString());
            } else if (value instanceof EnumeratedAsString) {
                result = quoteStrict(((Enum) value).name());
            } else if (type instanceof CustomType) {
                UserType userType = ((CustomType) type).getUserType();
                if (userType instanceof EnhancedUserType) {
                    result = ((EnhancedUserType) userType).objectToSQLString(value);
                }
            }
        }
        return result;
    }

    @SqlInjection
    @NotNull
    private static String quoteStrict(@NotNull String raw) {
        // Doubles each single quote inside the text, so it's becomes 'it''s'.
        return "'" + StringUtils.replace(raw, "'", "''") + "'";
    }
}
