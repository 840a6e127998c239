/*
 * Serves JSON endpoints under v2/push that let an external subscriber register, refresh or cancel
 * push notifications identified by its alias. Both endpoints first check that the push manager is
 * enabled. Subscribe then validates the settings and, inside one callTransacted block, either
 * updates the stored configuration for the alias or creates and saves a new one, registering it
 * with PushNotificationManager. Replies are SubscriptionResultDto objects built from the notifier
 * the manager holds, or an ERROR carrying NOT_FOUND or FORCED_DISABLED. The class keeps no state;
 * all collaborators come from RestoServiceLocator.
 */
package resto.api.v2.push;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoEnvironment;
import resto.RestoProperties;
import resto.api.DisplayableApiException;
import resto.api.v2.entities.dto.ResultStatus;
import resto.api.v2.push.dto.NotifierStatusDto;
import resto.api.v2.push.dto.SubscribeSettingsDto;
import resto.api.v2.push.dto.SubscriberDto;
import resto.api.v2.push.dto.SubscriptionEntityDto;
import resto.api.v2.push.dto.SubscriptionResultDto;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.push.NotifierStatus;
import resto.push.PushNotificationManager;
import resto.push.PushSubscriberNotifier;
import resto.push.configuration.PushSubscriberConfiguration;
import resto.push.configuration.PushSubscriberConfigurationDao;
import resto.push.configuration.PushSubscriptionEntity;
import resto.push.configuration.PushSubscriptionField;
import resto.utils.DateUtils;

