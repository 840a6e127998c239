/*
 * Converts EGAIS DTO classes from the dto.generated package into the application's model objects:
 * product info, product types, organization info, addresses and transport info. Every method is
 * static and keeps no state; the only shared member is the logger that records unknown product
 * types. Product converters call the product-type converter and, for producer and importer, the
 * organization converters. The organization converters in turn call the address converters, so one
 * call walks the whole nested DTO. Each DTO version has its own overload, and fields that a
 * version lacks are passed to the model as null.
 */
package resto.external.egais.transfer.handlers;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.external.egais.dto.generated.FLReplyType;
import resto.external.egais.dto.generated.FLType;
import resto.external.egais.dto.generated.FOType;
import resto.external.egais.dto.generated.OrgAddressTypeFOTS;
import resto.external.egais.dto.generated.OrgAddressTypeULFL;
import resto.external.egais.dto.generated.OrgAddressTypeULFLReply;
import resto.external.egais.dto.generated.OrgAddressTypeV1;
import resto.external.egais.dto.generated.OrgAddressTypeV2;
import resto.external.egais.dto.generated.OrgInfo;
import resto.external.egais.dto.generated.OrgInfoEx;
import resto.external.egais.dto.generated.OrgInfoReplyV2;
import resto.external.egais.dto.generated.OrgInfoRusReplyV2;
import resto.external.egais.dto.generated.OrgInfoRusV2;
import resto.external.egais.dto.generated.OrgInfoV2;
import resto.external.egais.dto.generated.ProductInfo;
import resto.external.egais.dto.generated.ProductInfoReplyV2;
import resto.external.egais.dto.generated.ProductInfoV2;
import resto.external.egais.dto.generated.ProductTypeV1;
import resto.external.egais.dto.generated.ProductTypeV2;
import resto.external.egais.dto.generated.TSReplyType;
import resto.external.egais.dto.generated.TSType;
import resto.external.egais.dto.generated.TransportTypeV1;
import resto.external.egais.dto.generated.TransportTypeV2;
import resto.external.egais.dto.generated.TransportTypeV3;
import resto.external.egais.dto.generated.TransportTypeV4;
import resto.external.egais.dto.generated.ULReplyType;
import resto.external.egais.dto.generated.ULType;
import resto.external.egais.model.EgaisAddress;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisOrganizationType;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisProductType;
import resto.external.egais.model.EgaisTransportInfo;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Holds only static converters, so callers need no instance. Overload resolution on the argument's
 * static DTO type picks the version-specific mapping.
 */
public class EgaisEntityHandlers {
  /**
   * Used only by the product-type converters. They log a warning and return null, instead of
   * throwing, when a type constant has no model counterpart.
   */
  private static final RestoLogger LOG = RestoLogger.getLogger();

// ------------------------------------------------------------------------
// Информация о продукции - ProductInfo
// ------------------------------------------------------------------------

  @Contract("!null -> !null")
  @SuppressWarnings("deprecation")
  public static @Nullable EgaisProductInfo toProductInfo(@Nullable ProductInfo productDto) {
    // A null DTO gives null. Any non-null DTO always yields a model object.
    if (productDto == null) return null;
    // Legacy ProductInfo carries identity and importer but no unit type, so the packed flag stays
    // null. Producer and importer are converted only when present, with the caption "product "
    // plus the alc code. For alc code 0123, a missing producer clientRegId fails with a message
    // starting "product 0123: clientRegId must be not null". A null alc code is formatted as
    // "product null".
    return new EgaisProductInfo(
        productDto.getIdentity(),
        null,  //unitType
        toEgaisProductType(productDto.getType()),
        productDto.getFullName(),
        productDto.getShortName(),
        productDto.getAlcCode(),
        productDto.getCapacity(),
        productDto.getAlcVolume(),
        productDto.getProducer() == null ? null : toOrganizationInfo(String.format("product %s", productDto.getAlcCode()), productDto.getProducer()),
        productDto.getImporter() == null ? null : toOrganizationInfo(String.format("product %s", productDto.getAlcCode()), productDto.getImporter()),
        productDto.getProductVCode()
    );
  }

