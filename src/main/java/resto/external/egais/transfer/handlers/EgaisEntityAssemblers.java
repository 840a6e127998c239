/*
 * Converts internal EGAIS model objects (products, organizations, addresses and transport details)
 * into the generated DTO classes of each EGAIS API version. Every method is static and stateless;
 * the only shared member is the logger, so calls may come in any order. Product assemblers call
 * the organization assemblers, and these call the address assemblers. The V2 organization
 * assemblers first choose an organization kind through guessOrganizationType and then fill the
 * matching subtype. Missing or unrecognised values are handled in one of two ways: some are
 * replaced by a guessed or default value and logged, while product types or organization kinds a
 * version cannot express raise an exception.
 */
package resto.external.egais.transfer.handlers;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.external.egais.dto.generated.FLType;
import resto.external.egais.dto.generated.FOType;
import resto.external.egais.dto.generated.ObjectFactory;
import resto.external.egais.dto.generated.OrgAddressTypeFOTS;
import resto.external.egais.dto.generated.OrgAddressTypeULFL;
import resto.external.egais.dto.generated.OrgAddressTypeV1;
import resto.external.egais.dto.generated.OrgInfo;
import resto.external.egais.dto.generated.OrgInfoRusV2;
import resto.external.egais.dto.generated.OrgInfoV2;
import resto.external.egais.dto.generated.ProductInfo;
import resto.external.egais.dto.generated.ProductInfoV2;
import resto.external.egais.dto.generated.ProductTypeV1;
import resto.external.egais.dto.generated.ProductTypeV2;
import resto.external.egais.dto.generated.TSType;
import resto.external.egais.dto.generated.TransportTypeV1;
import resto.external.egais.dto.generated.TransportTypeV2;
import resto.external.egais.dto.generated.TransportTypeV3;
import resto.external.egais.dto.generated.TransportTypeV4;
import resto.external.egais.dto.generated.ULType;
import resto.external.egais.dto.generated.WbCTransportType;
import resto.external.egais.dto.generated.WbChangeOwnershipTypeV4;
import resto.external.egais.dto.generated.WbUnitTypeProductV2;
import resto.external.egais.model.EgaisAddress;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisOrganizationType;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisProductType;
import resto.external.egais.model.EgaisTransportInfo;
import resto.external.egais.model.EgaisTransportOwnership;
import resto.external.egais.model.EgaisTransportType;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сборка EgaisEntity в формат, используемый клиентом Egais.
 */
public class EgaisEntityAssemblers {
    /**
     * Records every guess and substitution made below, so that a wrong value sent to EGAIS can be
     * traced back to the input that caused it.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Upper bound for comment length, applied only by assembleComment.
     */
    public static final int EGAIS_MAX_COMMENT_LEN = 500;

    /**
     * A null comment becomes an empty string, and surrounding whitespace is trimmed before the
     * length check. StringUtils.abbreviate cuts anything longer than 500 characters to 497
     * characters plus "...". For example, a 600-character comment comes back exactly 500 long,
     * while a 300-character one is returned unchanged.
     */
    @NotNull
    public static String assembleComment(@Nullable String comment) {
        return StringUtils.abbreviate(StringUtils.trimToEmpty(comment), EGAIS_MAX_COMMENT_LEN);
    }

    /**
     * Собрать {@link ProductInfo} для Egais версии 1.
     *
     * @param egaisProductInfo информация о продукте
     * @return продукт для отправки клиенту егаис API 1.0
     */
    @NotNull
    public static ProductInfo assembleProductInfoV1(@NotNull EgaisProductInfo egaisProductInfo) {
        // Optional fields are copied only when non-null, so the DTO keeps its own defaults for
        // them. FullName, alcCode and productVCode are always set, even to null. The producer and
        // the importer are converted separately with the V1 organization assembler.
        ProductInfo productInfo = new ProductInfo();
        if (egaisProductInfo.getIdentityId() != null)
            productInfo.setIdentity(egaisProductInfo.getIdentityId());
        // A type that has no V1 counterpart, such as UBP, makes assembleProductTypeV1 throw, so
        // the whole product conversion fails.
        if (egaisProductInfo.getType() != null)
            productInfo.setType(assembleProductTypeV1(egaisProductInfo.getType()));
        productInfo.setFullName(egaisProductInfo.getFullName());
        if (egaisProductInfo.getShortName() != null)
            productInfo.setShortName(egaisProductInfo.getShortName());
        productInfo.setAlcCode(egaisProductInfo.getAlcCode());
        if (egaisProductInfo.getCapacity() != null)
            productInfo.setCapacity(egaisProductInfo.getCapacity());
        if (egaisProductInfo.getAlcVolume() != null)
            productInfo.setAlcVolume(egaisProductInfo.getAlcVolume());
        if (egaisProductInfo.getProducer() != null)
            productInfo.setProducer(assembleOrganizationInfoV1(egaisProductInfo.getProducer()));
        if (egaisProductInfo.getImporter() != null)
            productInfo.setImporter(assembleOrganizationInfoV1(egaisProductInfo.getImporter()));
        productInfo.setProductVCode(egaisProductInfo.getProductVCode());
        return productInfo;
    }