@Path("v2/push")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class PushNotificationApiService {

    /**
     * Подписка на сервис нотификации событий.
     *
     * @param dto Информация о подписчике, включающая его настройки
     *
     * @return результат подписки
     */
    @POST
    @Path("subscribe")
    public static SubscriptionResultDto subscribe(@NotNull SubscribeSettingsDto dto) {
        // Availability is checked before validation, so a disabled service rejects even malformed
        // requests with the same message.
        checkServiceAvailability();
        if (StringUtils.isBlank(dto.getSubscriberAlias())) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "subscriberAlias");
        }
        if (StringUtils.isBlank(dto.getSubscriberUrl())) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "subscriberUrl");
        }
        // Zero passes this check; only negative periods are rejected.
        if (dto.getNotificationPeriodSec() < 0) {
            throw new DisplayableApiException(String.format("Parameter periodTimeout cannot be negative" +
                    " %s", dto.getNotificationPeriodSec()));
        }

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // The alias lookup and the create-or-update both run in the lambda given to
        // callTransacted, whose return value becomes the response.
        return entityManager.callTransacted(() -> {
            PushSubscriberConfigurationDao configurationDao = RestoServiceLocator.get(PushSubscriberConfigurationDao.class);
            PushSubscriberConfiguration configuration = configurationDao
                    .getConfigurationByAlias(dto.getSubscriberAlias());
            if (configuration != null) {
                return updateSubscription(configuration, dto);
            } else {
                return createSubscription(dto);
            }
        });
    }

    private static SubscriptionResultDto updateSubscription(
            @NotNull final PushSubscriberConfiguration configuration, @NotNull final SubscribeSettingsDto dto) {

        // A forced-disabled configuration is left untouched, and the reply is an ERROR that still
        // reports its stored expiry date.
        if (configuration.isForcedDisabled()) {
            return new SubscriptionResultDto(
                ResultStatus.ERROR,
                NotifierStatusDto.of(NotifierStatus.FORCED_DISABLED),
                LocalizationUtil.getEnumName(NotifierStatusDto.of(NotifierStatus.FORCED_DISABLED)),
                RestoServiceLocator.get(RestoEnvironment.class).getInstanceId(),
                DateUtils.toDate(configuration.getExpireDateTime()));
        }
        // The expiry is recomputed on every call and rounded to the hour. Repeated calls within
        // the same hour therefore produce an equal date and, with no other difference, skip the
        // write. A call after the hour rolls over counts as a change and pushes the expiry
        // forward.
        LocalDateTime expire = calculateExpireDate();
        int connectTimeout = getConnectTimeOut(dto.getConnectTimeoutMillis());
        List<PushSubscriptionEntity> subscriptionEntities = getSubscriptionEntities(dto.getSubscriptionEntities());
        PushNotificationManager manager = RestoServiceLocator.get(PushNotificationManager.class);
        // The configuration is saved and re-registered only when something differs. The media type
        // is never changed here; it is set only on creation.
        if (isChanged(configuration, dto, expire, connectTimeout, subscriptionEntities)) {
            configuration.updating();
            configuration.setExpireDateTime(expire);
            configuration.setConnectTimeoutMillis(connectTimeout);
            configuration.setNotificationPeriodSec(dto.getNotificationPeriodSec());
            configuration.setSubscriberUrl(dto.getSubscriberUrl());
            configuration.setSubscriptionEntities(subscriptionEntities);
            configuration.update();
            manager.subscribe(configuration);
        } else if (!manager.getNotifiers().containsKey(configuration.getSubscriberAlias())) {
            // синхронизация количества зарегистрированных подписчиков в рабочем потоке и в БД
            manager.subscribe(configuration);
        }
        // The result is read back from the manager by alias, so it reports the notifier's status
        // after any re-registration.
        return createSubscriptionResult(dto.getSubscriberAlias());
    }

    private static SubscriptionResultDto createSubscription(@NotNull final SubscribeSettingsDto dto) {
        LocalDateTime expire = calculateExpireDate();
        int connectTimeout = getConnectTimeOut(dto.getConnectTimeoutMillis());
        List<PushSubscriptionEntity> subscriptionEntities = getSubscriptionEntities(dto.getSubscriptionEntities());
        // A blank media type falls back to application/json. Otherwise MediaType.valueOf parses
        // the text, throwing IllegalArgumentException if it cannot, and the parsed type's string
        // form is stored.
        String mediaType = StringUtils.isBlank(dto.getMediaType()) ?
                MediaType.APPLICATION_JSON_TYPE.toString() :
                MediaType.valueOf(dto.getMediaType()).toString();
        PushSubscriberConfiguration configuration = new PushSubscriberConfiguration(dto.getSubscriberAlias(),
                dto.getSubscriberUrl(), dto.getNotificationPeriodSec(), connectTimeout, mediaType,
                subscriptionEntities, expire);
        // Saving precedes registration, so the manager receives a configuration already written
        // within the surrounding transaction.
        configuration.save();
        PushNotificationManager manager = RestoServiceLocator.get(PushNotificationManager.class);
        manager.subscribe(configuration);
        return createSubscriptionResult(dto.getSubscriberAlias());
    }

    @POST
    @Path("unsubscribe")
    public static SubscriptionResultDto unsubscribe(@NotNull SubscriberDto dto) {
        checkServiceAvailability();

        // The alias is not validated here; an alias with no stored configuration yields the
        // NOT_FOUND reply below, with no expiry date.
        PushSubscriberConfigurationDao configurationDao = RestoServiceLocator.get(PushSubscriberConfigurationDao.class);
        PushSubscriberConfiguration configuration = configurationDao.getConfigurationByAlias(dto.getSubscriberAlias());
        if (configuration == null) {
            return new SubscriptionResultDto(
                    ResultStatus.ERROR,
                    NotifierStatusDto.NOT_FOUND,
                    LocalizationUtil.getEnumName(NotifierStatusDto.NOT_FOUND),
                    RestoServiceLocator.get(RestoEnvironment.class).getInstanceId(),
                    null);
        } else if (configuration.isForcedDisabled()) {
            return new SubscriptionResultDto(
                    ResultStatus.ERROR,
                    NotifierStatusDto.of(NotifierStatus.FORCED_DISABLED),
                    LocalizationUtil.getEnumName(NotifierStatusDto.of(NotifierStatus.FORCED_DISABLED)),
                    RestoServiceLocator.get(RestoEnvironment.class).getInstanceId(),
                    DateUtils.toDate(configuration.getExpireDateTime()));
        }

        PushNotificationManager manager = RestoServiceLocator.get(PushNotificationManager.class);
        // The reply is built from whatever notifier the manager returns here. A null return
        // becomes an ERROR with NOT_FOUND even though a configuration was found above.
        PushSubscriberNotifier notifier = manager.unsubscribe(dto.getSubscriberAlias(), false);
        return createSubscriptionResult(notifier);
    }

    private static SubscriptionResultDto createSubscriptionResult(final String subscriberAlias) {
        PushNotificationManager manager = RestoServiceLocator.get(PushNotificationManager.class);
        PushSubscriberNotifier notifier = manager.getNotifierByAlias(subscriberAlias);
        return createSubscriptionResult(notifier);
    }

    /**
     * A non-null notifier gives SUCCESS with its status, the localized status name, this
     * instance's id and its expiry as a Date. Null gives ERROR with NOT_FOUND and no expiry.
     */
    private static SubscriptionResultDto createSubscriptionResult(@Nullable final PushSubscriberNotifier notifier) {
        if (notifier != null) {
            return new SubscriptionResultDto(
                ResultStatus.SUCCESS,
                NotifierStatusDto.of(notifier.getStatus()),
                LocalizationUtil.getEnumName(NotifierStatusDto.of(notifier.getStatus())),
                RestoServiceLocator.get(RestoEnvironment.class).getInstanceId(),
                DateUtils.toDate(notifier.getExpireDate()));
        } else {
            return new SubscriptionResultDto(
                    ResultStatus.ERROR,
                    NotifierStatusDto.NOT_FOUND,
                    LocalizationUtil.getEnumName(NotifierStatusDto.NOT_FOUND),
                    RestoServiceLocator.get(RestoEnvironment.class).getInstanceId(),
                    null);
        }
    }

    private static void checkServiceAvailability() {
        // Driven by the push-manager-enabled property and called first by both endpoints, so
        // nothing is read or written when the service is off.
        if (!RestoServiceLocator.get(RestoProperties.class).isPushManagerEnabled()) {
            throw new DisplayableApiException("Service push notifications is unavailable. " +
                    "Property push-manager-enabled=false");
        }
    }

    private static int getConnectTimeOut(final int connectTimeoutMillis) {
        // Accepts 1 to 300000 ms (five minutes); anything else falls back to the configured
        // default. Example: 2000 stays 2000, while 0 or 500000 become the property value.
        return connectTimeoutMillis > 0 && connectTimeoutMillis <= 300000
                ? connectTimeoutMillis
                : RestoServiceLocator.get(RestoProperties.class).getPushNotificationConnectTimeoutMillis();
    }

    private static LocalDateTime calculateExpireDate() {
        int expirationDays = RestoServiceLocator.get(RestoProperties.class).getPushSubscriptionExpirationPeriodDays();
        // Adding one hour and then zeroing minutes, seconds and nanos rounds up to the next full
        // hour. Example: at 10:25 with a 30-day period, the expiry is 30 days later at 11:00:00;
        // at exactly 10:00:00 it also becomes 11:00:00.
        return LocalDateTime.now().plusDays(expirationDays).plusHours(1)
                        .withMinute(0).withSecond(0).withNano(0);
    }

    @Nullable
    private static List<PushSubscriptionEntity> getSubscriptionEntities(final @Nullable List<SubscriptionEntityDto> entities) {
        // Null stays null and an empty list stays empty, which isChanged treats as different
        // values. Each entity keeps its class name and the names of its fields.
        return entities == null ? null : entities.stream()
                    .map(entity -> new PushSubscriptionEntity(entity.getEntityClassName(),
                            entity.getFields()
                                    .stream()
                                    .map(field -> new PushSubscriptionField(field.getFieldName()))
                                    .collect(Collectors.toList())))
                    .collect(Collectors.toList());
    }

    private static boolean isChanged(
            final PushSubscriberConfiguration configuration,
            @NotNull final SubscribeSettingsDto dto,
            final LocalDateTime expireDate,
            final int connectTimeout,
            final @Nullable List<PushSubscriptionEntity> subscriptionEntities) {

        // Checks run in this order, and the first difference found returns true; the media type is
        // not compared.
        if (!configuration.getExpireDateTime()
                .equals(expireDate)) {
            return true;
        } else if (configuration.getConnectTimeoutMillis() != connectTimeout) {
            return true;
        } else if (configuration.getNotificationPeriodSec() != dto.getNotificationPeriodSec()) {
            return true;
        } else if (!configuration.getSubscriberUrl().equals(dto.getSubscriberUrl())) {
            return true;
        } else if (isChanged(configuration.getSubscriptionEntities(), subscriptionEntities)) {
            return true;
        }
        return false;
    }

    private static boolean isChanged(final @Nullable Set<PushSubscriptionEntity> oldEntities,
                                     final @Nullable List<PushSubscriptionEntity> newEntities) {
        // Both null means unchanged, and exactly one null means changed. Otherwise the sizes must
        // match and every new entity must be contained in the old set, using
        // PushSubscriptionEntity equality. Duplicates in the list count toward its size but are
        // matched only once, so old {A, B} and new [A, A] count as unchanged.
        if (oldEntities != null || newEntities != null) {
            if (oldEntities == null || newEntities == null || oldEntities.size() != newEntities.size()
                    || newEntities.stream().anyMatch(e -> !oldEntities.contains(e))) {
                return true;
            }
        }
        return false;
    }
}
