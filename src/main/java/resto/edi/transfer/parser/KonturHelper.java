/*
 * Converts between the store's own entities (measure units, stores, users, legal entities,
 * document identifiers) and the Kontur EDI DTOs, and recalculates line amounts and prices between
 * EDI units and a product's main unit. Unit codes "166", "112" and "796" are the link throughout:
 * toMeasureUnitDTO and getMeasureUnitCode map them to and from KGM, LTR and PCE, and the calculate
 * methods branch on them. The class holds no state. Failures are reported as EdiDocumentException
 * carrying localized messages, so callers get readable errors for a missing GLN, an unknown unit
 * or a bad VAT string.
 */
package resto.edi.transfer.parser;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.SystemMeasureUnit;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.processing.EdiDocumentException;
import resto.edi.transfer.parser.dto.ContractorDTO;
import resto.edi.transfer.parser.dto.DocumentIdentifierDTO;
import resto.edi.transfer.parser.dto.DocumentTypeDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.MeasureUnitDTO;
import resto.edi.transfer.parser.dto.OrderDTO;
import resto.edi.transfer.parser.dto.QuantityDTO;
import resto.edi.transfer.parser.dto.ReceivingAdviceDTO;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

public class KonturHelper {

    @NotNull
    public static String getEDIMessageDescription(@NotNull EDIMessage message) {
        // A message without an interchange header is still described; the type then prints as
        // "null" instead of failing.
        final DocumentTypeDTO documentType = message.getInterchangeHeader() == null ? null : message.getInterchangeHeader().getDocumentType();
        return String.format("%s: id=%s, creationDate=%s", documentType, message.getId(), message.getCreationDateTime());
    }

    @NotNull
    public static MeasureUnitDTO toMeasureUnitDTO(@NotNull MeasureUnit measureUnit) {
        // Only system units are mapped by code; any non-system unit, a null code, or a code
        // outside "166"/"112" (including "796") becomes PCE.
        if (measureUnit.getSystem() && measureUnit.getCode() != null) {
            switch (measureUnit.getCode()) {
                case "166":
                    return MeasureUnitDTO.KGM;
                case "112":
                    return MeasureUnitDTO.LTR;
                default:
                    return MeasureUnitDTO.PCE;
            }
        }
        return MeasureUnitDTO.PCE;

    }

    @NotNull
    public static MeasureUnit toMeasureUnit(@Nullable AbstractDocument doc, @Nullable MeasureUnitDTO measureUnitDTO) {
        // Throws before the database is queried when the DTO is null, so the lookup below always
        // has a non-null code.
        final String measureCode = getMeasureUnitCode(doc, measureUnitDTO);

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads every MeasureUnit and takes the first whose code matches. If several units share a
        // code, the result depends on the order getAll returns them in.
        final Optional<MeasureUnit> result = em.getAll(MeasureUnit.class).stream()
                .filter(unit -> measureCode.equals(unit.getCode()))
                .findFirst();

        if (result.isPresent()) {
            return result.get();
        } else {
            throw new EdiDocumentException(doc, String.format(LocalizationUtil.getMessage(RestoServerErrors.FoundUnitMeasured), measureCode));
        }
    }

