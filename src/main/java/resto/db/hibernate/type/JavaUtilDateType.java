/*
 * Hibernate type of java.util.Date properties: a timestamp column whose values are read back as plain
 * java.util.Date (not java.sql.Timestamp), so they compare and serialize like the dates the code
 * creates.
 */
package resto.db.hibernate.type;

import java.util.Date;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JdbcTimestampTypeDescriptor;
import org.hibernate.type.descriptor.sql.TimestampTypeDescriptor;

public class JavaUtilDateType extends AbstractSingleColumnStandardBasicType<Date> {

    public static final JavaUtilDateType INSTANCE = new JavaUtilDateType();

    public JavaUtilDateType() {
        super(TimestampTypeDescriptor.INSTANCE, JavaUtilDateDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "java_util_date";
    }

    @Override
    public String[] getRegistrationKeys() {
        return new String[]{Date.class.getName()};
    }

    private static final class JavaUtilDateDescriptor extends JdbcTimestampTypeDescriptor {
        static final JavaUtilDateDescriptor INSTANCE = new JavaUtilDateDescriptor();

        @Override
        public <X> Date wrap(X value, WrapperOptions options) {
            Date date = super.wrap(value, options);
            return date == null || date.getClass() == Date.class ? date : new Date(date.getTime());
        }
    }
}
