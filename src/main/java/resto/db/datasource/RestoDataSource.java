/*
 * Extends the Hikari pool so that every connection it hands out is passed through
 * SQLServerConnectionProperties.initConnection, and adds a bounded-wait variant that fetches the
 * connection on a background thread. The HikariConfig comes from
 * RestoCoreProperties.getHikariProperties: the eager constructor hands it to the pool at once,
 * while the lazy one only stores it for a subclass to apply. MONITORING_CONNECTION and
 * USER_CONNECTION look the data source up through RestoServiceLocator at call time. destroy closes
 * the pool and then stops the executor.
 */
package resto.db.datasource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.DisposableBean;

import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.DBUtil;
import resto.db.mssql.SQLServerConnectionProperties;

public class RestoDataSource extends HikariDataSource implements DisposableBean {

	public static final DBUtil.ConnectionCreator MONITORING_CONNECTION =
			() -> RestoServiceLocator.get(RestoDataSource.class).getMonitoringConnection();

	public static final DBUtil.ConnectionCreator USER_CONNECTION =
			() -> RestoServiceLocator.get(RestoDataSource.class).getConnection();

	@NotNull
	protected final HikariConfig config;

	/**
	 * This is a single worker shared by all timed requests, so concurrent getConnection(timeout,
	 * unit) calls queue behind one another and a slow checkout eats into the next caller's wait.
	 */
	@NotNull
	private final ExecutorService executor;

	protected RestoDataSource(@NotNull RestoCoreProperties restoCoreProperties) {
		this(createConfig(restoCoreProperties));
	}

	private RestoDataSource(@NotNull HikariConfig config) {
		super(config);
		this.config = config;
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Calls the no-arg Hikari constructor, so the pool is not configured here; config is only
	 * stored until a subclass copies it, as LazyDataSource does on its first connection.
	 */
	protected RestoDataSource(@NotNull RestoCoreProperties restoCoreProperties, boolean isLazy) {
		super();
		this.config = createConfig(restoCoreProperties);
		this.executor = Executors.newSingleThreadExecutor();
	}

	@NotNull
	private static HikariConfig createConfig(@NotNull RestoCoreProperties restoCoreProperties) {
		Properties poolProperties = restoCoreProperties.getHikariProperties();
		HikariConfig config = new HikariConfig(poolProperties);
		return config;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = super.getConnection();
		// initConnection runs on every checkout, including reused pooled connections, not only
		// when the pool opens a new physical connection.
		try {
			RestoServiceLocator.get(SQLServerConnectionProperties.class).initConnection(connection);
		} catch (RuntimeException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		Connection connection = super.getConnection(username, password);
		RestoServiceLocator.get(SQLServerConnectionProperties.class).initConnection(connection);
		return connection;
	}

	/**
	 * Возвращает соединение из пула.<br><br>
	 *
	 * Соединение получается в отдельном потоке, а текущий поток ожидает его не дольше заданного времени.
	 * Если ожидание прекращено (по таймауту или прерыванию), а соединение все-таки получено, то оно закрывается.
	 *
	 * @param timeout величина таймаута, за который должно быть получено соединение из пула
	 * @param unit единица измерения таймаута, за который должно быть получено соединение из пула
	 *
	 * @return соединение с БД
	 *
	 * @throws SQLException если соединение не удалось получить, ожидание было прервано или при получении соединения
	 * было превышено заданное время
	 */
	@NotNull
	public Connection getConnection(long timeout, TimeUnit unit) throws SQLException {
		// Captures the calling thread's locator so that the worker thread runs getConnection,
		// including initConnection, in the caller's context.
		ConnectionSupplier connectionSupplier = new ConnectionSupplier(RestoServiceLocator.getInstance());
		Future<Connection> futureConnection = executor.submit(connectionSupplier);
		try {
			// The wait counts time spent queued on the single worker as well as pool acquisition;
			// for example, a 15 s monitoring timeout allows up to 30 s here.
			return futureConnection.get(timeout, unit);
		} catch (TimeoutException e) {
			// Releasing tells the still-running task to close the connection it gets later, and
			// closes one it has already handed over, since no caller will use or return it.
			connectionSupplier.release();
			futureConnection.cancel(false);
			HikariPoolMXBean pool = getHikariPoolMXBean();
			throw new SQLTimeoutException(String.format("Unable to get connection for %d %s. ctotal: %s, cactive: %s, cidle: %s",
					timeout, unit.toString().toLowerCase(),
					pool == null ? null : pool.getTotalConnections(),
					pool == null ? null : pool.getActiveConnections(),
					pool == null ? null : pool.getIdleConnections()), e);
		} catch (InterruptedException | ExecutionException e) {
			// ExecutionException wraps a failure thrown inside the supplier, such as an
			// SQLException from the pool or initConnection; the supplier is released so that a
			// connection obtained afterwards gets closed.
			connectionSupplier.release();
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new SQLException("Cannot obtain idle DB connection", e);
		}
	}

	/**
	 * Возвращает соединение из пула для выполнения "служебных" запросов - мониторинг и т.п.<br><br>
	 *
	 * Время ожидания соединения - удвоенный таймаут мониторинговых запросов.
	 *
	 * @return соединение с БД
	 *
	 * @throws SQLException если при получении соединения заданное время было превышено или при обращении к БД произошла
	 * ошибка
	 *
	 * @see #getConnection(long, TimeUnit)
	 */
	@NotNull
	public Connection getMonitoringConnection() throws SQLException {
		int timeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbMonitoringQueryTimeoutSec();
		// 2L makes the product long, so a large int timeout cannot overflow; a timeout of 10 gives
		// a 20 second wait.
		return getConnection(timeout * 2L, TimeUnit.SECONDS);
	}

	@NotNull
	public HikariConfig getConfig() {
		return config;
	}

	@Override
	public void destroy() {
		// shutdown still lets already queued suppliers run, and they then run against the closed
		// pool.
		close();
		executor.shutdown();
	}

	private class ConnectionSupplier implements Callable<Connection> {

		/**
		 * Written by the waiting thread and read by the worker, hence volatile; it starts true and
		 * is only ever set to false.
		 */
		private volatile boolean isConnectionRequired = true;

		private Connection handedOver;

		private synchronized void release() {
			isConnectionRequired = false;
			if (handedOver != null) {
				try {
					handedOver.close();
				} catch (SQLException ignored) {
				}
			}
		}

		/**
		 * Локатор вызывающего потока, в контексте которого получается соединение.
		 */
		private final ServiceLocator serviceLocator;

		private ConnectionSupplier(@NotNull ServiceLocator serviceLocator) {
			this.serviceLocator = serviceLocator;
		}

		@Override
		public Connection call() throws Exception {
			// The method reference dispatches to the overridden no-arg getConnection, so a
			// subclass such as LazyDataSource may do its one-time setup here on the worker thread.
			Connection connection = RestoServiceLocator.callWithLocator(
					serviceLocator, RestoDataSource.this::getConnection);

			/*
			* Соединение закрывается, если оно уже не нужно вызывающему потоку или текущий поток прерван.
			*/
			synchronized (this) {
				if (isConnectionRequired && !Thread.currentThread().isInterrupted()) {
					handedOver = connection;
					return connection;
				}
			}
			// The connection is still returned after closing; when the caller has given up,
			// Future.get has already thrown and nothing reads it.
			connection.close();
			return connection;
		}
	}
}
