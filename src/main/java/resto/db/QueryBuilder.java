/*
 * Builds a parameterised SQL string piece by piece while keeping a parallel list of bound values,
 * then hands both to DBUtil or a Hibernate Session to run. Every append goes through
 * appendInternal, which checks that the ? count matches the values given and expands any array or
 * collection value into a parenthesised list of placeholders. Statement options added with with()
 * travel after the values in getArgs(), so the execute methods pass them along, but createQuery,
 * equals, hashCode and toString see only the values. The builder is mutable and each call returns
 * this for chaining.
 */
package resto.db;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.index.IntervalCriteria;

public class QueryBuilder {

    /**
     * Accumulated SQL text; its ? markers pair in order with the entries of args.
     */
    private final StringBuilder sql;
    private final List<Object> args;
    /**
     * StatementProcessor options, kept apart from args and joined to them only at the end of
     * getArgs().
     */
    private final List<StatementProcessor> options;

    public QueryBuilder() {
        sql = new StringBuilder();
        args = new ArrayList<>();
        options = new ArrayList<>();
    }

    public QueryBuilder(@NotNull @Language("SQL") @NonNls String sql, Object... args) {
        this();
        appendInternal(sql, args);
    }

    public QueryBuilder append(String sql, Object... args) {
        return appendInternal(sql, args);
    }

    /**
     * The leading newline keeps the new text from running into the previous token.
     */
    public QueryBuilder appendLine(String sql, Object... args) {
        return appendInternal("\n" + sql, args);
    }

    /**
     * Passes the other builder's getArgs(), which includes its options, so the count check in
     * appendInternal passes only when that builder has no options.
     */
    public QueryBuilder append(QueryBuilder query) {
        return appendInternal(query.getQuery(), query.getArgs());
    }

    private QueryBuilder appendInternal(String sql, Object[] args) {
        int qcnt = 0;
        // Counts every ? character, including any inside quoted literals, since indexOf sees plain
        // text; when indexOf returns -1 the +1 makes it 0 and the loop ends.
        for (int qpos = 0; (qpos = sql.indexOf('?', qpos) + 1) > 0; ) {
            ++qcnt;
        }
        if (qcnt != args.length) {
            throw RestoException.format("Number of arguments: %s does not match number of question marks: %s SQL: %s",
                    args.length, qcnt, sql);
        }
        int prevPos = 0;
        // The second pass copies the text between markers and rewrites each marker: i indexes args
        // and advances with each ? found, while prevPos marks where the uncopied text starts.
        for (int i = 0, pos; (pos = sql.indexOf('?', prevPos)) >= 0; prevPos = pos + 1, ++i) {
            Object arg = args[i];
            // Primitive arrays are also read element by element through java.lang.reflect.Array,
            // so they take the collection path below.
            if (arg != null && arg.getClass().isArray()) {
                // convert array into collection to support arrays as parameters
                int length = Array.getLength(arg);
                ArrayList<Object> arr = new ArrayList<>(length);
                for (int n = 0; n < length; n++) {
                    arr.add(Array.get(arg, n));
                }
                arg = arr;
            }
            if (arg instanceof Collection) {
                Collection<?> coll = (Collection<?>) arg;
                // An empty list would produce "()", so it is rejected here, with the argument
                // index and the SQL in the message.
                if (coll.isEmpty()) {
                    throw RestoException.format("Empty collection passed as argument #%s for query: %s", i, sql);
                }
                // Example: append("id in ?", List.of(1, 2, 3)) produces "id in (?, ?, ?)" and adds
                // 1, 2, 3 to args in that order.
                this.sql.append(sql.substring(prevPos, pos));
                this.sql.append('(');
                for (int n = 0; n < coll.size(); n++) {
                    if (n > 0) {
                        this.sql.append(", ");
                    }
                    this.sql.append('?');
                }
                this.sql.append(')');
                this.args.addAll(coll);
            } else {
                // A null or scalar value keeps its single marker and is stored as is.
                this.sql.append(sql.substring(prevPos, pos));
                this.sql.append('?');
                this.args.add(arg);
            }
        }
        // Copies the text after the last marker, or the whole fragment when it has no markers.
        this.sql.append(sql.substring(prevPos));
        return this;
    }

    public QueryBuilder with(StatementProcessor option) {
        this.options.add(option);
        return this;
    }

    public boolean execute(Connection conn) {
        return DBUtil.prepareAndExecute(conn, getQuery(), getArgs());
    }

    public int executeUpdate(Connection conn) {
        return DBUtil.prepareAndExecuteUpdate(conn, getQuery(), getArgs());
    }

