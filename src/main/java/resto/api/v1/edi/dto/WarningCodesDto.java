/*
 * Codes of the warnings raised while an EDI order is taken in through the API.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum WarningCodesDto {
    ORDER_ITEM_IS_POSSIBLY_INCORRECT,
    ORDER_ITEM_VALUE_HAS_BEEN_CALCULATED,
    PRODUCT_AND_SUPPLIER_PRODUCT_DO_NOT_MATCH,
    SUPPLIER_PRICELIST_NOT_FOUND,
    SUPPLIER_PRODUCT_NOT_FOUND
}
