/*
 * Builds the Hikari pool Properties from the application environment. It takes keys of the form
 * hikari-<vendor>-<name> whose vendor part is all-vendors or the current database vendor's name,
 * and strips that prefix. A name supplied under both prefixes is an error. When jdbcUrl,
 * driverClassName or poolName is absent, it falls back to the user connection URL, the vendor's
 * driver class or a fixed pool name.
 */
package resto.db.datasource;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.mssql.SQLServerConnectionProperties;

public class RestoHikariProperties {

    /**
     * \A anchors at the start and matches() requires the whole key to fit; for example,
     * hikari-postgres-maximumPoolSize gives group 1 postgres and group 2 maximumPoolSize.
     */
    private static final Pattern HIKARI_PROPERTY_PATTERN = Pattern.compile("\\Ahikari-(all-vendors|mssql|postgres)-(.+)");

    /**
     * Find properties that starts with {@code hikari-(all-vendors|mssql|postgres)-}
     */
    @NotNull
    public static Properties find(@NotNull RestoCoreProperties restoProperties) {
        SQLServerConnectionProperties connectionProperties = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        String targetVendor = connectionProperties.getDbVendor().getName();
        Properties properties = new Properties();
        // Maps each stripped name to every source key that produced it; since keys are distinct,
        // two keys for one name means one all-vendors and one vendor-specific entry.
        Multimap<String, String> potentialDuplicates = HashMultimap.create();
        Properties allRestoProperties = restoProperties.getEnvironment().getProperties();
        for (Object key : allRestoProperties.keySet()) {
            String restoProperty = key.toString();
            Matcher matcher = HIKARI_PROPERTY_PATTERN.matcher(restoProperty);
            if (matcher.matches()) {
                String vendor = matcher.group(1);
                String propertyName = matcher.group(2);
                String propertyValue = allRestoProperties.getProperty(restoProperty);
                if ("all-vendors".equals(vendor) || targetVendor.equals(vendor)) {
                    // A later key silently overwrites an earlier one here, which is why such
                    // clashes are rejected below instead of depending on iteration order.
                    properties.put(propertyName, propertyValue);
                    potentialDuplicates.put(propertyName, restoProperty);
                }
            }
        }
        String duplicates = potentialDuplicates.asMap().entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(entry -> String.format("%s -> %s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("\n"));
        if (!duplicates.isEmpty()) {
            throw RestoException.format("Ambiguous hikari properties found: %n%s", duplicates);
        }
        // Explicit hikari settings always win; the defaults below only fill keys that are still
        // missing.
        if (!properties.containsKey("jdbcUrl")) {
            properties.put("jdbcUrl", connectionProperties.getUserConnectionUrl());
        }

        if (!properties.containsKey("driverClassName")) {
            properties.put("driverClassName", connectionProperties.getDbVendor().getDriverClass().getName());
        }
        if (!properties.containsKey("poolName")) {
            properties.put("poolName", "Resto connection pool");
        }
        return properties;
    }
}
