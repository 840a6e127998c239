/*
 * Quartz job that mails the XML report of a failed check to the configured recipients (to, and cc
 * when set) with the configured subject, through the SMTP session the notification configuration
 * builds, but only when e-mail notification is enabled; config and checkResult come from the
 * NotificationJob base. A failed send is logged as a warning and never leaves the job.
 */
package resto.watchdog.notification;

import java.nio.charset.StandardCharsets;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.quartz.JobExecutionContext;
import org.springframework.util.StringUtils;

import resto.utils.log4j.RestoLogger;

public class EmailNotificationJob extends NotificationJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    protected void executeSpecific(JobExecutionContext context) {
        if (!config.isEmailNotificationEnabled()) {
            return;
        }
        final String text = getXmlReportText(checkResult);
        if (text == null) {
            return;
        }
        try {
            final MimeMessage message = new MimeMessage(config.buildSMTPSession());
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(config.getTo()));
            if (StringUtils.hasText(config.getCc())) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(config.getCc()));
            }
            message.setSubject(config.getSubject(), StandardCharsets.UTF_8.name());
            message.setText(text, StandardCharsets.UTF_8.name());
            Transport.send(message);
        } catch (MessagingException e) {
            LOG.warn.format(e, "Error while sending crash report by e-mail");
        }
    }
}
