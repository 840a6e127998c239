/*
 * Translates delivery payment items in both directions between stored domain entities and the DTOs
 * used by the front delivery layer. The static convert path starts from an entity's runtime type.
 * It converts the shared payment type, cheque info and organization info once, then hands them to
 * a per-type builder that copies the remaining fields into the matching DTO. The reverse path,
 * createPaymentItem, first asks the orders DAO for a stored item with the DTO's id. If there is
 * none, it builds a new entity of the DTO's type attached to the given order; otherwise it
 * overwrites a fixed set of fields on the stored entity and returns that same object. Payment
 * types and credit counteragents are resolved by id through the entity manager, and an unlisted
 * subtype or enum constant ends in an exception.
 */
package resto.frontDelivery.converters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.EntityManager;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.CashDeliveryPaymentItem;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.delivery.paymentitem.VoucherDeliveryPaymentItem;
import resto.delivery.paymentitem.WriteoffDeliveryPaymentItem;
import resto.delivery.paymentitem.credit.CreditDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.CardDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.ExternalApiDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.NonCashDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.PlastekDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.SbrfDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.SmartSaleDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.TrposDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoCard51.IikoCard51DeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoCard51.IikoCard51SearchScope;
import resto.delivery.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoNet.IikoNetExternalIdType;
import resto.front.User;
import resto.front.payment.PaymentType;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.CashDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;
import resto.frontDelivery.dto.paymentitem.VoucherDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.WriteoffDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.credit.CreditDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.CardDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.ExternalApiDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.NonCashDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.PlastekDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.SbrfDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.SmartSaleDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.TrposDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoCard51.IikoCard51DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoCard51.IikoCard51SearchScopeDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetExternalIdTypeDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Instance state is used only by the DTO-to-entity direction, which needs lookups. The
 * entity-to-DTO direction is static and can be called without an instance.
 */
public class PaymentItemConverter {

    /**
     * Resolves PaymentType and User references by id during create and update. The entity
     * therefore points at the loaded entity, not at anything built from the DTO's own copy of that
     * data.
     */
    @NotNull
    private final EntityManager entityManager;
    /**
     * Supplies the stored payment item for a DTO id. A null result from it is the only thing that
     * makes createPaymentItem build a new entity instead of updating one.
     */
    @NotNull
    private final DeliveryOrdersDao deliveryOrdersDao;

    /**
     * Stores both collaborators as given. No lookup happens until createPaymentItem runs.
     */
    public PaymentItemConverter(@NotNull EntityManager entityManager, @NotNull DeliveryOrdersDao deliveryOrdersDao) {
        this.entityManager = entityManager;
        this.deliveryOrdersDao = deliveryOrdersDao;
    }