    /**
     * Собрать {@link ProductInfoV2} для Egais версии 2.
     *
     * @param egaisProductInfo информация о продукте
     * @return продукт для отправки клиенту егаис API 2.0
     */
    @NotNull
    public static ProductInfoV2 assembleProductInfoV2(@NotNull EgaisProductInfo egaisProductInfo) {
        // Unlike V1, this version sets no identity and no importer, and it must always set a unit
        // type, packed or unpacked.
        ProductInfoV2 productInfo = new ProductInfoV2();
        if (egaisProductInfo.getType() != null)
            productInfo.setType(assembleProductTypeV2(egaisProductInfo.getType()));
        // When the packed flag is absent, the value is inferred from capacity: the product counts
        // as packed unless DecimalUtils.isNullOrZero reports the capacity. For example, capacity
        // 0.5 gives PACKED, while a null capacity gives UNPACKED. The guess is logged as a warning
        // together with the product.
        if (egaisProductInfo.getPacked() == null) {
            // Пытаемся угадать, содержит ли продукт информацию об объеме
            final boolean guessIsPacked = !DecimalUtils.isNullOrZero(egaisProductInfo.getCapacity());
            productInfo.setUnitType(guessIsPacked ? WbUnitTypeProductV2.PACKED : WbUnitTypeProductV2.UNPACKED);
            LOG.warn.format("Assuming product is packed = %s, %s", guessIsPacked, egaisProductInfo);
        } else if (egaisProductInfo.getPacked()) {
            productInfo.setUnitType(WbUnitTypeProductV2.PACKED);
        } else {
            productInfo.setUnitType(WbUnitTypeProductV2.UNPACKED);
        }
        productInfo.setFullName(egaisProductInfo.getFullName());
        if (egaisProductInfo.getShortName() != null)
            productInfo.setShortName(egaisProductInfo.getShortName());
        productInfo.setAlcCode(egaisProductInfo.getAlcCode());
        if (egaisProductInfo.getCapacity() != null)
            productInfo.setCapacity(egaisProductInfo.getCapacity());
        if (egaisProductInfo.getAlcVolume() != null)
            productInfo.setAlcVolume(egaisProductInfo.getAlcVolume());
        // The branch is entered when getProducerOrImporter returns a value, and that value is
        // converted. If that returns null, the producer is set to null explicitly. When there is
        // no producer, the importer is sent in its place in V2.
        if (egaisProductInfo.getProducerOrImporter() != null) {
            EgaisOrganizationInfo producer = egaisProductInfo.getProducerOrImporter();
            productInfo.setProducer(producer == null ? null : assembleOrganizationInfoV2(producer));
        }
        productInfo.setProductVCode(egaisProductInfo.getProductVCode());
        return productInfo;
    }

    @NotNull
    public static ProductTypeV1 assembleProductTypeV1(@NotNull EgaisProductType type) {
        // Only four model types exist in V1. Any other constant, for example UBP, falls through to
        // the default branch and throws a RestoException that names the type.
        switch (type) {
            case AP:
                return ProductTypeV1.AP;
            case SSP:
                return ProductTypeV1.SSP;
            case SSNP:
                return ProductTypeV1.SSNP;
            case SPIRIT:
                return ProductTypeV1.SPIRIT;
            default:
                throw RestoException.format("Bad EgaisProductType for V1: %s", type);
        }
    }

    @NotNull
    public static ProductTypeV2 assembleProductTypeV2(@NotNull EgaisProductType type) {
        // The V2 enum constants have Cyrillic names, and UBP is supported here in addition to the
        // four V1 types. Any other constant still throws.
        switch (type) {
            case AP:
                return ProductTypeV2.АП;
            case SSP:
                return ProductTypeV2.ССП;
            case SSNP:
                return ProductTypeV2.ССНП;
            case SPIRIT:
                return ProductTypeV2.СПИРТ;
            case UBP:
                return ProductTypeV2.УБП;
            default:
                throw RestoException.format("Bad EgaisProductType for V2: %s", type);
        }
    }