  @Contract("!null -> !null")
  public static @Nullable EgaisProductInfo toProductInfo(@Nullable ProductInfoV2 productDto) {
    // The null check comes before the switch, so a null DTO never reaches getUnitType.
    if (productDto == null) return null;
    // The switch definitely assigns packed on every path that returns, because its default case
    // throws.
    boolean packed;
    // Only PACKED and UNPACKED are accepted. Any other constant aborts with a RestoException
    // naming the unit type, alc code and full name, e.g. "Unit type not implemented: 'X' in
    // product 0123 'Name'". Because this switches on an enum, a null unit type ends in a
    // NullPointerException before any case is tried.
    switch (productDto.getUnitType()) {
      case PACKED: packed = true; break;
      case UNPACKED: packed = false; break;
      default: throw RestoException.format("Unit type not implemented: '%s' in product %s '%s'",
          productDto.getUnitType(), productDto.getAlcCode(), productDto.getFullName());
    }
    // ProductInfoV2 has no identity or importer, so both are passed as null. Only the producer is
    // converted, with the same "product <alc code>" caption the other product converters use.
    return new EgaisProductInfo(
        null,  //identity
        packed,
        toEgaisProductType(productDto.getType()),
        productDto.getFullName(),
        productDto.getShortName(),
        productDto.getAlcCode(),
        productDto.getCapacity(),
        productDto.getAlcVolume(),
        productDto.getProducer() == null ? null : toOrganizationInfo(String.format("product %s", productDto.getAlcCode()), productDto.getProducer()),
        null,  //importer
        productDto.getProductVCode()
    );
  }

  @Contract("!null -> !null")
  public static @Nullable EgaisProductInfo toProductInfo(@Nullable ProductInfoReplyV2 productDto) {
    // The mapping is field for field the same as in the ProductInfoV2 overload, including the
    // unit-type check. Keep both in step when the EgaisProductInfo constructor changes.
    if (productDto == null) return null;
    boolean packed;
    switch (productDto.getUnitType()) {
      case PACKED: packed = true; break;
      case UNPACKED: packed = false; break;
      default: throw RestoException.format("Unit type not implemented: '%s' in product %s '%s'",
          productDto.getUnitType(), productDto.getAlcCode(), productDto.getFullName());
    }
    return new EgaisProductInfo(
        null,  //identity
        packed,
        toEgaisProductType(productDto.getType()),
        productDto.getFullName(),
        productDto.getShortName(),
        productDto.getAlcCode(),
        productDto.getCapacity(),
        productDto.getAlcVolume(),
        productDto.getProducer() == null ? null : toOrganizationInfo(String.format("product %s", productDto.getAlcCode()), productDto.getProducer()),
        null,  //importer
        productDto.getProductVCode()
        );
  }

  @Contract("!null -> !null")
  public static @Nullable EgaisProductType toEgaisProductType(@Nullable ProductTypeV1 typeDto) {
    // Maps the four V1 constants one to one. Anything else is logged and mapped to null, so the
    // product ends up with no type rather than failing the whole conversion.
    if (typeDto == null) return null;
    switch (typeDto) {
      case AP: return EgaisProductType.AP;
      case SSP: return EgaisProductType.SSP;
      case SSNP: return EgaisProductType.SSNP;
      case SPIRIT: return EgaisProductType.SPIRIT;
      default:
        LOG.warn.format("Unknown ProductTypeV1, ignoring: %s", typeDto);
        return null;
    }
  }

