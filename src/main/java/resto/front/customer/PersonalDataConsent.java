/*
 * Works out a customer's personal-data consent state from the anonymization status, the legacy
 * nullable consent flag and two optional date ranges, one for consent and one for processing.
 * Callers usually pass a Customer to the short factory, which hands its fields to the full
 * factory. The full factory runs its checks in a fixed order, and earlier checks shadow later
 * ones, so reordering them changes results. Each constant carries four fixed flags read through
 * the getters. The constructor rejects constant names longer than MAX_LENGTH while the enum class
 * is being initialized.
 */
package resto.front.customer;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClass;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.utils.DateUtils;

/**
 * Статус согласия на персональные данные гостя
 * (или просто статус согласия для краткости).
 *
 * <p>Если у гостя не заданы ни даты согласия, ни даты обработки, статус определяется
 * по старому флагу согласия: {@link #MISSING_CONSENT_FLAG} (флаг равен null),
 * {@link #MISSING_CONSENT_DATES} (флаг равен true) или {@link #DENIED_CONSENT} (флаг равен false).</p>
 */

@DataClass
public enum PersonalDataConsent
        implements LocalizableName, LocalizableDescription {

    /**
     * Невозможно однозначно определить статус по имеющимся у гостя датам и признаку согласия
     */
    INVALID(true, true, false, false,
            "Неизвестное состояние",
            "Данные о согласии на обработку персональных данных некорректны. Обратитесь к администратору."),

    /**
     * Отсутствует старое значение согласия ({@link Customer#getPersonalDataConsent()})
     * при отсутствии дат согласия и обработки
     */
    MISSING_CONSENT_FLAG(true, true, false, true,
            "Согласие не определено",
            "Нет данных о согласии на обработку персональных данных. Требуется запросить новое согласие."),

    /**
     * Отсутствуют даты согласия и обработки, а старый флаг согласия
     * ({@link Customer#getPersonalDataConsent()}) равен true
     */
    MISSING_CONSENT_DATES(true, true, false, true,
            "Срок не определен",
            "Нет данных о сроке согласия на обработку персональных данных. Требуется запросить новое согласие."),

    /**
     * Заданы только даты обработки, и текущая дата находится в их пределах
     */
    AWAITING_CONSENT_PROCESSING(true, true, false, true,
            "Запросить",
            "Нет данных о согласии или сроке согласия на обработку персональных данных. Требуется запросить новое согласие."),

    /**
     * Согласие получено (флаг согласия = true) и текущая дата находится в периоде даты согласия
     */
    VALID_CONSENT(true, false, false, false,
            "Согласен",
            "Получено согласие на обработку персональных данных."),

    /**
     * Заданы только даты обработки, и срок обработки истек
     */
    SUSPENDED_PROCESSING(false, true, true, false,
            "Приостановить",
            "Обработка персональных данных приостановлена. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    /**
     * Согласие получено (флаг согласия = true), но срок согласия истек
     */
    EXPIRED_CONSENT(false, true, true, false,
            "Просрочено",
            "Срок согласия на обработку персональных данных истек. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    /**
     * Заданы даты согласия, но флаг согласия равен false
     */
    REVOKED_CONSENT(false, true, true, false,
            "Отозвал",
            "Гость отозвал согласие на обработку персональных данных. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    /**
     * Флаг согласия равен false, а даты согласия не заданы
     */
    DENIED_CONSENT(false, true, true, false,
            "Не давал",
            "Гость не дал согласия на обработку персональных данных. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    /**
     * Статус персональных данных гостя {@link PersonalDataStatus#ANONYMIZED} или {@link PersonalDataStatus#NONE}
     */
    ANONYMIZED(false, false, false, false,
            "Анонимизирован",
            "Персональные данные гостя анонимизированы.");

    /**
     * Максимальная длина имени константы
     */
    public static final int MAX_LENGTH = 30;

    /**
     * Признак того, показывать ли данный статус согласия в интерфейсе пользователя
     */
    private final boolean visible;

    /**
     * Допускаются ли групповые операции
     */
    private final boolean groupOperationsAllowed;

    /**
     * Ожидается удаление данных гостя
     */
    private final boolean waitingForRemoveData;

    /**
     * Данные о согласии неполные
     */
    private final boolean incompleteConsentData;

    /**
     * Runs once per constant during enum class initialization, when name() is already set, so a
     * constant name over 30 characters throws here. The enum type then fails to load, and every
     * later use of it fails too.
     */
    PersonalDataConsent(boolean visible,
                        boolean groupOperationsAllowed,
                        boolean waitingForRemoveData,
                        boolean incompleteConsentData,
                        @NotNull final String name,
                        @NotNull final String description) {
        this.visible = visible;
        this.groupOperationsAllowed = groupOperationsAllowed;
        this.waitingForRemoveData = waitingForRemoveData;
        this.incompleteConsentData = incompleteConsentData;

        // Проверяем длину имени константы
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Too long enum name: %s.%s",
                    new Object[]{getClass().getSimpleName(), name()});
        }
    }

    /**
     * Reads the six inputs from the customer and passes them on unchanged, so the result depends
     * only on now and those customer fields.
     */
    @NotNull
    public static PersonalDataConsent of(@NotNull final Date now, @NotNull final Customer customer) {
        return of(now,
                customer.getPersonalDataConsent(),
                customer.getPersonalDataStatus(),
                customer.getConsentDateFrom(),
                customer.getConsentDateTo(),
                customer.getProcessingDateFrom(),
                customer.getProcessingDateTo());
    }

    /**
     * Возвращает статус согласия по текущей дате, признаку согласия/отказа и статусу + датам согласия и обработки данных
     *
     * @param now                текущая дата
     * @param consent            старое значение данных о согласии {@link Customer#getPersonalDataConsent()}, может быть null
     * @param status             статус персональных данных гостя {@link Customer#getPersonalDataStatus()}
     * @param consentDateFrom    дата начала согласия {@link Customer#getConsentDateFrom()}
     * @param consentDateTo      дата окончания согласия {@link Customer#getConsentDateTo()}
     * @param processingDateFrom дата начала обработки данных {@link Customer#getProcessingDateFrom()}
     * @param processingDateTo   дата окончания обработки данных {@link Customer#getProcessingDateTo()}
     * @return текущий статус согласия
     */
    public static PersonalDataConsent of(@NotNull final Date now,
                                         @Nullable final Boolean consent,
                                         @NotNull final PersonalDataStatus status,
                                         @Nullable final Date consentDateFrom,
                                         @Nullable final Date consentDateTo,
                                         @Nullable final Date processingDateFrom,
                                         @Nullable final Date processingDateTo) {

        // Checked first, so an anonymized or NONE customer gets ANONYMIZED even if leftover dates
        // or a flag would point to another state.
        if (status == PersonalDataStatus.ANONYMIZED || status == PersonalDataStatus.NONE) return ANONYMIZED;

        // Не заданы обе даты периода / заданы обе даты периода
        final boolean allConsentDatesNull = consentDateFrom == null && consentDateTo == null;
        // Despite the name, this is true only when both consent dates are set. For each range,
        // "both null" and "both set" can never both be true, so XOR is false only when exactly one
        // date is set. For example, with consentDateFrom set and consentDateTo null, false ^ false
        // gives false and the method returns INVALID.
        final boolean notAllConsentDatesNull = consentDateFrom != null && consentDateTo != null;

        final boolean allProcessingDateNull = processingDateFrom == null && processingDateTo == null;
        final boolean notAllProcessingDatesNull = processingDateFrom != null && processingDateTo != null;

        // Заполнена лишь одна из дат периода
        if (!(allConsentDatesNull ^ notAllConsentDatesNull) || !(allProcessingDateNull ^ notAllProcessingDatesNull)) return INVALID;

        // Даты не заданы: статус определяется по старому флагу
        if (!notAllConsentDatesNull && !notAllProcessingDatesNull) {

            // Reached only when both ranges are fully empty, because half-filled ranges already
            // returned INVALID. From here the legacy flag alone decides the result.
            if (consent == null) return MISSING_CONSENT_FLAG;

            if (Boolean.TRUE.equals(consent)) return MISSING_CONSENT_DATES;
            return DENIED_CONSENT;
        }

        // Заданы одновременно и даты согласия, и даты обработки
        if (notAllConsentDatesNull && notAllProcessingDatesNull) return INVALID;

        // Заданы только даты обработки
        if (notAllProcessingDatesNull) {
            // With only processing dates, an explicit false flag returns DENIED_CONSENT before the
            // dates are looked at. A null or true flag goes on to the date check.
            if (Objects.equals(consent, Boolean.FALSE)) return DENIED_CONSENT;

            // The start is tested with isAfterOrEqual and the end with isBefore, so the range is
            // half-open. If now equals processingDateFrom, the result is
            // AWAITING_CONSENT_PROCESSING; if now equals processingDateTo, it is already
            // SUSPENDED_PROCESSING.
            if (DateUtils.isAfterOrEqual(now, processingDateFrom)) {
                return DateUtils.isBefore(now, processingDateTo) ? AWAITING_CONSENT_PROCESSING : SUSPENDED_PROCESSING;
            }

            // A now earlier than the processing start is treated as inconsistent data, not as
            // awaiting consent.
            return INVALID;
        }

        // Заданы только даты согласия
        if (consent == null) return INVALID;

        // Only consent dates are set here, and the flag is non-null after the previous check. A
        // false flag means REVOKED_CONSENT whatever the dates say. With a true flag and a range
        // from T1 to T2: a now before T1 gives INVALID, T1 itself or anything up to just before T2
        // gives VALID_CONSENT, and T2 or later gives EXPIRED_CONSENT.
        if (consent.equals(Boolean.FALSE)) return REVOKED_CONSENT;

        // Период согласия еще не начался
        if (!DateUtils.isAfterOrEqual(now, consentDateFrom)) return INVALID;

        // Текущая дата в пределах периода согласия
        if (DateUtils.isBefore(now, consentDateTo)) return VALID_CONSENT;

        // Срок согласия истек
        return EXPIRED_CONSENT;
    }

    /**
     * False for SUSPENDED_PROCESSING, EXPIRED_CONSENT, REVOKED_CONSENT, DENIED_CONSENT and
     * ANONYMIZED, and true for the other five constants, INVALID included.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * False only for VALID_CONSENT and ANONYMIZED.
     */
    public boolean isGroupOperationsAllowed() {
        return groupOperationsAllowed;
    }

    /**
     * True exactly for the four constants that restrict processing to open orders:
     * SUSPENDED_PROCESSING, EXPIRED_CONSENT, REVOKED_CONSENT and DENIED_CONSENT.
     */
    public boolean isWaitingForRemoveData() {
        return waitingForRemoveData;
    }

    /**
     * True exactly for MISSING_CONSENT_FLAG, MISSING_CONSENT_DATES and
     * AWAITING_CONSENT_PROCESSING, the states that require asking for a new consent. INVALID is
     * false even though its data is unusable.
     */
    public boolean isIncompleteConsentData() {
        return incompleteConsentData;
    }
}
