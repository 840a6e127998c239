/*
 * Maps a scratch table of (requestId, valueId) pairs, used to filter queries by a large set of
 * Guids. exec draws a fresh requestId, and fillData inserts the distinct Guids under it. The body
 * then receives a DetachedCriteria that selects those valueIds and can serve as a subquery.
 * clearData deletes the rows afterwards, even when the body throws. Each call therefore sees only
 * its own rows, and the pair of Guids is the whole identity of a row.
 */
package resto.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.criterion.DetachedCriteria;

import resto.RestoException;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * The class is its own IdClass, so both fields together form the composite key, and equals and
 * hashCode cover both.
 */
@javax.persistence.Entity
@IdClass(RestoTemp.class)
@Access(AccessType.FIELD)
public class RestoTemp implements Serializable {

	private static final RestoLogger LOG = RestoLogger.getLogger();
	public static final String TABLE_NAME = RestoTemp.class.getSimpleName();
	public static final String INSERT_QUERY = String.format("INSERT INTO %s(requestId, valueId) values(?, ?)", TABLE_NAME);
	public static final String DELETE_QUERY = String.format("DELETE FROM %s WHERE requestId = ?", TABLE_NAME);

	public static final Property<Guid> REQUEST_ID = new Property<>("requestId");
	public static final Property<Guid> VALUE_ID = new Property<>("valueId");

	@NotNull
	@Id
	@Column(name = "requestId")
	@Type(type = "resto.db.hibernate.type.GuidType")
	@org.jetbrains.annotations.NotNull
	private final Guid requestId;

	@NotNull
	@Id
	@Column(name = "valueId")
	@Type(type = "resto.db.hibernate.type.GuidType")
	@org.jetbrains.annotations.NotNull
	private final Guid valueId;

	@ConstructorWithoutArgs
	protected RestoTemp() {
		this.requestId = null;
		this.valueId = null;
	}

	public RestoTemp(@org.jetbrains.annotations.NotNull Guid requestId, @org.jetbrains.annotations.NotNull Guid valueId) {
		this.requestId = requestId;
		this.valueId = valueId;
	}

	public static <TResult> TResult exec(@org.jetbrains.annotations.NotNull Connection connection,
	                                     @org.jetbrains.annotations.NotNull Collection<Guid> filterValues,
	                                     @org.jetbrains.annotations.NotNull Function<DetachedCriteria, TResult> body) {
		// A new Guid per call keeps concurrent calls that share the table from reading each
		// other's rows.
		Guid requestId = Guid.next();
		boolean cleared = false;
		try {
			fillData(connection, requestId, filterValues);
			return body.apply(detachedCriteria(requestId));
		} catch (RuntimeException e) {
			cleared = true;
			try {
				clearData(connection, requestId);
			} catch (RuntimeException e2) {
				e.addSuppressed(e2);
			}
			throw e;
		} finally {
			if (!cleared) {
				clearData(connection, requestId);
			}
		}
	}
	
	public static void exec(@org.jetbrains.annotations.NotNull Connection connection,
	                        @org.jetbrains.annotations.NotNull Collection<Guid> filterValues,
	                        @org.jetbrains.annotations.NotNull Consumer<DetachedCriteria> body) {
		// Wraps the consumer as a function that returns a dummy value, so both forms share the
		// same fill and cleanup steps.
		exec(connection, filterValues, dc -> { body.accept(dc); return true; });
	}
	
	@org.jetbrains.annotations.NotNull
	public static DetachedCriteria detachedCriteria(@org.jetbrains.annotations.NotNull Guid requestId) {
		return DetachedCriteria.forClass(RestoTemp.class)
				.add(REQUEST_ID.isEqualTo(requestId))
				.setProjection(VALUE_ID.value());
	}

	public static void fillData(@org.jetbrains.annotations.NotNull Connection con,
	                            @org.jetbrains.annotations.NotNull Guid requestId,
	                            @org.jetbrains.annotations.NotNull Collection<Guid> data) {
		// Duplicates are dropped first, since a repeated value would insert the same (requestId,
		// valueId) pair twice.
		Set<Guid> dataSet = CollectionsUtil.toSet(data);
		try (PreparedStatement ps = con.prepareStatement(INSERT_QUERY)) {
			long timeStart = System.nanoTime();
			int i = 0;
			for (Guid valueId : dataSet) {
				DBUtil.setArg(ps, 1, requestId);
				DBUtil.setArg(ps, 2, valueId);
				ps.addBatch();
				// The batch is sent every 1000 rows, so 2500 values run as 1000, 1000 and a final
				// 500.
				if (++i == 1000) {
					ps.executeBatch();
					i = 0;
				}
			}
			if (i > 0) {
				ps.executeBatch();
			}
			long timeFinish = System.nanoTime();
			if (LOG.isDebugEnabled()) {
				LOG.debug.format("Temp table updated: %d rows inserted in %.2f seconds for requestId %s",
						dataSet.size(), (double) (timeFinish - timeStart) / DateUtils.NANOS_PER_SECOND, requestId);
			}
		} catch (SQLException e) {
			throw RestoException.rethrow(e);
		}
	}

	public static int clearData(@org.jetbrains.annotations.NotNull Connection connectionFillData,
	                            @org.jetbrains.annotations.NotNull Guid requestId) {
		// Deletes through the current Hibernate session's connection, which may differ from the
		// connection that filled the table; the two are compared only to shape the log line and
		// the result.
		Connection connectionCurrent = HibernateSession.getJDBCConnection();
		boolean connectionIsSame = connectionFillData == connectionCurrent;
		try (PreparedStatement ps = connectionCurrent.prepareStatement(DELETE_QUERY)) {
			long timeStart = System.nanoTime();
			DBUtil.setArg(ps, 1, requestId);
			int rows = ps.executeUpdate();
			long timeFinish = System.nanoTime();
			if (LOG.isDebugEnabled()) {
				LOG.debug.format("Temp table cleared: %d rows deleted in %.2f seconds for requestId %s (%s)", rows,
						(double) (timeFinish - timeStart) / DateUtils.NANOS_PER_SECOND, requestId,
						connectionIsSame ? "transaction is active" : "transaction already rolled back?");
			}
			// -1 means nothing was deleted through a connection other than the one used for filling
			return connectionIsSame ? rows : (rows == 0 ? -1 : rows);
		} catch (SQLException e) {
			throw RestoException.rethrow(e);
		}
	}

	@org.jetbrains.annotations.NotNull
	public Guid getRequestId() {
		return requestId;
	}

	@org.jetbrains.annotations.NotNull
	public Guid getValueId() {
		return valueId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;
		RestoTemp restoTemp = (RestoTemp) other;
		return Objects.equals(requestId, restoTemp.requestId) &&
				Objects.equals(valueId, restoTemp.valueId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(requestId, valueId);
	}

	@Override
	public String toString() {
		return "RestoTemp{" +
				"requestId=" + requestId +
				", valueId=" + valueId +
				'}';
	}
}
