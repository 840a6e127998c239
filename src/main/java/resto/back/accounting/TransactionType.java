/*
 * Defines the catalogue of accounting transaction types, each identified by a 3–6 character id
 * that is used for database storage and for lookup through ID_MAP. Each constant's constructor
 * checks its id and its debit/credit part types. It then reads an optional TransactionTypeSettings
 * annotation from the constant's own field by reflection, which can override the main group's
 * replicated, editable and editable-field defaults and can add extra groups. Editability and front
 * availability each have a raw flag fixed at construction and an adjusted form. The adjusted form
 * also consults a set of ids from resto.properties, loaded lazily once under a shared lock and
 * then reused for the life of the class.
 */
package resto.back.accounting;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.db.hibernate.type.WithEnumDbString;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessage;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;
import resto.utils.Exceptions;
import resto.utils.adapters.BooleanEnum;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

import static resto.back.accounting.AccountingTransactionPartType.ACCOUNT;
import static resto.back.accounting.AccountingTransactionPartType.COUNTERAGENT;
import static resto.back.accounting.AccountingTransactionPartType.STORE;
import static resto.back.accounting.AccountingTransactionPartType.STORE_COST_AFFECTED;

/**
 * Constructor arguments per constant are, in order: the stored id, a name, a short code, the main
 * group, the debit (from) part type and the credit (to) part type. Any exception in a constant's
 * constructor aborts initialization of the whole enum.
 */
