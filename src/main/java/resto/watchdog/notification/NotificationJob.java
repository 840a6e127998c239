/*
 * Base of the Quartz jobs that notify about a failed watchdog check. execute takes the check
 * result from the job data (key "CheckResult") and the current notification configuration, then
 * calls executeSpecific; getXmlReportText renders the result as the XML report that is sent.
 */
package resto.watchdog.notification;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

/**
 * Subclasses read config and checkResult, which execute sets on each run just before calling
 * executeSpecific, so executeSpecific must only be reached through execute.
 */
public abstract class NotificationJob implements Job {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Quartz's merged job data map lets a value set on the trigger override one set on the job
     * detail under this key.
     */
    static final String CHECK_RESULT_KEY = "CheckResult";

    protected NotificationConfiguration config;
    protected CheckResult checkResult;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // A missing entry gives null, handled below; an entry of another type fails this cast with
        // a ClassCastException.
        checkResult = (CheckResult) context.getMergedJobDataMap().get(CHECK_RESULT_KEY);
        if (checkResult == null) {
            LOG.warn.format("%s started without a check result", getClass().getSimpleName());
            return;
        }
        // A null configuration ends the run without a log line and without calling
        // executeSpecific.
        config = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
        if (config == null) {
            return;
        }
        executeSpecific(context);
    }

    /**
     * Called only when both checkResult and config are non-null.
     */
    protected abstract void executeSpecific(JobExecutionContext context) throws JobExecutionException;

    /** XML report of the check result, or null when it can't be built. */
    @Nullable
    protected String getXmlReportText(CheckResult checkResult) {
        // Any failure, from building the parser to the transform, is logged and turned into null,
        // so a caller such as EmailNotificationJob sends nothing.
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = document.createElement("report");
            document.appendChild(root);
            appendElement(document, root, "version", String.valueOf(Version.getCurrentVersion()));
            appendElement(document, root, "company", CafeSetup.getCompanyName());
            // The date is the time the report is rendered, not the time of the check.
            appendElement(document, root, "date", DateUtils.DATETIME_FORMAT.format(new Date()));
            appendElement(document, root, "checker", checkResult.getCheckerId());
            // A null severity becomes the text "null" here, unlike a null passed straight to
            // appendElement, which gives an empty element.
            appendElement(document, root, "severity", String.valueOf(checkResult.getSeverity()));
            appendElement(document, root, "message", checkResult.getMessage());

            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // This sets only the encoding declared in the XML header; the StringWriter holds
            // characters, so whoever sends the text must encode it to match.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            LOG.warn.format(e, "Can't build the report of %s", checkResult);
            return null;
        }
    }

    private static void appendElement(Document document, Element parent, String name, @Nullable String value) {
        final Element element = document.createElement(name);
        // setTextContent makes the serializer escape characters such as < and &, so a message of
        // any text stays well-formed.
        element.setTextContent(value == null ? "" : value);
        parent.appendChild(element);
    }
}