  @Contract("!null -> !null")
  public static @Nullable EgaisProductType toEgaisProductType(@Nullable ProductTypeV2 typeDto) {
    if (typeDto == null) return null;
    switch (typeDto) {
      // The V2 enum uses Cyrillic constant names. They map to the same model constants as the V1
      // converter, plus УБП, which only this overload can produce, as EgaisProductType.UBP.
      case АП: return EgaisProductType.AP;
      case ССП: return EgaisProductType.SSP;
      case ССНП: return EgaisProductType.SSNP;
      case СПИРТ: return EgaisProductType.SPIRIT;
      case УБП: return EgaisProductType.UBP;
      default:
        // Unknown V2 constants are logged and dropped, as in the V1 converter.
        LOG.warn.format("Unknown ProductTypeV2, ignoring: %s", typeDto);
        return null;
    }
  }

// ------------------------------------------------------------------------
// Информация об организации - OrgInfo, OrgInfoEx
// ------------------------------------------------------------------------

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfo organizationDto) {

    // clientRegId is the only mandatory organization field. The caption prefixes the message given
    // to Util.requireNonNull, so a failure points at the node being parsed. The organization-type
    // argument and the eighth argument stay null, because OrgInfo has no variant to derive them
    // from.
    String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
    // INN, UNP and RNN come in wrappers with a nil flag. Both a missing wrapper and one marked nil
    // become null; otherwise the wrapped value is taken. KPP is a plain value and passes through
    // unchanged.
    return new EgaisOrganizationInfo(
        clientRegId,
        null,
        organizationDto.getIdentity(),
        organizationDto.getFullName(),
        organizationDto.getShortName(),
        organizationDto.getINN() != null && !organizationDto.getINN().isNil() ? organizationDto.getINN().getValue() : null,
        organizationDto.getKPP(),
        null,
        organizationDto.getUNP() != null && !organizationDto.getUNP().isNil() ? organizationDto.getUNP().getValue() : null,
        organizationDto.getRNN() != null && !organizationDto.getRNN().isNil() ? organizationDto.getRNN().getValue() : null,
        toEgaisAddress(organizationDto.getAddress())
        );
  }

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfoEx organizationDto) {

    // OrgInfoEx is mapped exactly like OrgInfo, including the nil handling of INN, UNP and RNN.
    // Changes to one of these overloads should be mirrored in the other.
    String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
    return new EgaisOrganizationInfo(
        clientRegId,
        null,
        organizationDto.getIdentity(),
        organizationDto.getFullName(),
        organizationDto.getShortName(),
        organizationDto.getINN() != null && !organizationDto.getINN().isNil() ? organizationDto.getINN().getValue() : null,
        organizationDto.getKPP(),
        null,
        organizationDto.getUNP() != null && !organizationDto.getUNP().isNil() ? organizationDto.getUNP().getValue() : null,
        organizationDto.getRNN() != null && !organizationDto.getRNN().isNil() ? organizationDto.getRNN().getValue() : null,
        toEgaisAddress(organizationDto.getAddress())
        );
  }

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfoV2 orgInfoDto) {

    // OrgInfoV2 holds one of four variants. They are tested in the order FL, FO, TS, UL and the
    // first non-null one wins, so if several were filled only the earliest is used. Each branch
    // checks clientRegId on its own variant object, not on the container.
    if (orgInfoDto.getFL() != null) {
      FLType organizationDto = orgInfoDto.getFL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      // The FL variant supplies an INN as a plain value with no nil wrapper. KPP, UNP, RNN and
      // identity are all null.
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // The FO variant carries no tax identifiers at all, only clientRegId, names and address.
    if (orgInfoDto.getFO() != null) {
      FOType organizationDto = orgInfoDto.getFO();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FO,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          null,  //inn
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // TS is the only variant that fills the eighth argument, taking TSNUM's wrapped value, or null
    // when TSNUM is absent.
    if (orgInfoDto.getTS() != null) {
      TSType organizationDto = orgInfoDto.getTS();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.TS,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          null,  //inn
          null,  //kpp
          organizationDto.getTSNUM() == null ? null : organizationDto.getTSNUM().getValue(),
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // UL is the only variant that carries both INN and KPP.
    if (orgInfoDto.getUL() != null) {
      ULType organizationDto = orgInfoDto.getUL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.UL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          organizationDto.getKPP(),
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Reached only when no variant is set. The caption identifies the failing node, e.g. "Cannot
    // parse organization info for product 0123".
    throw RestoException.format("Cannot parse organization info for %s", caption);
  }

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfoReplyV2 orgInfoDto) {

    // The reply overload mirrors the OrgInfoV2 overload branch for branch, with the same FL, FO,
    // TS, UL order. It uses the reply DTO classes for FL, TS and UL.
    if (orgInfoDto.getFL() != null) {
      FLReplyType organizationDto = orgInfoDto.getFL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // FO reuses FOType in the reply container, so this branch is identical to the one in the
    // OrgInfoV2 overload.
    if (orgInfoDto.getFO() != null) {
      FOType organizationDto = orgInfoDto.getFO();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FO,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          null,  //inn
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Same TSNUM handling as the non-reply TS branch, read from TSReplyType.
    if (orgInfoDto.getTS() != null) {
      TSReplyType organizationDto = orgInfoDto.getTS();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.TS,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          null,  //inn
          null,  //kpp
          organizationDto.getTSNUM() == null ? null : organizationDto.getTSNUM().getValue(),
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // The UL reply variant maps INN and KPP exactly as the non-reply UL branch does.
    if (orgInfoDto.getUL() != null) {
      ULReplyType organizationDto = orgInfoDto.getUL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.UL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          organizationDto.getKPP(),
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Thrown when the reply container has no variant set, with the same caption-based message.
    throw RestoException.format("Cannot parse organization info for %s", caption);
  }

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfoRusV2 orgInfoDto) {

    // The Rus container is only checked for FL and UL, in that order. No organization type other
    // than FL or UL is ever produced here.
    if (orgInfoDto.getFL() != null) {
      FLType organizationDto = orgInfoDto.getFL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Same UL mapping as in the OrgInfoV2 overload, on the same ULType class.
    if (orgInfoDto.getUL() != null) {
      ULType organizationDto = orgInfoDto.getUL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.UL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          organizationDto.getKPP(),
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Thrown when neither FL nor UL is present.
    throw RestoException.format("Cannot parse organization info for %s", caption);
  }

  public static @NotNull EgaisOrganizationInfo toOrganizationInfo(
      @NotNull String caption,  //используется в исключениях, например, для идентификации узла при парсинге 
      @NotNull OrgInfoRusReplyV2 orgInfoDto) {

    // Reply counterpart of the OrgInfoRusV2 overload, with the same FL-then-UL order and field
    // mapping.
    if (orgInfoDto.getFL() != null) {
      FLReplyType organizationDto = orgInfoDto.getFL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.FL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          null,  //kpp
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    if (orgInfoDto.getUL() != null) {
      ULReplyType organizationDto = orgInfoDto.getUL();
      String clientRegId = Util.requireNonNull(organizationDto.getClientRegId(), String.format("%s: clientRegId must be not null", caption));
      return new EgaisOrganizationInfo(
          clientRegId,
          EgaisOrganizationType.UL,  //orgType
          null,  //identity
          organizationDto.getFullName(),
          organizationDto.getShortName(),
          organizationDto.getINN(),
          organizationDto.getKPP(),
          null,
          null,  //unp
          null,  //rnn
          toEgaisAddress(organizationDto.getAddress())
          );
    }

    // Thrown when the reply container has neither FL nor UL, so a caller always gets either a
    // model object or an exception, never null.
    throw RestoException.format("Cannot parse organization info for %s", caption);
  }

// ------------------------------------------------------------------------
// Описание адреса - OrgAddressType
// ------------------------------------------------------------------------

  @Contract("null -> null; !null -> !null")
  public static @Nullable EgaisAddress toEgaisAddress(@Nullable OrgAddressTypeV2 addressDto) {
    // The V2 address has the full structured form. All eleven fields are copied one to one, with
    // no trimming or validation.
    if (addressDto == null) return null;
    EgaisAddress egaisAddress = new EgaisAddress();
    egaisAddress.setCountry(addressDto.getCountry());
    egaisAddress.setIndex(addressDto.getIndex());
    egaisAddress.setRegionCode(addressDto.getRegionCode());
    egaisAddress.setArea(addressDto.getArea());
    egaisAddress.setCity(addressDto.getCity());
    egaisAddress.setPlace(addressDto.getPlace());
    egaisAddress.setStreet(addressDto.getStreet());
    egaisAddress.setHouse(addressDto.getHouse());
    egaisAddress.setBuilding(addressDto.getBuilding());
    egaisAddress.setLiter(addressDto.getLiter());
    egaisAddress.setDescription(addressDto.getDescription());
    return egaisAddress;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable EgaisAddress toEgaisAddress(@Nullable OrgAddressTypeV1 addressDto) {
    // V1 copies the same eleven fields as V2, so both produce interchangeable EgaisAddress
    // objects.
    if (addressDto == null) return null;
    EgaisAddress egaisAddress = new EgaisAddress();
    egaisAddress.setCountry(addressDto.getCountry());
    egaisAddress.setIndex(addressDto.getIndex());
    egaisAddress.setRegionCode(addressDto.getRegionCode());
    egaisAddress.setArea(addressDto.getArea());
    egaisAddress.setCity(addressDto.getCity());
    egaisAddress.setPlace(addressDto.getPlace());
    egaisAddress.setStreet(addressDto.getStreet());
    egaisAddress.setHouse(addressDto.getHouse());
    egaisAddress.setBuilding(addressDto.getBuilding());
    egaisAddress.setLiter(addressDto.getLiter());
    egaisAddress.setDescription(addressDto.getDescription());
    return egaisAddress;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable EgaisAddress toEgaisAddress(@Nullable OrgAddressTypeULFL addressDto) {
    // This address type only supplies country, region code and description. The other fields of
    // the new EgaisAddress are never set by this converter.
    if (addressDto == null) return null;
    EgaisAddress egaisAddress = new EgaisAddress();
    egaisAddress.setCountry(addressDto.getCountry());
    egaisAddress.setRegionCode(addressDto.getRegionCode());
    egaisAddress.setDescription(addressDto.getDescription());
    return egaisAddress;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable EgaisAddress toEgaisAddress(@Nullable OrgAddressTypeULFLReply addressDto) {
    // Reply twin of the OrgAddressTypeULFL converter, copying the same three fields.
    if (addressDto == null) return null;
    EgaisAddress egaisAddress = new EgaisAddress();
    egaisAddress.setCountry(addressDto.getCountry());
    egaisAddress.setRegionCode(addressDto.getRegionCode());
    egaisAddress.setDescription(addressDto.getDescription());
    return egaisAddress;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable EgaisAddress toEgaisAddress(@Nullable OrgAddressTypeFOTS addressDto) {
    // This address type only supplies country and description. Region code and all structured
    // parts are never set by this converter.
    if (addressDto == null) return null;
    EgaisAddress egaisAddress = new EgaisAddress();
    egaisAddress.setCountry(addressDto.getCountry());
    egaisAddress.setDescription(addressDto.getDescription());
    return egaisAddress;
  }

// ------------------------------------------------------------------------
// Информация о транспорте - TransportType
// ------------------------------------------------------------------------
  
  @Contract("!null -> !null")
  public static @Nullable EgaisTransportInfo toTransportInfo(@Nullable TransportTypeV1 transportDto) {
    // The V1, V2 and V3 transport converters copy the same ten TRAN fields, one to one, into the
    // matching setters. Only V4 maps differently.
    if (transportDto == null) return null;
    EgaisTransportInfo transportInfo = new EgaisTransportInfo();
    transportInfo.setType(transportDto.getTRANTYPE());
    transportInfo.setCompany(transportDto.getTRANCOMPANY());
    transportInfo.setCar(transportDto.getTRANCAR());
    transportInfo.setTrailer(transportDto.getTRANTRAILER());
    transportInfo.setCustomer(transportDto.getTRANCUSTOMER());
    transportInfo.setDriver(transportDto.getTRANDRIVER());
    transportInfo.setLoadPoint(transportDto.getTRANLOADPOINT());
    transportInfo.setUnloadPoint(transportDto.getTRANUNLOADPOINT());
    transportInfo.setRedirect(transportDto.getTRANREDIRECT());
    transportInfo.setForwarder(transportDto.getTRANFORWARDER());
    return transportInfo;
  }
  
  @Contract("!null -> !null")
  public static @Nullable EgaisTransportInfo toTransportInfo(@Nullable TransportTypeV2 transportDto) {
    // Same mapping as the V1 converter.
    if (transportDto == null) return null;
    EgaisTransportInfo transportInfo = new EgaisTransportInfo();
    transportInfo.setType(transportDto.getTRANTYPE());
    transportInfo.setCompany(transportDto.getTRANCOMPANY());
    transportInfo.setCar(transportDto.getTRANCAR());
    transportInfo.setTrailer(transportDto.getTRANTRAILER());
    transportInfo.setCustomer(transportDto.getTRANCUSTOMER());
    transportInfo.setDriver(transportDto.getTRANDRIVER());
    transportInfo.setLoadPoint(transportDto.getTRANLOADPOINT());
    transportInfo.setUnloadPoint(transportDto.getTRANUNLOADPOINT());
    transportInfo.setRedirect(transportDto.getTRANREDIRECT());
    transportInfo.setForwarder(transportDto.getTRANFORWARDER());
    return transportInfo;
  }
  
  @Contract("!null -> !null")
  public static @Nullable EgaisTransportInfo toTransportInfo(@Nullable TransportTypeV3 transportDto) {
    // Same mapping as the V1 and V2 converters.
    if (transportDto == null) return null;
    EgaisTransportInfo transportInfo = new EgaisTransportInfo();
    transportInfo.setType(transportDto.getTRANTYPE());
    transportInfo.setCompany(transportDto.getTRANCOMPANY());
    transportInfo.setCar(transportDto.getTRANCAR());
    transportInfo.setTrailer(transportDto.getTRANTRAILER());
    transportInfo.setCustomer(transportDto.getTRANCUSTOMER());
    transportInfo.setDriver(transportDto.getTRANDRIVER());
    transportInfo.setLoadPoint(transportDto.getTRANLOADPOINT());
    transportInfo.setUnloadPoint(transportDto.getTRANUNLOADPOINT());
    transportInfo.setRedirect(transportDto.getTRANREDIRECT());
    transportInfo.setForwarder(transportDto.getTRANFORWARDER());
    return transportInfo;
  }
  
  @Contract("!null -> !null")
  public static @Nullable EgaisTransportInfo toTransportInfo(@Nullable TransportTypeV4 transportDto) {
    // V4 reads no TRANCAR value. It fills transport type and registration number instead and adds
    // change of ownership, so the car field of the result is never set by this overload.
    if (transportDto == null) return null;
    EgaisTransportInfo transportInfo = new EgaisTransportInfo();
    // value() is called directly on the returned ChangeOwnership, so the DTO must have it set. A
    // missing one ends the conversion with a NullPointerException rather than a null field.
    transportInfo.setChangeOwnership(transportDto.getChangeOwnership().value());
    transportInfo.setType(transportDto.getTRANTYPE());
    transportInfo.setCompany(transportDto.getTRANCOMPANY());
    // The same precondition applies to TRANSPORTTYPE: its value() result is stored, so the DTO
    // must supply it.
    transportInfo.setTransportType(transportDto.getTRANSPORTTYPE().value());
    transportInfo.setTransportRegNumber(transportDto.getTRANSPORTREGNUMBER());
    transportInfo.setTrailer(transportDto.getTRANTRAILER());
    transportInfo.setCustomer(transportDto.getTRANCUSTOMER());
    transportInfo.setDriver(transportDto.getTRANDRIVER());
    transportInfo.setLoadPoint(transportDto.getTRANLOADPOINT());
    transportInfo.setUnloadPoint(transportDto.getTRANUNLOADPOINT());
    transportInfo.setRedirect(transportDto.getTRANREDIRECT());
    transportInfo.setForwarder(transportDto.getTRANFORWARDER());
    return transportInfo;
  }

}
