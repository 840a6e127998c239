/*
 * EGAIS exchange format: the body of a document envelope; exactly one of its elements is set, and
 * the element name tells the kind of document.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Acts as the switch inside the envelope: each document kind has its own field named after its XML
 * element, and JAXB fills only the fields whose elements appear in the XML it reads. Reading code
 * finds the kind that arrived by testing getters for a non-null value. Sending code sets one field
 * and leaves the others null, since a null field is omitted. Each setter assigns only its own
 * field, and the propOrder list fixes the order in which set fields are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocBody", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", propOrder = {"wayBill", "wayBillV2", "wayBillV3", "wayBillV4", "wayBillAct", "wayBillActV2", "wayBillActV3", "wayBillActV4", "tTNInformBReg", "tTNInformF2Reg", "ticket", "confirmTicket", "queryClients", "queryClientsV2", "queryAP", "queryAPV2", "queryFormF1", "queryRests", "queryRestsV2", "queryRestsShopV2", "queryRestBCode", "queryResendDoc", "queryNATTN", "infoVersionTTN", "replyClient", "replyClientV2", "replyAP", "replyAPV2", "replyForm1", "replyRestsV2", "replyRestsV3", "replyRestsShopV2", "replyRestBCode", "replyRestBCodeV2", "replyNoAnswerTTN", "requestRepealWB", "confirmRepealWB", "requestRepealACO", "requestRepealAWO", "actChargeOnShopV2", "transferToShop", "transferFromShop", "actWriteOffV3", "actWriteOffV4", "actWriteOffShopV2", "actFixBarCode", "actUnFixBarCode"})
public class DocBody {

    // Each waybill version has its own element and Java type, so a reader must check every version
    // field; a version 4 waybill is found only in wayBillV4.
    @XmlElement(name = "WayBill", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillType wayBill;
    @XmlElement(name = "WayBill_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillTypeV2 wayBillV2;
    @XmlElement(name = "WayBill_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillTypeV3 wayBillV3;
    @XmlElement(name = "WayBill_v4", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillTypeV4 wayBillV4;
    // Acts on waybills are split by version in the same way as the waybills themselves, with one
    // field per version.
    @XmlElement(name = "WayBillAct", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillActType wayBillAct;
    @XmlElement(name = "WayBillAct_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillActTypeV2 wayBillActV2;
    @XmlElement(name = "WayBillAct_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillActTypeV3 wayBillActV3;
    @XmlElement(name = "WayBillAct_v4", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillActTypeV4 wayBillActV4;
    // The field starts with a lowercase t while the element is TTNInformBReg; with field access
    // only the annotation decides the XML name, so the field name has no effect on the output.
    @XmlElement(name = "TTNInformBReg", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillInformBRegType tTNInformBReg;
    @XmlElement(name = "TTNInformF2Reg", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected WayBillInformF2RegType tTNInformF2Reg;
    // Ticket and ConfirmTicket are separate elements with separate types; only ConfirmTicketType
    // carries an Accepted or Rejected decision.
    @XmlElement(name = "Ticket", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected TicketType ticket;
    @XmlElement(name = "ConfirmTicket", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ConfirmTicketType confirmTicket;
    // Many query elements share the QueryParameters type, so the Java type of a value doesn't tell
    // which query it is; only the field it sits in does. Passing the same object to a different
    // setter sends a different query.
    @XmlElement(name = "QueryClients", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryClients;
    @XmlElement(name = "QueryClients_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryClientsV2;
    @XmlElement(name = "QueryAP", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryAP;
    @XmlElement(name = "QueryAP_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryAPV2;
    // This query has its own QueryFormF1F2 type instead of QueryParameters.
    @XmlElement(name = "QueryFormF1", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryFormF1F2 queryFormF1;
    @XmlElement(name = "QueryRests", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryRests;
    @XmlElement(name = "QueryRests_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryRestsV2;
    @XmlElement(name = "QueryRestsShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryRestsShopV2;
    @XmlElement(name = "QueryRestBCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryRestBCode;
    // Another element typed QueryParameters, so it is told apart from the other queries by its
    // field alone.
    @XmlElement(name = "QueryResendDoc", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryResendDoc;
    @XmlElement(name = "QueryNATTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected QueryParameters queryNATTN;
    @XmlElement(name = "InfoVersionTTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected InfoVersionTTN infoVersionTTN;
    // From here on, reply elements each have their own Java type, so versions can't be mixed up: a
    // ReplyClient value can't be stored in replyClientV2.
    @XmlElement(name = "ReplyClient", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyClient replyClient;
    @XmlElement(name = "ReplyClient_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyClientV2 replyClientV2;
    @XmlElement(name = "ReplyAP", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyAP replyAP;
    @XmlElement(name = "ReplyAP_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyAPV2 replyAPV2;
    @XmlElement(name = "ReplyForm1", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyForm1 replyForm1;
    // Store rest replies come as v2 and v3, shop rests only as v2; this class has no field for an
    // unversioned ReplyRests element.
    @XmlElement(name = "ReplyRests_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyRestsV2 replyRestsV2;
    @XmlElement(name = "ReplyRests_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyRestsV3 replyRestsV3;
    @XmlElement(name = "ReplyRestsShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyRestsShopV2 replyRestsShopV2;
    @XmlElement(name = "ReplyRestBCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyRestBCode replyRestBCode;
    @XmlElement(name = "ReplyRestBCode_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ReplyRestBCodeV2 replyRestBCodeV2;
    // The element name ReplyNoAnswerTTN differs from its type name NoAnswerTTN, so a search by
    // either name alone misses the other.
    @XmlElement(name = "ReplyNoAnswerTTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected NoAnswerTTN replyNoAnswerTTN;
    // The repeal request and its answer sit side by side. The answer, ConfirmRepealWB, holds its
    // decision as ConclusionType3.
    @XmlElement(name = "RequestRepealWB", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected RequestRepealWB requestRepealWB;
    @XmlElement(name = "ConfirmRepealWB", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ConfirmRepealWB confirmRepealWB;
    // The ACO and AWO repeal requests are distinct types and elements, so each is checked
    // separately when reading.
    @XmlElement(name = "RequestRepealACO", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected RequestRepealACO requestRepealACO;
    @XmlElement(name = "RequestRepealAWO", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected RequestRepealAWO requestRepealAWO;
    // Shop charge acts and transfers in each direction between store and shop each have their own
    // element.
    @XmlElement(name = "ActChargeOnShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActChargeOnShopTypeV2 actChargeOnShopV2;
    @XmlElement(name = "TransferToShop", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected TransferToShopType transferToShop;
    @XmlElement(name = "TransferFromShop", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected TransferFromShopType transferFromShop;
    // Write-off acts: store acts as version 3 or 4, where only version 4 lines can carry a
    // writeoffvolume block, plus the version 2 shop act.
    @XmlElement(name = "ActWriteOff_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActWriteOffTypeV3 actWriteOffV3;
    @XmlElement(name = "ActWriteOff_v4", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActWriteOffTypeV4 actWriteOffV4;
    @XmlElement(name = "ActWriteOffShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActWriteOffShopTypeV2 actWriteOffShopV2;
    // Fixing and unfixing marks are separate elements with separate types.
    @XmlElement(name = "ActFixBarCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActFixBarCode actFixBarCode;
    @XmlElement(name = "ActUnFixBarCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected ActUnFixBarCode actUnFixBarCode;

    // Returns null unless a WayBill element was read or set; readers test this like every other
    // getter to learn the document kind.
    public WayBillType getWayBill() {
        return wayBill;
    }

    // Stores the given object itself; passing null drops the WayBill element from the next
    // marshal.
    public void setWayBill(WayBillType value) {
        this.wayBill = value;
    }

    public WayBillTypeV2 getWayBillV2() {
        return wayBillV2;
    }

    public void setWayBillV2(WayBillTypeV2 value) {
        this.wayBillV2 = value;
    }

    public WayBillTypeV3 getWayBillV3() {
        return wayBillV3;
    }

    public void setWayBillV3(WayBillTypeV3 value) {
        this.wayBillV3 = value;
    }

    public WayBillTypeV4 getWayBillV4() {
        return wayBillV4;
    }

    public void setWayBillV4(WayBillTypeV4 value) {
        this.wayBillV4 = value;
    }

    public WayBillActType getWayBillAct() {
        return wayBillAct;
    }

    public void setWayBillAct(WayBillActType value) {
        this.wayBillAct = value;
    }

    public WayBillActTypeV2 getWayBillActV2() {
        return wayBillActV2;
    }

    public void setWayBillActV2(WayBillActTypeV2 value) {
        this.wayBillActV2 = value;
    }

    public WayBillActTypeV3 getWayBillActV3() {
        return wayBillActV3;
    }

    public void setWayBillActV3(WayBillActTypeV3 value) {
        this.wayBillActV3 = value;
    }

    public WayBillActTypeV4 getWayBillActV4() {
        return wayBillActV4;
    }

    public void setWayBillActV4(WayBillActTypeV4 value) {
        this.wayBillActV4 = value;
    }

    // The accessors are named getTTNInformBReg and setTTNInformBReg although the field starts
    // lowercase; JAXB doesn't use them here, since it reads the field directly.
    public WayBillInformBRegType getTTNInformBReg() {
        return tTNInformBReg;
    }

    public void setTTNInformBReg(WayBillInformBRegType value) {
        this.tTNInformBReg = value;
    }

    public WayBillInformF2RegType getTTNInformF2Reg() {
        return tTNInformF2Reg;
    }

    public void setTTNInformF2Reg(WayBillInformF2RegType value) {
        this.tTNInformF2Reg = value;
    }

    public TicketType getTicket() {
        return ticket;
    }

    public void setTicket(TicketType value) {
        this.ticket = value;
    }

    public ConfirmTicketType getConfirmTicket() {
        return confirmTicket;
    }

    public void setConfirmTicket(ConfirmTicketType value) {
        this.confirmTicket = value;
    }

    // The returned QueryParameters could equally have come from any other query field; the getter
    // called, not the object, identifies the query.
    public QueryParameters getQueryClients() {
        return queryClients;
    }

    public void setQueryClients(QueryParameters value) {
        this.queryClients = value;
    }

    public QueryParameters getQueryClientsV2() {
        return queryClientsV2;
    }

    public void setQueryClientsV2(QueryParameters value) {
        this.queryClientsV2 = value;
    }

    public QueryParameters getQueryAP() {
        return queryAP;
    }

    public void setQueryAP(QueryParameters value) {
        this.queryAP = value;
    }

    public QueryParameters getQueryAPV2() {
        return queryAPV2;
    }

    public void setQueryAPV2(QueryParameters value) {
        this.queryAPV2 = value;
    }

    public QueryFormF1F2 getQueryFormF1() {
        return queryFormF1;
    }

    public void setQueryFormF1(QueryFormF1F2 value) {
        this.queryFormF1 = value;
    }

    public QueryParameters getQueryRests() {
        return queryRests;
    }

    public void setQueryRests(QueryParameters value) {
        this.queryRests = value;
    }

    public QueryParameters getQueryRestsV2() {
        return queryRestsV2;
    }

    public void setQueryRestsV2(QueryParameters value) {
        this.queryRestsV2 = value;
    }

    public QueryParameters getQueryRestsShopV2() {
        return queryRestsShopV2;
    }

    public void setQueryRestsShopV2(QueryParameters value) {
        this.queryRestsShopV2 = value;
    }

    public QueryParameters getQueryRestBCode() {
        return queryRestBCode;
    }

    public void setQueryRestBCode(QueryParameters value) {
        this.queryRestBCode = value;
    }

    public QueryParameters getQueryResendDoc() {
        return queryResendDoc;
    }

    public void setQueryResendDoc(QueryParameters value) {
        this.queryResendDoc = value;
    }

    public QueryParameters getQueryNATTN() {
        return queryNATTN;
    }

    public void setQueryNATTN(QueryParameters value) {
        this.queryNATTN = value;
    }

    public InfoVersionTTN getInfoVersionTTN() {
        return infoVersionTTN;
    }

    public void setInfoVersionTTN(InfoVersionTTN value) {
        this.infoVersionTTN = value;
    }

    public ReplyClient getReplyClient() {
        return replyClient;
    }

    public void setReplyClient(ReplyClient value) {
        this.replyClient = value;
    }

    public ReplyClientV2 getReplyClientV2() {
        return replyClientV2;
    }

    public void setReplyClientV2(ReplyClientV2 value) {
        this.replyClientV2 = value;
    }

    public ReplyAP getReplyAP() {
        return replyAP;
    }

    public void setReplyAP(ReplyAP value) {
        this.replyAP = value;
    }

    public ReplyAPV2 getReplyAPV2() {
        return replyAPV2;
    }

    public void setReplyAPV2(ReplyAPV2 value) {
        this.replyAPV2 = value;
    }

    public ReplyForm1 getReplyForm1() {
        return replyForm1;
    }

    public void setReplyForm1(ReplyForm1 value) {
        this.replyForm1 = value;
    }

    public ReplyRestsV2 getReplyRestsV2() {
        return replyRestsV2;
    }

    public void setReplyRestsV2(ReplyRestsV2 value) {
        this.replyRestsV2 = value;
    }

    public ReplyRestsV3 getReplyRestsV3() {
        return replyRestsV3;
    }

    public void setReplyRestsV3(ReplyRestsV3 value) {
        this.replyRestsV3 = value;
    }

    public ReplyRestsShopV2 getReplyRestsShopV2() {
        return replyRestsShopV2;
    }

    public void setReplyRestsShopV2(ReplyRestsShopV2 value) {
        this.replyRestsShopV2 = value;
    }

    public ReplyRestBCode getReplyRestBCode() {
        return replyRestBCode;
    }

    public void setReplyRestBCode(ReplyRestBCode value) {
        this.replyRestBCode = value;
    }

    public ReplyRestBCodeV2 getReplyRestBCodeV2() {
        return replyRestBCodeV2;
    }

    public void setReplyRestBCodeV2(ReplyRestBCodeV2 value) {
        this.replyRestBCodeV2 = value;
    }

    // The getter follows the element name and returns the NoAnswerTTN type.
    public NoAnswerTTN getReplyNoAnswerTTN() {
        return replyNoAnswerTTN;
    }

    public void setReplyNoAnswerTTN(NoAnswerTTN value) {
        this.replyNoAnswerTTN = value;
    }

    public RequestRepealWB getRequestRepealWB() {
        return requestRepealWB;
    }

    public void setRequestRepealWB(RequestRepealWB value) {
        this.requestRepealWB = value;
    }

    public ConfirmRepealWB getConfirmRepealWB() {
        return confirmRepealWB;
    }

    public void setConfirmRepealWB(ConfirmRepealWB value) {
        this.confirmRepealWB = value;
    }

    public RequestRepealACO getRequestRepealACO() {
        return requestRepealACO;
    }

    public void setRequestRepealACO(RequestRepealACO value) {
        this.requestRepealACO = value;
    }

    public RequestRepealAWO getRequestRepealAWO() {
        return requestRepealAWO;
    }

    public void setRequestRepealAWO(RequestRepealAWO value) {
        this.requestRepealAWO = value;
    }

    public ActChargeOnShopTypeV2 getActChargeOnShopV2() {
        return actChargeOnShopV2;
    }

    public void setActChargeOnShopV2(ActChargeOnShopTypeV2 value) {
        this.actChargeOnShopV2 = value;
    }

    public TransferToShopType getTransferToShop() {
        return transferToShop;
    }

    public void setTransferToShop(TransferToShopType value) {
        this.transferToShop = value;
    }

    public TransferFromShopType getTransferFromShop() {
        return transferFromShop;
    }

    public void setTransferFromShop(TransferFromShopType value) {
        this.transferFromShop = value;
    }

    // Non-null only for a version 3 store write-off; a version 4 act appears through
    // getActWriteOffV4 instead.
    public ActWriteOffTypeV3 getActWriteOffV3() {
        return actWriteOffV3;
    }

    public void setActWriteOffV3(ActWriteOffTypeV3 value) {
        this.actWriteOffV3 = value;
    }

    public ActWriteOffTypeV4 getActWriteOffV4() {
        return actWriteOffV4;
    }

    public void setActWriteOffV4(ActWriteOffTypeV4 value) {
        this.actWriteOffV4 = value;
    }

    public ActWriteOffShopTypeV2 getActWriteOffShopV2() {
        return actWriteOffShopV2;
    }

    public void setActWriteOffShopV2(ActWriteOffShopTypeV2 value) {
        this.actWriteOffShopV2 = value;
    }

    public ActFixBarCode getActFixBarCode() {
        return actFixBarCode;
    }

    public void setActFixBarCode(ActFixBarCode value) {
        this.actFixBarCode = value;
    }

    // The last element in propOrder, so when it is set it is written after every other set field.
    public ActUnFixBarCode getActUnFixBarCode() {
        return actUnFixBarCode;
    }

    public void setActUnFixBarCode(ActUnFixBarCode value) {
        this.actUnFixBarCode = value;
    }
}
