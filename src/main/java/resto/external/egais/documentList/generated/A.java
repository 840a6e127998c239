/*
 * The list of documents a UTM answers with: each url element names one document (its address
 * on the UTM, with the reply id of the request it answers, if any), and ver is the list format
 * version. The UTM answers a sent document with the same element, carrying the reply id.
 */
package resto.external.egais.documentList.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"url", "sign", "ver"})
@XmlRootElement(name = "A")
public class A {

    @XmlElement(name = "url")
    protected List<A.Url> url;
    @XmlElement(name = "sign")
    protected String sign;
    @XmlElement(name = "ver")
    protected String ver;

    public List<A.Url> getUrl() {
        if (url == null) {
            url = new ArrayList<>();
        }
        return url;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String value) {
        this.sign = value;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String value) {
        this.ver = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Url {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "replyId")
        protected String replyId;
        @XmlAttribute(name = "fileId")
        protected String fileId;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setReplyId(String value) {
            this.replyId = value;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String value) {
            this.fileId = value;
        }
    }
}
