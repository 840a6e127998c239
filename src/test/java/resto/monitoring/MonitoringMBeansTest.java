/*
 * The four monitoring MBeans, exported by the Spring MBeanExporter to the platform MBean server: their attributes
 * read over JMX and the logger level set through Log4jConfig.
 */
package resto.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoringMBeansTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        // The MBeans exist on the platform server only once the fixture server has started and
        // exported them.
        fixture = ServerFixture.start();
    }

    @Test
    void mbeansAnswerOverJmx() throws Exception {
        // The fixture server runs in this JVM, so its exported beans are read straight from the
        // platform MBean server.
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        final ObjectName database = new ObjectName("resto:name=DatabaseMonitor");
        assertEquals(fixture.getDbName(), server.getAttribute(database, "DatabaseName"));

        final ObjectName documents = new ObjectName("resto:name=DocumentsMonitor");
        // Only a non-negative count is required, since the value depends on the data in the
        // database.
        assertTrue((Integer) server.getAttribute(documents, "UnclosedSessionsCountForLastWeek") >= 0);
        assertNotNull(server.getAttribute(documents, "UnprocessedDocumentsCountForLastWeek"));

        final ObjectName replication = new ObjectName("resto:name=ReplicationMonitor");
        assertEquals(Boolean.FALSE, server.getAttribute(replication, "Chain"));
        assertNotNull(server.getAttribute(replication, "LastSuccessReplications"));

        final ObjectName log4j = new ObjectName("resto:name=Log4jConfig");
        assertTrue(((String[]) server.getAttribute(log4j, "Log4jProperties")).length > 0);
        // A logger category used only here, so raising it to TRACE changes no other logger.
        final String category = "resto.monitoring.p1test";
        // JMX picks the operation by name and parameter types, so the signature array names the
        // two String parameters of setLogger.
        server.invoke(log4j, "setLogger", new Object[]{category, "TRACE"},
                new String[]{String.class.getName(), String.class.getName()});
        // Reading the level back from log4j shows that the MBean call changed the live logging
        // configuration.
        assertEquals(Level.TRACE, Logger.getLogger(category).getLevel());
    }
}