@DataClassEntityField
public enum TransactionType implements LocalizableName, LocalizableShortName, WithEnumDbString {
    /**
     * Ids must be unique across all constants, because ID_MAP is built with Maps.uniqueIndex,
     * which fails on a duplicate key; "OPNBAL" is 6 characters, the maximum allowed length.
     */
    OPENING_BALANCE(
            "OPNBAL", "Начальный баланс", "БАЛНАЧ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    /**
     * ANY on both sides means this type places no fixed part-type restriction on either side.
     */
    CUSTOM(
            "CUSTOM", "Ручная проводка", "РУЧН",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ANY,
            AccountingTransactionPartType.ANY
    ),
    CASH(
            "CASH", "Продажа за наличные", "ПН",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    @OldName("REVENUE") PREPAY_CLOSED(
            "PREPS", "Продажа с предоплатой", "ПН-ПРЕД",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    PREPAY(
            "PREPAY", "Предоплата", "ПРЕДОП",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    PREPAY_RETURN(
            "RPREP", "Возврат предоплаты", "ВОЗВПРЕД",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    PREPAY_CLOSED_RETURN(
            "RPREPS", "Возврат продажи с предоплатой", "ПН-ВОЗВПРЕД",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    TIPS(
            "TIPS", "Чаевые", "ЧВ",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    AGGREGATOR_COMMISSION(
            "AGRCOM", "Комиссия агрегатора", "КОМАГР",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    REVENUE_RETURN(
            "REVRET", "Возврат денег покупателю", "ВОЗВРАТ",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    DISCOUNT(
            "DISC", "Скидка", "СКИДКА",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    CARD(
            "CARD", "Выручка по картам", "CARD",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    CREDIT(
            "CRED", "Выручка в кредит", "КРЕД",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    /**
     * additionalGroups adds FRONT, so this type reports both isManual and isFrontRaw as true. The
     * editableFields list replaces whatever field set the MANUAL group would otherwise supply.
     */
    @TransactionTypeSettings(
            additionalGroups = TransactionTypeGroup.FRONT,
            editableFields = {"comment", "conception", "cashFlowCategory", "number"}
    ) PAYIN(
            "PAYIN", "Внесенная сумма", "ВС",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    @TransactionTypeSettings(
            additionalGroups = TransactionTypeGroup.FRONT,
            editableFields = {"comment", "conception", "cashFlowCategory", "number"}
    ) PAYOUT(
            "PAYOUT", "Изъятая сумма", "ИС",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    PAY_COLLECTION(
            "PAYCOL", "Снятая выручка", "СВ",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    /**
     * Deprecated constants are still constructed and resolvable by id; isDeprecated detects the
     * annotation by reflection.
     */
    @Deprecated CASH_CORRECTION(
            "CORR", "Коррекция по кассе", "КОРР",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    INVENTORY_CORRECTION(
            "INVENT", "Инвентаризация", "ИНВ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT
    ),
    /**
     * AUTO_NO_DOC as the main group makes isAutoNoDoc true and isAutoDoc false, unless extra
     * groups are added.
     */
    STORE_COST_CORRECTION(
            "CSTCOR", "Коррекция себестоимости", "СЕБЕСТ",
            TransactionTypeGroup.AUTO_NO_DOC,
            STORE_COST_AFFECTED,
            ACCOUNT
    ),
    CASH_SURPLUS(
            "SURPL", "Излишек по кассе", "ИЗЛИШ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    CASH_SHORTAGE(
            "SHORT", "Недостача по кассе", "НЕДОСТ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    /**
     * Only a group is added here, so replicated, editable and editableFields are taken from the
     * annotation's defaults or from the MANUAL group, as resolved in the constructor.
     */
    @TransactionTypeSettings(
            additionalGroups = TransactionTypeGroup.FRONT
    ) PENALTY(
            "PENALT", "Штраф", "ШТРФ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    @TransactionTypeSettings(
            additionalGroups = TransactionTypeGroup.FRONT
    ) BONUS(
            "BONUS", "Премия", "ПРЕМ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    /**
     * The debit is a plain account and the credit is STORE_COST_AFFECTED; the constructor only
     * rejects pairs where both sides are store writeoff or both are store income.
     */
    INVOICE(
            "INVOIC", "Накладная", "НАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            STORE_COST_AFFECTED
    ),
    INCOMING_RETURNED_INVOICE(
            "IRINV", "Возврат от покупателя", "ВОЗВРПОК",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            STORE_COST_AFFECTED
    ),
    INCOMING_RETURNED_INVOICE_RETURN_GOOD(
            "IRINVG", "Возврат от покупателя по ингредиентам", "ВОЗВРПОКИ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT
    ),
    INCOMING_RETURNED_INVOICE_REVENUE(
            "IRINVR", "Возврат выручки покупателю", "ВОЗВРПОКВ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    NDS_INCOMING(
            "NDSINC", "НДС входящий", "НДСВХ",
            TransactionTypeGroup.AUTO_DOC,
            COUNTERAGENT,
            ACCOUNT
    ),
    NDS_SALES(
            "NDSSAL", "НДС с продаж", "НДСПР",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    LOCAL_TAX_SALES(
            "LTXSAL", "Местные налоги и сборы с продаж", "МНСПР",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    SALES_REVENUE(
            "SALREV", "Выручка от реализации", "ВЫРРЕАЛ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    OUTGOING_INVOICE(
            "OUTINV", "Расходная накладная", "РАСХНАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT

    ),
    OUTGOING_INVOICE_REVENUE(
            "OUTREV", "Выручка расходной накладной", "РАСХНАКЛВ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    RETURNED_INVOICE(
            "RETINV", "Возвратная накладная по текущей себестоимости", "ВОЗВРНАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT

    ),
    RETURNED_INVOICE_COST_AFFECTED(
            "RETICE", "Возвратная накладная по себестоимости покупки", "ВОЗВРНАКЛПР",
            TransactionTypeGroup.AUTO_DOC,
            STORE_COST_AFFECTED,
            ACCOUNT

    ),
    RETURNED_INVOICE_REVENUE(
            "RETREV", "Выручка возвратной накладной", "ВОЗВРНАКВ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    WRITEOFF(
            "WROFF", "Списание", "СПИС",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT
    ),
    SESSION_WRITEOFF(
            "SWROFF", "Реализация товаров", "РЕАЛИЗ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT
    ),
    /**
     * This pair has STORE on one side and STORE_COST_AFFECTED on the other, so it must pass the
     * constructor's writeoff/income pairing checks.
     */
    TRANSFER(
            "TRNSF", "Внутреннее перемещение", "ВНПЕРЕМ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            STORE_COST_AFFECTED
    ),
    TRANSFORMATION(
            "TRANS", "Акт переработки", "ПЕРЕРАБ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            STORE_COST_AFFECTED
    ),
    TARIFF_HOUR(
            "T_HOUR", "Почасовая оплата", "ПОЧАС",
            TransactionTypeGroup.AUTO_NO_DOC,
            COUNTERAGENT,
            ACCOUNT
    ),
    ON_THE_HOUSE(
            "OTH", "Оплата заказа за счет заведения", "ПЗАВЕД",
            TransactionTypeGroup.FRONT,
            ACCOUNT,
            ACCOUNT
    ),
    ADVANCE(
            "ADV", "Аванс по зарплате", "АВАНС",
            TransactionTypeGroup.MANUAL,
            COUNTERAGENT,
            ACCOUNT
    ),
    INCOMING_SERVICE(
            "ISRV", "Входящий сервис", "ВХУСЛ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    OUTGOING_SERVICE(
            "OSRV", "Исходящий сервис", "ИСХУСЛ",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    INCOMING_SERVICE_PAYMENT(
            "ISVP", "Оплата входящей услуги", "ВХУСЛОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    INCOMING_SERVICE_PAYMENT_AUTO(
            "ISVPA", "Зачет оплаты получения услуг", "АОПЛВХУС",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    OUTGOING_SERVICE_PAYMENT(
            "OSVP", "Оплата исходящей услуги", "ИСХУСЛОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    INCOMING_SCHEDULED_PAYMENT(
            "ISCP", "Оплата поступления", "ПОСТОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            AccountingTransactionPartType.ANY
    ),
    OUTGOING_SCHEDULED_PAYMENT(
            "OSCP", "Оплата платежа", "ПЛОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            AccountingTransactionPartType.ANY
    ),
    IMPORTED_BANK_STATEMENT(
            "IBS", "Загрузка банковской выписки", "ВЫПИСКА",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    @Deprecated CLOSE_AT_EMPLOYEE_EXPENSE(
            "CAEE", "Закрытие стола за счет сотрудника", "НЕЗАКР",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            COUNTERAGENT
    ),
    /**
     * replicated = TRUE overrides the AUTO_NO_DOC group default, so this constant is included in
     * REPLICATED_TYPES.
     */
    @TransactionTypeSettings(
            replicated = BooleanEnum.TRUE
    ) INCENTIVE_PAYMENT(
            "INCENT", "Мотивационный бонус", "МОТИВ",
            TransactionTypeGroup.AUTO_NO_DOC,
            COUNTERAGENT,
            ACCOUNT
    ),
    /**
     * editable = TRUE makes isEditableRaw true for this constant, whatever the AUTO_NO_DOC group
     * would give.
     */
    @Deprecated
    @TransactionTypeSettings(
            editable = BooleanEnum.TRUE
    ) TARIFF_PERCENT(
            "T_PERC", "Процент с продаж", "ПРОЦ",
            TransactionTypeGroup.AUTO_NO_DOC,
            COUNTERAGENT,
            ACCOUNT
    ),
    SESSION_ACCEPTANCE(
            "S_ACC", "Принятие смены", "ПРИН",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT
    ),
    @Deprecated EMPLOYEE_CASH_PAYMENT(
            "EMCPAY", "Выдача наличных сотрудникам", "НАЛСОТР",
            TransactionTypeGroup.MANUAL,
            COUNTERAGENT,
            ACCOUNT

    ),
    EMPLOYEE_PAYMENT(
            "EMPAY", "Начисление оклада", "ОКЛ",
            TransactionTypeGroup.MANUAL,
            COUNTERAGENT,
            COUNTERAGENT
    ),
    INVOICE_PAYMENT(
            "IIPAY", "Оплата накладной", "НОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            COUNTERAGENT
    ),
    INVOICE_PAYMENT_AUTO(
            "IIPAYA", "Зачет оплаты накладной", "АОПЛН",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            COUNTERAGENT
    ),
    OUTGOING_DOCUMENT_PAYMENT(
            "ODPAY", "Принятие оплаты исходящего документа", "ИДОПЛ",
            TransactionTypeGroup.MANUAL,
            COUNTERAGENT,
            ACCOUNT
    ),
    OUTGOING_SALES_DOCUMENT_PAYMENT(
            "OSDPAY", "Принятие оплаты акта реализации", "АРОПЛ",
            TransactionTypeGroup.MANUAL,
            ACCOUNT,
            ACCOUNT
    ),
    PRODUCTION(
            "PROD", "Акт приготовления", "ПРГТ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            STORE_COST_AFFECTED
    ),
    @Deprecated SALES_RETURN_PAYMENT(
            "SRPAY", "Оплата приема возврата", "ПРВОЗВР",
            TransactionTypeGroup.AUTO_DOC,
            ACCOUNT,
            ACCOUNT

    ),
    @Deprecated SALES_RETURN_WRITEOFF(
            "SRWRF", "Возврат товаров", "ВОЗВРТОВ",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            ACCOUNT
    ),
    /**
     * A new constant needs a unique id of 3 to 6 characters. Storage uses the id rather than the
     * ordinal, so inserting a constant changes iteration order but not persisted values.
     */
    DISASSEMBLE(
            "DASMBL", "Акт разбора", "РАЗБОР",
            TransactionTypeGroup.AUTO_DOC,
            STORE,
            STORE_COST_AFFECTED
    );
    /**
     * Used only by readProperty to report property ids that match no constant.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * lock для синхронизации доступа к полям {@link #frontTypesDueToProperties} и {@link #editableTypesDueToProperties},
     * содержащим значения свойств resto.properties.
     */
    private static final Object PROPERTIES_LOCK = new Object();
    /**
     * These bounds are read from the constructor while the constants are still being created. Enum
     * constants are initialized before ordinary static fields, so this works only because both
     * fields are compile-time constants.
     */
    public static final int MAX_ID_LENGTH = 6;
    public static final int MIN_ID_LENGTH = 3;

    /**
     * Карта: {@code TransactionType.id -> TransactionType}.
     * Используется для поиска вида проводки по id в {@link #getById(String)}.
     * Набор значений карты совпадает с набором всех элементов перечисления.
     * Её структура и содержимое не изменяются.
     */
    public static final Map<String, TransactionType> ID_MAP = Maps.uniqueIndex(Arrays.asList(values()), TransactionType::getId);

    /**
     * Типы транзакций, доступные пользователям на фронте, которые указаны в resto.properties в свойстве
     * accounting-transaction-additional-front-types.
     * Значение инициализируется лениво, при первом вызове метода {@link #getFrontTypesDueToProperties}.
     * <p>
     * Accesses to the field {@link #frontTypesDueToProperties} are guarded by the lock {@link #PROPERTIES_LOCK}.
     *
     * @see #getFrontTypesDueToProperties
     */
    private static volatile Set<TransactionType> frontTypesDueToProperties = null;
    /**
     * Типы транзакций, которые можно редактировать и удалять, в дополнение к указанным в их свойстве {@link TransactionType#editable}.
     * Значение указано в resto.properties в свойстве
     * accounting-transaction-editable-types. Значение инициализируется лениво, при первом вызове метода
     * {@link #getEditableTypesDueToProperties}.
     * <p>
     * Accesses to the field {@link #editableTypesDueToProperties} are guarded by the lock {@link #PROPERTIES_LOCK}.
     *
     * @see #getEditableTypesDueToProperties
     */
    private static volatile Set<TransactionType> editableTypesDueToProperties = null;

    /**
     * Неизменяемый набор реплицируемых типов транзакций.
     */
    private static final Set<TransactionType> REPLICATED_TYPES =
            Collections.unmodifiableSet(Arrays.stream(values())
                    .filter(TransactionType::isReplicated)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(TransactionType.class)))
            );

    /**
     * Value written to the database through getEnumDbString, and the key used by ID_MAP and by
     * readProperty matching.
     */
    @NotNull
    private final String id;
    /**
     * True when the annotation sets replicated explicitly, otherwise the main group's value.
     */
    private final boolean replicated;
    private final boolean editable;
    /**
     * Field names a user may edit on a transaction of this type; it is never null.
     */
    @NotNull
    private final Set<String> editableFields;
    /**
     * This and the next three flags are true when the main group or any additional group from the
     * annotation equals the matching group.
     */
    private final boolean autoDoc;
    private final boolean autoNoDoc;
    private final boolean front;
    private final boolean manual;
    /**
     * Debit side; the constructor's error messages treat from as debit and to as credit.
     */
    @NotNull
    private final AccountingTransactionPartType fromPartType;
    @NotNull
    private final AccountingTransactionPartType toPartType;

    /**
     * Validation runs before any field is assigned, so a bad id or part-type pair throws before
     * the annotation is even read.
     */
    TransactionType(
            @NotNull String id,
            @NotNull String name,
            @NotNull String code,
            @NotNull TransactionTypeGroup mainGroup,
            @NotNull AccountingTransactionPartType fromPartType,
            @NotNull AccountingTransactionPartType toPartType
    ) {
        // For example, a 7-character id such as "ABCDEFG" throws here; because this runs during
        // class initialization, TransactionType then cannot be used at all.
        if (id.length() > MAX_ID_LENGTH) {
            throw Exceptions.illegalArgument(
                    "Type id is too long: %s.%s.id = %s",
                    getClass().getSimpleName(),
                    name(),
                    id
            );
        }
        // A 2-character id is rejected here; "OTH" and "ADV" sit exactly at the 3-character
        // minimum.
        if (id.length() < MIN_ID_LENGTH) {
            throw Exceptions.illegalArgument(
                    "Type id is too short: %s.%s.id = %s",
                    getClass().getSimpleName(),
                    name(),
                    id
            );
        }

        // A transaction cannot take stock out of a store on both its debit and credit sides.
        if (fromPartType.isStoreWriteoff() && toPartType.isStoreWriteoff()) {
            throw Exceptions.illegalArgument("Both debit and credit cannot be store writeoff");
        }

        // Likewise, both sides cannot be store income at once.
        if (fromPartType.isStoreIncome() && toPartType.isStoreIncome()) {
            throw Exceptions.illegalArgument("Both debit and credit cannot be store income");
        }

        this.fromPartType = fromPartType;
        this.toPartType = toPartType;

        this.id = id;
        // name() is already set when the constructor runs, and enum annotations sit on the
        // constant's declared field. The constant's own field is therefore looked up to read
        // TransactionTypeSettings.
        final Field field = ReflectionUtil.getDeclaredField(TransactionType.class, name());
        final TransactionTypeSettings settings = field.isAnnotationPresent(TransactionTypeSettings.class)
                ? field.getAnnotation(TransactionTypeSettings.class)
                : null;
        // BooleanEnum.NULL means "not set", so the main group decides. For example,
        // INCENTIVE_PAYMENT has TRUE and becomes replicated whatever AUTO_NO_DOC says.
        this.replicated = settings != null && settings.replicated() != BooleanEnum.NULL
                ? settings.replicated().getBoolean()
                : mainGroup.isReplicated();
        this.editable = settings != null && settings.editable() != BooleanEnum.NULL
                ? settings.editable().getBoolean()
                : mainGroup.isEditable();
        // There are three cases here. With no annotation or an empty array, the main group's set
        // is used. A single empty string gives an explicitly empty set. Any other list is copied
        // into an unmodifiable set, so PAYIN gets {comment, conception, cashFlowCategory, number}.
        this.editableFields = (
                settings == null
                        || settings.editableFields().length == 0
                        ? mainGroup.getEditableFields()
                        : settings.editableFields().length == 1 && "".equals(settings.editableFields()[0])
                            ? Collections.unmodifiableSet(new HashSet<>())
                            : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(settings.editableFields()))));

        // EnumSet.of returns a mutable set, so additional groups can be merged in; repeating the
        // main group in additionalGroups has no effect.
        final Set<TransactionTypeGroup> groups = EnumSet.of(mainGroup);
        if (settings != null) {
            groups.addAll(Arrays.asList(settings.additionalGroups()));
        }
        this.autoDoc = groups.stream().anyMatch(group -> group == TransactionTypeGroup.AUTO_DOC);
        this.autoNoDoc = groups.stream().anyMatch(group -> group == TransactionTypeGroup.AUTO_NO_DOC);
        this.front = groups.stream().anyMatch(group -> group == TransactionTypeGroup.FRONT);
        this.manual = groups.stream().anyMatch(group -> group == TransactionTypeGroup.MANUAL);
    }

    /**
     * The database value is the short id, not the constant name, so renaming a constant keeps
     * stored data valid, but changing an id does not.
     */
    @Override
    public String getEnumDbString() {
        return getId();
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public LocalizedMessage getShortNameLocalizedMessage() {
        // The short name resource key is derived from this constant by LocalizationUtil, with the
        // "SHORTNAME" suffix.
        return new LocalizedMessage(LocalizationUtil.getEnumResourceId(this, "SHORTNAME"));
    }

    /**
     * @return является ли этот тип редактируемым, без учета настроек в resto.properties.
     */
    boolean isEditableRaw() {
        return editable;
    }

    /**
     * @return является ли этот тип редактируемым, с учетом настроек в resto.properties.
     */
    public boolean isEditableAdjusted() {
        // The first call of this method loads the property set from RestoProperties. After that,
        // the cached set is consulted.
        return editable || getEditableTypesDueToProperties().contains(this);
    }

    /**
     * Лишь смотрит в resto.properties.
     *
     * @return является ли тип редактируемым, указанным в resto.properties (свойство {@code accounting-transaction-editable-types}).
     */
    public boolean isEditabilityPermittedInProperties() {
        // Unlike isEditableAdjusted, this ignores the type's own editable flag and checks only the
        // property set.
        return getEditableTypesDueToProperties().contains(this);
    }

    /**
     * Читает из properties типы транзакций, которые можно редактировать и удалять, в дополнение к указанным в их свойстве
     * {@link TransactionType#editable}. Значение указано в resto.properties в свойстве
     * accounting-transaction-editable-types.
     * Прочитанное значение кешируется, инициализация синхронизирована на {@link #PROPERTIES_LOCK}.
     *
     * @return значение свойства accounting-transaction-editable-types.
     * Значение не {@code null} и неизменяемое.
     */
    @NotNull
    private static Set<TransactionType> getEditableTypesDueToProperties() {
        // Double-checked locking: the volatile read avoids locking once the set is loaded. The
        // second check inside the lock stops two threads from both reading the property. The field
        // is never reset, so later property changes are not seen.
        if (editableTypesDueToProperties == null) {
            synchronized (PROPERTIES_LOCK) {
                if (editableTypesDueToProperties == null) {
                    // RestoServiceLocator must be able to supply RestoProperties by the time of
                    // the first call, not at class initialization.
                    final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                    editableTypesDueToProperties = readProperty(
                            properties::getAccountingTransactionEditableTypes,
                            "accounting-transaction-editable-types"
                    );
                }
            }
        }

        return editableTypesDueToProperties;
    }

    @NotNull
    public AccountingTransactionPartType getFromPartType() {
        return fromPartType;
    }

    @NotNull
    public AccountingTransactionPartType getToPartType() {
        return toPartType;
    }

    /**
     * true selects the credit (to) side and false the debit (from) side.
     */
    public AccountingTransactionPartType getPartType(boolean toFlag) {
        return toFlag ? toPartType : fromPartType;
    }


    /**
     * Any value other than TO, null included, yields the from part type.
     */
    public AccountingTransactionPartType getPartType(AccountingTransaction.PartType part) {
        return part == AccountingTransaction.PartType.TO ? toPartType : fromPartType;
    }

    public static TransactionType getById(String id) {
        // Returns null when no constant has the given id, for example for an unknown or mistyped
        // stored value.
        return ID_MAP.get(id);
    }

    public boolean isAutoDoc() {
        return autoDoc;
    }

    /**
     * @return входит ли тип (основной или дополнительной группой) в группу {@link TransactionTypeGroup#AUTO_NO_DOC}.
     */
    public boolean isAutoNoDoc() {
        return autoNoDoc;
    }

    /**
     * Reflects only the groups fixed at construction; isFrontAdjusted also honours
     * resto.properties.
     */
    boolean isFrontRaw() {
        return front;
    }

    /**
     * @return доступен ли тип на фронте, с учетом настроек в resto.properties
     * (свойство {@code accounting-transaction-additional-front-types}).
     */
    public boolean isFrontAdjusted() {
        // For example, a MANUAL-only type listed in accounting-transaction-additional-front-types
        // returns true here while isFrontRaw stays false.
        return front || getFrontTypesDueToProperties().contains(this);
    }

    /**
     * Возвращает типы транзакций, доступные пользователям на фронте, которые указаны в resto.properties в свойстве
     * accounting-transaction-additional-front-types (дополнительно к {@link TransactionTypeGroup#FRONT}).
     * Инициализирует поле лениво, при первом вызове, синхронизируясь на {@link #PROPERTIES_LOCK}.
     *
     * @return значение свойства accounting-transaction-additional-front-types.
     * Значение не {@code null} и неизменяемое.
     */
    @NotNull
    private static Set<TransactionType> getFrontTypesDueToProperties() {
        // This uses the same double-checked, lock-guarded lazy load as
        // getEditableTypesDueToProperties, and shares the same lock.
        if (frontTypesDueToProperties == null) {
            synchronized (PROPERTIES_LOCK) {
                if (frontTypesDueToProperties == null) {
                    final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                    frontTypesDueToProperties = readProperty(
                            properties::getAccountingTransactionAdditionalFrontTypes,
                            "accounting-transaction-additional-front-types"
                    );
                }
            }
        }

        return frontTypesDueToProperties;
    }

    public boolean isManual() {
        return manual;
    }

    @NotNull
    public Set<String> getEditableFields() {
        // When no annotation list applies, this is the set supplied by the main group, returned as
        // is.
        return editableFields;
    }

    public boolean isReplicated() {
        return replicated;
    }

    /**
     * @return set of all replicated types - i. e. {@link TransactionType} instances with {@link #isReplicated()} == {@code true}.
     */
    @NotNull
    public static Set<TransactionType> getReplicatedTypes() {
        // REPLICATED_TYPES is built once during class initialization after all constants exist, so
        // it reflects the final replicated flags. It is an unmodifiable view of an EnumSet.
        return REPLICATED_TYPES;
    }

    public boolean isDeprecated() {
        // The field is looked up by reflection on every call; nothing is cached.
        final Field field = ReflectionUtil.getDeclaredField(TransactionType.class, name());
        return field.isAnnotationPresent(Deprecated.class);
    }

    /**
     * Возвращает множество типов транзакций, полученное из resto.properties по указанному ключу.
     * Извлеченные значения сравнивает с ID каждого вида проводки. Совпавшие виды проводки добавляет в результат,
     * а опознанные ID из множества извлеченных значений удаляет.
     * Об оставшихся (неизвестных) ID выводит предупреждение в журнал.
     *
     * @param restoPropertiesMethodRef ссылка на метод, читающий множество ID типов транзакций из resto.properties.
     *                                 Не может быть {@code null}.
     * @param propertyKey              ключ свойства resto.properties, соответствующий значению извлекаемого множества ID
     *                                 типов транзакций. Не может быть {@code null}.
     * @return все виды проводки, извлеченные из resto.properties.
     * Множество не может быть {@code null} и неизменяемое.
     */
    @NotNull
    private static Set<TransactionType> readProperty(
            @NotNull Supplier<Set<String>> restoPropertiesMethodRef,
            @NotNull String propertyKey
    ) {
        // An EnumSet keeps the result in declaration order and gives fast contains checks for the
        // adjusted getters.
        final Set<TransactionType> transactionTypes = EnumSet.noneOf(TransactionType.class);
        // Matched ids are removed from the set returned by the supplier, so that set must be
        // modifiable. If it were null, the contains call below would throw.
        final Set<String> typeIds = restoPropertiesMethodRef.get();
        // For example, ids {"CASH", "FOO"} give the result {CASH} and leave {"FOO"} in typeIds to
        // be logged as unknown.
        for (TransactionType transactionType : TransactionType.values()) {
            if (typeIds.contains(transactionType.getId())) {
                transactionTypes.add(transactionType);
                typeIds.remove(transactionType.getId());
            }
        }
        // Unknown ids only cause a warning; they never cause a failure, so a typo in
        // resto.properties silently grants nothing.
        if (!typeIds.isEmpty()) {
            LOG.warn.format(
                    "Unknown transaction types are specified in property %s: %s",
                    propertyKey,
                    typeIds
            );
        }

        // The returned view cannot be modified, so callers cannot alter the cached set.
        return Collections.unmodifiableSet(transactionTypes);
    }
}