    public void executeQuery(@NotNull Connection conn, @NotNull ResultSetProcessor processor) {
        DBUtil.prepareAndExecuteQuery(conn, getQuery(), processor, getArgs());
    }

    public List<Object[]> listResults(Connection conn) {
        return DBUtil.executeQuery(conn, getQuery(), getArgs());
    }

    /**
     * Reads only the first column of the first row and ignores any further rows. It returns
     * defaultValue when there is no row or that column is SQL NULL, which is why a non-null
     * default always gives a non-null result.
     */
    @Contract("_, !null -> !null")
    @Nullable
    public <T> T uniqueResult(@NotNull Connection conn, @Nullable T defaultValue) {
        AtomicReference<Object> resultRef = new AtomicReference<>();
        DBUtil.prepareAndExecuteQuery(conn, getQuery(), resultSet -> {
            if (resultSet.next()) {
                resultRef.set(resultSet.getObject(1));
            }
        }, getArgs());
        Object result = resultRef.get();
        return result == null ? defaultValue : (T) resultRef.get();
    }

    /**
     * Collects the first column of every row; a SQLException raised while reading is rethrown
     * through RestoException.rethrow.
     */
    public List selectResultList(Connection conn) {
        List<Object> result = new ArrayList<>();
        DBUtil.prepareAndExecuteQuery(conn, getQuery(), getArgs(), resultSet -> {
            try {
                while (resultSet.next()) {
                    Object object = resultSet.getObject(1);
                    result.add(object);
                }
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }
        });
        return result;
    }

    public Object uniqueResultStrict(Connection conn) {
        // A fresh Object serves as the default because no query value can be that same instance,
        // so the identity test detects an empty result. A row whose first column is NULL also
        // yields the sentinel and throws.
        Object value = new Object();
        Object result = uniqueResult(conn, value);
        if (result == value) {
            throw RestoException.format("Query returned no results: %s", this);
        }
        return result;
    }

    /**
     * Binds only the stored values, by position from 0, and applies no options; the text goes to
     * Session.createQuery, so it is read as HQL.
     */
    public Query<?> createQuery(@NotNull Session session) {
        Query<?> query = session.createQuery(getQuery());
        for (int i = 0; i < args.size(); i++) {
            query.setParameter(i, args.get(i));
        }
        return query;
    }

    /**
     * Only the SQL text changes and args stay as they are, so the pairing with ? markers holds
     * only if the replacement keeps the marker count. The search resumes after the inserted text:
     * replaceAll("a", "aa") on "a" gives "aa" and stops.
     */
    public QueryBuilder replaceAll(String s, String s1) {
        int i = 0;
        while (true) {
            i = sql.indexOf(s, i);
            if (i < 0) {
                return this;
            }
            sql.replace(i, i + s.length(), s1);
            i += s1.length();
        }
    }

    /**
     * Example: param "x", a non-strict from of 5 and a strict to of 10 give "x>=? and x<?" with
     * args [5, 10]; a single bound gives a single comparison. param is inserted as SQL text.
     */
    public static QueryBuilder fromIntervalCriteria(String param, IntervalCriteria<?> criteria) {
        QueryBuilder result = null;
        if (criteria.getFrom() != null) {
            result = new QueryBuilder(param);
            result.append(criteria.isStrictFrom() ? ">" : ">=");
            result.append("?", criteria.getFrom());
        }
        if (criteria.getTo() != null) {
            if (result == null) {
                result = new QueryBuilder(param);
            } else {
                result.append(" and ");
                result.append(param);
            }
            result.append(criteria.isStrictTo() ? "<" : "<=");
            result.append("?", criteria.getTo());
        }
        // With neither bound the result is "0=0", which is always true, so the method never
        // returns null and the condition matches every row.
        return result != null ? result : new QueryBuilder("0=0");
    }

    public String getQuery() {
        return sql.toString();
    }

    /**
     * Values come first, then options, so the array is longer than the ? count whenever options
     * exist; the DBUtil calls receive it whole.
     */
    public Object[] getArgs() {
        return ArrayUtils.addAll(args.toArray(), options.toArray());
    }

    /**
     * Equality and hash use the SQL text and the values only; options are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryBuilder)) return false;

        QueryBuilder that = (QueryBuilder) o;

        return args.equals(that.args) && sql.toString().equals(that.sql.toString());

    }

    @Override
    public int hashCode() {
        int result = sql.toString().hashCode();
        result = 31 * result + args.hashCode();
        return result;
    }

    /**
     * Uses args rather than getArgs(), so options do not appear in the substituted text.
     */
    @Override
    public String toString() {
        return DBUtil.substituteArgs(getQuery(), args.toArray());
    }
}
