/*
 * Validates fields of EDI document DTOs and converts them into domain objects, throwing
 * DisplayableApiException with a readable field path whenever a required value is missing or
 * cannot be resolved. All members are static and get their services (UsersDao, EntityManager) from
 * RestoServiceLocator on each call, so the class holds no state of its own. Contractors are
 * matched to a User by gln first and by inn/kpp second. Measure units are mapped from the DTO enum
 * to a code, and the code is then looked up among the stored units. The invoice processor relies
 * on checkNotNull with dotted paths such as "invoice.items.item.order".
 */
package resto.api.v1.edi.process;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.ContractorDto;
import resto.api.v1.edi.dto.DocumentIdentifierDto;
import resto.api.v1.edi.dto.MeasureUnitDto;
import resto.back.employees.dao.UsersDao;
import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.SystemMeasureUnit;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/**
 * Хелпер для парсинга полей DTO документов электронного документооборота
 */
public class EdiApiDtoParsersHelper {

    /**
     * Resolved once, when the class is first initialized, and then shared by every caller.
     */
    public static final MeasureUnit PIECES_MEASURE_UNIT = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);

    /**
     * Проверить, чтобы переданное значение не было null, иначе сгенерировать исключение.
     *
     * @param fieldName Имя поля, будет использовано в сообщении исключения
     * @param value     Значение поля
     * @return Переданное значение
     * @throws resto.api.DisplayableApiException Если значение пустое
     */
    @NotNull
    public static <T> T checkNotNull(@NotNull String fieldName, @Nullable T value) {
        // Passes a null parent, so the message takes the short form, e.g.
        // "invoice.items.item.order must be specified".
        return checkNotNull(fieldName, value, null);
    }

    /**
     * Проверить, чтобы переданное значение не было null, иначе сгенерировать исключение.
     *
     * @param fieldName Имя поля, будет использовано в сообщении исключения
     * @param value     Значение поля
     * @return Переданное значение
     * @throws resto.api.DisplayableApiException Если значение пустое
     */
    @NotNull
    public static <T> T checkNotNull(@NotNull String fieldName, @Nullable T value, @Nullable Object parent) {
        // Only null is rejected; empty strings, zero and empty collections are returned unchanged.
        // When a parent is given, its toString() is added after "in".
        if (value == null) {
            final String msg = parent == null
                    ? String.format("%s must be specified", fieldName)
                    : String.format("%s must be specified in %s", fieldName, parent);
            throw new DisplayableApiException(msg);
        }
        return value;
    }

    /**
     * По данным контрагента (gln + inn) найти {@link User}.
     */
    @NotNull
    public static User toUser(@NotNull String fieldName, @NotNull ContractorDto contractor) {
        // trimToNull makes blank or whitespace-only values count as absent, so gln "  " is treated
        // like a missing gln in the checks below.
        final String gln = StringUtils.trimToNull(contractor.getGln());
        final String inn = StringUtils.trimToNull(contractor.getInn());
        final String kpp = StringUtils.trimToNull(contractor.getKpp());
        final String name = StringUtils.trimToNull(contractor.getName());

        // At least one key is required; kpp and name are optional and are used only for filtering
        // and in messages.
        if (gln == null && inn == null) {
            throw new DisplayableApiException(String.format("gln or inn must be specified for %s (name=%s)", fieldName, name));
        }

        UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);

        // The gln lookup always runs first, even when only inn was supplied, and a user it finds
        // wins over any inn/kpp match.
        User user = usersDao.getUserByGln(gln);

        // Если не найден по gln, ищем по inn/kpp
        if (user != null) {
            return user;
        } else if (inn != null) {
            // kpp may be null here. The search must give exactly one user: none, or several (whose
            // count is reported), is an error rather than a guess.
            Set<User> userSet = usersDao.searchByInnAndKpp(inn, kpp);
            if (userSet.isEmpty()) {
                throw new DisplayableApiException(String.format("Failed to find %s (name=%s) by inn=%s, kpp=%s", fieldName, name, inn, kpp));
            }
            if (userSet.size() > 1) {
                throw new DisplayableApiException(String.format("Failed to determine %s (name=%s) by inn=%s, kpp=%s. Found more then one user: %d.", fieldName, name, inn, kpp, userSet.size()));
            }
            return userSet.iterator().next();
        } else {
            // Reached only when a gln was given and matched nothing, and no inn is available to
            // fall back on.
            throw new DisplayableApiException(String.format("Failed to find %s (name=%s) by gln=%s", fieldName, name, gln));
        }
    }

    /**
     * Number and date are both required. Error paths are built from fieldName, e.g. "order" gives
     * "order.number".
     */
    @NotNull
    public static EdiDocumentIdentifier toEdiDocumentIdentifier(@NotNull String fieldName, @NotNull DocumentIdentifierDto documentIdentifierDto) {
        return new EdiDocumentIdentifier(
                checkNotNull(fieldName + ".number", documentIdentifierDto.getNumber()),
                checkNotNull(fieldName + ".date", documentIdentifierDto.getDate())
        );
    }

    @NotNull
    public static MeasureUnit toMeasureUnit(@Nullable MeasureUnitDto measureUnit) {
        // Loads every MeasureUnit through EntityManager and takes the first whose code equals the
        // mapped code. A null or unsupported DTO fails in getMeasureUnitCode before the scan.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        final String measureUnitCode = getMeasureUnitCode(measureUnit);
        Optional<MeasureUnit> systemMeasureUnit = entityManager.getAll(MeasureUnit.class).stream().filter(unit -> measureUnitCode.equals(unit.getCode())).findFirst();

        if (systemMeasureUnit.isPresent()) {
            return systemMeasureUnit.get();
        } else {
            throw new DisplayableApiException(String.format("System measure unit '%s' not found.", measureUnitCode));
        }
    }

    /**
     * Преобразует тип единицы измерения из поставщика в код единицы измерении системы и возвращает его.
     *
     * @throws DisplayableApiException если тип единицы измерения не поддерживается
     * */
    @NotNull
    private static String getMeasureUnitCode(@Nullable MeasureUnitDto measureUnit) {
        // A null DTO, or any constant other than KG, LT and PCE, falls through the switch to the
        // localized error below.
        if (measureUnit != null) {
            switch (measureUnit) {
                case KG:
                    return "166";
                case LT:
                    return "112";
                case PCE:
                    return "796";
            }
        }
        // The message comes from the localization bundle, with BrandInfo.BRAND as its argument.
        throw new DisplayableApiException(
                LocalizationUtil.getMessage(RestoServerErrors.BadMeasureUnitDTO,
                        BrandInfo.BRAND));
    }
}
