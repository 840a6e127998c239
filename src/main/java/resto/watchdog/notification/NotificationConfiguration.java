/*
 * Persisted, root-cached settings for watchdog notifications: SMTP mail parameters, the HTTP
 * report target, per-severity throttling limits and per-department limits on days without sales.
 * NotificationConfigurationDao reads it as a singleton entity, NotificationStatistics reads the
 * two severity maps, the HTTP job reads the HTTP switch and address, and the e-mail job the mail
 * switch, addresses and subject and sends through the SMTP session built here. validate checks the mail
 * settings only when email is enabled, and rejects sales limits below one.
 */
package resto.watchdog.notification;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;
import resto.watchdog.ProblemSeverity;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NotificationConfiguration extends PersistedEntity implements Validatable {

    @Updatable
    private int smtpPort;

    @Updatable
    private String smtpHost;

    @Updatable
    private boolean auth;

    @Updatable
    private String smtpUser;

    @Updatable
    private String smtpPassword;

    @Updatable
    private String to;

    @Updatable
    private String subject;

    @Updatable
    private String cc;

    @Updatable
    private boolean useSSL;

    @Updatable
    @DefaultBool(false)
    private boolean emailNotificationEnabled;

    // максимальное количество дней без продаж до сообщения, по заведению
    @Updatable
    private final Map<DepartmentEntity, Integer> daysWithoutSalesLimits;

    public NotificationConfiguration() {
        super(Guid.next());
        daysWithoutSalesLimits = Maps.newHashMap();
    }

    /**
     * Both the DefaultBool annotation and the field initializer give true, just as the address
     * below carries the same text in its DefaultString and its initializer.
     */
    @Updatable
    @DefaultBool(true)
    private boolean httpNotificationEnabled = true;

    @DefaultString("https://crash-reports.example/crash.php")
    @Updatable
    private String httpNotificationAddress = "https://crash-reports.example/crash.php";

    /**
     * Minimum gap in milliseconds between two notifications for the same checker and severity;
     * NotificationStatistics compares it with a difference of getTime values. A severity with no
     * entry is not limited.
     */
    @Updatable
    private final Map<ProblemSeverity, Long> minimumPeriod = Maps.newHashMap();

    /**
     * Cap on notifications per day for one checker and severity, with the day count kept by
     * NotificationStatistics; a severity with no entry has no cap.
     */
    @Updatable
    private final Map<ProblemSeverity, Integer> maximumNotificationsPerDay = Maps.newHashMap();

    public int getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getCc() {
        return cc;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public boolean isEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }

    public boolean isHttpNotificationEnabled() {
        return httpNotificationEnabled;
    }

    public String getHttpNotificationAddress() {
        return httpNotificationAddress;
    }

    public Map<ProblemSeverity, Long> getMinimumPeriod() {
        return minimumPeriod;
    }

    public Map<ProblemSeverity, Integer> getMaximumNotificationsPerDay() {
        return maximumNotificationsPerDay;
    }

    @Nullable
    public Map<DepartmentEntity, Integer> getDaysWithoutSalesLimits() {
        return daysWithoutSalesLimits;
    }

    /**
     * Builds a JavaMail session from host and port; an authenticator that returns the stored user
     * and password is attached only when auth is set, otherwise null is passed.
     */
    public Session buildSMTPSession() {
        final String user = getSmtpUser();
        final String password = getSmtpPassword();
        // User and password are read into final locals so the anonymous Authenticator can capture
        // them.
        Authenticator authenticator = !isAuth()
                ? null
                : new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                };
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", getSmtpHost());
        properties.setProperty("mail.smtp.port", String.valueOf(getSmtpPort()));
        if(isAuth()) {
            properties.setProperty("mail.smtp.auth", Boolean.TRUE.toString());
        }
        if(isUseSSL()) {
            properties.setProperty("mail.smtp.ssl.enable", Boolean.TRUE.toString());
        }

        return Session.getInstance(properties, authenticator);
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        validateEmailSettings(info);
        validateDaysWithoutSalesLimit(info);
    }

    private void validateDaysWithoutSalesLimit(ValidationInfo info) {
        // An empty map passes and null values are skipped; the first value below 1 adds a single
        // error and stops, so several bad values give one message.
        if (daysWithoutSalesLimits == null || daysWithoutSalesLimits.isEmpty()) {
            return;
        }

        for (Integer limit : daysWithoutSalesLimits.values()) {
            if (limit != null && limit < 1) {
                info.error("Days without sales limit must be > 0");
                return;
            }
        }
    }

    private void validateEmailSettings(ValidationInfo info) {
        // Host and recipient are required only when email notification is enabled; each missing
        // one adds its own error, and blank text counts as missing.
        if(emailNotificationEnabled) {
            if(!StringUtils.hasText(getSmtpHost())) {
                info.error("SMTP host not set");
            }
            if(!StringUtils.hasText(getTo())) {
                info.error("SMTP recipient not set");
            }
        }
    }
}
