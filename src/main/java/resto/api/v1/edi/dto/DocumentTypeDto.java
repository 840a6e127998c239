/*
 * Type of the document an EDI message carries.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DocumentTypeDto {
    ORDERS
}
