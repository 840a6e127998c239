/*
 * Spring factory bean that picks one SQL string per database vendor from a configured map, keyed
 * by the vendor in the core properties. Spring calls afterPropertiesSet once both setters have
 * run, and it rejects a map whose size differs from the vendor count.
 */
package resto.db;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import resto.core.RestoCoreProperties;

public class DbVendorSpecificSql implements Supplier<String>, FactoryBean<String>, InitializingBean {

    private RestoCoreProperties restoProperties;
    private Map<DbVendor, String> sql;

    @Override
    public String get() {
        // Looks up the currently configured vendor on every call, so it returns null if that
        // vendor has no entry.
        return sql.get(restoProperties.getDbVendor());
    }

    @Override
    public String getObject() throws Exception {
        return get();
    }

    @Override
    public Class<?> getObjectType() {
        return String.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the first getObject result, so the vendor is resolved only once for the
        // bean.
        return true;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Objects.requireNonNull(restoProperties, "restoProperties not set");

        // The map size must equal the number of DbVendor constants, which catches a vendor missing
        // from the configuration.
        if (sql == null || sql.size() != DbVendor.values().length) {
            throw new IllegalArgumentException(
                    String.format("Missing sql for some supported DB vendor: %s, %s", Arrays.deepToString(DbVendor.values()), sql));
        }

    }

    public RestoCoreProperties getRestoProperties() {
        return restoProperties;
    }

    public void setRestoProperties(RestoCoreProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    @NotNull
    public Map<DbVendor, String> getSql() {
        return sql;
    }

    public void setSql(@NotNull Map<DbVendor, String> sql) {
        this.sql = sql;
    }
}