    @Nullable
    public static BigDecimal toVat(@Nullable String vat) {
        try {
            // A null value and the literal "NOT_APPLICABLE" both mean no VAT rate and give null;
            // anything else must parse as a decimal.
            return vat == null || "NOT_APPLICABLE".equals(vat) ? null : DecimalUtils.newBigDecimal(vat);
        } catch (NumberFormatException e) {
            // The raw string is put into the message so the bad value in the EDI document can be
            // found.
            throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.BadVATDTO, vat), e);
        }
    }

    @NotNull
    public static QuantityDTO toQuantityDTO(@NotNull MeasureUnit measureUnit, @NotNull BigDecimal value) {
        final QuantityDTO quantity = new QuantityDTO();
        quantity.setValue(value);
        quantity.setUnitOfMeasure(toMeasureUnitDTO(measureUnit));
        return quantity;
    }

    @NotNull
    public static DocumentIdentifierDTO toDocumentIdentifierDTO(@NotNull EdiDocumentIdentifier identifier) {
        final DocumentIdentifierDTO dto = new DocumentIdentifierDTO();
        dto.setDate(identifier.getDate());
        dto.setNumber(identifier.getNumber());
        return dto;
    }

    @NotNull
    public static EdiDocumentIdentifier toDocumentIdentifier(@NotNull DocumentIdentifierDTO dto) {
        return new EdiDocumentIdentifier(dto.getNumber(), dto.getDate());
    }

    @NotNull
    public static EdiDocumentIdentifier toDocumentIdentifier(@NotNull EDIMessage message) {
        // The identifier always refers to the order-side document. An ORDERS message uses its own
        // number and date, but a RECADV uses the despatch identifier it points to, so both can be
        // matched to the same stored document.
        switch (message.getInterchangeHeader().getDocumentType()) {
            case ORDERS: {
                final OrderDTO orderDto = message.getOrder();
                return new EdiDocumentIdentifier(orderDto.getNumber(), orderDto.getDate());
            }
            case RECADV: {
                final ReceivingAdviceDTO recadvDto = message.getReceivingAdvice();
                final DocumentIdentifierDTO despatchIdentifier = recadvDto.getDespatchIdentificator();
                if (despatchIdentifier == null) {
                    // The format prints the date with %tF and then reuses the same argument for
                    // the time with %<tT.
                    throw RestoException.format("despatchIdentifier is empty in RECADV %s on %tF %<tT", recadvDto.getNumber(), recadvDto.getDate());
                }
                return new EdiDocumentIdentifier(despatchIdentifier.getNumber(), despatchIdentifier.getDate());
            }
            default:
                // Only ORDERS and RECADV carry a document identifier here; every other type is
                // rejected.
                throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.BadMessageType, message.getInterchangeHeader().getDocumentType(), BrandInfo.BRAND));
        }
    }

    @NotNull
    public static ContractorDTO toContractorDTO(@NotNull String gln) {
        final ContractorDTO supplier = new ContractorDTO();
        supplier.setGln(gln);
        return supplier;
    }

    @NotNull
    public static ContractorDTO toContractorDTO(@NotNull Store store) {
        // The Store, User and CorporatedEntity overloads follow the same rule: a missing GLN
        // throws with the entity's name, and otherwise the String overload builds the DTO.
        final String gln = store.getGln();
        if (gln == null) {
            throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.NullStoreGln, store.getName()));
        }
        return KonturHelper.toContractorDTO(gln);
    }

    @NotNull
    public static ContractorDTO toContractorDTO(@NotNull User user) {
        final String gln = user.getGln();
        if (gln == null) {
            throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.NullUserGln, user.getName()));
        }
        return KonturHelper.toContractorDTO(gln);
    }

    @NotNull
    public static ContractorDTO toContractorDTO(@NotNull CorporatedEntity corporatedEntity) {
        final String gln = corporatedEntity.getGln();
        if (gln == null) {
            throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.NullCorporatedEntityGln, corporatedEntity.getClass().getSimpleName(), corporatedEntity.getName()));
        }
        return KonturHelper.toContractorDTO(gln);
    }

    @NotNull
    public static ContractorDTO toContractorDTOForJurPerson(@NotNull JurPerson jurPerson) {
        // The GLN check runs first, so a legal entity without a GLN fails even if it has an INN.
        ContractorDTO contractorDTO = KonturHelper.toContractorDTO(jurPerson);

        // The organization block is filled only when an INN is present. The name and KPP are
        // copied without being checked.
        if (!StringUtils.isEmpty(jurPerson.getInn())) {
            ContractorDTO.Organization organization = new ContractorDTO.Organization();
            organization.setName(jurPerson.getName());
            organization.setInn(jurPerson.getInn());
            organization.setKpp(jurPerson.getAccountingReasonCode());

            contractorDTO.setOrganization(organization);
        }

        return contractorDTO;
    }

    @NotNull
    private static String getMeasureUnitCode(@Nullable AbstractDocument doc, @Nullable MeasureUnitDTO measureUnitDTO) {
        if (measureUnitDTO != null) {
            // Reverse of toMeasureUnitDTO, except that PCE maps explicitly to "796".
            switch (measureUnitDTO) {
                case PCE:
                    return "796";
                case KGM:
                    return "166";
                case LTR:
                    return "112";
            }
        }
        throw new EdiDocumentException(doc, LocalizationUtil.getMessage(RestoServerErrors.BadMeasureUnitDTO, BrandInfo.BRAND));
    }

    /**
     * Converts an amount given in the EDI unit into the product's main unit. For weight, the code
     * divides by the product's unit weight; for example, ediAmount 10 with unit weight 0.5 gives
     * 20 pieces. For "796", it multiplies by the amount per place; for example, 3 places of 12
     * gives 36.
     */
    public static BigDecimal calculateInvoiceAmountByOrderAmount(@NotNull Product product, @NotNull MeasureUnit ediMeasureUnit,
                                                                 @Nullable MeasureUnit onePlaceMeasureUnit, @NotNull BigDecimal ediAmount,
                                                                 @Nullable BigDecimal onePlaceAmount) {
        final MeasureUnit productUnit = product.getMainUnit();
        // A non-piece EDI unit equal to the product's main unit needs no conversion. Piece units
        // always go through the switch so that the per-place multiplier can still apply.
        if (!Objects.equals(ediMeasureUnit.getSystemMeasureUnit(), SystemMeasureUnit.PIECES)
                && Objects.equals(productUnit, ediMeasureUnit)) {
            return ediAmount;
        }
        final String ediUnitCode = Objects.requireNonNull(ediMeasureUnit.getCode(),
                String.format("MeasureUnit %s code must be not null", ediMeasureUnit));
        switch (ediUnitCode) {
            case "166":
                // A zero weight or capacity would make the division fail, so the amount is passed
                // through unchanged.
                if (DecimalUtils.isZero(product.getUnitWeight())) {
                    return ediAmount;
                }
                return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(ediAmount, product.getUnitWeight());
            case "112":
                if (DecimalUtils.isZero(product.getUnitCapacity())) {
                    return ediAmount;
                }
                return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(ediAmount, product.getUnitCapacity());
            case "796":
                // Without the per-place unit and amount, one EDI piece is taken as one main unit.
                if (onePlaceMeasureUnit == null || onePlaceAmount == null) {
                    return ediAmount;
                }
                return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(ediAmount, onePlaceAmount);
            default:
                throw new IllegalArgumentException(String.format(
                        "Bad EDI MeasureUnit %s code: %s. Must be in %s",
                        ediMeasureUnit, ediUnitCode, Lists.newArrayList("166", "112", "796"))
                );
        }
    }

    /**
     * Inverse of calculateInvoiceAmountByOrderAmount. It converts a main-unit amount back into the
     * EDI unit; for example, 20 pieces with unit weight 0.5 gives 10 in the "166" unit. A null EDI
     * unit, or one equal to the main unit, returns the amount unchanged.
     */
    public static BigDecimal calculateOrderAmountByInvoiceAmount(@NotNull Product product, @Nullable MeasureUnit ediUnit,
                                                                 @Nullable MeasureUnit onePlaceMeasureUnit, @NotNull BigDecimal amount,
                                                                 @Nullable BigDecimal onePlaceAmount) {
        if (ediUnit == null) {
            return amount;
        }

        final MeasureUnit productUnit = product.getMainUnit();

        if (Objects.equals(ediUnit, productUnit)) {
            return amount;
        }

        // Unlike the EDI unit, the product unit's code may be null here; it is only compared with
        // Objects.equals below.
        final String ediUnitCode = Objects.requireNonNull(ediUnit.getCode(), String.format("MeasureUnit %s code must be not null", ediUnit));
        final String productUnitCode = productUnit.getCode();

        switch (ediUnitCode) {
            case "166":
                // Zero weight or capacity leaves the amount unchanged. This matches the forward
                // method, so a round trip returns the original value.
                if (DecimalUtils.areEqual(product.getUnitWeight(), BigDecimal.ZERO)) {
                    return amount;
                }
                return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(amount, product.getUnitWeight());
            case "112":
                if (DecimalUtils.areEqual(product.getUnitCapacity(), BigDecimal.ZERO)) {
                    return amount;
                }
                return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(amount, product.getUnitCapacity());
            case "796":
                // A zero per-place amount is checked here because the "796" branch below divides
                // by it.
                if (onePlaceMeasureUnit == null || onePlaceAmount == null || DecimalUtils.isZero(onePlaceAmount)) {
                    return amount;
                }
                // only weight and volume products are converted to places
                return Objects.equals(productUnitCode, "166") || Objects.equals(productUnitCode, "112") ?
                        DecimalUtils.MATH_AMOUNT_STRATEGY.divide(amount, onePlaceAmount) :
                        amount;
            default:
                throw new IllegalArgumentException(String.format(
                        "Bad EDI MeasureUnit %s code: %s. Must be in %s",
                        ediUnit, ediUnitCode, Lists.newArrayList("166", "112", "796"))
                );
        }
    }

    /**
     * Converts an EDI price into an invoice price. Only a "796" EDI unit with a non-zero per-place
     * amount is converted; any other case returns the EDI price as is. Money rounding
     * (MATH_MONEY_STRATEGY) is used here, not the amount strategy.
     */
    @NotNull
    public static BigDecimal calculateInvoicePriceByEdiPrice(@NotNull final Product product, @Nullable final Container container, @NotNull final MeasureUnit ediUnit, @NotNull final BigDecimal ediPrice, @Nullable final BigDecimal oneUnitAmount) {
        if (oneUnitAmount == null || DecimalUtils.isNullOrZero(oneUnitAmount) || !Objects.equals(ediUnit.getCode(), "796")) {
            return ediPrice;
        } else {
            // A main unit without a code is handled like the "796" case, which falls through to
            // the default branch.
            final String mainUnitCode = product.getMainUnit().getCode() == null ? "796" : product.getMainUnit().getCode();

            BigDecimal invoicePrice;
            switch (mainUnitCode) {
                case "166":
                case "112":
                    if (container != null) {
                        return ediPrice;
                    } else {
                        // Weight or volume products without a container are priced per main unit.
                        // For example, 120 per place with 12 per place gives 10.
                        invoicePrice = DecimalUtils.MATH_MONEY_STRATEGY.divide(ediPrice, oneUnitAmount);
                        return invoicePrice;
                    }
                default:
                    // Piece-like products in a container are priced per container, so the
                    // per-piece EDI price is scaled up. For example, 10 with 12 per place gives
                    // 120.
                    invoicePrice = container != null ? DecimalUtils.MATH_MONEY_STRATEGY.multiply(ediPrice, oneUnitAmount) : ediPrice;
                    return invoicePrice;
            }
        }
    }

    /**
     * Mirror of calculateInvoicePriceByEdiPrice. It turns an invoice price back into an EDI price
     * by swapping each multiply and divide there.
     */
    @NotNull
    public static BigDecimal calculateEdiPriceByInvoicePrice(@NotNull final Product product, @Nullable final Container container, @NotNull final MeasureUnit ediUnit, @NotNull final BigDecimal invoicePrice, @Nullable final BigDecimal oneUnitAmount) {
        if (oneUnitAmount == null || DecimalUtils.isZero(oneUnitAmount) || !Objects.equals(ediUnit.getCode(), "796")) {
            return invoicePrice;
        } else {
            // As in the forward method, a main unit without a code follows the default branch.
            final String mainUnitCode = product.getMainUnit().getCode() == null ? "796" : product.getMainUnit().getCode();

            BigDecimal ediPrice;
            switch (mainUnitCode) {
                case "166":
                case "112":
                    if (container != null) {
                        return invoicePrice;
                    } else {
                        // Weight or volume without a container goes from the per-unit price back
                        // to a per-place price. For example, 10 with 12 per place gives 120.
                        ediPrice = DecimalUtils.MATH_MONEY_STRATEGY.multiply(invoicePrice, oneUnitAmount);
                        return ediPrice;
                    }
                default:
                    if (container != null) {
                        // With a container, a piece-like product's per-container price is split
                        // back to a per-piece price. For example, 120 with 12 per place gives 10.
                        ediPrice = DecimalUtils.MATH_MONEY_STRATEGY.divide(invoicePrice, oneUnitAmount);
                        return ediPrice;
                    } else {
                        return invoicePrice;
                    }
            }
        }
    }
}
