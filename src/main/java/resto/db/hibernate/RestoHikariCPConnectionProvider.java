/*
 * Makes Hibernate's HikariCP connection provider use the application's existing RestoDataSource
 * instead of building its own pool. configure skips the parent logic, ignores props, and writes
 * the data source and its config into the parent's private hds and hcfg fields by reflection.
 */
package resto.db.hibernate;

import java.lang.reflect.Field;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.hikaricp.internal.HikariCPConnectionProvider;

import resto.core.RestoServiceLocator;
import resto.db.datasource.RestoDataSource;

/**
 * Провайдер соединений для гибернейта.
 * Это форк стандартного hikari провайдера, но не создает и не конфигурирует data source.
 */
public class RestoHikariCPConnectionProvider extends HikariCPConnectionProvider {

    @SuppressWarnings("rawtypes")
    @Override
    public void configure(Map props) throws HibernateException {
        final RestoDataSource dataSource = RestoServiceLocator.get(RestoDataSource.class);

        try {
            // This depends on the exact private field names in HikariCPConnectionProvider. Any
            // lookup or access failure is wrapped in HibernateException and configuration fails.
            final Field hcfgField = HikariCPConnectionProvider.class.getDeclaredField("hcfg");
            hcfgField.setAccessible(true);
            hcfgField.set(this, dataSource.getConfig());

            final Field hdsField = HikariCPConnectionProvider.class.getDeclaredField("hds");
            hdsField.setAccessible(true);
            hdsField.set(this, dataSource);
        } catch (Exception e) {
            throw new HibernateException(e);
        }
    }
}