    @NotNull
    public static OrgInfo assembleOrganizationInfoV1(@NotNull EgaisOrganizationInfo egaisOrganizationInfo) {
        // INN, UNP and RNN are passed through the generated ObjectFactory wrapper methods, while
        // KPP and the name fields are set directly. The identity is copied only when present, and
        // an address is converted with the full eleven-field V1 form when one is given.
        ObjectFactory dtoObjectFactory = new ObjectFactory();
        OrgInfo orgInfo = new OrgInfo();
        if (egaisOrganizationInfo.getIdentityId() != null)
            orgInfo.setIdentity(egaisOrganizationInfo.getIdentityId());
        orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
        orgInfo.setFullName(egaisOrganizationInfo.getFullName());
        orgInfo.setShortName(egaisOrganizationInfo.getShortName());
        orgInfo.setINN(dtoObjectFactory.createOrgInfoINN(egaisOrganizationInfo.getInn()));
        orgInfo.setKPP(egaisOrganizationInfo.getKpp());
        orgInfo.setUNP(dtoObjectFactory.createOrgInfoUNP(egaisOrganizationInfo.getUnp()));
        orgInfo.setRNN(dtoObjectFactory.createOrgInfoRNN(egaisOrganizationInfo.getRnn()));
        if (egaisOrganizationInfo.getAddress() != null)
            orgInfo.setAddress(assembleAddressV1(egaisOrganizationInfo.getAddress()));
        return orgInfo;
    }