    /**
     * Builds the DTO for any supported entity subtype. The shared parts are converted before
     * dispatch, so every branch receives the same payment type, cheque and organization DTOs and
     * only adds the fields its own subtype owns. The instanceof checks run top to bottom and the
     * first match wins. If a listed class ever extends another listed class, the more specific one
     * must be tested first.
     */
    @NotNull
    public static DeliveryPaymentItemDto convert(@NotNull final DeliveryPaymentItem paymentItem) {
        // Only the payment type's id and name reach the DTO. For example, a type with id T and
        // name N becomes PaymentTypeDto(T, N), and nothing else about the type is carried over.
        final var paymentType = paymentItem.getPaymentType();
        final var paymentTypeDto = new PaymentTypeDto(paymentType.getId(), paymentType.getName());
        // Absent cheque info stays null in the DTO rather than becoming an empty object. The
        // getter is called twice, once for the test and once for the conversion.
        final ChequeAdditionalInfoDto chequeAdditionalInfoDto = paymentItem.getChequeAdditionalInfo() != null
                ? convertChequeAdditionalInfo(paymentItem.getChequeAdditionalInfo())
                : null;
        // Same null handling as the cheque info: no organization details on the entity means a
        // null OrganizationDetailsInfoDto is passed to every branch.
        final OrganizationDetailsInfoDto organizationDetailsInfoDto = paymentItem.getOrganizationDetailsInfo() != null
                ? convertOrganizationDetailsInfo(paymentItem.getOrganizationDetailsInfo())
                : null;

        // Every non-cash subtype is routed through one dispatcher. That dispatcher picks the
        // concrete DTO class and adds card, customer or custom data.
        if (paymentItem instanceof NonCashDeliveryPaymentItem) {
            return convertNonCashDeliveryPaymentItem(
                    (NonCashDeliveryPaymentItem) paymentItem,
                    paymentTypeDto,
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof CashDeliveryPaymentItem) {
            // Cash has no fields beyond the common set, so it is built inline here without a
            // helper. Its argument order matches the other common-field DTOs.
            return new CashDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof CreditDeliveryPaymentItem) {
            // Credit needs its counteragent wrapped in a UserDto, so it goes through its own
            // helper.
            return convertCreditDeliveryPaymentItem(
                    (CreditDeliveryPaymentItem) paymentItem,
                    paymentTypeDto,
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof WriteoffDeliveryPaymentItem) {
            // Write-off adds a reason and a ratio to the common fields.
            return convertWriteoffDeliveryPaymentItem(
                    (WriteoffDeliveryPaymentItem) paymentItem,
                    paymentTypeDto,
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof VoucherDeliveryPaymentItem) {
            // Voucher adds a count to the common fields.
            return convertVoucherDeliveryPaymentItem(
                    (VoucherDeliveryPaymentItem) paymentItem,
                    paymentTypeDto,
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );
        }
        // Reached by any DeliveryPaymentItem subclass not matched above. The entity overload of
        // the helper puts that subclass's class name into the message, for example "PaymentItem
        // has unsupported type" followed by the class name.
        throw createUnsupportedPaymentItemException(paymentItem);
    }

    /**
     * Copies the five receipt values one to one into the DTO. The reverse overload further down
     * rebuilds the entity from the same five values in the same order, so a field added to one
     * direction needs adding to the other as well.
     */
    @NotNull
    private static ChequeAdditionalInfoDto convertChequeAdditionalInfo(@NotNull final ChequeAdditionalInfo chequeAdditionalInfo) {
        return new ChequeAdditionalInfoDto(
                chequeAdditionalInfo.isNeedReceiptStrict(),
                chequeAdditionalInfo.getPhone(),
                chequeAdditionalInfo.getEmail(),
                chequeAdditionalInfo.getSettlementPlace(),
                chequeAdditionalInfo.getRetailAddress()
        );
    }

    /**
     * One-to-one copy of the customer id, name, code, accounting reason code and address. Its
     * counterpart for the DTO-to-entity direction appears later with the same argument order.
     */
    @NotNull
    private static OrganizationDetailsInfoDto convertOrganizationDetailsInfo(@NotNull final OrganizationDetailsInfo organizationDetailsInfo) {
        return new OrganizationDetailsInfoDto(
                organizationDetailsInfo.getCustomerId(),
                organizationDetailsInfo.getName(),
                organizationDetailsInfo.getCode(),
                organizationDetailsInfo.getAccountingReasonCode(),
                organizationDetailsInfo.getAddress()
        );
    }

    /**
     * Picks the concrete non-cash DTO by the entity's runtime type. The shared parts arrive
     * already converted from convert. An unmatched subtype falls through to the same
     * unsupported-type exception as the outer dispatcher.
     */
    @NotNull
    private static NonCashDeliveryPaymentItemDto convertNonCashDeliveryPaymentItem(
            @NotNull final NonCashDeliveryPaymentItem paymentItem,
            @NotNull final PaymentTypeDto paymentTypeDto,
            @Nullable final ChequeAdditionalInfoDto chequeAdditionalInfoDto,
            @Nullable final OrganizationDetailsInfoDto organizationDetailsInfoDto
    ) {
        // The IikoNet DTO constructor takes no prepay value, so isPrepay is not read in this
        // branch. The external id type is mapped constant by constant, while the card number,
        // external id and discount are copied as they are.
        if (paymentItem instanceof IikoNetDeliveryPaymentItem) {
            // The cast is safe only because of the instanceof test just above. The typed reference
            // is needed for the subtype-only getters.
            final var iikoNetDeliveryPaymentItem = (IikoNetDeliveryPaymentItem) paymentItem;
            return new IikoNetDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    iikoNetDeliveryPaymentItem.getCardNumber(),
                    convertIikoNetExternalIdType(iikoNetDeliveryPaymentItem.getExternalIdType()),
                    iikoNetDeliveryPaymentItem.getExternalId(),
                    iikoNetDeliveryPaymentItem.getDiscount(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof PlastekDeliveryPaymentItem) {
            // Plastek adds only a card number to the common fields, including prepay.
            final var plastekDeliveryPaymentItem = (PlastekDeliveryPaymentItem) paymentItem;
            return new PlastekDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    plastekDeliveryPaymentItem.getCardNumber(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof CardDeliveryPaymentItem) {
            // Card carries a card number and custom data. Custom data is the last constructor
            // argument, after the organization info, unlike ExternalApi, which has no card number.
            final var cardDeliveryPaymentItem = (CardDeliveryPaymentItem) paymentItem;
            return new CardDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    cardDeliveryPaymentItem.getCardNumber(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto,
                    cardDeliveryPaymentItem.getCustomData()
            );

        } else if (paymentItem instanceof SbrfDeliveryPaymentItem) {
            // Sbrf has no subtype fields; its DTO is built from the common values alone.
            return new SbrfDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof SmartSaleDeliveryPaymentItem) {
            // SmartSale likewise has no subtype fields, so only the common values and the shared
            // parts are passed.
            return new SmartSaleDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof TrposDeliveryPaymentItem) {
            // Trpos is handled like Sbrf and SmartSale, with only the common set of fields.
            return new TrposDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );

        } else if (paymentItem instanceof ExternalApiDeliveryPaymentItem) {
            // ExternalApi adds custom data, passed as the last argument after the organization
            // info.
            final var externalApiDeliveryPaymentItem = (ExternalApiDeliveryPaymentItem) paymentItem;
            return new ExternalApiDeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPrepay(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto,
                    externalApiDeliveryPaymentItem.getCustomData()
            );

        } else if (paymentItem instanceof IikoCard51DeliveryPaymentItem) {
            // Like IikoNet, the IikoCard51 DTO has no prepay slot. It carries a credential plus a
            // search scope, and the search scope enum is mapped by its own converter.
            final var iikoCard51DeliveryPaymentItem = (IikoCard51DeliveryPaymentItem) paymentItem;
            return new IikoCard51DeliveryPaymentItemDto(
                    paymentItem.getId(),
                    paymentTypeDto,
                    paymentItem.getSum(),
                    paymentItem.isPreliminary(),
                    paymentItem.isExternal(),
                    paymentItem.isProcessedExternally(),
                    paymentItem.isFiscalizedExternally(),
                    iikoCard51DeliveryPaymentItem.getCredential(),
                    convertIikoCard51SearchScope(iikoCard51DeliveryPaymentItem.getSearchScope()),
                    paymentItem.getAdditionalData(),
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto
            );
        }
        // Thrown for a non-cash subtype that none of the branches above recognise.
        throw createUnsupportedPaymentItemException(paymentItem);
    }

    /**
     * Maps each entity constant to the DTO constant of the same name, for example PHONE to PHONE.
     * The switch has no default. A constant added to the entity enum without a case here leaves
     * the switch and raises EnumNotImplementedException, and switching on a null value throws
     * NullPointerException before any case is tried.
     */
    @NotNull
    private static IikoNetExternalIdTypeDto convertIikoNetExternalIdType(@NotNull final IikoNetExternalIdType iikoNetExternalIdType) {
        switch (iikoNetExternalIdType) {
            case ID:
                return IikoNetExternalIdTypeDto.ID;
            case MAGNET_CARD:
                return IikoNetExternalIdTypeDto.MAGNET_CARD;
            case PHONE:
                return IikoNetExternalIdTypeDto.PHONE;
            case BARCODE:
                return IikoNetExternalIdTypeDto.BARCODE;
        }
        throw new EnumNotImplementedException(iikoNetExternalIdType);
    }

    /**
     * Name-for-name mapping of the four search scopes. Constants not listed leave the switch and
     * raise EnumNotImplementedException, so the two enums and this method must be kept in step.
     */
    @NotNull
    private static IikoCard51SearchScopeDto convertIikoCard51SearchScope(@NotNull final IikoCard51SearchScope searchScope) {
        switch (searchScope) {
            case PHONE:
                return IikoCard51SearchScopeDto.PHONE;
            case CARD_NUMBER:
                return IikoCard51SearchScopeDto.CARD_NUMBER;
            case CARD_TRACK:
                return IikoCard51SearchScopeDto.CARD_TRACK;
            case PAYMENT_TOKEN:
                return IikoCard51SearchScopeDto.PAYMENT_TOKEN;
        }
        throw new EnumNotImplementedException(searchScope);
    }

    /**
     * Copies the common fields and wraps the counteragent user in a UserDto. On the way back, only
     * that wrapper's id is read to load the user again.
     */
    @NotNull
    private static CreditDeliveryPaymentItemDto convertCreditDeliveryPaymentItem(
            @NotNull final CreditDeliveryPaymentItem paymentItem,
            @NotNull final PaymentTypeDto paymentTypeDto,
            @Nullable final ChequeAdditionalInfoDto chequeAdditionalInfoDto,
            @Nullable final OrganizationDetailsInfoDto organizationDetailsInfoDto
    ) {
        // The counteragent is read once and passed straight to the UserDto constructor.
        final var counteragent = paymentItem.getCounteragent();
        return new CreditDeliveryPaymentItemDto(
                paymentItem.getId(),
                paymentTypeDto,
                paymentItem.getSum(),
                paymentItem.isPrepay(),
                paymentItem.isPreliminary(),
                paymentItem.isExternal(),
                paymentItem.isProcessedExternally(),
                paymentItem.isFiscalizedExternally(),
                new UserDto(counteragent),
                paymentItem.getAdditionalData(),
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto
        );
    }

    /**
     * Write-off adds reason and ratio. Here the ratio comes after the additional data, whereas the
     * entity constructor used on the way back takes reason and ratio at the very end.
     */
    @NotNull
    private static WriteoffDeliveryPaymentItemDto convertWriteoffDeliveryPaymentItem(
            @NotNull final WriteoffDeliveryPaymentItem paymentItem,
            @NotNull final PaymentTypeDto paymentTypeDto,
            @Nullable final ChequeAdditionalInfoDto chequeAdditionalInfoDto,
            @Nullable final OrganizationDetailsInfoDto organizationDetailsInfoDto
    ) {
        return new WriteoffDeliveryPaymentItemDto(
                paymentItem.getId(),
                paymentTypeDto,
                paymentItem.getSum(),
                paymentItem.isPrepay(),
                paymentItem.isPreliminary(),
                paymentItem.isExternal(),
                paymentItem.isProcessedExternally(),
                paymentItem.isFiscalizedExternally(),
                paymentItem.getReason(),
                paymentItem.getAdditionalData(),
                paymentItem.getRatio(),
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto
        );
    }

    /**
     * Voucher adds the count, placed before the additional data in the DTO constructor.
     */
    @NotNull
    private static VoucherDeliveryPaymentItemDto convertVoucherDeliveryPaymentItem(
            @NotNull final VoucherDeliveryPaymentItem paymentItem,
            @NotNull final PaymentTypeDto paymentTypeDto,
            @Nullable final ChequeAdditionalInfoDto chequeAdditionalInfoDto,
            @Nullable final OrganizationDetailsInfoDto organizationDetailsInfoDto
    ) {
        return new VoucherDeliveryPaymentItemDto(
                paymentItem.getId(),
                paymentTypeDto,
                paymentItem.getSum(),
                paymentItem.isPrepay(),
                paymentItem.isPreliminary(),
                paymentItem.isExternal(),
                paymentItem.isProcessedExternally(),
                paymentItem.isFiscalizedExternally(),
                paymentItem.getCount(),
                paymentItem.getAdditionalData(),
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto
        );
    }

    /**
     * Overload for entities. The message names the runtime class, so a log shows exactly which
     * subclass no branch handled.
     */
    @NotNull
    private static RestoException createUnsupportedPaymentItemException(@NotNull final DeliveryPaymentItem paymentItem) {
        return RestoException.format(
                "PaymentItem has unsupported type %s",
                paymentItem.getClass().getName()
        );
    }

    /**
     * Overload for DTOs. Its message starts with PaymentItemDto, which makes it possible to tell
     * the direction of the failed conversion from the text alone.
     */
    @NotNull
    private static RestoException createUnsupportedPaymentItemException(@NotNull final DeliveryPaymentItemDto paymentItem) {
        return RestoException.format(
                "PaymentItemDto has unsupported type %s",
                paymentItem.getClass().getName()
        );
    }

    /**
     * Returns either a new entity attached to deliveryOrder or the stored entity changed in place;
     * in the update case it is the very object the DAO returned. Whether it creates or updates
     * depends only on the DTO id lookup, not on the DTO type. The order argument is used only when
     * a new entity is built; an updated item keeps the order it already had.
     */
    @NotNull
    public DeliveryPaymentItem createPaymentItem(
            @NotNull final DeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder
    ) {
        // The DAO lookup uses the DTO id. A null result means no stored item has this id, and
        // every branch treats that as the create case.
        DeliveryPaymentItem paymentItem = deliveryOrdersDao.getDeliveryPaymentItem(paymentItemDto.getId());
        // Converted before dispatch so the code stays in one place. Only the create branches pass
        // these values on; the update branches leave the stored cheque info unchanged.
        final ChequeAdditionalInfo chequeAdditionalInfo = paymentItemDto.getChequeAdditionalInfo() != null
                ? convertChequeAdditionalInfo(paymentItemDto.getChequeAdditionalInfo())
                : null;
        // Same as the cheque info: a null DTO part stays null, and it reaches only newly built
        // entities.
        final OrganizationDetailsInfo organizationDetailsInfo = paymentItemDto.getOrganizationDetailsInfo() != null
                ? convertOrganizationDetailsInfo(paymentItemDto.getOrganizationDetailsInfo())
                : null;

        // The checks follow the same top-to-bottom, first-match order as the entity-to-DTO
        // direction.
        if (paymentItemDto instanceof NonCashDeliveryPaymentItemDto) {
            // Non-cash DTOs go to one method that handles both create and update for all card and
            // loyalty subtypes.
            return createOrUpdateNonCashPaymentItem(
                    (NonCashDeliveryPaymentItemDto) paymentItemDto,
                    deliveryOrder,
                    paymentItem,
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );

        } else if (paymentItemDto instanceof CashDeliveryPaymentItemDto) {
            // Passed without a cast because the cash helper reads only getters declared on the
            // base DTO type.
            return createOrUpdateCashPaymentItem(
                    paymentItemDto,
                    deliveryOrder,
                    paymentItem,
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );

        } else if (paymentItemDto instanceof CreditDeliveryPaymentItemDto) {
            // Credit needs the counteragent resolved through the entity manager, so it has its own
            // helper.
            return createOrUpdateCreditPaymentItem(
                    (CreditDeliveryPaymentItemDto) paymentItemDto,
                    deliveryOrder,
                    paymentItem,
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );

        } else if (paymentItemDto instanceof WriteoffDeliveryPaymentItemDto) {
            // Write-off carries reason and ratio through both create and update.
            return createOrUpdateWriteoffPaymentItem(
                    (WriteoffDeliveryPaymentItemDto) paymentItemDto,
                    deliveryOrder,
                    paymentItem,
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );

        } else if (paymentItemDto instanceof VoucherDeliveryPaymentItemDto) {
            // Voucher carries its count through both create and update.
            return createOrUpdateVoucherPaymentItem(
                    (VoucherDeliveryPaymentItemDto) paymentItemDto,
                    deliveryOrder,
                    paymentItem,
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );
        }
        // Reached by a DTO subclass not matched above, even when a stored item with that id
        // exists.
        throw createUnsupportedPaymentItemException(paymentItemDto);
    }

    /**
     * Rebuilds the entity value from the five DTO values, in the same order as the entity-to-DTO
     * overload.
     */
    @NotNull
    private static ChequeAdditionalInfo convertChequeAdditionalInfo(@NotNull final ChequeAdditionalInfoDto chequeAdditionalInfoDto) {
        return new ChequeAdditionalInfo(
                chequeAdditionalInfoDto.isNeedReceipt(),
                chequeAdditionalInfoDto.getPhone(),
                chequeAdditionalInfoDto.getEmail(),
                chequeAdditionalInfoDto.getSettlementPlace(),
                chequeAdditionalInfoDto.getRetailAddress()
        );
    }

    /**
     * Rebuilds the organization details from the DTO in the same field order the entity-to-DTO
     * overload reads them.
     */
    @NotNull
    private static OrganizationDetailsInfo convertOrganizationDetailsInfo(@NotNull final OrganizationDetailsInfoDto organizationDetailsInfoDto) {
        return new OrganizationDetailsInfo(
                organizationDetailsInfoDto.getCustomerId(),
                organizationDetailsInfoDto.getName(),
                organizationDetailsInfoDto.getCode(),
                organizationDetailsInfoDto.getAccountingReasonCode(),
                organizationDetailsInfoDto.getAddress()
        );
    }

    /**
     * On create, every DTO value goes into a new CashDeliveryPaymentItem. On update, only sum,
     * payment type, prepay, preliminary and external are overwritten; the processed and fiscalized
     * flags, additional data, cheque info and organization info keep their stored values. For
     * example, a stored item with sum 300 and a DTO with sum 450 and prepay true end up as the
     * same object with sum 450 and prepay true. The stored item is never cast here, so the update
     * works on whatever subtype the DAO returned.
     */
    private DeliveryPaymentItem createOrUpdateCashPaymentItem(
            @NotNull final DeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder,
            @Nullable final DeliveryPaymentItem paymentItem,
            @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
            @Nullable final OrganizationDetailsInfo organizationDetailsInfo
    ) {
        // Resolved before the create/update split because both branches need it. The id comes from
        // the DTO's PaymentTypeDto, never from the stored item.
        final PaymentType paymentType = entityManager.getStrict(PaymentType.class, paymentItemDto.getPaymentType().getId());
        // No stored item, so a new entity is created and bound to the order passed in.
        if (paymentItem == null) {
            return new CashDeliveryPaymentItem(
                    paymentItemDto.getId(),
                    deliveryOrder,
                    paymentType,
                    paymentItemDto.getSum(),
                    paymentItemDto.isPrepay(),
                    paymentItemDto.isPreliminary(),
                    paymentItemDto.isExternal(),
                    paymentItemDto.isProcessedExternally(),
                    paymentItemDto.isFiscalizedExternally(),
                    paymentItemDto.getAdditionalData(),
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );
        }
        // Update in place. The caller receives the same instance the DAO returned.
        paymentItem.setSum(paymentItemDto.getSum());
        paymentItem.setPaymentType(paymentType);
        paymentItem.setPrepay(paymentItemDto.isPrepay());
        paymentItem.setPreliminary(paymentItemDto.isPreliminary());
        paymentItem.setExternal(paymentItemDto.isExternal());
        return paymentItem;
    }

    /**
     * Handles create and update for every non-cash DTO subtype. On create, the DTO's runtime type
     * picks the entity class. On update, the stored entity's runtime type picks which subtype
     * fields to copy, and the DTO is assumed to be of the matching subtype.
     */
    private DeliveryPaymentItem createOrUpdateNonCashPaymentItem(
            @NotNull final NonCashDeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder,
            @Nullable final DeliveryPaymentItem paymentItem,
            @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
            @Nullable final OrganizationDetailsInfo organizationDetailsInfo
    ) {
        // Looked up once and shared by both the create and the update branches.
        final PaymentType paymentType = entityManager.getStrict(PaymentType.class, paymentItemDto.getPaymentType().getId());
        if (paymentItem == null) { // Create
            // IikoNet is created without a prepay argument. The DTO's external id type is mapped
            // back through convertIikoNetExternalIdTypeDto.
            if (paymentItemDto instanceof IikoNetDeliveryPaymentItemDto) {
                final var iikoNetDeliveryPaymentItemDto = (IikoNetDeliveryPaymentItemDto) paymentItemDto;
                return new IikoNetDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        iikoNetDeliveryPaymentItemDto.getCardNumber(),
                        convertIikoNetExternalIdTypeDto(iikoNetDeliveryPaymentItemDto.getExternalIdType()),
                        iikoNetDeliveryPaymentItemDto.getExternalId(),
                        iikoNetDeliveryPaymentItemDto.getDiscount(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof PlastekDeliveryPaymentItemDto) {
                // Plastek is created from the common values plus the card number.
                final var plastekDeliveryPaymentItemDto = (PlastekDeliveryPaymentItemDto) paymentItemDto;
                return new PlastekDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        plastekDeliveryPaymentItemDto.getCardNumber(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof CardDeliveryPaymentItemDto) {
                // Card gets the card number plus custom data, with custom data as the final
                // constructor argument.
                final var cardDeliveryPaymentItemDto = (CardDeliveryPaymentItemDto) paymentItemDto;
                return new CardDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        cardDeliveryPaymentItemDto.getCardNumber(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo,
                        cardDeliveryPaymentItemDto.getCustomData()
                );

            } else if (paymentItemDto instanceof SbrfDeliveryPaymentItemDto) {
                // Sbrf is created from the common values alone.
                return new SbrfDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof SmartSaleDeliveryPaymentItemDto) {
                // SmartSale is created from the common values alone.
                return new SmartSaleDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof TrposDeliveryPaymentItemDto) {
                // Trpos is created from the common values alone.
                return new TrposDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof ExternalApiDeliveryPaymentItemDto) {
                // ExternalApi takes its custom data before the cheque and organization info. This
                // is the reverse of the DTO constructor, which takes custom data last.
                final var externalApiDeliveryPaymentItemDto = (ExternalApiDeliveryPaymentItemDto) paymentItemDto;
                return new ExternalApiDeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPrepay(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        paymentItemDto.getAdditionalData(),
                        externalApiDeliveryPaymentItemDto.getCustomData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );

            } else if (paymentItemDto instanceof IikoCard51DeliveryPaymentItemDto) {
                // IikoCard51 is created without a prepay argument, from the credential and the
                // mapped search scope.
                final var iikoCard51DeliveryPaymentItemDto = (IikoCard51DeliveryPaymentItemDto) paymentItemDto;
                return new IikoCard51DeliveryPaymentItem(
                        paymentItemDto.getId(),
                        deliveryOrder,
                        paymentType,
                        paymentItemDto.getSum(),
                        paymentItemDto.isPreliminary(),
                        paymentItemDto.isExternal(),
                        paymentItemDto.isProcessedExternally(),
                        paymentItemDto.isFiscalizedExternally(),
                        iikoCard51DeliveryPaymentItemDto.getCredential(),
                        convertIikoCard51SearchScopeDto(iikoCard51DeliveryPaymentItemDto.getSearchScope()),
                        paymentItemDto.getAdditionalData(),
                        chequeAdditionalInfo,
                        organizationDetailsInfo
                );
            }
            // A non-cash DTO subtype with no create branch here ends with the DTO overload's
            // message.
            throw createUnsupportedPaymentItemException(paymentItemDto);
        }
        // Update path. The stored item must be a non-cash entity, or this cast throws
        // ClassCastException.
        final var nonCash = (NonCashDeliveryPaymentItem) paymentItem;
        // These five common fields are overwritten for every non-cash subtype. Prepay is set even
        // on IikoNet and IikoCard51 items, whose constructors never took it.
        nonCash.setSum(paymentItemDto.getSum());
        nonCash.setPaymentType(paymentType);
        nonCash.setPrepay(paymentItemDto.isPrepay());
        nonCash.setPreliminary(paymentItemDto.isPreliminary());
        nonCash.setExternal(paymentItemDto.isExternal());
        // Subtype fields are chosen by the stored entity's type, and the DTO is then cast to the
        // matching DTO class; if the DTO is of another subtype, that cast throws
        // ClassCastException. Sbrf, SmartSale and Trpos have no branch, so they receive only the
        // common fields.
        if (nonCash instanceof CardDeliveryPaymentItem) {
            final var cardDeliveryPaymentItem = (CardDeliveryPaymentItem) nonCash;
            final var cardDeliveryPaymentItemDto = (CardDeliveryPaymentItemDto) paymentItemDto;
            // Both the card number and the custom data are replaced, including with null if the
            // DTO holds null.
            cardDeliveryPaymentItem.setCardNumber(cardDeliveryPaymentItemDto.getCardNumber());
            cardDeliveryPaymentItem.setCustomData(cardDeliveryPaymentItemDto.getCustomData());

        } else if (nonCash instanceof IikoNetDeliveryPaymentItem) {
            // IikoNet updates all four of its own fields. The external id type is mapped back
            // through the DTO-to-entity enum converter.
            final var netDeliveryPaymentItem = (IikoNetDeliveryPaymentItem) nonCash;
            final var netDeliveryPaymentItemDto = (IikoNetDeliveryPaymentItemDto) paymentItemDto;
            netDeliveryPaymentItem.setCardNumber(netDeliveryPaymentItemDto.getCardNumber());
            netDeliveryPaymentItem.setExternalId(netDeliveryPaymentItemDto.getExternalId());
            netDeliveryPaymentItem.setExternalIdType(convertIikoNetExternalIdTypeDto(netDeliveryPaymentItemDto.getExternalIdType()));
            netDeliveryPaymentItem.setDiscount(netDeliveryPaymentItemDto.getDiscount());

        } else if (nonCash instanceof PlastekDeliveryPaymentItem) {
            // Plastek's only subtype field is the card number.
            final var plastekDeliveryPaymentItem = (PlastekDeliveryPaymentItem) nonCash;
            final var plastekDeliveryPaymentItemDto = (PlastekDeliveryPaymentItemDto) paymentItemDto;
            plastekDeliveryPaymentItem.setCardNumber(plastekDeliveryPaymentItemDto.getCardNumber());

        } else if (nonCash instanceof ExternalApiDeliveryPaymentItem) {
            // Casts paymentItem instead of nonCash. Both names refer to the same object, so the
            // outcome is the same.
            final var externalApiDeliveryPaymentItem = (ExternalApiDeliveryPaymentItem) paymentItem;
            final var externalApiDeliveryPaymentItemDto = (ExternalApiDeliveryPaymentItemDto) paymentItemDto;
            externalApiDeliveryPaymentItem.setCustomData(externalApiDeliveryPaymentItemDto.getCustomData());

        } else if (nonCash instanceof IikoCard51DeliveryPaymentItem) {
            // The credential and the search scope are both replaced. An unknown scope constant
            // raises EnumNotImplementedException after the common fields have already been
            // changed.
            final var iikoCard51DeliveryPaymentItem = (IikoCard51DeliveryPaymentItem) nonCash;
            final var iikoCard51DeliveryPaymentItemDto = (IikoCard51DeliveryPaymentItemDto) paymentItemDto;
            iikoCard51DeliveryPaymentItem.setCredential(iikoCard51DeliveryPaymentItemDto.getCredential());
            iikoCard51DeliveryPaymentItem.setSearchScope(convertIikoCard51SearchScopeDto(iikoCard51DeliveryPaymentItemDto.getSearchScope()));
        }
        return nonCash;
    }

    /**
     * Reverse of convertIikoNetExternalIdType, mapping by matching constant name. A DTO constant
     * not listed here raises EnumNotImplementedException.
     */
    @NotNull
    private static IikoNetExternalIdType convertIikoNetExternalIdTypeDto(@NotNull final IikoNetExternalIdTypeDto iikoNetExternalIdType) {
        switch (iikoNetExternalIdType) {
            case ID:
                return IikoNetExternalIdType.ID;
            case MAGNET_CARD:
                return IikoNetExternalIdType.MAGNET_CARD;
            case PHONE:
                return IikoNetExternalIdType.PHONE;
            case BARCODE:
                return IikoNetExternalIdType.BARCODE;
        }
        throw new EnumNotImplementedException(iikoNetExternalIdType);
    }

    /**
     * Reverse of convertIikoCard51SearchScope, with the same name-for-name rule and the same
     * exception for unlisted constants.
     */
    @NotNull
    private static IikoCard51SearchScope convertIikoCard51SearchScopeDto(@NotNull final IikoCard51SearchScopeDto searchScopeDto) {
        switch (searchScopeDto) {
            case PHONE:
                return IikoCard51SearchScope.PHONE;
            case CARD_NUMBER:
                return IikoCard51SearchScope.CARD_NUMBER;
            case CARD_TRACK:
                return IikoCard51SearchScope.CARD_TRACK;
            case PAYMENT_TOKEN:
                return IikoCard51SearchScope.PAYMENT_TOKEN;
        }
        throw new EnumNotImplementedException(searchScopeDto);
    }

    /**
     * Credit items always point at a User loaded by the id inside the DTO's counteragent, whether
     * the item is created or updated.
     */
    private DeliveryPaymentItem createOrUpdateCreditPaymentItem(
            @NotNull final CreditDeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder,
            @Nullable final DeliveryPaymentItem paymentItem,
            @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
            @Nullable final OrganizationDetailsInfo organizationDetailsInfo
    ) {
        final PaymentType paymentType = entityManager.getStrict(PaymentType.class, paymentItemDto.getPaymentType().getId());
        if (paymentItem == null) {
            // Resolved inside the create branch; the update branch below performs the same lookup
            // separately.
            final User counteragent = entityManager.getStrict(User.class, paymentItemDto.getCounteragent().getId());
            return new CreditDeliveryPaymentItem(
                    paymentItemDto.getId(),
                    deliveryOrder,
                    paymentType,
                    paymentItemDto.getSum(),
                    paymentItemDto.isPrepay(),
                    paymentItemDto.isPreliminary(),
                    paymentItemDto.isExternal(),
                    paymentItemDto.isProcessedExternally(),
                    paymentItemDto.isFiscalizedExternally(),
                    counteragent,
                    paymentItemDto.getAdditionalData(),
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );
        }
        // The stored item must be a credit entity for this cast to succeed; otherwise
        // ClassCastException is thrown.
        final var creditDeliveryPaymentItem = (CreditDeliveryPaymentItem) paymentItem;
        creditDeliveryPaymentItem.setSum(paymentItemDto.getSum());
        creditDeliveryPaymentItem.setPaymentType(paymentType);
        creditDeliveryPaymentItem.setPrepay(paymentItemDto.isPrepay());
        creditDeliveryPaymentItem.setPreliminary(paymentItemDto.isPreliminary());
        creditDeliveryPaymentItem.setExternal(paymentItemDto.isExternal());
        // The counteragent is looked up again and replaced on every update, even when its id has
        // not changed.
        final User counteragent = entityManager.getStrict(User.class, paymentItemDto.getCounteragent().getId());
        creditDeliveryPaymentItem.setCounteragent(counteragent);
        return creditDeliveryPaymentItem;
    }

    /**
     * Write-off creates or updates with reason and ratio on top of the common fields.
     */
    @NotNull
    private DeliveryPaymentItem createOrUpdateWriteoffPaymentItem(
            @NotNull final WriteoffDeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder,
            @Nullable final DeliveryPaymentItem paymentItem,
            @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
            @Nullable final OrganizationDetailsInfo organizationDetailsInfo
    ) {
        final PaymentType paymentType = entityManager.getStrict(PaymentType.class, paymentItemDto.getPaymentType().getId());
        if (paymentItem == null) {
            // The entity constructor takes reason and ratio last, after the organization info. Its
            // order differs from the DTO constructor, so the two must not be aligned by position.
            return new WriteoffDeliveryPaymentItem(
                    paymentItemDto.getId(),
                    deliveryOrder,
                    paymentType,
                    paymentItemDto.getSum(),
                    paymentItemDto.isPrepay(),
                    paymentItemDto.isPreliminary(),
                    paymentItemDto.isExternal(),
                    paymentItemDto.isProcessedExternally(),
                    paymentItemDto.isFiscalizedExternally(),
                    paymentItemDto.getAdditionalData(),
                    chequeAdditionalInfo,
                    organizationDetailsInfo,
                    paymentItemDto.getReason(),
                    paymentItemDto.getRatio()
            );
        }
        // The stored item must be a write-off entity, or this cast throws ClassCastException.
        final var writeoffDeliveryPaymentItem = (WriteoffDeliveryPaymentItem) paymentItem;
        writeoffDeliveryPaymentItem.setSum(paymentItemDto.getSum());
        writeoffDeliveryPaymentItem.setPaymentType(paymentType);
        writeoffDeliveryPaymentItem.setPrepay(paymentItemDto.isPrepay());
        writeoffDeliveryPaymentItem.setPreliminary(paymentItemDto.isPreliminary());
        writeoffDeliveryPaymentItem.setExternal(paymentItemDto.isExternal());
        // Reason and ratio are overwritten together with the five common fields. Additional data
        // and the receipt parts stay as stored.
        writeoffDeliveryPaymentItem.setReason(paymentItemDto.getReason());
        writeoffDeliveryPaymentItem.setRatio(paymentItemDto.getRatio());
        return writeoffDeliveryPaymentItem;
    }

    /**
     * Voucher creates or updates with a count on top of the common fields.
     */
    @NotNull
    private DeliveryPaymentItem createOrUpdateVoucherPaymentItem(
            @NotNull final VoucherDeliveryPaymentItemDto paymentItemDto,
            @NotNull final AbstractDeliveryOrder deliveryOrder,
            @Nullable final DeliveryPaymentItem paymentItem,
            @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
            @Nullable final OrganizationDetailsInfo organizationDetailsInfo
    ) {
        final PaymentType paymentType = entityManager.getStrict(PaymentType.class, paymentItemDto.getPaymentType().getId());
        if (paymentItem == null) {
            // The count sits before the additional data, the same position as in the DTO
            // constructor.
            return new VoucherDeliveryPaymentItem(
                    paymentItemDto.getId(),
                    deliveryOrder,
                    paymentType,
                    paymentItemDto.getSum(),
                    paymentItemDto.isPrepay(),
                    paymentItemDto.isPreliminary(),
                    paymentItemDto.isExternal(),
                    paymentItemDto.isProcessedExternally(),
                    paymentItemDto.isFiscalizedExternally(),
                    paymentItemDto.getCount(),
                    paymentItemDto.getAdditionalData(),
                    chequeAdditionalInfo,
                    organizationDetailsInfo
            );
        }
        // The stored item must be a voucher entity, or this cast throws ClassCastException.
        final var voucherDeliveryPaymentItem = (VoucherDeliveryPaymentItem) paymentItem;
        voucherDeliveryPaymentItem.setSum(paymentItemDto.getSum());
        voucherDeliveryPaymentItem.setPaymentType(paymentType);
        voucherDeliveryPaymentItem.setPrepay(paymentItemDto.isPrepay());
        voucherDeliveryPaymentItem.setPreliminary(paymentItemDto.isPreliminary());
        voucherDeliveryPaymentItem.setExternal(paymentItemDto.isExternal());
        // The count is replaced as given; no range check is done here.
        voucherDeliveryPaymentItem.setCount(paymentItemDto.getCount());
        return voucherDeliveryPaymentItem;
    }
}
