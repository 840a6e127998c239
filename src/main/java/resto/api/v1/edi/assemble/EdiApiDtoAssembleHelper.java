/*
 * Builds ContractorDto parties for EDI messages from stores, users and legal entities, and also
 * builds delivery info and measure-unit values. A party is identified either by GLN or by INN
 * together with KPP. areContractorsMatch compares a reported party with a known one on those keys
 * plus the internal code. toContractorDtoForStore tries three sources in order: the store's own
 * GLN, then the first corporate entity with a GLN that is not a JurPerson, and finally the
 * department's legal entity. toStringContractorDto renders a party as text and accepts null.
 */
package resto.api.v1.edi.assemble;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.ContractorDto;
import resto.api.v1.edi.dto.MeasureUnitDto;
import resto.api.v1.edi.dto.ObjectFactory;
import resto.api.v1.edi.dto.OrderDto;
import resto.back.store.MeasureUnit;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.JurPerson;
import resto.db.Guid;
import resto.front.User;

public class EdiApiDtoAssembleHelper {

    /**
     * Определяет совпадение данных фирмы (поставщика, грузоотправителя)
     * с данными известной фирмы
     * @param dto1 - данные в отчете
     * @param dto2 - известное
     */
    public static boolean areContractorsMatch(@NotNull final ContractorDto dto1, @NotNull final ContractorDto dto2) {
        // GLN and INN use strict matching, so two missing values do not count as a match. KPP and
        // internal code treat two missing values as equal.
        final boolean glnMatch = isContractorFieldMatches(false, dto1.getGln(), dto2.getGln());
        final boolean innMatch = isContractorFieldMatches(false, dto1.getInn(), dto2.getInn());
        final boolean kppMatch = isContractorFieldMatches(true, dto1.getKpp(), dto2.getKpp());
        final boolean codeMatch = isContractorFieldMatches(true, dto1.getInternalCode(), dto2.getInternalCode());

        // && binds tighter than ||, so this reads (gln OR (inn AND kpp)) AND code. Example: both
        // GLNs null, both INNs "7700", both KPPs null and both codes "A" gives (false || (true &&
        // true)) && true, which is true. With codes "A" and "B" the result is false despite the
        // INN match.
        return (glnMatch || innMatch && kppMatch) && codeMatch;
    }

    /**
     * Проверяет, что значения в полях совпадают
     *
     * @param nullsAreEqual - признак "пустоту считаем равной пустоте или пустота = не определено"
     * @param s1            - значение из одного объекта
     * @param s2            - значение из другого объекта
     * @return - результат сравнения
     */
    private static boolean isContractorFieldMatches(final boolean nullsAreEqual,
                                                    @Nullable final String s1,
                                                    @Nullable final String s2) {
        // Evaluates as (both null AND nullsAreEqual) OR (both non-null AND equal). One null and
        // one non-null value never match, and the comparison is exact and case-sensitive via
        // String.equals.
        return s1 == null && s2 == null && nullsAreEqual || s1 != null && s2 != null && s1.equals(s2);
    }

    @NotNull
    public static String toStringContractorDto(@Nullable final ContractorDto dto) {
        // A null dto yields the fixed text ContractorDto{null}. Null fields inside a dto are
        // printed as null by %s.
        final String result = dto == null ? "ContractorDto{null}" :
                String.format("ContractorDto{gln = '%s', inn = '%s', kpp = '%s', name = '%s', internalCode = '%s'}",
                        dto.getGln(), dto.getInn(), dto.getKpp(), dto.getName(), dto.getInternalCode());
        return result;
    }