    /**
     * Собрать OrgInfoV2 в соответствии с типом организации.
     *
     * @param egaisOrganizationInfo - информация об организации
     * @return {@link OrgInfoV2}
     */
    @NotNull
    public static OrgInfoV2 assembleOrganizationInfoV2(@NotNull EgaisOrganizationInfo egaisOrganizationInfo) {
        ObjectFactory dtoObjectFactory = new ObjectFactory();
        OrgInfoV2 orgInfoV2 = new OrgInfoV2();
        // The chosen kind decides which one of UL, FL, FO or TS is filled on OrgInfoV2. UL carries
        // both INN and KPP, FL carries only INN, FO carries no tax identifier, and TS carries
        // TSNUM. UL and FL use the ULFL address form; FO and TS use the shorter FOTS form.
        switch (guessOrganizationType(egaisOrganizationInfo)) {
            case UL: {
                ULType orgInfo = new ULType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                orgInfo.setINN(egaisOrganizationInfo.getInn());
                orgInfo.setKPP(egaisOrganizationInfo.getKpp());
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2ULFL(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setUL(orgInfo);
                break;
            }
            case FL: {
                FLType orgInfo = new FLType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                orgInfo.setINN(egaisOrganizationInfo.getInn());
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2ULFL(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setFL(orgInfo);
                break;
            }
            case FO: {
                FOType orgInfo = new FOType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2FOTS(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setFO(orgInfo);
                break;
            }
            case TS: {
                TSType orgInfo = new TSType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                // Если tsnum пуст, используем по очереди inn, rnn или unp
                String tsnum = egaisOrganizationInfo.getTsnum();
                // Each fallback runs only if the earlier step left tsnum empty, and each one logs
                // the value it picked, even when that value is itself empty. For example, with
                // tsnum "", INN null and RNN "123", the result is "123" and UNP is never read. If
                // all four are empty, whatever UNP holds, possibly null, is wrapped and sent.
                if (StringUtils.isEmpty(tsnum)) {
                    tsnum = egaisOrganizationInfo.getInn();
                    LOG.info(String.format("Using inn = '%s' as tsnum for organization with clientId = '%s'",
                            tsnum, egaisOrganizationInfo.getClientRegId()));
                }
                if (StringUtils.isEmpty(tsnum)) {
                    tsnum = egaisOrganizationInfo.getRnn();
                    LOG.info(String.format("Using rnn = '%s' as tsnum for organization with clientId = '%s'",
                            tsnum, egaisOrganizationInfo.getClientRegId()));
                }
                if (StringUtils.isEmpty(tsnum)) {
                    tsnum = egaisOrganizationInfo.getUnp();
                    LOG.info(String.format("Using unp = '%s' as tsnum for organization with clientId = '%s'",
                            tsnum, egaisOrganizationInfo.getClientRegId()));
                }
                orgInfo.setTSNUM(dtoObjectFactory.createTSTypeTSNUM(tsnum));
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2FOTS(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setTS(orgInfo);
                break;
            }
            // Reached only when the organization carries an explicit type other than these four,
            // because guessOrganizationType itself only returns one of them. The displayable error
            // includes the full name, client registration id, INN and KPP so the user can identify
            // the organization.
            default:
                throw DisplayableException.message(RestoServerErrors.EgaisOrganizationTypeUnknown,
                        egaisOrganizationInfo.getFullName(),
                        egaisOrganizationInfo.getClientRegId(),
                        egaisOrganizationInfo.getInn(),
                        egaisOrganizationInfo.getKpp())
                        .format("Organization type unknown: %s", egaisOrganizationInfo);
        }
        return orgInfoV2;
    }

    @NotNull
    public static OrgInfoRusV2 assembleOrganizationInfoRusV2(@NotNull EgaisOrganizationInfo egaisOrganizationInfo) {
        // Accepts only Russian kinds, UL and FL. Any organization classified as FO or TS throws
        // the same displayable error. For example, one with no explicit type and a non-blank UNP
        // or RNN is guessed as TS and therefore rejected here.
        OrgInfoRusV2 orgInfoV2 = new OrgInfoRusV2();
        switch (guessOrganizationType(egaisOrganizationInfo)) {
            case UL: {
                ULType orgInfo = new ULType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                orgInfo.setINN(egaisOrganizationInfo.getInn());
                orgInfo.setKPP(egaisOrganizationInfo.getKpp());
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2ULFL(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setUL(orgInfo);
                break;
            }
            case FL: {
                FLType orgInfo = new FLType();
                orgInfo.setClientRegId(egaisOrganizationInfo.getClientRegId());
                orgInfo.setFullName(egaisOrganizationInfo.getFullName());
                orgInfo.setShortName(egaisOrganizationInfo.getShortName());
                orgInfo.setINN(egaisOrganizationInfo.getInn());
                if (egaisOrganizationInfo.getAddress() != null)
                    orgInfo.setAddress(assembleAddressV2ULFL(egaisOrganizationInfo.getAddress()));
                orgInfoV2.setFL(orgInfo);
                break;
            }
            default:
                throw DisplayableException.message(RestoServerErrors.EgaisOrganizationTypeUnknown,
                        egaisOrganizationInfo.getFullName(),
                        egaisOrganizationInfo.getClientRegId(),
                        egaisOrganizationInfo.getInn(),
                        egaisOrganizationInfo.getKpp())
                        .format("Organization type unknown: %s", egaisOrganizationInfo);
        }
        return orgInfoV2;
    }

    /**
     * Определяем тип организации.
     *
     * @param egaisOrganizationInfo - информация об организации
     * @return {@link EgaisOrganizationType}
     */
    @NotNull
    public static EgaisOrganizationType guessOrganizationType(EgaisOrganizationInfo egaisOrganizationInfo) {
        // An explicitly stored type always wins. Otherwise the checks run in a fixed order: UNP or
        // RNN gives TS, then KPP gives UL, then INN gives FL, and with none of these the result is
        // FO. Whitespace-only values count as absent. For example, INN plus KPP gives UL, INN
        // alone gives FL, and INN together with RNN gives TS, because the UNP/RNN check comes
        // first. Every guess is logged as a warning.
        if (egaisOrganizationInfo.getEgaisOrganizationType() != null)
            return egaisOrganizationInfo.getEgaisOrganizationType();
        if (StringUtils.isNotBlank(egaisOrganizationInfo.getUnp()) ||
                StringUtils.isNotBlank(egaisOrganizationInfo.getRnn())) {
            // иностранные организации
            LOG.warn.format("Assuming organization is foreign/ts (TS): %s", egaisOrganizationInfo);
            return EgaisOrganizationType.TS;
        } else if (StringUtils.isNotBlank(egaisOrganizationInfo.getKpp())) {
            LOG.warn.format("Assuming organization is russian company (UL): %s", egaisOrganizationInfo);
            return EgaisOrganizationType.UL;
        } else if (StringUtils.isNotBlank(egaisOrganizationInfo.getInn())) {
            LOG.warn.format("Assuming organization is russian private (FL): %s", egaisOrganizationInfo);
            return EgaisOrganizationType.FL;
        } else {
            LOG.warn.format("Assuming organization is foreign/fo (FO): %s", egaisOrganizationInfo);
            return EgaisOrganizationType.FO;
        }
    }

    @NotNull
    private static OrgAddressTypeV1 assembleAddressV1(@NotNull EgaisAddress egaisAddress) {
        // Copies every address field one to one. Null fields stay null, and no check is made on
        // them.
        OrgAddressTypeV1 wayBillAddress = new OrgAddressTypeV1();
        wayBillAddress.setCountry(egaisAddress.getCountry());
        wayBillAddress.setIndex(egaisAddress.getIndex());
        wayBillAddress.setRegionCode(egaisAddress.getRegionCode());
        wayBillAddress.setArea(egaisAddress.getArea());
        wayBillAddress.setCity(egaisAddress.getCity());
        wayBillAddress.setPlace(egaisAddress.getPlace());
        wayBillAddress.setStreet(egaisAddress.getStreet());
        wayBillAddress.setHouse(egaisAddress.getHouse());
        wayBillAddress.setBuilding(egaisAddress.getBuilding());
        wayBillAddress.setLiter(egaisAddress.getLiter());
        wayBillAddress.setDescription(egaisAddress.getDescription());
        return wayBillAddress;
    }

    @NotNull
    private static OrgAddressTypeULFL assembleAddressV2ULFL(@NotNull EgaisAddress egaisAddress) {
        // This form keeps only country, region code and the free-text description. Index, city,
        // street, house and the other detailed fields are dropped, so they must be written into
        // the description if they are needed.
        OrgAddressTypeULFL address = new OrgAddressTypeULFL();
        address.setCountry(egaisAddress.getCountry());
        address.setRegionCode(egaisAddress.getRegionCode());
        address.setDescription(egaisAddress.getDescription());
        return address;
    }

    private static OrgAddressTypeFOTS assembleAddressV2FOTS(@NotNull EgaisAddress egaisAddress) {
        // Even narrower than the UL/FL form: only country and description survive, and the region
        // code is dropped as well.
        OrgAddressTypeFOTS address = new OrgAddressTypeFOTS();
        address.setCountry(egaisAddress.getCountry());
        address.setDescription(egaisAddress.getDescription());
        return address;
    }

    @NotNull
    public static TransportTypeV1 assembleTransportInfoV1(@NotNull EgaisTransportInfo egaisTransportInfo) {
        // Plain one-to-one copy of all ten transport fields, with no defaults and no null
        // handling.
        TransportTypeV1 transportType = new TransportTypeV1();
        transportType.setTRANTYPE(egaisTransportInfo.getType());
        transportType.setTRANCOMPANY(egaisTransportInfo.getCompany());
        transportType.setTRANCAR(egaisTransportInfo.getCar());
        transportType.setTRANTRAILER(egaisTransportInfo.getTrailer());
        transportType.setTRANCUSTOMER(egaisTransportInfo.getCustomer());
        transportType.setTRANDRIVER(egaisTransportInfo.getDriver());
        transportType.setTRANLOADPOINT(egaisTransportInfo.getLoadPoint());
        transportType.setTRANUNLOADPOINT(egaisTransportInfo.getUnloadPoint());
        transportType.setTRANREDIRECT(egaisTransportInfo.getRedirect());
        transportType.setTRANFORWARDER(egaisTransportInfo.getForwarder());
        return transportType;
    }

    @NotNull
    public static TransportTypeV2 assembleTransportInfoV2(@NotNull EgaisTransportInfo egaisTransportInfo) {
        // Copies the same ten fields in the same way as V1; only the target DTO class differs.
        TransportTypeV2 transportType = new TransportTypeV2();
        transportType.setTRANTYPE(egaisTransportInfo.getType());
        transportType.setTRANCOMPANY(egaisTransportInfo.getCompany());
        transportType.setTRANCAR(egaisTransportInfo.getCar());
        transportType.setTRANTRAILER(egaisTransportInfo.getTrailer());
        transportType.setTRANCUSTOMER(egaisTransportInfo.getCustomer());
        transportType.setTRANDRIVER(egaisTransportInfo.getDriver());
        transportType.setTRANLOADPOINT(egaisTransportInfo.getLoadPoint());
        transportType.setTRANUNLOADPOINT(egaisTransportInfo.getUnloadPoint());
        transportType.setTRANREDIRECT(egaisTransportInfo.getRedirect());
        transportType.setTRANFORWARDER(egaisTransportInfo.getForwarder());
        return transportType;
    }

    @NotNull
    public static TransportTypeV3 assembleTransportInfoV3(@NotNull EgaisTransportInfo egaisTransportInfo) {
        // For V3, the car field falls back to the transport registration number when the car is
        // empty. If both are empty, TRANCAR is left unset rather than set to an empty value.
        TransportTypeV3 transportType = new TransportTypeV3();
        transportType.setTRANTYPE(egaisTransportInfo.getType());
        transportType.setTRANCOMPANY(egaisTransportInfo.getCompany());
        String car = egaisTransportInfo.getCar();
        String transportRegNumber = egaisTransportInfo.getTransportRegNumber();
        if (StringUtils.isNotEmpty(car)) {
            transportType.setTRANCAR(egaisTransportInfo.getCar());
        } else if (StringUtils.isNotEmpty(transportRegNumber)) {
            transportType.setTRANCAR(transportRegNumber);
        }
        transportType.setTRANTRAILER(egaisTransportInfo.getTrailer());
        transportType.setTRANCUSTOMER(egaisTransportInfo.getCustomer());
        transportType.setTRANDRIVER(egaisTransportInfo.getDriver());
        transportType.setTRANLOADPOINT(egaisTransportInfo.getLoadPoint());
        transportType.setTRANUNLOADPOINT(egaisTransportInfo.getUnloadPoint());
        transportType.setTRANREDIRECT(egaisTransportInfo.getRedirect());
        transportType.setTRANFORWARDER(egaisTransportInfo.getForwarder());
        return transportType;
    }

    @NotNull
    public static TransportTypeV4 assembleTransportInfoV4(@NotNull EgaisTransportInfo egaisTransportInfo) {
        TransportTypeV4 transportType = new TransportTypeV4();
        // Any ownership string that WbChangeOwnershipTypeV4.fromValue rejects with
        // IllegalArgumentException is replaced by the V4 value of NOT_CHANGE. The replacement is
        // logged only at debug level.
        final String changeOwnershipString = egaisTransportInfo.getChangeOwnership();
        try {
            transportType.setChangeOwnership(WbChangeOwnershipTypeV4.fromValue(changeOwnershipString));
        } catch (IllegalArgumentException e) {
            LOG.debug.format("Unknown change ownership type: %s, replacing with 'NotChange'", changeOwnershipString);
            transportType.setChangeOwnership(EgaisTransportOwnership.NOT_CHANGE.getValueV4());
        }
        transportType.setTRANCOMPANY(egaisTransportInfo.getCompany());
        final String transportTypeString = egaisTransportInfo.getTransportType();
        // The same transport type string is looked up twice, through two different enums. Here
        // EgaisTransportType supplies a code for TRANTYPE, but only when the explicit type is
        // empty; a non-empty getType() is always sent as is.
        EgaisTransportType transportTypeEnum = EgaisTransportType.byEgaisCodeOrDefault(transportTypeString);
        transportType.setTRANTYPE(StringUtils.isEmpty(egaisTransportInfo.getType())
                ? transportTypeEnum.getCode()
                : egaisTransportInfo.getType());
        try {
            // The second lookup fills TRANSPORTTYPE. Any value the generated enum rejects becomes
            // OTHER, so this field always ends up set, whatever TRANTYPE became above.
            transportType.setTRANSPORTTYPE(WbCTransportType.fromValue(transportTypeString));
        } catch (IllegalArgumentException e) {
            LOG.debug.format("Unknown transport type: %s, replacing with 'other'", transportTypeString);
            transportType.setTRANSPORTTYPE(WbCTransportType.OTHER);
        }
        // Unlike V3, V4 sends the registration number in its own field and does not use it as a
        // fallback for TRANCAR. The remaining fields are copied one to one.
        transportType.setTRANSPORTREGNUMBER(egaisTransportInfo.getTransportRegNumber());
        transportType.setTRANTRAILER(egaisTransportInfo.getTrailer());
        transportType.setTRANCUSTOMER(egaisTransportInfo.getCustomer());
        transportType.setTRANDRIVER(egaisTransportInfo.getDriver());
        transportType.setTRANLOADPOINT(egaisTransportInfo.getLoadPoint());
        transportType.setTRANUNLOADPOINT(egaisTransportInfo.getUnloadPoint());
        transportType.setTRANREDIRECT(egaisTransportInfo.getRedirect());
        transportType.setTRANFORWARDER(egaisTransportInfo.getForwarder());
        return transportType;
    }
}
