/*
 * The vendor-specific part of a custom Hibernate type: how one value is read from a result set and
 * bound to a statement on one database server.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;

interface DbSpecificTypeImpl {

    Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException;

    void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException;
}