    @NotNull
    public static ContractorDto toContractorDtoForStore(@NotNull final Store store) {
        final String storeGln = store.getGln();
        // First choice is the store's own GLN, used together with the store's name and, when set,
        // the store code as the internal code.
        if (storeGln != null) {
            final ContractorDto contractorDto = new ContractorDto();
            contractorDto.setGuid(Guid.formatUUID(store.getId()));
            contractorDto.setGln(store.getGln());
            contractorDto.setName(store.getName());
            if (store.getCode() != null) {
                contractorDto.setInternalCode(store.getCode());
            }
            return contractorDto;
        }
        // берем первую сущность корпорации с непустым GLN
        final CorporatedEntity firstNotNullGlnEntity = store.getDepartment().getFirstNotNullGlnEntity();
        // The corporate entity is used only if it exists, has a GLN and is not a JurPerson. A
        // JurPerson found here falls through to the else branch, which takes the department's
        // JurPerson and so also fills INN and KPP.
        if (firstNotNullGlnEntity != null && firstNotNullGlnEntity.getGln() != null && !(firstNotNullGlnEntity instanceof JurPerson)) {
            final ContractorDto contractorDto = new ContractorDto();
            // The GUID is always the store's id, even when the GLN and name come from the
            // corporate entity.
            contractorDto.setGuid(Guid.formatUUID(store.getId()));
            contractorDto.setGln(firstNotNullGlnEntity.getGln());
            contractorDto.setName(firstNotNullGlnEntity.getName());
            if (store.getCode() != null) {
                contractorDto.setInternalCode(store.getCode());
            }
            return contractorDto;
        } else {
            // если не нашлось подходящей сущности корпорации с непустым GLN'ом, берем параметры юр. лица
            final JurPerson jurPerson = store.getDepartment().getJurPerson();
            // Unlike the two branches above, this dto gets no store code as its internal code. Its
            // GUID is set to the store's id after the conversion.
            final ContractorDto contractorDtoForJurPerson = toContractorDtoForJurPerson(jurPerson);
            contractorDtoForJurPerson.setGuid(Guid.formatUUID(store.getId()));
            return contractorDtoForJurPerson;
        }
    }

    @NotNull
    public static ContractorDto toContractorDtoForUser(@NotNull final User user) {
        final String gln = user.getGln();
        final String inn = user.getTaxpayerIdNumber();
        final String kpp = user.getAccountingReasonCode();

        // At least one of GLN or INN is required. A user with neither fails with a
        // DisplayableApiException whose text includes the user.
        if(gln ==null && inn == null ) {
            throw new DisplayableApiException(String.format("Must be specified one of the (GLN, inn) for user: %s", user));
        }

        // No GUID or internal code is set for users. Absent values are skipped rather than
        // written.
        final ContractorDto receiver = new ContractorDto();
        if(gln !=null) {
            receiver.setGln(gln);
        }
        if(inn !=null) {
            receiver.setInn(inn);
        }
        if(kpp !=null) {
            receiver.setKpp(kpp);
        }
        receiver.setName(user.getName());
        return receiver;
    }

    @NotNull
    public static ContractorDto toContractorDtoForJurPerson(@NotNull final JurPerson jurPerson) {
        final String gln = jurPerson.getGln();
        final String inn = jurPerson.getInn();
        final String kpp = jurPerson.getAccountingReasonCode();

        final ContractorDto contractorDto = new ContractorDto();
        if (gln != null) {
            contractorDto.setGln(gln);
        }
        // INN is copied even when null, while GLN and KPP are set only when present.
        contractorDto.setInn(inn);
        if (kpp != null) {
            contractorDto.setKpp(jurPerson.getAccountingReasonCode());
        }
        contractorDto.setName(jurPerson.getName());

        return contractorDto;
    }

    @NotNull
    public static OrderDto.DeliveryInfo toDeliveryInfo(@Nullable final Date requestedDeliveryDate) {
        final ObjectFactory dtoFactory = new ObjectFactory();
        final OrderDto.DeliveryInfo deliveryInfo = dtoFactory.createOrderDtoDeliveryInfo();
        // The date is optional. When it is null, the DeliveryInfo is returned with no requested
        // date set.
        if (requestedDeliveryDate != null) {
            deliveryInfo.setRequestedDeliveryDateTime(requestedDeliveryDate);
        }

        return deliveryInfo;
    }

    /**
     * Формирует MeasureUnitDto для ед. измерения.
     *
     * @param measureUnit - ед. измерения
     * @return MeasureUnitDto
     */
    @NotNull
    public static MeasureUnitDto toMeasureUnitDto(@NotNull final MeasureUnit measureUnit) {
        //выдаем данные на основе кода, если он есть и МЕ является системной, иначе - предустановленное значение
        MeasureUnitDto dto;

        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (measureUnit.getSystem() && measureUnit.getCode() != null) {
            // Example: a system unit with code "166" yields KG, while a system unit coded "999",
            // or a non-system unit coded "166", both yield PCE.
            switch (measureUnit.getCode()) {
                case "166":
                    dto = MeasureUnitDto.KG;
                    break;
                case "112":
                    dto = MeasureUnitDto.LT;
                    break;
                default:
                    dto = MeasureUnitDto.PCE;
                    break;
            }
        } else {
            dto = MeasureUnitDto.PCE;
        }

        return dto;
    }

}
