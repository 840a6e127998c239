/*
 * JAXB registry of the EGAIS exchange format classes. Besides plain factories it declares the
 * nillable organization codes (INN, UNP, RNN of version 1 organizations and TSNUM of Customs
 * Union organizations, organization state and waybill version in replies, mark volumes), which
 * the classes hold as JAXBElement so that an explicit nil survives.
 */
package resto.external.egais.dto.generated;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB reads the element declarations in this registry. The scope on each XmlElementDecl ties a
 * QName to one owning class, which is how the same INN, UNP or RNN name is declared separately for
 * OrgInfo and for OrgInfoEx.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Compile-time constants so they can appear inside the XmlElementDecl annotations as well as
     * in the QNames; the annotation namespace and the QName namespace must stay equal.
     */
    private static final String CLIENT_REF = "http://fsrar.ru/WEGAIS/ClientRef";
    private static final String CLIENT_REF_V2 = "http://fsrar.ru/WEGAIS/ClientRef_v2";

    /**
     * Each QName must match the name and namespace of its XmlElementDecl and of the XmlElementRef
     * field in the owning class, or the wrapper will not pair with that field.
     */
    private static final QName ORG_INFO_INN_QNAME = new QName(CLIENT_REF, "INN");
    private static final QName ORG_INFO_UNP_QNAME = new QName(CLIENT_REF, "UNP");
    private static final QName ORG_INFO_RNN_QNAME = new QName(CLIENT_REF, "RNN");
    /**
     * One QName serves both TSType and TSReplyType; the scope passed to nillable is what keeps the
     * two declarations apart.
     */
    private static final QName TS_TYPE_TSNUM_QNAME = new QName(CLIENT_REF_V2, "TSNUM");
    /**
     * State exists in both namespaces. This one belongs to OrgInfoEx and the next to OrgInfoExV2;
     * swapping them would bind State to the wrong namespace.
     */
    private static final QName ORG_INFO_EX_STATE_QNAME = new QName(CLIENT_REF, "State");
    private static final QName ORG_INFO_EX_V2_STATE_QNAME = new QName(CLIENT_REF_V2, "State");
    private static final QName ORG_INFO_EX_V2_VERSION_WB_QNAME = new QName(CLIENT_REF_V2, "VersionWB");
    private static final QName AMCCAT_AMCVOL_QNAME = new QName("http://fsrar.ru/WEGAIS/CommonV3", "amcvol");

    public ObjectFactory() {
    }

    /**
     * Documents is the only plain object factory in this registry; every other method here returns
     * a JAXBElement wrapper.
     */
    public Documents createDocuments() {
        return new Documents();
    }

    /**
     * Like every String factory below, this routes through nillable, so a null argument yields a
     * nil INN element instead of no element.
     */
    @XmlElementDecl(namespace = CLIENT_REF, name = "INN", scope = OrgInfo.class)
    public JAXBElement<String> createOrgInfoINN(String value) {
        return nillable(ORG_INFO_INN_QNAME, OrgInfo.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "UNP", scope = OrgInfo.class)
    public JAXBElement<String> createOrgInfoUNP(String value) {
        return nillable(ORG_INFO_UNP_QNAME, OrgInfo.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "RNN", scope = OrgInfo.class)
    public JAXBElement<String> createOrgInfoRNN(String value) {
        return nillable(ORG_INFO_RNN_QNAME, OrgInfo.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "INN", scope = OrgInfoEx.class)
    public JAXBElement<String> createOrgInfoExINN(String value) {
        return nillable(ORG_INFO_INN_QNAME, OrgInfoEx.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "UNP", scope = OrgInfoEx.class)
    public JAXBElement<String> createOrgInfoExUNP(String value) {
        return nillable(ORG_INFO_UNP_QNAME, OrgInfoEx.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "RNN", scope = OrgInfoEx.class)
    public JAXBElement<String> createOrgInfoExRNN(String value) {
        return nillable(ORG_INFO_RNN_QNAME, OrgInfoEx.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF_V2, name = "TSNUM", scope = TSType.class)
    public JAXBElement<String> createTSTypeTSNUM(String value) {
        return nillable(TS_TYPE_TSNUM_QNAME, TSType.class, value);
    }

    /**
     * Same TSNUM QName as createTSTypeTSNUM, but scoped to TSReplyType so the declaration is
     * resolved by owning class.
     */
    @XmlElementDecl(namespace = CLIENT_REF_V2, name = "TSNUM", scope = TSReplyType.class)
    public JAXBElement<String> createTSReplyTypeTSNUM(String value) {
        return nillable(TS_TYPE_TSNUM_QNAME, TSReplyType.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF, name = "State", scope = OrgInfoEx.class)
    public JAXBElement<String> createOrgInfoExState(String value) {
        return nillable(ORG_INFO_EX_STATE_QNAME, OrgInfoEx.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF_V2, name = "State", scope = OrgInfoExV2.class)
    public JAXBElement<String> createOrgInfoExV2State(String value) {
        return nillable(ORG_INFO_EX_V2_STATE_QNAME, OrgInfoExV2.class, value);
    }

    @XmlElementDecl(namespace = CLIENT_REF_V2, name = "VersionWB", scope = OrgInfoExV2.class)
    public JAXBElement<String> createOrgInfoExV2VersionWB(String value) {
        return nillable(ORG_INFO_EX_V2_VERSION_WB_QNAME, OrgInfoExV2.class, value);
    }

    /**
     * Builds the element inline because nillable is typed to String. The nil rule is the same, so
     * a null amcvol marshals as a nil element rather than being dropped.
     */
    @XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/CommonV3", name = "amcvol", scope = Amccat.class)
    public JAXBElement<BigInteger> createAmccatAmcvol(BigInteger value) {
        JAXBElement<BigInteger> element = new JAXBElement<>(AMCCAT_AMCVOL_QNAME, BigInteger.class, Amccat.class, value);
        element.setNil(value == null);
        return element;
    }

    /**
     * null становится явным xsi:nil="true".
     */
    private static JAXBElement<String> nillable(QName name, Class<?> scope, String value) {
        // Example: nillable(ORG_INFO_INN_QNAME, OrgInfo.class, null) gives an INN element with
        // isNil() true, while a value of "123" gives isNil() false and the text 123. A field
        // holding no JAXBElement at all writes nothing.
        JAXBElement<String> element = new JAXBElement<>(name, String.class, scope, value);
        element.setNil(value == null);
        return element;
    }
}
